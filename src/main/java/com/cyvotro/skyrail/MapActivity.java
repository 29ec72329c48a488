/*
 * Hosts a WebView that runs a bundled HTML and JavaScript map and drives it by loading
 * "javascript:" URLs, while the page calls back into Java through an inner bridge object
 * registered as "JSInterface". onCreate sets up the WebView, marks a load request and loads the
 * page. When onPageFinished sees that request, it shows the calibration dialog, makes sure the
 * static item list is filled, and pushes four data files, the active marker set and the init
 * options, in that order. Pending show-on-map requests from the launching or a new intent run
 * last. Location broadcasts, received between onResume and onPause, forward the last known
 * coordinates and direction into the page.
 */
package com.cyvotro.skyrail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyvotro.skyrail.deployment_config.DeploymentConfig;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.gps_direction.GPSDirection;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.EventItem;
import com.cyvotro.skyrail.item_models.GeoLocation;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.item_models.TopicOrGeoLocationArrayObject;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.location_monitoring_service.LocationMonitoringService;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends NavDrawerBaseActivity {

    // Debug TAG
    private static final String TAG = "MapActivity";

    /**
     * Created in onCreate; here it only stores and reads the "skipMessage" flag that stops the
     * automatic calibration dialog.
     */
    OfflineHelpers offlineHelpers;

    // Selected location ID for nav drawer button to use if clicked.
    private int selectedLocationId = 0;

    // The list of geo locations selected.
    private ArrayList<ElockerItem> eLockerItemsList = new ArrayList<ElockerItem>();

    // List of event items that are active.
    ArrayList<EventItem> eventItemsList = new ArrayList<EventItem>();

    private ElockerItem selectedPinboardItem;

    private EventItem eventItem;

    /**
     * Static, so every instance shares it. It is set to JAVASCRIPT_MAP_LOADING just before the map
     * page loads, and onPageFinished resets it to 0. That way the data is pushed once per load,
     * and later page loads such as the about:blank in destroyWebView push nothing.
     */
    private static int currentJavascriptRequest = 0;
    private static final int JAVASCRIPT_MAP_LOADING = 1;

    /**
     * Built in onCreate but registered only in onResume. It is unregistered in onPause and in
     * onBackPressed.
     */
    private BroadcastReceiver mapLatLongReceiver;

    // Context for referencing in inner classes.
    Context context;

    /**
     * Shown in onCreate and hidden in sendInitOptionsToMap once the init calls are queued.
     */
    public View mapProgressSpinner;

    /**
     * Pending requests taken from intent extras. 0, "" and false mean there is no request.
     * checkIfShowPopup acts on them and clearShowOnMapVars resets them.
     */
    private int showOnMapID = 0;
    private String showOnMapStaticMarkerID = "";
    private boolean findOnMap = false;

    JavaScriptInterface JSInterface;

    /**
     * Assigned in onCreate and returned by getInstance.
     */
    public static MapActivity mapActivityRef;

    public WebView webViewMap = null;

    public static MapData mapData;
    /**
     * Holds the last mode the page reported through setRotation.
     */
    private String rotationMode = "rotate-icon";

    public static ArrayList<ElockerItem> mapItemsList = new ArrayList<ElockerItem>();

    /**
     * Both values are chosen in onCreate from DeploymentConfig.testingModeMap and embedded into
     * the init options. enableSimulation also decides whether mapLocationClicked does anything.
     */
    String positioningMode = "external";

    boolean enableSimulation = false;

    /**
     * Remembers the last id handled by showAudioModalFromMap, so repeated reports of the same
     * location do not reopen a modal.
     */
    private String lastLocationPlayed = "";

    /**
     * The id is looked up in MapData.geoLocationHashMap. It is acted on only if the entry exists,
     * has a nonzero id, and that id equals the parsed string. The first loaded item then decides
     * the outcome: a commentary point opens the audio modal, an AR item opens the AR modal, and
     * anything else centres the map on the location's static marker.
     */
    private void showAudioModalFromMap(String locationId) {

        // lastLocationPlayed is updated before the lookup, so an id that fails the checks still
        // blocks its own repeat. For example, "12", "12", "7", "12" is acted on three times.
        if (!locationId.contentEquals(lastLocationPlayed)) {

            lastLocationPlayed = locationId;

            GeoLocation geoLocation = MapData.geoLocationHashMap.get(locationId);

            if (geoLocation != null && geoLocation.getLocation_id() != 0) {
                if (geoLocation.getLocation_id() == Integer.valueOf(locationId)) {

                    TopicOrGeoLocationArrayObject topicGeoLocationArray = new TopicOrGeoLocationArrayObject();

                    ArrayList<ElockerItem> eLockerArray = topicGeoLocationArray.loadGeoLocationElockerItemArray(ApplicationGlobals.getContext(), String.valueOf(geoLocation.getLocation_id()));

                    if (eLockerArray != null) {

                        ElockerItem elockerItem = eLockerArray.get(0);

                        if (geoLocation.isCommentaryPoint()) {
                            // show audio modal
                            showAudioModalForGeoLocation(elockerItem);

                        } else if (elockerItem.isARPoint()) {
                            // show ar modal
                            showARModalForGeoLocation(elockerItem);
                        } else {
                            showStaticMarkerOnMap(geoLocation.getId());
                        }

                    }
                }
            }
        }
    }

    /**
     * When showInstructions is true (the page asked through its callback), the reminder text is
     * always shown. When it is false (the automatic call after page load), the general text is
     * shown only while "skipMessage" is unset. Both buttons set that flag, so the automatic dialog
     * stops after the user answers it once.
     */
    public void showCalibrationDialog(boolean showInstructions) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater.from(this).inflate(R.layout.checkbox, null);

        builder.setTitle(getString(R.string.compass_calibration_title));
        if (showInstructions) {
            builder.setMessage(getString(R.string.compass_calibration_reminder_body));
        } else {
            builder.setMessage(getString(R.string.compass_calibration_body));
        }

        builder.setPositiveButton(getString(R.string.show_me), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                offlineHelpers.saveBooleanToSharedPrefs("skipMessage", true);

                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

                // getColor(int, Theme) exists only from API 23. Older versions use the
                // one-argument form with the app's own colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intentBuilder.setToolbarColor(context.getResources().getColor(android.R.color.white, context.getTheme()));
                } else {
                    intentBuilder.setToolbarColor(context.getResources().getColor(R.color.tools_menu_background));
                }

                CustomTabsIntent customTabsIntent = intentBuilder.build();

                customTabsIntent.launchUrl(MapActivity.this, Uri.parse("https://support.google.com/maps/answer/6145351?hl=en"));
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                offlineHelpers.saveBooleanToSharedPrefs("skipMessage", true);
                dialog.cancel();
            }
        });

        // Read after the builder is complete, because only this flag and showInstructions decide
        // whether the dialog is shown.
        boolean skipMessage = offlineHelpers.getBooleanFromSharedPrefs("skipMessage", false);

        if (showInstructions) {
            builder.show();
        } else if (!skipMessage) {
            builder.show();
        }
    }

    /**
     * The update is posted to the WebView's queue so that it runs on the UI thread after current
     * work. The page receives [longitude, latitude], with longitude first, followed by the GPS
     * direction. In testing mode nothing is sent.
     */
    private void updateLastKnownLocation() {

        if (LocationMonitoringService.lastKnownLocation != null) {
            if (webViewMap != null) {
                webViewMap.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!DeploymentConfig.testingModeMap) {
                            Log.d(TAG, "Map received new coords so updating user location");

                            // Checked again inside the runnable because destroyWebView may set the
                            // field to null between posting and running.
                            if (webViewMap != null) {
                                webViewMap.loadUrl(
                                        "javascript:appConnector.updateUserLocationLonLat(" +
                                                "[" + LocationMonitoringService.lastKnownLocation.getLongitude() + ","
                                                + LocationMonitoringService.lastKnownLocation.getLatitude()
                                                + "]);");
                            }

                            if (webViewMap != null) {
                                webViewMap.loadUrl("javascript:trackAssistant.setDirection(" + GPSDirection.getDirection() + ");");
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * setContentView must run before findViewById and the drawer setup, which look up views in
     * this layout. The intent extras are read before the page loads, so checkIfShowPopup can act
     * on them when loading finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        super.onCreateDrawer();

        offlineHelpers = new OfflineHelpers(MapActivity.this);

        context = this;
        mapActivityRef = this;

        // TESTING MODE SETUP
        if (DeploymentConfig.testingModeMap) {
            positioningMode = "test";
            enableSimulation = true;
        } else {
            positioningMode = "external";
            enableSimulation = false;
        }

        if(getIntent().getExtras() != null) {
            if(getIntent().hasExtra("showOnMapID")) {
                showOnMapID = getIntent().getIntExtra("showOnMapID",0);
            }
            if(getIntent().hasExtra("showOnMapStaticMarkerID")) {
                showOnMapStaticMarkerID = getIntent().getStringExtra("showOnMapStaticMarkerID");
            }
            if(getIntent().hasExtra("findOnMap")) {
                findOnMap = getIntent().getBooleanExtra("findOnMap",false);
            }
        }

        mapProgressSpinner = findViewById(R.id.pinboard_progress);
        appglobals.showProgress(mapProgressSpinner, true);

        webViewMap = findViewById(R.id.webViewMap);
        webViewMap.setVisibility(View.VISIBLE);

        webViewMap.setWebChromeClient(new WebChromeClient());
        // JavaScript must be enabled both for the page's own scripts and for every "javascript:"
        // URL this class loads.
        webViewMap.getSettings().setJavaScriptEnabled(true);

        webViewMap.getSettings().setAllowFileAccess(true);

        webViewMap.getSettings().setAllowContentAccess(true);
        webViewMap.getSettings().setAllowFileAccessFromFileURLs(true);
        webViewMap.getSettings().setAllowUniversalAccessFromFileURLs(true);

        JSInterface = new JavaScriptInterface(this);

        // The page reaches the @JavascriptInterface methods through the global name "JSInterface".
        // WebView calls those methods on a background thread, not on the UI thread.
        webViewMap.addJavascriptInterface(JSInterface, "JSInterface");

        WebViewClient webViewClient = new WebViewClient() {
            // Called once any html loaded.
            @Override
            public void onPageFinished(WebView view, String url) {

                Log.e("MapActivity", "webViewClient pageFinished called");

                // Only the load started in onCreate triggers the data push. The flag is cleared
                // first, so a second finished event does nothing.
                if (currentJavascriptRequest == JAVASCRIPT_MAP_LOADING) {

                    currentJavascriptRequest = 0;

                    showCalibrationDialog(false);

                    // Filling the static list here gives sendDataFilesToMap items for the active
                    // marker JSON.
                    if (mapItemsList.isEmpty()) {
                        MapData.loadMapItemsList(ApplicationGlobals.getContext());
                    }

                    sendDataFilesToMap();
                }
            }
        };

        webViewMap.setWebViewClient(webViewClient);

        // Set before loadUrl so that the first onPageFinished already sees it.
        currentJavascriptRequest = JAVASCRIPT_MAP_LOADING;
        webViewMap.loadUrl("file:///android_asset/map/index.html");

        mapLatLongReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_LOCATION_UPDATED_BROADCAST
                updateLastKnownLocation();
            }
        };

    }

    @Override
    public void itemSelected(View v) {
        // Only the back image is handled; it follows the same path as the system back key.
        if (v.getId() == R.id.imageBackButton) {
            onBackPressed();
        }
    }

    /**
     * Each of the four files holds a script assignment. The code keeps the text from just after
     * the first "=" through the last "}", so "var x = {a:1};" becomes " {a:1}". Text up to 200000
     * characters goes in as an object literal. Longer text is sent in 200000-character pieces that
     * the page accumulates as a string, then handed to the setter and cleared. For example, 450000
     * characters become pieces of 200000, 200000 and 50000.
     */
    private void sendDataFilesToMap() {

        String backboneJSON = MapData.readFileAsString("backbone_json.js");

        backboneJSON = backboneJSON.substring(backboneJSON.indexOf("=") + 1, backboneJSON.lastIndexOf("}") + 1);

        if (backboneJSON.length() > 200000) {

            List<String> sections = splitEqually(backboneJSON, 200000);

            for (String section : sections) {
                String thisPart = "javascript:appConnector.appendTempString('backboneJSON','" + section + "');";
                thisPart = thisPart.replace("''", "'");

                if (webViewMap != null) {
                    webViewMap.loadUrl(thisPart);
                }
            }

            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setBackboneJSON(appConnector.tempData['backboneJSON']);");
            }

            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.clearTempString();");
            }

        } else {
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setBackboneJSON(" + backboneJSON + ");");
            }
        }

        // Same extraction and chunking as for the backbone file.
        String routingJSON = MapData.readFileAsString("routing_json.js");
        routingJSON = routingJSON.substring(routingJSON.indexOf("=") + 1, routingJSON.lastIndexOf("}") + 1);

        if (routingJSON.length() > 200000) {

            List<String> sections = splitEqually(routingJSON, 200000);

            for (String section : sections) {
                String thisPart = "javascript:appConnector.appendTempString('routingJSON','" + section + "');";
                thisPart = thisPart.replace("''", "'");
                if (webViewMap != null) {
                    webViewMap.loadUrl(thisPart);
                }
            }

            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setRoutingJSON(appConnector.tempData['routingJSON']);");
            }

            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.clearTempString();");
            }

        } else {
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setRoutingJSON(" + routingJSON + ");");
            }
        }

        // Same extraction and chunking as for the backbone file.
        String labelsJSON = MapData.readFileAsString("labels_json.js");
        labelsJSON = labelsJSON.substring(labelsJSON.indexOf("=") + 1, labelsJSON.lastIndexOf("}") + 1);

        if (labelsJSON.length() > 200000) {

            List<String> sections = splitEqually(labelsJSON, 200000);

            for (String section : sections) {
                String thisPart = "javascript:appConnector.appendTempString('labelsJSON','" + section + "');";
                thisPart = thisPart.replace("''", "'");
                if (webViewMap != null) {
                    webViewMap.loadUrl(thisPart);
                }
            }

            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setLabelsJSON(appConnector.tempData['labelsJSON']);");
            }

            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.clearTempString();");
            }

        } else {
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setLabelsJSON(" + labelsJSON + ");");
            }
        }

        // Same extraction and chunking as for the backbone file.
        String staticMarkersJSON = MapData.readFileAsString("static_markers_json.js");
        staticMarkersJSON = staticMarkersJSON.substring(staticMarkersJSON.indexOf("=") + 1, staticMarkersJSON.lastIndexOf("}") + 1);

        if (staticMarkersJSON.length() > 200000) {

            List<String> sections = splitEqually(staticMarkersJSON, 200000);

            for (String section : sections) {
                String thisPart = "javascript:appConnector.appendTempString('staticMarkersJSON','" + section + "');";
                thisPart = thisPart.replace("''", "'");
                if (webViewMap != null) {
                    webViewMap.loadUrl(thisPart);
                }
            }

            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setStaticMarkersJSON(appConnector.tempData['staticMarkersJSON']);");
            }

            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.clearTempString();");
            }

        } else {
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setStaticMarkersJSON(" + staticMarkersJSON + ");");
            }
        }

        // Builds one object keyed by location id, using only items with templateData. i counts the
        // entries already written, so a comma goes before every entry except the first. An entry
        // looks like
        // "42":{"popupText":"...","popupHeading":"...","location_id":"42","popupPreviewURL":"..."}.
        if (webViewMap != null) {
            if (!mapItemsList.isEmpty()) {
                StringBuilder sb = new StringBuilder();

                sb.append("{");
                int i = 1;

                for (ElockerItem thisItem : mapItemsList) {

                    if (thisItem.getName(true).contains("Kuranda Terminal")) {
                        Log.d(TAG,"CATCH");
                    }

                    if(thisItem.templateData != null) {
                        if(i > 1) {
                            sb.append(",");
                        }

                        // Single quotes are removed from summary and title, and JSONObject.quote
                        // escapes their double quotes and backslashes.
                        sb.append("\"" + thisItem.locationData.getLocationId() + "\":" +
                                "{\"popupText\":" + JSONObject.quote(thisItem.templateData.getSummary().replace("'","")) + "," +
                                "\"popupHeading\":" + JSONObject.quote(thisItem.templateData.getTitle().replace("'","")) + "," +
                                "\"location_id\":\"" + thisItem.locationData.getLocationId() + "\"," +
                                "\"popupPreviewURL\":\"" + thisItem.getLocalPreviewLocation(ApplicationGlobals.getContext()) + "\"");

                        // Direction tags add "outbound" or "inbound" flags. An item tagged with
                        // both directions gets both flags.
                        if(thisItem.directionInTags("Kuranda")) {
                            sb.append(",\"outbound\":\"1\"");
                        }

                        if(thisItem.directionInTags("Smithfield")) {
                            sb.append(",\"inbound\":\"1\"");
                        }

                        sb.append("}");

                        i++;
                    }

                }

                sb.append("}");

                if (webViewMap != null) {
                    webViewMap.loadUrl("javascript:appConnector.setActivePinboardMarkersJSON(" + sb.toString() + ");");
                }
            }
        }

        // Sent last, so initMap is queued behind all the data setters above.
        if (webViewMap != null) {
            sendInitOptionsToMap();
        }
    }

    /**
     * options is a JavaScript object literal, not strict JSON: its keys are unquoted and it
     * contains the expression 1/5. enableSimulation is inserted as the quoted string 'true' or
     * 'false'. The posted runnable runs initMap, initFilterOptions and initTrackAssistant in that
     * order, then sets the direction: 1 in testing mode, the GPS value otherwise. In testing mode
     * it then toggles simulation.
     */
    private void sendInitOptionsToMap() {

        final String options = "{mapExtent : [145.624581700057,-16.8598598022162,145.705452513576,-16.8083861498211]," +
                "mapMinZoom : 13," +
                "mapMaxZoom : 19," +
                "navZoom : 17 ," +
                "stationZoom : 19," +
                "arrivedDistance : 10," +
                "language : '" + new LanguageHandler().getAppLanguageExtended(this) + "'," +
                "generateTestMarkers : true," +
                "enableDebugConsole:false," +
                "showPanButton : false," +
                "showRotateToggleButton : false," +
                "showCalibrationInfo : true," +
                "rotateMode : 'rotate-map'," +
                "showCompass : true," +
                "showEye : false," +
                "lookRadius : 1000," +
                "enableSimulation : '" + enableSimulation + "'," +
                "mapMetersPerCoordinatePoint : 1/5," +
                "aproachingNode : 3," +
                "onPath : 10," +
                "avarageWalkingSpeed : 1," +
                "orientationTrigger : 30," +
                "positioningMode : '" + positioningMode + "'" +
                "}";

        if (webViewMap != null) {
            webViewMap.post(new Runnable() {
                @Override
                public void run() {

                    String initMap = "javascript:initMap(" + options + ");";
                    if (webViewMap != null) {
                        webViewMap.loadUrl(initMap);
                    }

                    if (webViewMap != null) {
                        webViewMap.loadUrl("javascript:initFilterOptions();");
                    }

                    if (webViewMap != null) {
                        webViewMap.loadUrl("javascript:initTrackAssistant(['SM22590','SM58094','SM62607','SM35418']);");
                    }

                    if (DeploymentConfig.testingModeMap) {
                        if (webViewMap != null) {
                            webViewMap.loadUrl("javascript:trackAssistant.setDirection(1);");
                        }
                    } else {
                        if (webViewMap != null) {
                            webViewMap.loadUrl("javascript:trackAssistant.setDirection(" + GPSDirection.getDirection() + ");");
                        }
                    }

                    if (DeploymentConfig.testingModeMap) {
                        if (webViewMap != null) {
                            webViewMap.loadUrl("javascript:trackAssistant.toggleSimulation();");
                        }
                    }
                }
            });

            appglobals.showProgress(mapProgressSpinner, false);
        }

        // Any pending show-on-map request is queued after the init runnable posted above.
        checkIfShowPopup();

        // Hidden again here, which also covers the case where webViewMap is null and the branch
        // above was skipped.
        appglobals.showProgress(mapProgressSpinner, false);
    }

    /**
     * Resets all three pending requests together, so one completed request clears the others'
     * fields.
     */
    private void clearShowOnMapVars() {
        showOnMapID = 0;
        showOnMapStaticMarkerID = "";
        findOnMap = false;
    }

    /**
     * Called after map init and from onNewIntent. The id and static marker requests run 1000 ms
     * after posting. The find request is posted without delay. When several are set, each runnable
     * still runs.
     */
    private void checkIfShowPopup() {

        // The delayed runnables below take the values as they are when posted, because whichever
        // runs first calls clearShowOnMapVars and clears all three fields.
        if(showOnMapID != 0) {

            if(webViewMap != null) {
                final int showID = showOnMapID;
                webViewMap.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG,"Calling show on map");
                        Log.e(TAG,"Executing runnable to show on map");
                        // The numeric id is sent as a quoted string, so 123 becomes
                        // appConnector.showOnMap('123').
                        String showOnMapJS = "javascript:appConnector.showOnMap('" + showID + "');";
                        if (webViewMap != null) {
                            webViewMap.loadUrl(showOnMapJS);

                            clearShowOnMapVars();
                        }
                    }
                },1000);
            }
        }

        if(!showOnMapStaticMarkerID.isEmpty()) {

            if(webViewMap != null) {
                final String staticMarkerID = showOnMapStaticMarkerID;
                webViewMap.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG,"Calling show static marker on map");
                        String showStaticMarkerJS = "javascript:showStaticMarkerOnMap(" + toJsStringLiteral(staticMarkerID) + ");";
                        if (webViewMap != null) {
                            webViewMap.loadUrl(showStaticMarkerJS);

                            clearShowOnMapVars();
                        }
                    }
                }, 1000);
            }
        }

        if(findOnMap) {

            if(webViewMap != null) {
                webViewMap.post(new Runnable() {
                    @Override
                    public void run() {
                        // This runnable reads no captured value and just opens the page's search.
                        Log.e(TAG,"Executing runnable to open find on map");
                        String findOnMapJS = "javascript:findOnMap();";

                        if (webViewMap != null) {
                            webViewMap.loadUrl(findOnMapJS);
                            clearShowOnMapVars();
                        }
                    }
                });
            }
        }
    }

    /**
     * Posting moves the WebView call onto the UI thread. This is needed because
     * showAudioModalFromMap also runs from bridge calls on a background thread, and WebView
     * methods must be called on the UI thread.
     */
    private void showStaticMarkerOnMap(final String staticMarker) {

        if(webViewMap != null) {
            webViewMap.post(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG,"Calling show static marker on map");
                    String showStaticMarkerJS = "javascript:showStaticMarkerOnMap(" + toJsStringLiteral(staticMarker) + ");";
                    if (webViewMap != null) {
                        webViewMap.loadUrl(showStaticMarkerJS);
                    }
                }
            });
        }
    }


    // Build a single-quoted JavaScript string literal with non-alphanumeric characters escaped.
    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : value.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append("\\u").append(String.format("%04x", (int) c));
            }
        }
        return sb.append("'").toString();
    }

    // Split string into chunks of the given size.
    public static List<String> splitEqually(String text, int size) {
        // The initial capacity is the rounded-up chunk count. For length 450000 and size 200000,
        // (450000 + 199999) / 200000 = 3. Empty text gives an empty list.
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

        for (int start = 0; start < text.length(); start += size) {
            // Math.min trims the last chunk, which may be shorter than size.
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }

    /**
     * setIntent makes getIntent return the new intent. Extras that are absent leave the current
     * values, and values that were used have already been cleared. The user's location is pushed
     * before any new show-on-map request runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        this.setIntent(intent);

        updateLastKnownLocation();

        if(getIntent().getExtras() != null) {
            if(getIntent().hasExtra("showOnMapID")) {
                showOnMapID = getIntent().getIntExtra("showOnMapID",0);
            }
            if(getIntent().hasExtra("showOnMapStaticMarkerID")) {
                showOnMapStaticMarkerID = getIntent().getStringExtra("showOnMapStaticMarkerID");
            }
            if(getIntent().hasExtra("findOnMap")) {
                findOnMap = getIntent().getBooleanExtra("findOnMap",false);
            }
        }

        checkIfShowPopup();
    }

    /**
     * Every method is called by page script through JSInterface.name(...) on a WebView background
     * thread. The methods use the outer activity's members rather than mContext.
     */
    public class JavaScriptInterface {

        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a toast from the web page
         */
        @JavascriptInterface
        public void addToMyDayClicked(int itemId) {

            // Only a toast; the item id is not used.
            Toast.makeText(getBaseContext(), "Add to My Day direct from map feature coming soon!", Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void handleError(String error, String msg) {

            // The page reports an error id and a message. Both are logged, and the message is also
            // toasted.
            Log.e("MAP ERROR", "Error ID - " + error);
            Log.e("MAP ERROR", "Error String - " + msg);

            Toast.makeText(getBaseContext(), "Error - " + msg, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void showCalibrationDialogCallback() {
            // Page-initiated, so the reminder always shows whatever "skipMessage" holds.
            showCalibrationDialog(true);
        }

        @JavascriptInterface
        public void setRotation(String rotate) {
            rotationMode = rotate;
        }

        @JavascriptInterface
        public void showMarkerOverlay(String locationId) {
            // "0" is treated as no location. Only AR items open a modal here, other items are
            // ignored, and there is no repeat check against lastLocationPlayed.
            if (!"0".equals(locationId)) {

                TopicOrGeoLocationArrayObject topicGeoLocationArray = new TopicOrGeoLocationArrayObject();

                ArrayList<ElockerItem> eLockerArray = topicGeoLocationArray.loadGeoLocationElockerItemArray(ApplicationGlobals.getContext(), locationId);

                if (eLockerArray != null) {
                    ElockerItem elockerItem = eLockerArray.get(0);

                    if (elockerItem.isARPoint()) {
                        showARModalForGeoLocation(elockerItem);
                    }
                }
            }
        }

        /**
         * Routed through showAudioModalFromMap, so repeats of the same id are ignored.
         */
        @JavascriptInterface
        public void showOverlayForLocation(String locationId) {
            showAudioModalFromMap(locationId);
        }

        /**
         * Same path and same repeat check as showOverlayForLocation.
         */
        @JavascriptInterface
        public void whenClickedShowMarkerOverlay(String locationId) {
            showAudioModalFromMap(locationId);
        }

        @JavascriptInterface
        public void mapLocationClicked(String coords) {

            // Only in simulation mode: the clicked value is handled as a location id.
            if (enableSimulation) {
                showAudioModalFromMap(coords);
            }

        }

    }

    /**
     * Returns the activity last created, which stays set after it finishes.
     */
    public static MapActivity getInstance(){
        return mapActivityRef;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so location updates arrive only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mapLatLongReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mapLatLongReceiver, new IntentFilter(LocationMonitoringService.ACTION_LOCATION_UPDATED_BROADCAST));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Setting the field to null makes every posted runnable skip its WebView call, because each
     * one checks for null. The about:blank load finishes with the load flag already 0, so nothing
     * is resent.
     */
    public void destroyWebView() {
        if(webViewMap != null) {
            webViewMap.removeAllViews();
            webViewMap.clearHistory();
            webViewMap.clearCache(true);

            webViewMap.loadUrl("about:blank"); // clears webview contents
            webViewMap = null;
        }
    }

    @Override
    public void onBackPressed() {

        // Unregistered here as well as in onPause; LocalBroadcastManager ignores a receiver that
        // is not registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mapLatLongReceiver);

        finish();
        // Applied right after finish so the exit uses the push-down animation.
        this.overridePendingTransition(R.anim.stay_still, R.anim.push_down_out);

        // super.onBackPressed calls finish again; destroyWebView then finds webViewMap null and
        // does nothing.
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // The WebView is cleared and released before the activity finishes.
        destroyWebView();

        super.finish();
    }

}
