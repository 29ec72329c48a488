/*
 * Shows an itinerary bus item: a Glide-loaded header image, a time banner and optional map button
 * filled from intent extras, and an HTML description in a WebView. onCreate binds the views, then
 * setUpItinerary copies the item extras into fields, and the map button's click listener reads the
 * coordinates field later. Links tapped in the description go through CustomWebViewClient, which
 * opens web addresses in a Custom Tab instead of the WebView. The back button finishes the screen
 * with a slide-out animation.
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
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

public class ItineraryBusViewActivity extends NavDrawerBaseActivity
{
    private final String TAG = "ItinBusActivity";
    Context context = this;

    private TextView textBannerHeading;
    private LinearLayout includeItineraryTime;
    private boolean isItineraryItem = false;
    private String itineraryItemTitle = "";
    private String itineraryItemType = "";
    private String itineraryItemTimeType = "";
    private String itineraryItemTime = "";
    private String itineraryItemCoords = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinerary_bus_view);
        super.onCreateDrawer();

        textBannerHeading = findViewById(R.id.textBannerHeading);
        WebView webView = findViewById(R.id.webViewBusDescription);
        ImageView imageThumbnail = findViewById(R.id.imageItemThumbnail);

        includeItineraryTime = findViewById(R.id.includeItineraryTime);

        // setUpItinerary uses textBannerHeading and includeItineraryTime, so both must be looked
        // up before it is called.
        setUpItinerary();

        Glide.with(context)
                .load(R.drawable.skyrail_header_itinerary_bus)
                .apply(new RequestOptions().centerCrop())
                .into(imageThumbnail);
        imageThumbnail.setVisibility(View.VISIBLE);

        webView.setWebViewClient(new CustomWebViewClient());
        webView.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"custom_web_view_styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + getString(R.string.itinerary_bus_description) + "</body></HTML>", "text/html", "utf-8", null);
        // A transparent background lets the layout background show behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVisibility(View.VISIBLE);
    }


    /**
     * Sets up the itinerary header from the intent extras: the title, the item time type (duration, arrival, departure)
     * and the coordinates, which decide whether a map button should be shown
     */
    private void setUpItinerary()
    {
        // This is an itinerary sub-activity, so setup the header
        includeItineraryTime.setVisibility(View.VISIBLE);

        TextView textTimeType = findViewById(R.id.textTimeType);
        TextView textTime = findViewById(R.id.textTime);

        isItineraryItem = true;
        // The activity must be started with an extras bundle; getString returns null for any key
        // that is absent.
        itineraryItemTitle = getIntent().getExtras().getString("itemTitle");
        itineraryItemType = getIntent().getExtras().getString("itemType");
        itineraryItemTimeType = getIntent().getExtras().getString("itemTimeType");
        itineraryItemTime = getIntent().getExtras().getString("itemTime");
        itineraryItemCoords = getIntent().getExtras().getString("itemCoords");

        textBannerHeading.setText(itineraryItemTitle);

        // Switching on a String calls its hashCode, so a null time type throws here; any value
        // other than these three leaves textTimeType with the text the layout gave it.
        switch (itineraryItemTimeType)
        {
            case "departure":
                textTimeType.setText(getString(R.string.itinerary_departs));
                break;

            case "arrival":
                textTimeType.setText(getString(R.string.itinerary_arrives));
                break;

            case "duration":
                textTimeType.setText(getString(R.string.itinerary_duration));
                break;
        }
        // The leading space separates the time from its label, e.g. a time of "10:15" is shown as
        // " 10:15".
        textTime.setText(" " + itineraryItemTime);

        LinearLayout includeViewMap = findViewById(R.id.includeViewMap);

        // An empty string and the literal text "null" both count as no coordinates and hide the
        // map button.
        if (!itineraryItemCoords.isEmpty() && !itineraryItemCoords.contentEquals("null"))
        {
            includeViewMap.setVisibility(View.VISIBLE);
            includeViewMap.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A geo URI with 0,0 and a q query asks a map app to search for the
                    // coordinates, e.g. "-16.85,145.69" gives geo:0,0?q=-16.85,145.69; the field
                    // is read when the button is clicked.
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + itineraryItemCoords);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    context.startActivity(mapIntent);
                }
            });
        }
        else
        {
            includeViewMap.setVisibility(View.GONE);
        }
    }

    @Override
    public void itemSelected(View view)
    {
        // Only the back button is handled; any other view passed here is ignored.
        switch (view.getId())
        {
            case R.id.imageBackButton:
                finish();
                // Set right after finish so the screen below stays still while this one slides out
                // to the right.
                overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
                break;

        }

    }


    private class CustomWebViewClient extends WebViewClient
    {

        @Override

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Any URL containing "http", which covers https too, opens in a Custom Tab, and
            // returning true stops the WebView loading it; returning false lets the WebView load
            // other URLs itself.
            if (url.contains("http"))
            {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                int colorInt;
                // Resources.getColor with a Theme exists from API 23 (M), so older devices use the
                // single-argument form; both take the toolbar colour from bold_headers_text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    colorInt = ApplicationGlobals.getContext().getResources().getColor(R.color.bold_headers_text, ApplicationGlobals.getContext().getTheme());
                    builder.setToolbarColor(colorInt);
                }
                else
                {
                    colorInt = ApplicationGlobals.getContext().getResources().getColor(R.color.bold_headers_text);
                    builder.setToolbarColor(colorInt);
                }

                final CustomTabsIntent customTabsIntent = builder.build();

                customTabsIntent.launchUrl(ItineraryBusViewActivity.this, Uri.parse(url));
                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }
    }
}
