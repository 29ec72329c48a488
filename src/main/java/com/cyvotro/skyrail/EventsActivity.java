/*
 * Lists the events of one topic for a single day, starting today, with arrows to step a day
 * forward or back; the back arrow is disabled while today is shown. The full list, topic id and
 * topic name arrive in the intent. createFilteredEventsList narrows them to the day in
 * currentDisplayDateString and replaces the list's adapter each time the day changes. A row can
 * open the event detail screen or the map, or save the event as a favourite capture. After saving,
 * the adapter is rebuilt and the scroll position restored.
 */
package com.cyvotro.skyrail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.skyrail.deployment_config.TopicIDs;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.helpers.EventsListAdapter;
import com.cyvotro.skyrail.item_models.CaptureEventObject;
import com.cyvotro.skyrail.item_models.EventItem;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EventsActivity extends NavDrawerBaseActivity implements EventsListAdapter.ActivityCallbackInterface {

    private TextView textDate;
    private ListView listView;
    protected ApplicationGlobals appglobals;
    private final static String TAG = "EventsActivity";
    /**
     * Both are dd-MM-yyyy strings from displayDateFormat; currentDisplayDateString is the day
     * shown, and it is the key passed to isScheduledForDate and to the adapter.
     */
    private String todaysDateString, currentDisplayDateString;
    /**
     * One English-locale format both parses and formats, so parsing the stored string gives back
     * the same day.
     */
    private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy", new Locale("en"));
    private ArrayList<EventItem> itemsList = new ArrayList<EventItem>();
    private String selectedTopicName = "";
    private int selectedTopicId;
    protected Context context;
    private boolean fromFindActivity = false;
    private ArrayList<EventItem> filteredEventItemList= new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appglobals = (ApplicationGlobals) getApplicationContext();
        setContentView(R.layout.activity_events);
        super.onCreateDrawer();
        // Set up activity variables
        context = this;
        // The intent must carry the list under "itemsList"; the topic id defaults to 0 when
        // absent.
        itemsList = (ArrayList<EventItem>) getIntent().getExtras().getSerializable("itemsList");
        selectedTopicId = getIntent().getIntExtra("selectedTopicId", 0);
        selectedTopicName = getIntent().getStringExtra("selectedTopicName");
        // Set up activity header
        TextView textBannerHeading = findViewById(R.id.textBannerHeading);
        textBannerHeading.setText(selectedTopicName);
        textDate = findViewById(R.id.textDate);
        listView = findViewById(R.id.listEvents);
        // The date must be set to today before createFilteredEventsList, which reads
        // currentDisplayDateString and the date label; changeDisplayDate(0) does no filtering
        // itself.
        changeDisplayDate(0);

        // Create listener for clicking on an item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                viewInfo(position);
            }
        });
        createFilteredEventsList();
    }

    /**
     * An item is kept only when it has template data, is not a global announcement and is
     * scheduled for the shown day. While the label reads today, items already past their cut-off
     * time are dropped too; on other days they are kept.
     */
    private void createFilteredEventsList(){
        filteredEventItemList = new ArrayList<>();
        for (EventItem item : itemsList) {
            if (item.templateData!=null){
                if (!item.isGlobalAnnouncement()) {
                    if (!(textDate.getText().toString().contentEquals(getString(R.string.today)))
                            || !item.alreadyPastCutOffTime()) {
                        if (item.isScheduledForDate(currentDisplayDateString)) {
                            filteredEventItemList.add(item);
                        }
                    }
                }
            }



        }
        // Either branch sets a new EventsListAdapter over the filtered list for the shown day.
        if (fromFindActivity){
            updateAdapter();
        }else {
            EventsListAdapter adapter = new EventsListAdapter(this, this, filteredEventItemList, currentDisplayDateString);
            listView.setAdapter(adapter);
        }
    }

    private void updateAdapter(){
        EventsListAdapter adapter = new EventsListAdapter(this, this, filteredEventItemList, currentDisplayDateString);
        listView.setAdapter(adapter);
    }

    @Override
    public void addFavourite(int position) {
        // checkWriteExternalAccess is inherited and sets writeAccessible; without access nothing
        // is saved, but the list is still refreshed below.
        checkWriteExternalAccess();
        if (writeAccessible) {
            try {
                CaptureEventObject captureEventObject = new CaptureEventObject();
                captureEventObject.createArtefact(this);
                // ListView only has child views for visible rows, so the adapter position becomes
                // a child index by subtracting the first visible position. For example, position 7
                // with row 5 first visible reads child 2, whose preview image is saved with the
                // item.
                captureEventObject.saveArtefactFields(this, (EventItem) listView.getAdapter().getItem(position), (ImageView) listView.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.imagePreview));
                Snackbar.make(findViewById(R.id.listEvents),getString(R.string.bookmarked),Snackbar.LENGTH_SHORT).show();
            } catch (IOException e) {
                // A failed save is logged and reported by a toast; the refresh below still runs.
                e.printStackTrace();
                Toast.makeText(this, "Failed to create favourite file",
                        Toast.LENGTH_SHORT).show();
            }

        }
        //scroll position
        int positionY = listView.getFirstVisiblePosition();
        // The first visible row and its top offset in pixels are saved and reapplied after the
        // adapter is replaced, so the list stays where it was.
        int indexY = 0;
        if (listView.getChildAt(0)!=null){
            indexY = listView.getChildAt(0).getTop();
        }

        //update list
        updateAdapter();

        //reset scroll to previous position
        listView.setSelectionFromTop(positionY,indexY);
    }

    @Override
    public void viewInfo(int position) {
        EventItem selectedTopicEventItem = ((EventItem) listView.getAdapter().getItem(position));
        // A parent topic id of 0 is replaced with the what's on topic on the item before it is
        // passed on.
        if (selectedTopicEventItem.getParentTopicId()==0){
            selectedTopicEventItem.setParentTopicId(TopicIDs.TOPIC_ID_WHATS_ON);
        }
        // Opens the detail screen with the tapped item under the key that screen reads.
        Intent intent = new Intent(context,
                EventFolderViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selectedEventItem",
                selectedTopicEventItem);
        intent.putExtras(bundle);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
    }

    @Override
    public void viewMap(int locationId) {
        Intent intent = new Intent(this, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("showOnMapID",locationId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
    }

    @Override
    public void itemSelected(View view) {
        switch (view.getId()) {
            case R.id.imageNextDate:
                //Click on next date arrow
                changeDisplayDate(1);
                break;
            case R.id.imagePreviousDate:
                //Click on previous date arrow
                if (findViewById(R.id.imagePreviousDate).getAlpha() != 0.25f) {
                    changeDisplayDate(-1);
                }
                break;
            case R.id.imageBackButton:
                //Click on back button
                onBackPressed();
                break;

        }

    }

    public void changeDisplayDate(int changeTime) {
        //set correct format for display of current date.
        long todaysTimeMillis = System.currentTimeMillis();
        // Today is recomputed on every call, so the today check follows the clock.
        todaysDateString = displayDateFormat.format(todaysTimeMillis);
        if (changeTime != 0) {
            //Shift current date by the given number of days, update display and filtered list, dim the previous-date arrow if now on today.
            try {
                // The shown day is parsed back from its string, moved by changeTime days (+1 or -1
                // from the arrows) and formatted again. Landing on today relabels it as today and
                // dims the back arrow; any other day shows the date and a full arrow.
                Date currentDate = displayDateFormat.parse(currentDisplayDateString);
                currentDate = EventItem.incrementDateDays(currentDate, changeTime);
                currentDisplayDateString = displayDateFormat.format(currentDate);
                if (todaysDateString.contentEquals(displayDateFormat.format(currentDate))) {

                    findViewById(R.id.imagePreviousDate).setAlpha(0.25f);
                    textDate.setText(getString(R.string.today));

                } else {

                    findViewById(R.id.imagePreviousDate).setAlpha(1f);
                    textDate.setText(currentDisplayDateString);
                }
                // Filtering runs after the label is set, because it checks the label for the today
                // text.
                createFilteredEventsList();
            } catch (ParseException e) {
                // A parse failure is only logged; the day, label and list stay as they were.
                e.printStackTrace();
            }
        } else {
            //bind current date to today.
            textDate.setText(getString(R.string.today));
            // Resets to today without refreshing the list; onCreate runs the filter afterwards.
            currentDisplayDateString = todaysDateString;

            findViewById(R.id.imagePreviousDate).setAlpha(0.25f);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // finish and the exit transition are set before the base class handles back.
        finish();
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
        super.onBackPressed();
    }


}
