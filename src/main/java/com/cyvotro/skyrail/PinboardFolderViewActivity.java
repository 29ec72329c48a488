/*
 * Shows one pinboard item passed in the intent: a header image, a heading, an optional itinerary
 * time row, an HTML caption, a map button, topic-link fragments, and up to four horizontal
 * thumbnail strips, or an AR or audio fragment built from strip children. onCreate reads the
 * "selectedPinboardItem" extra and builds all of this in one pass. Each thumbnail carries its item
 * in a view tag, so the shared onClick can tell which one was tapped. Tapping a ".webloc" item
 * runs ProcessWebLoc, which downloads the file, reads its URL from a property-list dictionary and
 * opens it in a custom tab, while mp4 items go to VideoPlayerActivity. The isItineraryItem flag,
 * set by setUpItinerary, stops later steps from replacing the itinerary title.
 */
package com.cyvotro.skyrail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.PinboardItemStrip;
import com.cyvotro.skyrail.item_models.TopicOrGeoLocationArrayObject;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class PinboardFolderViewActivity extends NavDrawerBaseActivity implements View.OnClickListener {

    private final String TAG = "PinboardFolderActivity";

    /**
     * The initializer runs while the object is built, before onCreate, so Glide, the intents and
     * the inner task can all use this context.
     */
    Context context = this;

    private ElockerItem selectedPinboardItem;
    /**
     * The thumbnail tapped most recently, read back from the view tag in onClick.
     */
    private ElockerItem selectedPinboardStripItem;

    public View mProgressView;

    /**
     * Only setUpItinerary sets this to true, and onCreate calls it before any heading is written,
     * so the name and template-title writes below are skipped for itinerary items.
     */
    private boolean isItineraryItem = false;
    private String itineraryItemTitle = "";
    private String itineraryItemType = "";
    private String itineraryItemTimeType = "";
    private String itineraryItemTime = "";
    private String itineraryItemCoords = "";

    private TextView textBannerHeading;
    private LinearLayout includeItineraryTime;

    /**
     * Non-null while a webloc is being resolved; onClick starts a task only when this is null and
     * onPostExecute clears it, so taps during a fetch are ignored.
     */
    private ProcessWebLoc mProcessWebLocTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById lookups below, which all read views from this layout.
        setContentView(R.layout.pinboard_folder_view);

        // Custom super - this handles the base content view
        super.onCreateDrawer();

        textBannerHeading = findViewById(R.id.textBannerHeading);

        WebView webviewCaption = findViewById(R.id.webViewCaption);
        // The caption stays hidden unless the template has non-empty details.
        webviewCaption.setVisibility(View.GONE);
        ImageView imageItemThumbnail = findViewById(R.id.imageItemThumbnail);

        // Get selected item
        this.selectedPinboardItem = (ElockerItem) getIntent().getExtras().getSerializable("selectedPinboardItem");

        // Looked up before setUpItinerary runs, because that method makes this row visible.
        includeItineraryTime = findViewById(R.id.includeItineraryTime);

        // Itinerary title
        if (getIntent().getBooleanExtra("isItineraryItem", false)) {
            // This also writes the banner heading, which is why textBannerHeading is looked up
            // above first.
            setUpItinerary();
        } else {
            includeItineraryTime.setVisibility(View.GONE);
        }

        // Shared with ProcessWebLoc, which shows it while fetching and hides it when done.
        mProgressView = findViewById(R.id.pinboard_progress);

        // Hide layouts until strips are found
        LinearLayout layoutOne = findViewById(R.id.layoutOne);
        // All four strip sections start hidden; the strip loop below shows only the ones it fills.
        layoutOne.setVisibility(View.GONE);
        LinearLayout layoutTwo = findViewById(R.id.layoutTwo);
        layoutTwo.setVisibility(View.GONE);
        LinearLayout layoutThree = findViewById(R.id.layoutThree);
        layoutThree.setVisibility(View.GONE);
        LinearLayout layoutFour = findViewById(R.id.layoutFour);
        layoutFour.setVisibility(View.GONE);

        // Get horizontal scrollbars so images can be added
        LinearLayout layoutOneItems = findViewById(R.id.layoutOneItems);
        LinearLayout layoutTwoItems = findViewById(R.id.layoutTwoItems);
        LinearLayout layoutThreeItems = findViewById(R.id.layoutThreeItems);
        LinearLayout layoutFourItems = findViewById(R.id.layoutFourItems);

        // Populate header image
        Glide.with(context).load(
                this.selectedPinboardItem.getLocalPreviewLocation(ApplicationGlobals.getContext()))
                .apply(new RequestOptions()
                            .centerCrop())
                .into(imageItemThumbnail);
        imageItemThumbnail.setVisibility(View.VISIBLE);

        // Heading
        if (!isItineraryItem) {
            // The item name is a default heading; a non-empty template title replaces it further
            // down.
            textBannerHeading.setText(selectedPinboardItem.getName(true));
        }

        // View map button
        LinearLayout includeViewMap = findViewById(R.id.includeViewMap);
        // Show map button if geolocationId is present
        if (this.selectedPinboardItem.hasGeoLocationId()) {
            // Show button
            includeViewMap.setVisibility(View.VISIBLE);

            includeViewMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    Intent intent = new Intent(view.getContext(), MapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Opens the map on this item's geolocation; REORDER_TO_FRONT brings an
                    // existing MapActivity in the task forward instead of stacking a new one.
                    intent.putExtra("showOnMapStaticMarkerID", selectedPinboardItem.myGeoLocation.getId());
                    view.getContext().startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                }
            });
        } else {
            includeViewMap.setVisibility(View.GONE);
        }

        // Without template data there is no title, caption or topic-link handling, and the
        // topic-link container keeps the visibility the layout gives it.
        if (this.selectedPinboardItem.templateData != null) {

            // Title
            if (!isItineraryItem) {
                if (!this.selectedPinboardItem.templateData.getTitle().isEmpty()) {
                    textBannerHeading.setText(this.selectedPinboardItem.templateData.getTitle());
                }
            }

            // Details
            if (!this.selectedPinboardItem.templateData.getDetails().isEmpty()) {
                // Routes link taps inside the caption to custom tabs instead of the WebView.
                webviewCaption.setWebViewClient(new CustomWebViewClient());
                // The details string goes into the body as-is, and the stylesheet is linked by a
                // relative path.
                String html = "<HTML><HEAD>" +
                        "<LINK href=\"custom_web_view_styles.css\" type=\"text/css\" rel=\"stylesheet\"/>" +
                        "</HEAD><body>" + this.selectedPinboardItem.templateData.getDetails() + "</body></HTML>";

                webviewCaption.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
                webviewCaption.setBackgroundColor(Color.TRANSPARENT);

                webviewCaption.setVisibility(View.VISIBLE);
            }

            // Topic Links: the synced items of the linked topic
            LinearLayout topicLinkFragmentContainer = findViewById(R.id.topicLinkFragmentContainer);
            if (this.selectedPinboardItem.hasTopicIdLink()) {
                // Linked items are loaded only when a topic link exists; the result may be null,
                // which the next check handles.
                this.selectedPinboardItem.topicIdLinkItems = new TopicOrGeoLocationArrayObject().loadTopicElockerItemArray(this, this.selectedPinboardItem.templateData.getTopicIdLink());
            }
            if (this.selectedPinboardItem.hasTopicIdLink() && this.selectedPinboardItem.topicIdLinkItems != null) {
                // Add a fragment for each item
                for (ElockerItem tl : this.selectedPinboardItem.topicIdLinkItems) {
                    // One fragment is added per linked item, each in its own transaction and
                    // tagged with the item's name.
                    TopicLinkFragment topicLinkFragment = new TopicLinkFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("topicLinkItem", tl);
                    topicLinkFragment.setArguments(args);

                    // Create new transaction
                    FragmentTransaction topicLinkTransaction = getSupportFragmentManager().beginTransaction();
                    // add rather than replace, so the fragments pile up in the container in list
                    // order.
                    topicLinkTransaction.add(R.id.topicLinkFragmentContainer, topicLinkFragment, tl.getName(true));
                    topicLinkTransaction.commit();
                }

            } else {
                // Remove container
                topicLinkFragmentContainer.setVisibility(View.GONE);
            }
        }

        // Strips
        if (!this.selectedPinboardItem.getStripItemsList().isEmpty()) {
            // Counts only the non-empty strips that are neither AR nor audio. The first one always
            // gets the fixed "see more" heading, whatever its name, and later ones get their own
            // names. Strips past the fourth match no case, so layoutItems stays null and they are
            // skipped.
            int counter = 1;
            for (PinboardItemStrip pis : this.selectedPinboardItem.getStripItemsList()) {
                // Check for a point item i.e. AR
                if (this.selectedPinboardItem.isARPoint()) {
                    // isARPoint belongs to the parent item, so every strip takes this branch. Each
                    // strip's first child replaces the AR fragment, so the last strip's child is
                    // the one shown.
                    ElockerItem arItem = pis.getChildItems().get(0);

                    // Build fragment
                    ARFragment arFragment = new ARFragment();
                    // Build args
                    Bundle args = new Bundle();
                    args.putSerializable("selectedElockerItem", arItem);
                    arFragment.setArguments(args);

                    // Create new transaction
                    FragmentTransaction arTransaction = getSupportFragmentManager().beginTransaction();
                    // Replace container
                    arTransaction.replace(R.id.ar_fragment_container, arFragment);
                    arTransaction.commit();

                    // Display
                    findViewById(R.id.ar_fragment_container).setVisibility(View.VISIBLE);

                } else {
                    // Empty strips are skipped and do not use up a section number.
                    if (!pis.getChildItems().isEmpty()) {
                        // Check for strip called audio
                        if (pis.getName().contentEquals("Audio")) {
                            ElockerItem audioItem = pis.getChildItems().get(0);

                            // Build fragment
                            AudioPlayerFragment audioPlayerFragment = new AudioPlayerFragment();
                            // Build args
                            Bundle args = new Bundle();
                            // Only the first child of the audio strip is played, passed as the
                            // string form of its local file location.
                            args.putString("audioUrl", audioItem.getLocalFileViewLocation(this).toString());
                            audioPlayerFragment.setArguments(args);

                            // Create new transaction
                            FragmentTransaction audioTransaction = getSupportFragmentManager().beginTransaction();
                            // Replace container
                            audioTransaction.replace(R.id.audio_fragment_container, audioPlayerFragment);
                            audioTransaction.commit();

                            // Display
                            findViewById(R.id.audio_fragment_container).setVisibility(View.VISIBLE);
                        } else {
                            // Build sections
                            LinearLayout layoutItems = null;
                            // Example: the strips Audio, Photos and Maps, each with children.
                            // Audio becomes the player, Photos has counter 1 and fills section one
                            // under "see more", and Maps has counter 2 and fills section two under
                            // "Maps".
                            switch (counter) {
                                case 1:
                                    ((TextView) findViewById(R.id.textOneHeading)).setText(R.string.see_more);
                                    layoutOne.setVisibility(View.VISIBLE);
                                    layoutItems = layoutOneItems;
                                    break;
                                case 2:
                                    ((TextView) findViewById(R.id.textTwoHeading)).setText(pis.getName());
                                    layoutTwo.setVisibility(View.VISIBLE);
                                    layoutItems = layoutTwoItems;
                                    break;
                                case 3:
                                    ((TextView) findViewById(R.id.textThreeHeading)).setText(pis.getName());
                                    layoutThree.setVisibility(View.VISIBLE);
                                    layoutItems = layoutThreeItems;
                                    break;
                                case 4:
                                    ((TextView) findViewById(R.id.textFourHeading)).setText(pis.getName());
                                    layoutFour.setVisibility(View.VISIBLE);
                                    layoutItems = layoutFourItems;
                                    break;
                            }

                            // Add images
                            if (layoutItems != null) {
                                for (ElockerItem ei : pis.getChildItems()) {
                                    // Thumbnails are a fixed 400 by 400 pixels, with 20-pixel side
                                    // and bottom margins.
                                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(400, 400);
                                    imageParams.setMargins(20, 0, 20, 20);

                                    ImageView newImage = new ImageView(this);
                                    // The placeholder background shows until Glide puts the
                                    // preview into the view.
                                    newImage.setBackgroundResource(R.drawable.icon_image);

                                    // Store media in tag for all onclick actions
                                    newImage.setTag(R.id.GLIDE_ELOCKER_ITEM_TAG, ei);

                                    Glide.with(context).load(ei.getLocalPreviewLocation(ApplicationGlobals.getContext()))
                                            .apply(new RequestOptions()
                                                    .centerCrop())
                                            .into(newImage);

                                    newImage.setOnClickListener(this);

                                    newImage.setLayoutParams(imageParams);
                                    layoutItems.addView(newImage);
                                }
                            }
                            // Goes past 4 harmlessly, because the switch then matches no case.
                            counter++;
                        }
                    }
                }
            }
        }
    }

    // Handles clicks on strip thumbnails
    @Override
    public void onClick(View v) {
        // Only strip thumbnails are wired to this listener, so the tag always holds the
        // ElockerItem that was set when the thumbnail was built.
        this.selectedPinboardStripItem = (ElockerItem) v.getTag(R.id.GLIDE_ELOCKER_ITEM_TAG);

        // The ".webloc" check is case-sensitive and comes first, while the mp4 check lowercases
        // the name and matches "mp4" anywhere in it. A name that matches neither does nothing.
        if (this.selectedPinboardStripItem.getName(true).contains(".webloc")) {
            // Resolve the webloc's URL in the background
            if (mProcessWebLocTask == null) {
                // The task copies the item's name and URL in its constructor, so the background
                // thread does not read the item.
                mProcessWebLocTask = new ProcessWebLoc(this.selectedPinboardStripItem);
                mProcessWebLocTask.execute();
            }

        } else if (this.selectedPinboardStripItem.getName(true).toLowerCase().contains("mp4")) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);

            Bundle bundle = new Bundle();
            // The location is passed as a serializable extra under "videoPath" for
            // VideoPlayerActivity to read.
            bundle.putSerializable("videoPath", this.selectedPinboardStripItem.getLocalFileViewLocation(ApplicationGlobals.getContext()));

            intent.putExtras(bundle);

            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
        }
    }

    @Override
    public void itemSelected(View v) {
        // Only the back button is handled; it finishes the activity with a slide-out animation,
        // and other ids do nothing.
        switch (v.getId()) {
            case R.id.imageBackButton:
                finish();
                overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
                break;
        }
    }

    /**
     * Returns 1 on any failure, with the message in mError, and 2 once a URL has been parsed;
     * onPostExecute acts on these two codes.
     */
    public class ProcessWebLoc extends AsyncTask<Void, Void, Integer> {
        protected String itemName;
        protected String fileViewUrl;
        protected String weblocUrl;
        protected String mError;

        /**
         * Holds the whole downloaded webloc text for this one task run.
         */
        StringBuilder weblocStringBuilder = new StringBuilder();

        public ProcessWebLoc(ElockerItem item) {
            this.itemName = item.getName(true);
            this.fileViewUrl = item.getFileViewUrl();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts.
            appglobals.showProgress(mProgressView, true);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            InputStream inputStream = null;
            BufferedReader rd = null;
            Integer result = 0;

            try {
                URL fetchUrl = new URL(this.fileViewUrl);
                URLConnection urlConnection = fetchUrl.openConnection();
                inputStream = urlConnection.getInputStream();

                // Process input stream
                rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;

                while ((line = rd.readLine()) != null) {
                    this.weblocStringBuilder.append(line + "\n");
                }

                result = 2;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                mError = ioException.toString();
                result = 1;
            } finally {
                // Only the input stream is closed here. A failure to close counts as a failure
                // even after a good read.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    result = 1;
                }
            }

            // Reading or closing the webloc failed
            if (result == 1) {
                // An early return skips parsing when the text could not be read in full.
                return result;
            }

            // Parse xml string to create a NSDictionary
            NSDictionary dictionary;

            // The downloaded text passes through the appglobals helper before parsing. getBytes
            // uses the platform default charset.
            String filteredString = appglobals.GetWeblocDictFromXMLResponse(this.weblocStringBuilder.toString());
            InputStream is = new ByteArrayInputStream(filteredString.getBytes());
            try {
                // If the root is not a dictionary, or the "URL" key is missing, the code throws,
                // and the broad catch turns that into result 1 with the message in mError.
                dictionary = (NSDictionary) XMLPropertyListParser.parse(is);

                this.weblocUrl = dictionary.objectForKey("URL").toString();

                result = 2;
            } catch (Exception e) {
                Log.d("PinboardFolderActivity", e.toString());
                mError = e.toString();
                result = 1;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // Runs on the UI thread; clearing the task field lets the next webloc tap start a new
            // fetch.
            appglobals.showProgress(mProgressView, false);
            mProcessWebLocTask = null;

            switch (success) {
                case 1:
                    Toast.makeText(getBaseContext(), mError, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    // Open url with custom tabs
                    if (this.weblocUrl != null) {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        // Color toolbar depending on device API
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On API 23 and up the toolbar uses the theme-aware getColor with
                            // white; older devices get bold_headers_text through the older
                            // overload.
                            builder.setToolbarColor(context.getResources().getColor(android.R.color.white, context.getTheme()));
                        } else {
                            builder.setToolbarColor(context.getResources().getColor(R.color.bold_headers_text));
                        }
                        CustomTabsIntent customTabsIntent = builder.build();
                        // Launch tab
                        customTabsIntent.launchUrl(context, Uri.parse(weblocUrl));
                    } else {
                        Toast.makeText(getBaseContext(), getString(R.string.webloc_no_url), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Reads the itinerary extras into fields and fills in the title and time row. It needs
     * textBannerHeading and includeItineraryTime to be looked up already.
     */
    private void setUpItinerary() {

        includeItineraryTime.setVisibility(View.VISIBLE);
        TextView textTimeType = findViewById(R.id.textTimeType);
        TextView textTime = findViewById(R.id.textTime);

        // Set vars and local vars
        isItineraryItem = true;
        itineraryItemTitle = getIntent().getExtras().getString("itemTitle");
        itineraryItemType = getIntent().getExtras().getString("itemType");
        itineraryItemTimeType = getIntent().getExtras().getString("itemTimeType");
        itineraryItemTime = getIntent().getExtras().getString("itemTime");
        itineraryItemCoords = getIntent().getExtras().getString("itemCoords");

        textBannerHeading.setText(itineraryItemTitle);

        // Itinerary item specific actions
        switch (itineraryItemTimeType) {
            case "arrival":
                textTimeType.setText(getString(R.string.itinerary_arrives));
                break;
            case "departure":
                textTimeType.setText(getString(R.string.itinerary_departs));
                break;
            case "duration":
                textTimeType.setText(getString(R.string.itinerary_duration));
                break;
        }

        // The leading space separates the time from the label text before it.
        textTime.setText(" " + itineraryItemTime);

    }

    // Getters and setters
    public ElockerItem getSelectedPinboardItem() {
        return selectedPinboardItem;
    }

    // Opens web links from the caption in custom tabs
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL that contains "http", https included, opens in a custom tab and returns true
            // so the WebView does not navigate; other URLs return false and the WebView loads them
            // itself.
            if (url.contains("http")) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                // Color toolbar depending on device API
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Colors come from the application context's resources, with the theme-aware
                    // overload on API 23 and up.
                    builder.setToolbarColor(ApplicationGlobals.getContext().getResources().getColor(R.color.bold_headers_text, ApplicationGlobals.getContext().getTheme()));
                } else {
                    builder.setToolbarColor(ApplicationGlobals.getContext().getResources().getColor(R.color.bold_headers_text));
                }
                CustomTabsIntent customTabsIntent = builder.build();
                // Build and launch tab
                customTabsIntent.launchUrl(PinboardFolderViewActivity.this, Uri.parse(url));
                return true; //return true to say we handle this action (opening url), return false to say the webview should handle it
            } else {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
