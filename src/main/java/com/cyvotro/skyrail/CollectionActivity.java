/*
 * Shows the user's saved captures in one list, switched between a favourites view and a media view
 * by two filter tabs, and opens whichever row is tapped. The tab is picked from the launching
 * intent in onCreate and again in onNewIntent, and updateFileList rebuilds the list from the
 * capture folders each time. Tapping a saved event, or launching with the load-events extra,
 * starts a LoadPinboardTask through loadPinboard. Its answer returns in loadPinboardTaskComplete,
 * which builds EventItems and passes them to collectionOpenNextActivity. Only one request runs at
 * a time, tracked by mPinboardTask, and the last request's topic and location are kept so it can
 * be repeated after a fresh login.
 */
package com.cyvotro.skyrail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.RelativeLayout;

import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.deployment_config.TopicIDs;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.helpers.LoadPinboardTask;
import com.cyvotro.skyrail.helpers.MyCollectionListAdapter;
import com.cyvotro.skyrail.item_models.CaptureAudioObject;
import com.cyvotro.skyrail.item_models.CaptureEventObject;
import com.cyvotro.skyrail.item_models.CaptureFavouriteObject;
import com.cyvotro.skyrail.item_models.CaptureObject;
import com.cyvotro.skyrail.item_models.CapturePhotoObject;
import com.cyvotro.skyrail.item_models.CaptureTextObject;
import com.cyvotro.skyrail.item_models.CaptureVideoObject;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.EventItem;
import com.cyvotro.skyrail.item_models.SiteBeacon;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.util.ArrayList;
import java.util.Collections;

public class CollectionActivity extends NavDrawerBaseActivity implements MyCollectionListAdapter.ActivityCallbackInterface,
        LoadPinboardTask.LoadPinboardInterface, LoadPinboardTask.LoadPinboardListener {

    ApplicationGlobals appglobals;
    private final static String TAG = "CollectionActivity";
    RelativeLayout layoutFilterMedia, layoutFilterFavourite;
    ListView listCollection;
    /**
     * Boolean extra: true opens on the media tab and false on the favourites tab; when the intent
     * has other extras but not this one, no tab is chosen and the list is not built.
     */
    public static final String INTENT_EXTRA_SHOW_MEDIA = "showMedia";
    /** Loads the what's on topic's events and hands them on to the events screen. */
    public static final String INTENT_EXTRA_LOAD_EVENTS = "loadEvents";
    /**
     * Capture objects of the current tab, replaced by a new list on each refresh and handed to the
     * adapter.
     */
    ArrayList<CaptureObject> filesList;
    private static final int FILTER_MEDIA = 2;
    private static final int FILTER_FAVOURITES = 1;
    /**
     * Holds FILTER_MEDIA or FILTER_FAVOURITES once a tab has been picked; until then it is 0, and
     * updateFileList's switch falls to its default case.
     */
    private int selectedFilter;
    /**
     * Events from the last pinboard answer; collectionOpenNextActivity reads it, so it must be
     * filled before that call.
     */
    private ArrayList<EventItem> returnedEventItemsList = new ArrayList<>();
    private ArrayList<ElockerItem> returnedElockerItemsList = new ArrayList<>();
    View mProgressView;
    /**
     * Non-null while a request is running; loadPinboard refuses new requests until
     * loadPinboardTaskComplete clears it.
     */
    private LoadPinboardTask mPinboardTask = null;
    /**
     * Topic and location of the latest request, reused to repeat it after an expired session is
     * renewed.
     */
    private int loadTopicId, loadLocationId;
    OfflineHelpers offlineHelpers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        super.onCreateDrawer();
        appglobals = (ApplicationGlobals) getApplication();
        offlineHelpers = new OfflineHelpers(this);
        listCollection = findViewById(R.id.listCollection);
        mProgressView = findViewById(R.id.pinboard_progress);
        layoutFilterFavourite = findViewById(R.id.layoutFilterFavourite);
        layoutFilterMedia = findViewById(R.id.layoutFilterMedia);
        // A launch with no extras shows favourites; the filter methods do not read their view
        // argument, so passing the media layout here still selects favourites.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra(INTENT_EXTRA_SHOW_MEDIA)) {
                if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_MEDIA, false)) {
                    filterMedia(layoutFilterMedia);
                } else {
                    filterFavourites(layoutFilterFavourite);
                }
            }
        } else {
            filterFavourites(layoutFilterMedia);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The extra is removed before loading, so that coming back to this activity, which runs
        // onStart again, does not request the events a second time.
        if (getIntent().getBooleanExtra(INTENT_EXTRA_LOAD_EVENTS, false)) {
            getIntent().removeExtra(INTENT_EXTRA_LOAD_EVENTS);
            // selectedTopicID is inherited; the answer comes back in loadPinboardTaskComplete with
            // the request type "events".
            loadPinboard("events", selectedTopicID, 0, null);
        }
    }

    @Override
    public void loadPinboard(String requestType, int topicId, int locationId, SiteBeacon beacon) {
        // A call made while a request is still running is dropped, not queued, so a second tap on
        // an event does nothing until the first answer returns.
        if (mPinboardTask != null) {
            return;
        }
        loadTopicId = topicId;
        loadLocationId = locationId;
        appglobals.showProgress(mProgressView, true);
        mPinboardTask = new LoadPinboardTask(requestType, topicId, locationId, beacon, this, appglobals);
        mPinboardTask.execute();
    }

    /**
     * Makes the events of the answer and opens them: all of them for "events", or the tapped
     * favourite's event for the collection's requests. An expired session logs in again, as the
     * itinerary does, and asks again.
     */
    @Override
    public void loadPinboardTaskComplete(String response, final String requestType, final SiteBeacon beacon, NSArray nsArr) {
        // Cleared first so that the retry after login, which calls loadPinboard again, is not
        // blocked by its guard.
        mPinboardTask = null;
        appglobals.showProgress(mProgressView, false);
        // An answer equal to the auth-failed string means the session expired. Cookies are dropped
        // and the deployment login runs; on success the same request type is sent again with the
        // stored topic, location and beacon, and a failed login only shows its message.
        if (response.contentEquals(getString(R.string.login_authfailed))) {
            HTTPRequests.resetCookies();
            new HTTPRequests().doDeploymentLogin(new HTTPRequests.UserLoginInterface() {
                @Override
                public void onSuccess() {
                    loadPinboard(requestType, loadTopicId, loadLocationId, beacon);
                }

                @Override
                public void onFailure(String message) {
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // No array means the request failed; the response text itself is shown to the user.
        if (nsArr == null) {
            Toast.makeText(this, response, Toast.LENGTH_LONG).show();
            return;
        }
        returnedEventItemsList = new ArrayList<>();
        for (int i = 0; i < nsArr.count(); i++) {
            EventItem item = new EventItem((NSDictionary) nsArr.objectAtIndex(i));
            // For "events" every item is kept, and the short-circuit means captureEventObject is
            // not read. For collection requests only items whose object reference id matches the
            // tapped saved event are kept; the row click sets captureEventObject before it sends
            // the request.
            if (requestType.contentEquals("events") || item.getObjectReferenceId() == captureEventObject.getObjectReferenceId()) {
                item.setParentTopicId(TopicIDs.TOPIC_ID_WHATS_ON);
                returnedEventItemsList.add(item);
            }
        }
        // An empty list stops collection requests, because collectionOpenNextActivity reads
        // element 0 for them; an events request opens the events screen even when the list is
        // empty.
        if (returnedEventItemsList.isEmpty() && !requestType.contentEquals("events")) {
            Toast.makeText(this, R.string.event_not_found, Toast.LENGTH_LONG).show();
        } else {
            collectionOpenNextActivity(requestType);
        }
    }

    @Override
    public void itemSelected(View view) {
        // No view ids are handled here; every tap falls through to default.
        switch (view.getId()) {
            default:
                break;
        }
    }

    /**
     * Marks the media tab as selected and the favourites tab as not, then rebuilds the list; the
     * view parameter is not read.
     */
    public void filterMedia(View view) {
        layoutFilterFavourite.setBackgroundResource(R.color.collection_filter_unselected);
        layoutFilterMedia.setBackgroundResource(R.color.collection_filter_selected);
        selectedFilter = FILTER_MEDIA;
        updateFileList();
    }

    /**
     * Mirror of filterMedia for the favourites tab; favourites also include saved events from
     * their own subfolder.
     */
    public void filterFavourites(View view) {
        layoutFilterMedia.setBackgroundResource(R.color.collection_filter_unselected);
        layoutFilterFavourite.setBackgroundResource(R.color.collection_filter_selected);
        selectedFilter = FILTER_FAVOURITES;
        updateFileList();

    }

    public void updateFileList() {
        // Each case starts a fresh list and appends every folder in turn; the default case leaves
        // filesList as it was.
        switch (selectedFilter) {
            case FILTER_FAVOURITES:
                filesList = new ArrayList<>();
                CaptureObject.getFilesList(this, "/Capture/Favourites/", filesList);
                CaptureObject.getFilesList(this, "/Capture/Favourites/Events", filesList);
                break;
            case FILTER_MEDIA:
                filesList = new ArrayList<>();
                CaptureObject.getFilesList(this, "/Capture/Photo/", filesList);
                CaptureObject.getFilesList(this, "/Capture/Video/", filesList);
                CaptureObject.getFilesList(this, "/Capture/Text/", filesList);
                CaptureObject.getFilesList(this, "/Capture/Audio/", filesList);
                break;
            default:
                break;
        }
        // With nothing to show, the list is hidden and its old adapter left in place. Otherwise
        // the files are sorted by CaptureObject's own ordering and a new adapter replaces the old
        // one.
        if (filesList.isEmpty()) {
            listCollection.setVisibility(View.GONE);
        } else {
            listCollection.setVisibility(View.VISIBLE);
            Collections.sort(filesList);

            MyCollectionListAdapter adapter = new MyCollectionListAdapter(this, this, filesList);
            listCollection.setAdapter(adapter);
            listCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // All holders are cleared first, so after the click only the tapped item's
                    // holder is set; loadPinboardTaskComplete reads captureEventObject from here.
                    capturePhotoObjectHolder = null;
                    captureVideoObjectHolder = null;
                    captureTextObjectHolder = null;
                    captureAudioObjectHolder = null;
                    captureFavouriteObject = null;
                    captureEventObject = null;

                    // The row's title view carries the capture object as its tag, and the tag's
                    // class decides which editor or request runs.
                    if (view.findViewById(R.id.textCollectionTitle).getTag() instanceof CapturePhotoObject) {
                        capturePhotoObjectHolder = (CapturePhotoObject) view.findViewById(R.id.textCollectionTitle).getTag();
                        editCapturedPhoto("");
                    } else if (view.findViewById(R.id.textCollectionTitle).getTag() instanceof CaptureVideoObject) {
                        captureVideoObjectHolder = (CaptureVideoObject) view.findViewById(R.id.textCollectionTitle).getTag();
                        editCapturedVideo("");
                    } else if (view.findViewById(R.id.textCollectionTitle).getTag() instanceof CaptureTextObject) {
                        captureTextObjectHolder = (CaptureTextObject) view.findViewById(R.id.textCollectionTitle).getTag();
                        editTextItem("");
                    } else if (view.findViewById(R.id.textCollectionTitle).getTag() instanceof CaptureAudioObject) {
                        captureAudioObjectHolder = (CaptureAudioObject) view.findViewById(R.id.textCollectionTitle).getTag();
                        editAudioItem("");
                    } else if (view.findViewById(R.id.textCollectionTitle).getTag() instanceof CaptureFavouriteObject) {
                        captureFavouriteObject = (CaptureFavouriteObject) view.findViewById(R.id.textCollectionTitle).getTag();
                        // A favourite not tied to a location has getMyBeacon called on it; nothing
                        // is opened from this branch.
                        if (!captureFavouriteObject.isLocationId()) {
                            captureFavouriteObject.getMyBeacon();
                        }
                    } else if (view.findViewById(R.id.textCollectionTitle).getTag() instanceof CaptureEventObject) {
                        captureEventObject = (CaptureEventObject) view.findViewById(R.id.textCollectionTitle).getTag();
                        // A saved event is fetched again by its parent location or its parent
                        // topic, with 0 for the unused id; loadPinboardTaskComplete then picks the
                        // matching event from the answer.
                        if (captureEventObject.isLocationId()) {
                            loadPinboard("collection_event_location", 0, captureEventObject.getParentLocationId(), null);
                        } else {
                            loadPinboard("collection_event_topic", captureEventObject.getParentTopicId(), 0, null);
                        }
                    }
                }
            });
        }
    }

    public void collectionOpenNextActivity(String itemIdentifier) {
        // Collection requests open the single matched event, the first in returnedEventItemsList,
        // in the event detail screen and leave this activity in the back stack.
        if (itemIdentifier.contentEquals("collection_event_topic")
                || itemIdentifier.contentEquals("collection_event_location")) {
            Intent intent = new Intent(this, EventFolderViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("selectedEventItem", returnedEventItemsList.get(0));
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.push_up_in, R.anim.stay_still);
        } else if (itemIdentifier.contentEquals("events")) {
            Intent intent = new Intent(this, EventsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle bundle = new Bundle();
            bundle.putSerializable("itemsList", returnedEventItemsList);
            bundle.putInt("selectedTopicId", this.selectedTopicID);
            bundle.putString("selectedTopicName", this.selectedTopicName);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.push_up_in, R.anim.stay_still);
            finish();
        }
    }

    @Override
    public void viewMap(int locId) {
        Intent intent = new Intent(this, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("showOnMapID", locId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including the load-events check in onStart, see
        // the new intent's extras.
        setIntent(intent);
        // Same tab choice as onCreate, except that a launch without extras passes the favourites
        // layout.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra(INTENT_EXTRA_SHOW_MEDIA)) {
                if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_MEDIA, false)) {
                    filterMedia(layoutFilterMedia);
                } else {
                    filterFavourites(layoutFilterFavourite);
                }
            }
        } else {
            filterFavourites(layoutFilterFavourite);
        }
    }
}
