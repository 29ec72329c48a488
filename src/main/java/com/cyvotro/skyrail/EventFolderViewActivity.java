/*
 * Shows one event's details from the EventItem passed under "selectedEventItem". onCreate hides
 * every optional section, then shows each one again only when the item has data for it. The map
 * link appears when the event has a map location. The booking link, times, tip, cost, summary and
 * HTML details appear when the template data holds non-empty text. The map link opens the map
 * screen, and itemSelected opens the tickets URL in a Custom Tab.
 */
package com.cyvotro.skyrail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.skyrail.item_models.EventItem;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

public class EventFolderViewActivity extends NavDrawerBaseActivity {

    private final String TAG = "EventFolderActivity";
    Context context;
    /**
     * The event shown; it is read once in onCreate and not reassigned afterwards.
     */
    private EventItem selectedEventItem;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras with an EventItem under this key, since every later step
        // dereferences it.
        selectedEventItem = (EventItem) getIntent().getExtras().getSerializable("selectedEventItem");
        setContentView(R.layout.event_folder_view);
        super.onCreateDrawer();
        context = this;
        // Every optional section starts hidden, so only the sections filled below end up visible.
        TextView textBookNow = findViewById(R.id.textBookNow);
        textBookNow.setVisibility(View.GONE);
        RelativeLayout layoutTip = findViewById(R.id.layoutTip);
        layoutTip.setVisibility(View.GONE);
        RelativeLayout layoutCost = findViewById(R.id.layoutCost);
        layoutCost.setVisibility(View.GONE);
        RelativeLayout layoutStartTime = findViewById(R.id.layoutStartTime);
        layoutStartTime.setVisibility(View.GONE);
        RelativeLayout layoutEndTime = findViewById(R.id.layoutEndTime);
        layoutEndTime.setVisibility(View.GONE);
        View includeMap = findViewById(R.id.includeMap);
        includeMap.setVisibility(View.GONE);
        TextView textBannerHeading = findViewById(R.id.textBannerHeading);
        TextView txtSummary = findViewById(R.id.txtSummary);
        txtSummary.setVisibility(View.GONE);
        TextView txtStartTime = findViewById(R.id.txtStartTime);
        TextView txtEndTime = findViewById(R.id.txtEndTime);
        TextView txtTip = findViewById(R.id.txtTip);
        TextView txtCost = findViewById(R.id.txtCost);
        WebView webView = findViewById(R.id.webViewCaption);
        webView.setVisibility(View.GONE);
        final ImageView imageItemThumbnail = findViewById(R.id.imageItemThumbnail);
        imageItemThumbnail.setVisibility(View.GONE);

        // Display thumbnail image
        Glide.with(this)
                .load(selectedEventItem.getLocalPreviewLocation())
                .apply(new RequestOptions().centerCrop())
                .into(imageItemThumbnail);
        // The thumbnail is made visible as soon as the load is requested, whatever the preview
        // location holds.
        imageItemThumbnail.setVisibility(View.VISIBLE);
        // The map link passes the item's location id to the map screen and brings an existing map
        // screen to the front.
        if (selectedEventItem.hasMapLocation()) {
            includeMap.setVisibility(View.VISIBLE);
            includeMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("showOnMapID", selectedEventItem.locationData.getLocationId());
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                }
            });
        }
        // Without template data, no heading, times or text are filled, and only the thumbnail and
        // the map link can show.
        if (selectedEventItem.templateData != null) {
            textBannerHeading.setText(selectedEventItem.templateData.getName());

            // The booking link is shown only when a tickets URL exists, so the textBookNow case of
            // itemSelected always finds template data and a URL.
            if (!selectedEventItem.templateData.getTicketsUrl().isEmpty()) {
                textBookNow.setVisibility(View.VISIBLE);
            }
            // Visibility depends on getStartTime(false), while the shown text uses
            // getStartTime(true), prefixed with the next occurrence and a comma; end time works
            // the same way.
            if (!selectedEventItem.templateData.getStartTime(false).isEmpty()) {
                txtStartTime.setText(selectedEventItem.getNextOccurrenceFormatted() + ", " + selectedEventItem.templateData.getStartTime(true));
                layoutStartTime.setVisibility(View.VISIBLE);
            }
            if (!selectedEventItem.templateData.getEndTime(false).isEmpty()) {
                txtEndTime.setText(selectedEventItem.getNextOccurrenceFormatted() + ", " + selectedEventItem.templateData.getEndTime(true));
                layoutEndTime.setVisibility(View.VISIBLE);
            }
            if (!selectedEventItem.templateData.getTip().isEmpty()) {
                txtTip.setText(selectedEventItem.templateData.getTip());
                layoutTip.setVisibility(View.VISIBLE);
            }
            if (!selectedEventItem.templateData.getCost().isEmpty()) {
                txtCost.setText(selectedEventItem.templateData.getCost());
                layoutCost.setVisibility(View.VISIBLE);
            }
            if (!selectedEventItem.templateData.getSummary().isEmpty()) {
                txtSummary.setText(selectedEventItem.templateData.getSummary());
                txtSummary.setVisibility(View.VISIBLE);
            }
            if (!selectedEventItem.templateData.getDetails().isEmpty()) {
                webView.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>"
                        + selectedEventItem.templateData.getDetails() + "</body></HTML>", "text/html", "utf-8", null);
                // A transparent background lets the screen's own background show behind the
                // details.
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setVisibility(View.VISIBLE);

            }
        }

    }

    @Override
    public void itemSelected(View view) {
        switch (view.getId()) {
            case R.id.imageBackButton:
                onBackPressed();
                break;
            case R.id.textBookNow:
                CustomTabsIntent.Builder customTabIntentBuilder = new CustomTabsIntent.Builder();
                // From Android M, the theme-aware getColor is used with the platform white; older
                // versions use the app's menu text colour, so the toolbar colour differs by
                // version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    customTabIntentBuilder.setToolbarColor(getResources().getColor(android.R.color.white, getTheme()));
                } else {
                    customTabIntentBuilder.setToolbarColor(getResources().getColor(R.color.menu_text));
                }
                CustomTabsIntent customTabIntent = customTabIntentBuilder.build();
                customTabIntent.launchUrl(this, Uri.parse(selectedEventItem.templateData.getTicketsUrl()));
                break;
            default:
                break;
        }
    }

    public EventItem getSelectedPinboardItem() {
        return selectedEventItem;
    }

    @Override
    public void onBackPressed() {
        // finish and the slide-out transition are set before the base class handles back.
        finish();
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
        super.onBackPressed();
    }

}
