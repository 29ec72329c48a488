/*
 * Hosts a bundled HTML itinerary map in a WebView and feeds it booking data by running javascript:
 * URLs against the page's appConnector object. On create it takes a booking ref from the launching
 * intent, loads the local page, and once the page has finished loading it sets the language and
 * then either fetches data through LoadServerItineraryDataTask or replays data already held in
 * ItineraryMonitoringService's static fields. A successful fetch is saved to shared prefs, sent to
 * the page (in chunks above 200000 characters), and the monitoring service is then started once.
 * The page calls back through JavaScriptInterface to submit a booking ref, open the QR scanner, or
 * open a bus, list or folder view for a tapped location, and while the activity is resumed,
 * location broadcasts move the user's marker. Static fields (checkItineraryID, the single
 * in-flight task, the spinner and context) are shared across instances, so only one fetch runs at
 * a time.
 */
package com.cyvotro.skyrail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.deployment_config.DeploymentConfig;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.helpers.LoadServerItineraryDataTask;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.GeoLocation;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.item_models.TopicOrGeoLocationArrayObject;
import com.cyvotro.skyrail.itinerary.ItineraryMonitoringService;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.location_monitoring_service.LocationMonitoringService;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Receives fetch results through loadServerItineraryDataTaskComplete, and all page communication
 * goes through webViewItinerary.
 */
public class ItineraryActivity extends NavDrawerBaseActivity
        implements LoadServerItineraryDataTask.LoadServerItineraryDataTaskListener
{
    /**
     * Stored in currentJavascriptRequest just before index.html is loaded, so onPageFinished runs
     * its setup once per load; 0 means no load is pending.
     */
    private static final int JAVASCRIPT_ITINERARY_LOADING = 1;
    private static final String TAG = "ItineraryActivity";
    /**
     * Set to the most recently created instance; the static methods and the QR modal helpers cast
     * it back to ItineraryActivity.
     */
    public static Context context;

    private String defaultItineraryID = "SRB899874-012";
    /**
     * Static copy of this activity as listener, so the static processServerItineraryDataForID can
     * hand it to a new task.
     */
    private static LoadServerItineraryDataTask.LoadServerItineraryDataTaskListener loadServerItineraryDataTaskListener;

    public static Handler UIHandler;

    /**
     * Bound to the main looper once, when the class loads, so runOnUI can be used from any thread,
     * including the WebView's JavaScript thread.
     */
    static
    {
        UIHandler = new Handler(Looper.getMainLooper());
    }

    public static void runOnUI(Runnable runnable)
    {
        UIHandler.post(runnable);
    }

    public WebView webViewItinerary = null;
    /**
     * Booking ref waiting to be fetched, where empty means nothing is pending. It is set from the
     * intent, from the page, from processServerItineraryDataForID or by testing mode, and it is
     * moved into ItineraryMonitoringService.itineraryID and cleared after a successful fetch.
     */
    public static String checkItineraryID = "";

    /**
     * Static, so it persists across instances; it is set before each load of index.html and reset
     * to 0 in onPageFinished.
     */
    private static int currentJavascriptRequest = 0;
    public static View itineraryProgressSpinner;
    /**
     * Static guard so startService is called only while this is false; once true, later sends to
     * the page in the same process do not start the service again.
     */
    public static boolean itineraryServiceStarted = false;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause and onBackPressed,
     * so map position updates only arrive while the activity is in the foreground.
     */
    private BroadcastReceiver itineraryLatLongReceiver;
    OfflineHelpers offlineHelpers;

    /**
     * The single in-flight fetch. While it is non-null, both fetch methods return at once and drop
     * the request rather than queue it, and it is cleared at the start of
     * loadServerItineraryDataTaskComplete.
     */
    private static LoadServerItineraryDataTask loadServerItineraryDataTask = null;
    JavaScriptInterface JSInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinerary);
        super.onCreateDrawer();
        offlineHelpers = new OfflineHelpers(ItineraryActivity.this);
        // Published statically before the page can call back, so the static helpers find this
        // instance.
        this.context = this;
        this.loadServerItineraryDataTaskListener = this;

        // Must run before the page loads, because onPageFinished chooses its branch from
        // checkItineraryID and the service fields that initItinerary sets or clears.
        initItinerary();
        itineraryProgressSpinner = findViewById(R.id.pinboard_progress);
        // Hidden at start; it is shown only when a fetch begins.
        appglobals.showProgress(itineraryProgressSpinner, false);

        webViewItinerary = findViewById(R.id.webViewItinerary);
        webViewItinerary.setVisibility(View.VISIBLE);

        webViewItinerary.setWebChromeClient(new WebChromeClient());

        // Required because all data reaches the page as javascript: URLs and the page calls back
        // through JSInterface.
        webViewItinerary.getSettings().setJavaScriptEnabled(true);

        //allow access to file and content
        webViewItinerary.getSettings().setAllowFileAccess(true);
        webViewItinerary.getSettings().setAllowContentAccess(true);
        webViewItinerary.getSettings().setAllowFileAccessFromFileURLs(true);
        webViewItinerary.getSettings().setAllowUniversalAccessFromFileURLs(true);

        //add in the js interface class called for itinerary javascript to communicate with app
        JSInterface = new JavaScriptInterface(this);
        // Exposed to the page as the global JSInterface. The page can call only methods marked
        // @JavascriptInterface, and they run on a WebView background thread rather than the UI
        // thread.
        webViewItinerary.addJavascriptInterface(JSInterface, "JSInterface");

        //note the purpose of having this web client here is because.... we have to wait for the web page to load
        //before loading the javascript else function will not be found.
        WebViewClient webViewClient = new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                Log.e(TAG, "webViewClient pageFinished called");
                // Other page loads, such as about:blank in destroyWebView, also reach here, so the
                // setup runs only when a load is pending; resetting the flag first keeps it
                // one-shot.
                if (currentJavascriptRequest == JAVASCRIPT_ITINERARY_LOADING)
                {
                    currentJavascriptRequest = 0;

                    //here we want to set the app language so the itinerary will load correctly depending on language
                    LanguageHandler langHandler = new LanguageHandler();
                    // The language is set before any data arrives, so the map renders in the app
                    // language.
                    if(webViewItinerary != null) webViewItinerary.loadUrl("javascript:appConnector.setLang('"+langHandler.getAppLanguageExtended(ApplicationGlobals.getContext())+"');");

                    //itinerary javascript is now loaded, so now just process by loading data
                    if(!checkItineraryID.isEmpty())
                    {
                        processServerItineraryData();
                    }
                    else if (!ItineraryMonitoringService.itineraryID.isEmpty() && !ItineraryMonitoringService.itineraryData.isEmpty() && !ItineraryMonitoringService.itineraryConfig.isEmpty())
                    {
                        sendDataFileToItinerary();
                    }
                    //this allows us to load testing data for the Itinerary during development without needing input of booking ref
                    else if(DeploymentConfig.testingModeItinerary)
                    {
                        checkItineraryID = "2";
                        processServerItineraryData();
                    }
                }
            }
        };

        webViewItinerary.setWebViewClient(webViewClient);

        //set the current page so that when finished the webclient knows what request is being made
        currentJavascriptRequest = JAVASCRIPT_ITINERARY_LOADING;

        // Loaded only after the client and the flag are set, so onPageFinished sees the pending
        // request.
        webViewItinerary.loadUrl("file:///android_asset/itinerary-html/index.html");

        itineraryLatLongReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Takes no data from the intent; the coordinates come from the static
                // lastKnownLocation.
                updateLastKnownLocation();
            }
        };
    }

    /**
     * Posts to the WebView's thread because callers include the broadcast receiver and
     * onNewIntent, and it checks webViewItinerary again inside the runnable because destroyWebView
     * may null it before the runnable runs.
     */
    private void updateLastKnownLocation()
    {
        if (LocationMonitoringService.lastKnownLocation != null && webViewItinerary != null)
        {
            webViewItinerary.post(new Runnable()
            {
                @Override
                public void run()
                {
                    //set the url and load into webview
                    Log.d(TAG, "Itinerary received new coords so updating user location");
                    // Longitude comes first: longitude -3.19 and latitude 55.95 give
                    // updateUserLocationLonLat([-3.19,55.95]).
                    String newCoordRequest = "javascript:appConnector.updateUserLocationLonLat([" + LocationMonitoringService.lastKnownLocation.getLongitude() + "," + LocationMonitoringService.lastKnownLocation.getLatitude() + "]);";
                    if(webViewItinerary != null) webViewItinerary.loadUrl(newCoordRequest);
                }
            });
        }
    }

    @Override
    public void itemSelected(View itemView)
    {
        // Only the back button id is acted on, and other views are ignored.
        if(itemView.getId() == R.id.imageBackButton) onBackPressed();
    }

    public void qrModalButtonClick(View itemView)
    {
        if(itemView.getId() == R.id.imageQRModalClose) dismissModalForQR((ItineraryActivity)ItineraryActivity.context);
    }

    /**
     * Closes the AR, audio and QR modals first so the scanner is not stacked under them.
     */
    private void openQRScanner()
    {
        dismissARModalForGeoLocation();
        dismissAudioModalForGeoLocation();
        dismissModalForQR((ItineraryActivity)ItineraryActivity.context);

        // The scanner opens only when the progress spinner is not showing, so it does not open
        // over a fetch in progress.
        if(findViewById(R.id.pinboard_progress).getVisibility() != View.VISIBLE)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.stay_still);
            // Replacing android.R.id.content makes the scanner cover the whole activity, and the
            // tag "fragmentQRCapture" lets it be found later.
            fragmentTransaction.replace(android.R.id.content, new QRCaptureFragment(), "fragmentQRCapture");
            fragmentTransaction.commit();
        }
    }

    /**
     * An explicit "itineraryMapID" extra takes precedence over a deep link. For example, a link
     * ending in ?ref=ABC123 gives checkItineraryID "ABC123", and any new ref clears the cached
     * itinerary so it is not replayed. With no ref, a cache that has any of its three fields empty
     * is cleared entirely.
     */
    private void initItinerary()
    {
        if (getIntent().getExtras() != null && getIntent().hasExtra("itineraryMapID"))
        {
            checkItineraryID = getIntent().getStringExtra("itineraryMapID");
            clearItineraryVars();
        }
        else if(getIntent().getData() != null)
        {
            checkItineraryID = getIntent().getData().getQueryParameter("ref");
            //a link without a ref parameter gives no booking ref
            if(checkItineraryID == null) checkItineraryID = "";
            Log.d(TAG, "intent ref received from outside source = "+checkItineraryID);
            clearItineraryVars();
        }
        else if(ItineraryMonitoringService.itineraryID.isEmpty() || ItineraryMonitoringService.itineraryData.isEmpty() || ItineraryMonitoringService.itineraryConfig.isEmpty())
        {
            clearItineraryVars();
        }
    }

    public void processServerItineraryData()
    {
        // Guards against a second concurrent fetch; checkItineraryID is read here and passed to
        // the task.
        if (loadServerItineraryDataTask != null) return;
        appglobals.showProgress(itineraryProgressSpinner, true);
        loadServerItineraryDataTask = new LoadServerItineraryDataTask(loadServerItineraryDataTaskListener, appglobals, checkItineraryID);
        loadServerItineraryDataTask.execute((Void)null);
    }

    /**
     * Static variant that sets the ref only after passing the guard, closes the QR modal and shows
     * the spinner through runOnUI, so it can be called from a non-UI thread.
     */
    public static void processServerItineraryDataForID(String itineraryID)
    {
        if (loadServerItineraryDataTask != null) return;
        checkItineraryID = itineraryID;
        dismissModalForQR((ItineraryActivity)ItineraryActivity.context);
        runOnUI(new Runnable()
        {
            @Override
            public void run()
            {
                appglobals.showProgress(itineraryProgressSpinner, true);
            }
        });
        loadServerItineraryDataTask = new LoadServerItineraryDataTask(loadServerItineraryDataTaskListener, appglobals, checkItineraryID);
        loadServerItineraryDataTask.execute((Void)null);
    }

    @Override
    public void loadServerItineraryDataTaskComplete(String result)
    {
        // Cleared first so that the retry via attemptLogin is not blocked by the guard in
        // processServerItineraryData.
        loadServerItineraryDataTask = null;

        // The result is compared with string resources. An auth failure resets the cookies and
        // logs in again, and checkItineraryID is kept, so the same ref is fetched on success.
        // Network-type errors show a toast and keep the ref, and any other result is treated as
        // success.
        if(result.contentEquals(getString(R.string.login_authfailed)))
        {
            //user credentials rejected, so reset the authentication and try to log in again
            HTTPRequests.resetCookies();

            attemptLogin();
        }
        else if(result.contentEquals(getString(R.string.login_unknownhost)) || result.contentEquals(getString(R.string.login_othererror)) || result.contentEquals(getString(R.string.no_network)))
        {
            Toast.makeText(getBaseContext(), R.string.itinerary_general_error, Toast.LENGTH_LONG).show();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    appglobals.showProgress(itineraryProgressSpinner, false);
                }
            });
        }
        else
        {
            // The ref is promoted to the service's itineraryID and cleared, so the next page load
            // replays the cache instead of fetching again.
            ItineraryMonitoringService.itineraryID = checkItineraryID;
            checkItineraryID = "";

            //now save into memory the itinerary data to shared prefs so that if app is killed in memory, the data is always available when app is opened again
            offlineHelpers.saveStringToSharedPrefs("itineraryID", ItineraryMonitoringService.itineraryID);
            offlineHelpers.saveStringToSharedPrefs("itineraryData", ItineraryMonitoringService.itineraryData);
            offlineHelpers.saveStringToSharedPrefs("itineraryConfig", ItineraryMonitoringService.itineraryConfig);
            sendDataFileToItinerary();

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    appglobals.showProgress(itineraryProgressSpinner, false);
                }
            });
        }
    }

    /**
     * On success, fetches checkItineraryID again; on failure, shows a toast and closes the
     * activity, which also tears down the WebView through finish.
     */
    public void attemptLogin()
    {
        HTTPRequests httpRequests = new HTTPRequests();
        httpRequests.doDeploymentLogin(new HTTPRequests.UserLoginInterface() {
            @Override
            public void onSuccess()
            {
                processServerItineraryData();
            }

            @Override
            public void onFailure(String result)
            {
                Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Each step is a separate loadUrl, sent in this order: language, itinerary data, alerts
     * config. Data longer than 200000 characters is appended chunk by chunk to
     * appConnector.tempData['itineraryData'], then parsed once and the temp store cleared. For
     * example, 450000 characters go as chunks of 200000, 200000 and 50000. The spinner is hidden
     * and the service started after either path.
     */
    private void sendDataFileToItinerary()
    {
        if (ItineraryMonitoringService.itineraryData.length() > 200000)
        {
            List<String> parts = splitEqually(ItineraryMonitoringService.itineraryData, 200000);

            for (String str : parts)
            {
                // Because toJsStringLiteral escapes each character on its own, a cut at any index,
                // even between the two halves of a surrogate pair, reassembles exactly once the
                // page concatenates the chunks.
                String sendToAppJS = "javascript:appConnector.appendTempString('itineraryData'," + toJsStringLiteral(str) + ");";
                sendToAppJS = sendToAppJS.replace("''", "'");
                //send to itinerary on view
                if(webViewItinerary != null) webViewItinerary.loadUrl(sendToAppJS);
            }

            //Itinerary map needs to know what language to use
            LanguageHandler langHandler = new LanguageHandler();
            if(webViewItinerary != null) webViewItinerary.loadUrl("javascript:appConnector.setLang('"+langHandler.getAppLanguageExtended(ApplicationGlobals.getContext())+"');");

            //after sending it in chunks, we now ask for the whole assembled temp itinerary data to be parsed and applied
            if(webViewItinerary != null) webViewItinerary.loadUrl("javascript:appConnector.setItineraryData(JSON.parse(appConnector.tempData['itineraryData']));");

            //now send the itinerary config data to host
            if(webViewItinerary != null) webViewItinerary.loadUrl("javascript:appConnector.setItineraryAlertsData(JSON.parse(" + toJsStringLiteral(ItineraryMonitoringService.itineraryConfig) + "));");

            //now clear temp strings on host map
            if(webViewItinerary != null) webViewItinerary.loadUrl("javascript:appConnector.clearTempString();");
        }
        else
        {
            //Itinerary map needs to know what language to use
            LanguageHandler langHandler = new LanguageHandler();
            if(webViewItinerary != null) webViewItinerary.loadUrl("javascript:appConnector.setLang('"+langHandler.getAppLanguageExtended(ApplicationGlobals.getContext())+"');");

            //send itinerary data to itinerary on view
            if(webViewItinerary != null) webViewItinerary.loadUrl("javascript:appConnector.setItineraryData(JSON.parse(" + toJsStringLiteral(ItineraryMonitoringService.itineraryData) + "));");

            //now send the itinerary config data to host
            if(webViewItinerary != null) webViewItinerary.loadUrl("javascript:appConnector.setItineraryAlertsData(JSON.parse(" + toJsStringLiteral(ItineraryMonitoringService.itineraryConfig) + "));");
        }

        // Runs after either path, so the spinner also clears after a cache replay that never
        // showed it.
        appglobals.showProgress(itineraryProgressSpinner, false);

        //data has been sent to the map, so start the itinerary monitoring service
        startItineraryMonitoringService();
    }

    private static String toJsStringLiteral(String value)
    {
        // The capacity is only a starting guess, since each escaped char grows to six characters.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c < 0x20 || c > 0x7e || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>' || c == '&')
            {
                // Locale.US keeps the hex digits ASCII whatever the device locale is.
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * The full data string also goes to the service as the "itineraryData" extra.
     */
    private void startItineraryMonitoringService()
    {
        if(!itineraryServiceStarted)
        {
            Intent serviceIntent = new Intent(ApplicationGlobals.getContext(), ItineraryMonitoringService.class);
            serviceIntent.putExtra("itineraryData", ItineraryMonitoringService.itineraryData);
            startService(serviceIntent);
            itineraryServiceStarted = true;
        }
    }

    /**
     * Empties the three cached fields that the replay branch in onPageFinished and the check in
     * initItinerary test, and resets the alert state too; shared prefs are not touched here.
     */
    public static void clearItineraryVars()
    {
        ItineraryMonitoringService.itineraryID = "";
        ItineraryMonitoringService.itineraryData = "";
        ItineraryMonitoringService.itineraryConfig = "";
        clearItineraryAlertVars();
    }

    /**
     * Resets only previousAlertCode in the service.
     */
    public static void clearItineraryAlertVars()
    {
        ItineraryMonitoringService.previousAlertCode = "";
    }

    /**
     * An inner class so its methods can reach the activity's fields and methods; mContext is
     * stored, but the methods use the outer activity instead.
     */
    public class JavaScriptInterface
    {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c)
        {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void addToMyDayClicked(int showThis)
        {
            Toast.makeText(getBaseContext(), "Add to My Day direct from itinerary coming soon!", Toast.LENGTH_LONG).show();
        }

        /**
         * The page calls this off the UI thread, so the spinner change and the fetch are posted
         * with runOnUiThread. The ref is upper-cased before the fetch.
         */
        @JavascriptInterface
        public void setBookingReferenceId(String bookingRef)
        {
            // Upper-cased before the fetch, so "abc123" is fetched as "ABC123".
            checkItineraryID = bookingRef.toUpperCase();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    appglobals.showProgress(itineraryProgressSpinner, true);
                    processServerItineraryData();
                }
            });
        }

        @JavascriptInterface
        public void openQrScanner()
        {
            openQRScanner();
        }

        /*** NOTE - function below is responsible for also opening up locker items and opening audio files for Itinerary bus services at specific locations ***/
        @JavascriptInterface
        public void mapLocationClicked(String locationId, String itemTitle, String itemType, String itemTimeType, String itemTime, String itemCoords)
        {
            Log.d(TAG, "Catch");
            // Type "5" opens the bus view with the raw item fields, and every other type is
            // resolved as a geolocation.
            if(itemType.contentEquals("5"))
            {
                //this handles loading an audio file service view for a bus service
                Intent busViewIntent = new Intent(ItineraryActivity.context, ItineraryBusViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isItineraryItem", true);
                //pass the itinerary bus service info along to the view
                bundle.putString("itemTitle", itemTitle);
                bundle.putString("itemType", itemType);
                bundle.putString("itemTimeType", itemTimeType);
                bundle.putString("itemTime", itemTime);
                bundle.putString("itemCoords", itemCoords);

                busViewIntent.putExtras(bundle);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                ItineraryActivity.this.startActivity(busViewIntent);
            }
            else
            {
                // Looked up by the string id, then accepted only if the stored id is non-zero and
                // equals the parsed locationId; for example, "42" must map to a GeoLocation whose
                // id is 42.
                GeoLocation geoLocation = MapData.geoLocationHashMap.get(locationId);
                if (geoLocation != null && geoLocation.getLocation_id() != 0 && geoLocation.getLocation_id() == Integer.valueOf(locationId))
                {
                    TopicOrGeoLocationArrayObject topicOrGeoLocationArrayObject = new TopicOrGeoLocationArrayObject();
                    ArrayList<ElockerItem> pinboardItemsList = topicOrGeoLocationArrayObject.loadGeoLocationElockerItemArray(ApplicationGlobals.getContext(), String.valueOf(geoLocation.getLocation_id()));
                    if (pinboardItemsList != null)
                    {
                        // More than one item opens the list view, with selectedTopicID and
                        // selectedTopicName taken from the base activity; otherwise the first item
                        // opens in the folder view.
                        if (pinboardItemsList.size() > 1)
                        {
                            //go straight to list selection view for pinboard
                            Intent pinboardActivityIntent = new Intent(ItineraryActivity.context, PinboardActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("itemsList", pinboardItemsList);
                            bundle.putInt("selectedTopicId", selectedTopicID);
                            bundle.putString("selectedTopicName", selectedTopicName);
                            pinboardActivityIntent.putExtras(bundle);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                            ItineraryActivity.this.startActivity(pinboardActivityIntent);
                        }
                        else
                        {
                            //if only one item in array then jump into the folder view directly
                            ElockerItem pinboardItem = pinboardItemsList.get(0);
                            // The item's parent topic is set to its location id before it is
                            // handed to the folder view.
                            pinboardItem.setParentTopicId(pinboardItem.locationData.getLocationId());

                            Intent pinboardActivityIntent = new Intent(ItineraryActivity.context, PinboardFolderViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("selectedPinboardItem", pinboardItem);
                            bundle.putBoolean("isItineraryItem", true);

                            //pass the itinerary item info along to the view
                            bundle.putString("itemTitle", itemTitle);
                            bundle.putString("itemType", itemType);
                            bundle.putString("itemTimeType", itemTimeType);
                            bundle.putString("itemTime", itemTime);
                            bundle.putString("itemCoords", itemCoords);

                            pinboardActivityIntent.putExtras(bundle);

                            overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                            ItineraryActivity.this.startActivity(pinboardActivityIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cuts text into consecutive pieces of size characters, with the last piece shorter. The
     * capacity is a ceiling division: 450000 characters with size 200000 gives
     * (450000+199999)/200000 = 3. Empty text yields an empty list, and size must be positive,
     * because 0 throws ArithmeticException in the division.
     */
    public static List<String> splitEqually(String text, int size)
    {
        // Give the list the right capacity to start with.
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

        for (int start = 0; start < text.length(); start += size)
        {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }

    @Override
    protected void onNewIntent(Intent newIntent){
        super.onNewIntent(newIntent);

        setIntent(newIntent);
        updateLastKnownLocation();
        initItinerary();

        //set the current page so that when finished the webclient knows what request is being made
        currentJavascriptRequest = JAVASCRIPT_ITINERARY_LOADING;

        webViewItinerary.loadUrl("file:///android_asset/itinerary-html/index.html");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(ItineraryActivity.this).unregisterReceiver(itineraryLatLongReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(ItineraryActivity.this).registerReceiver(itineraryLatLongReceiver, new IntentFilter(LocationMonitoringService.ACTION_LOCATION_UPDATED_BROADCAST));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * After this, webViewItinerary is null, and every javascript send in this class checks for
     * null before use.
     */
    public void destroyWebView()
    {
        if(webViewItinerary != null)
        {
            webViewItinerary.removeAllViews();
            webViewItinerary.clearHistory();
            webViewItinerary.clearCache(true);
            webViewItinerary.loadUrl("about:blank");
            webViewItinerary = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Unregisters before finish, which destroys the WebView, so no location update is
        // delivered while the activity is closing.
        LocalBroadcastManager.getInstance(ItineraryActivity.this).unregisterReceiver(itineraryLatLongReceiver);
        finish();
        overridePendingTransition(R.anim.stay_still, R.anim.push_down_out);
        super.onBackPressed();
    }

    @Override
    public void finish()
    {
        this.destroyWebView();
        super.finish();
    }
}
