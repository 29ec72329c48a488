/*
 * Runs a full offline sync in a fixed chain of background tasks: login, fetching predefined map
 * locations and proximity distances, refreshing any out-of-date map data files one at a time, then
 * fetching the pinned content for every geo location and topic and queuing each missing file with
 * the system DownloadManager. Control passes forward only through callbacks: sync, attemptLogin,
 * ProcessBeaconsTask, processMap, checkLocalDataFreshness (looping through
 * downloadMapDataTaskComplete), then DownloadTopicsTask. The enqueued IDs live in the shared
 * ApplicationGlobals.downloadRequestList and are mirrored to shared preferences. DownloadReceiver
 * removes each ID as it completes and leaves for MenuActivity on success or PrepareActivity on
 * cancel or error.
 */
package com.cyvotro.skyrail;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.deployment_config.TopicIDs;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.helpers.DownloadMapDataTask;
import com.cyvotro.skyrail.helpers.LoadServerMapDataTask;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.EventItem;
import com.cyvotro.skyrail.item_models.GeoLocation;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.item_models.MapLocation;
import com.cyvotro.skyrail.item_models.PinboardItemStrip;
import com.cyvotro.skyrail.item_models.TopicOrGeoLocationArrayObject;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Get all the files for topics and all digital files.
 * Get all geoLocations and files.
 */
public class DownloadActivity extends Activity implements LoadServerMapDataTask.LoadServerMapDataTaskListener,
        DownloadMapDataTask.DownloadMapDataListener {
    private static final String TAG = "DownloadActivity";
    /**
     * This activity, kept so the inner tasks can pass it to the save helpers and to
     * LocalBroadcastManager.
     */
    private Context context;
    /**
     * Non-null only while the login task runs, so attemptLogin ignores a second call;
     * onPostExecute sets it back to null.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Writes each parsed item list to a file in the fetch passes and reads it back in the queuing
     * passes of DownloadTopicsTask, so the two stages talk only through these files.
     */
    TopicOrGeoLocationArrayObject topicOrBeaconOrGeoLocationArrayObject = new TopicOrGeoLocationArrayObject();
    ArrayList<String> beaconFilenamesToProcess = new ArrayList<>();
    /**
     * Location IDs whose item list was saved in the first pass; the fourth pass reloads only
     * these, so locations with an empty reply queue nothing.
     */
    ArrayList<String> geoLocationFilenamesToProcess = new ArrayList<>();
    /**
     * Full local paths already queued in this run; download() checks it so that two items with the
     * same destination are enqueued once.
     */
    ArrayList<String> downloadPathList = new ArrayList<>();
    LanguageHandler languageHandler;
    /**
     * Same guard pattern as mAuthTask: non-null while running, reset in onPostExecute.
     */
    private ProcessBeaconsTask mBeaconTask = null;
    private LoadServerMapDataTask loadServerMapDataTask = null;
    private DownloadMapDataTask downloadMapData = null;
    /**
     * Server map data from LoadServerMapDataTask; its dates and URLs drive
     * checkLocalDataFreshness, and its date getters are read again after each successful file
     * download.
     */
    private MapData mapData = null;
    /**
     * Non-null while topics are fetched and files queued; sync() returns early on it and the
     * cancel button cancels it.
     */
    private DownloadTopicsTask mDownloadTask = null;
    ApplicationGlobals appglobals;
    LinearLayout layoutProgress;
    TextView textProgress;
    /**
     * Set at the end of DownloadTopicsTask.doInBackground. The receiver only finishes the sync
     * when this is true, so downloads that complete while queuing is still going cannot end the
     * screen just because the list is briefly empty.
     */
    boolean queuingFinished = false;
    /**
     * Counts only requests actually enqueued by download() in this run; files that already exist
     * or are already queued do not raise it.
     */
    int totalDownloads = 0;
    OfflineHelpers offlineHelpers;
    DownloadManager downloadManager;
    private DownloadReceiver downloadReceiver;
    /**
     * Kept so onResume can register the receiver again with the same filter.
     */
    private IntentFilter filter;

    /**
     * First value passed to publishProgress; followed by the current step and the total steps of
     * both fetch passes.
     */
    public static final int PROGRESS_TOPIC_BEACON = 1;
    /**
     * Followed by totalDownloads while files are being enqueued.
     */
    public static final int QUEUING_DOWNLOADS = 2;
    /**
     * Sent once after queuing; the text then shows the live size of the request list.
     */
    public static final int PROGRESS_DOWNLOADING_BACKGROUND = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before the layout is inflated below.
        languageHandler = new LanguageHandler();
        languageHandler.setAppLanguage(this);

        setContentView(R.layout.activity_download);
        appglobals  = (ApplicationGlobals)this.getApplication();
        context = this;
        offlineHelpers = new OfflineHelpers(this);

        // The completion broadcast comes for every DownloadManager download on the device;
        // DownloadReceiver ignores IDs not in the request list.
        this.downloadReceiver = new DownloadReceiver();
        this.filter = new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, filter);

        textProgress = findViewById(R.id.textProgress);
        layoutProgress = findViewById(R.id.layoutProgress);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // An empty list in memory, for example after the process was restarted, is refilled from
        // the IDs saved in preferences so a sync still running in DownloadManager is seen.
        if (appglobals.downloadRequestList.size() <= 0)
            restoreFromSharedPrefs();

        // Still empty after restoring means nothing is tracked any more, so a leftover
        // downloadInProgress flag is dropped; otherwise the check below would block every new
        // sync.
        if (appglobals.downloadRequestList.size() <= 0)
            offlineHelpers.removeKeyFromPrefs("downloadInProgress");

        offlineHelpers.removeKeyFromPrefs("synced");
        // Replaced with an empty map so this run's geo location pass starts from nothing.
        MapData.geoLocationHashMap = new HashMap<>();

        // Only one sync at a time: the flag is set before sync() starts, so opening this screen
        // again while downloads run shows a toast instead of starting another.
        if (offlineHelpers.checkIfKeyExistsInPrefs("downloadInProgress")) {
            Toast.makeText(getBaseContext(), getString(R.string.already_downloading), Toast.LENGTH_LONG).show();
        } else {
            offlineHelpers.saveBooleanToSharedPrefs("downloadInProgress", true);
            sync();
        }
    }

    /**
     * Click handler for the cancel button. It clears the in-progress flag, cancels the queuing
     * task and removes every tracked DownloadManager request. When the request list is empty this
     * branch navigates nowhere itself, and leaving the screen then depends on the task's
     * onCancelled.
     */
    public void itemSelected(View v) {
        switch (v.getId()) {
            case R.id.layoutCancel:
                textProgress.setText(getString(R.string.prepare_cancelling));

                offlineHelpers.removeKeyFromPrefs("downloadInProgress");

                // cancel(true) also interrupts the worker thread; onCancelled later runs on the
                // main thread and opens PrepareActivity.
                if (mDownloadTask != null)
                    mDownloadTask.cancel(true);

                if (!appglobals.downloadRequestList.isEmpty()) {
                    int numberRemoved = 0;
                    for (int i = 0; i < appglobals.downloadRequestList.size(); i++) {
                        // IDs are stored as strings, so each is parsed back to a long; remove
                        // returns how many downloads it removed, summed for the log below.
                        numberRemoved += downloadManager.remove(Long.parseLong(appglobals.downloadRequestList.get(i)));
                        Log.e("DownloadActivity", "downloadRequestList cancelled = " + appglobals.downloadRequestList.get(i));
                    }

                    Log.e("DownloadActivity", "downloadRequestList count = " + appglobals.downloadRequestList.size() + "\n\nnumberRemoved = " + numberRemoved);
                    // Cleared after removal so the receiver treats any late broadcast for these
                    // IDs as unrelated.
                    appglobals.downloadRequestList.clear();

                    openNextActivity(true);
                }
                break;
        }
    }

    /**
     * Starts the chain. Returns at once while a DownloadTopicsTask exists, so a second call cannot
     * run two queuing passes.
     */
    public void sync() {
        if (mDownloadTask != null)
            return;

        OfflineHelpers helpers = new OfflineHelpers(this);
        // Both storage directories are passed to deleteRecursive before any new item lists are
        // written in this run.
        helpers.deleteRecursive(helpers.getTopicObjectStorageDir());
        helpers.deleteRecursive(helpers.getGeoLocationObjectStorageDir());

        layoutProgress.setVisibility(View.VISIBLE);
        textProgress.setText(getString(R.string.preparing));

        helpers.removeKeyFromPrefs("synced");

        // save
        saveToSharedPrefs();
        appglobals.downloadRequestList = new CopyOnWriteArrayList<>();

        // Login must come first: the later requests rely on HTTPRequests.cookies, which
        // onPostExecute checks before going on.
        attemptLogin();
    }

    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        mAuthTask = new UserLoginTask();
        mAuthTask.execute((Void) null);
    }

    /**
     * Runs only after a login that left HTTPRequests.cookies non-empty; guarded like attemptLogin.
     */
    public void processBeacons() {
        if (mBeaconTask != null)
            return;

        mBeaconTask = new ProcessBeaconsTask();
        mBeaconTask.execute((Void) null);
    }

    /**
     * This activity is the listener, so LoadServerMapDataTask reports back through
     * loadServerMapDataTaskComplete.
     */
    public void processMap() {
        if (loadServerMapDataTask != null)
            return;

        textProgress.setText(getString(R.string.processing_map));

        loadServerMapDataTask = new LoadServerMapDataTask(this, appglobals);
        loadServerMapDataTask.execute((Void) null);
    }

    @Override
    public void loadServerMapDataTaskComplete(MapData aMapData) {
        // Cleared first so processMap could start another load.
        loadServerMapDataTask = null;
        mapData = aMapData;

        // No map data ends the sync: the in-progress flag is removed so a later visit can start
        // again.
        if (mapData == null) {
            Toast.makeText(getBaseContext(), getString(R.string.map_data_error), Toast.LENGTH_LONG).show();

            offlineHelpers.removeKeyFromPrefs("downloadInProgress");

            finish();
        } else if (mapData != null) {
            checkLocalDataFreshness();
        } else {
            Toast.makeText(getBaseContext(), R.string.map_data_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Checks the six map data files in order and downloads at most one per call. Each block runs
     * only while no DownloadMapDataTask is in flight, so the first stale file starts a download
     * and the later blocks are skipped. Its callback stores the new date and calls this method
     * again. Example: backbone and routing stale; call one downloads backbone, call two finds
     * backbone current and downloads routing, call three finds all current and starts
     * DownloadTopicsTask.
     */
    public void checkLocalDataFreshness() {
        boolean mapDataUpToDate = true;
        String localLastModifiedDate;

        if (downloadMapData == null) {
            // An empty stored date means never downloaded, or cleared after a failed download, and
            // always forces a download; otherwise MapData.isServerDateNewer compares the stored
            // date with the server's.
            localLastModifiedDate = offlineHelpers.getStringFromSharedPrefs("backboneLMD", "");
            if (localLastModifiedDate.isEmpty() || MapData.isServerDateNewer(localLastModifiedDate, mapData.getBackboneLMD())) {
                mapDataUpToDate = false;
                downloadMapData("backbone_json.js", mapData.getBackboneUrl());
            }
        }

        if (downloadMapData == null) {
            localLastModifiedDate = offlineHelpers.getStringFromSharedPrefs("eventsLMD", "");
            if (localLastModifiedDate.isEmpty() || MapData.isServerDateNewer(localLastModifiedDate, mapData.getEventsLMD())) {
                mapDataUpToDate = false;
                downloadMapData("events_json.js", mapData.getEventsUrl());
            }
        }

        if (downloadMapData == null) {
            localLastModifiedDate = offlineHelpers.getStringFromSharedPrefs("labelsLMD", "");
            if (localLastModifiedDate.isEmpty() || MapData.isServerDateNewer(localLastModifiedDate, mapData.getLabelsLMD())) {
                mapDataUpToDate = false;
                downloadMapData("labels_json.js", mapData.getLabelsUrl());
            }
        }

        if (downloadMapData == null) {
            localLastModifiedDate = offlineHelpers.getStringFromSharedPrefs("locationsListLMD", "");
            if (localLastModifiedDate.isEmpty() || MapData.isServerDateNewer(localLastModifiedDate, mapData.getLocationsListLMD())) {
                mapDataUpToDate = false;
                downloadMapData("locations_list_def.js", mapData.getLocationsListUrl());
            }
        }

        if (downloadMapData == null) {
            localLastModifiedDate = offlineHelpers.getStringFromSharedPrefs("routingLMD", "");
            if (localLastModifiedDate.isEmpty() || MapData.isServerDateNewer(localLastModifiedDate, mapData.getRoutingLMD())) {
                mapDataUpToDate = false;
                downloadMapData("routing_json.js", mapData.getRoutingUrl());
            }
        }

        if (downloadMapData == null) {
            localLastModifiedDate = offlineHelpers.getStringFromSharedPrefs("staticMarkersLMD", "");
            if (localLastModifiedDate.isEmpty() || MapData.isServerDateNewer(localLastModifiedDate, mapData.getStaticMarkersLMD())) {
                mapDataUpToDate = false;
                downloadMapData("static_markers_json.js", mapData.getStaticMarkersUrl());
            }
        }

        // Stays true only on a call where no block started a download, which is the one point
        // where the chain moves on to topics.
        if (mapDataUpToDate) {
            // Load static markers from local file because no new updates
            MapData.loadStaticMarkersFromFile();

            // Assigned before execute so sync() and the cancel button see the running task.
            mDownloadTask = new DownloadTopicsTask();
            mDownloadTask.execute();
        }
    }

    public void downloadMapData(String sFileName, String sUrl) {
        // Assigning the field before execute is what makes the remaining blocks of
        // checkLocalDataFreshness skip on this call.
        downloadMapData = new DownloadMapDataTask(this, this, mapData, sFileName, sUrl);
        downloadMapData.execute();
    }

    @Override
    public void downloadMapDataTaskComplete(String sFileName, boolean success) {
        // Reset first so the next checkLocalDataFreshness call is free to start another file.
        downloadMapData = null;

        if (!success) {
            Toast.makeText(getApplicationContext(), getString(R.string.map_data_error), Toast.LENGTH_LONG).show();

            // The stored date of the failed file is removed, so the next sync finds it empty and
            // downloads it again.
            if (sFileName.contentEquals("backbone_json.js")) {
                offlineHelpers.removeKeyFromPrefs("backboneLMD");
            } else if (sFileName.contentEquals("events_json.js")) {
                offlineHelpers.removeKeyFromPrefs("eventsLMD");
            } else if (sFileName.contentEquals("labels_json.js")) {
                offlineHelpers.removeKeyFromPrefs("labelsLMD");
            } else if (sFileName.contentEquals("locations_list_def.js")) {
                offlineHelpers.removeKeyFromPrefs("locationsListLMD");
            } else if (sFileName.contentEquals("routing_json.js")) {
                offlineHelpers.removeKeyFromPrefs("routingLMD");
            } else if (sFileName.contentEquals("static_markers_json.js")) {
                offlineHelpers.removeKeyFromPrefs("staticMarkersLMD");
            }

            finish();
        } else {
            // The server date is stored only after a successful download, so a failed or partial
            // file is never marked current.
            if (sFileName.contentEquals("backbone_json.js")) {
                offlineHelpers.saveStringToSharedPrefs("backboneLMD", mapData.getBackboneLMD());
            } else if (sFileName.contentEquals("events_json.js")) {
                offlineHelpers.saveStringToSharedPrefs("eventsLMD", mapData.getEventsLMD());
            } else if (sFileName.contentEquals("labels_json.js")) {
                offlineHelpers.saveStringToSharedPrefs("labelsLMD", mapData.getLabelsLMD());
            } else if (sFileName.contentEquals("locations_list_def.js")) {
                offlineHelpers.saveStringToSharedPrefs("locationsListLMD", mapData.getLocationsListLMD());
            } else if (sFileName.contentEquals("routing_json.js")) {
                offlineHelpers.saveStringToSharedPrefs("routingLMD", mapData.getRoutingLMD());
            } else if (sFileName.contentEquals("static_markers_json.js")) {
                offlineHelpers.saveStringToSharedPrefs("staticMarkersLMD", mapData.getStaticMarkersLMD());
            }

            // Re-entering the check either starts the next stale file or, once all are current,
            // starts DownloadTopicsTask.
            checkLocalDataFreshness();
        }
    }

    /**
     * Enqueues one file unless it is already on disk or already queued. The destination is
     * external storage, "/Skyrail/", the app language, the directory part of remoteFilePath, the
     * optional prefix and the name. Example with language "en", remote path "/docs/a/b.pdf",
     * prefix "previewUrl/" and name "b.pdf": dirPath is "/docs/a/previewUrl/" and the file goes to
     * ".../Skyrail/en/docs/a/previewUrl/b.pdf".
     */
    private void download(String link, String remoteFilePath, String mName, String appendToStart) {
        // Keeps the trailing slash; a path with no slash gives lastIndexOf -1, so dirPath is empty
        // and the name follows the language folder directly.
        String dirPath = remoteFilePath.substring(0, remoteFilePath.lastIndexOf("/") + 1);
        if (appendToStart != null)
            dirPath = dirPath + appendToStart;

        // A new local LanguageHandler that hides the field of the same name.
        LanguageHandler languageHandler = new LanguageHandler();

        // Must point at the same file that the download request writes below, so that
        // the exists() check on a later sync finds files that already finished downloading.
        String localPath = Environment.getExternalStorageDirectory().toString() + "/Skyrail/" + languageHandler.getAppLanguage(ApplicationGlobals.getContext()) + dirPath + mName;

        // The canonical path resolves ".." segments, so a name or remote path that climbs out of
        // the language folder is skipped. Example: dirPath "/../" resolves ".../Skyrail/en/../x"
        // to ".../Skyrail/x", which fails the prefix. The added separator stops a sibling such as
        // ".../Skyrail/en2" from matching.
        File baseDir = new File(Environment.getExternalStorageDirectory().toString() + "/Skyrail/" + languageHandler.getAppLanguage(ApplicationGlobals.getContext()));
        try {
            if (!new File(localPath).getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                Log.d(TAG, "Skipping download outside storage folder: " + mName);
                return;
            }
        } catch (IOException e) {
            // getCanonicalPath can throw; that file is then skipped and nothing is queued for it.
            Log.d(TAG, e.toString());
            return;
        }

        // Existence alone decides: a copy already on disk is not fetched again, whatever its age.
        if (!new File(localPath).exists()) {
            if (!downloadPathList.contains(localPath)) {
                // Rebuilds the same string as localPath, so the contains check above matches on
                // the next call for this destination.
                downloadPathList.add(Environment.getExternalStorageDirectory().toString() + "/Skyrail/" + languageHandler.getAppLanguage(ApplicationGlobals.getContext()) + dirPath + mName);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
                request.setTitle(mName);
                request.setDescription(getString(R.string.app_name) + " " + getString(R.string.prepare_download_notification_message));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                // Same file that the checks above looked at, so a later sync finds finished
                // downloads and skips them.
                request.setDestinationUri(Uri.fromFile(new File(localPath)));

                // enqueue returns the download ID, stored as a string; the receiver and the cancel
                // button parse it back.
                appglobals.downloadRequestList.add(String.valueOf(downloadManager.enqueue(request)));

                totalDownloads++;
            }
        }
    }

    /**
     * Runs four passes on a worker thread: fetch and save the item list of each geo location,
     * fetch and save each topic, then queue files for every saved topic, then for every saved geo
     * location. It returns "done" or stops early with "error" or the raw server reply, which
     * onPostExecute treats as a failure.
     */
    private class DownloadTopicsTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Counts from 1 so the progress text shows "1 of N" for the first location.
            int count = 0;

            if (!isCancelled()) {
                // Download geoLocations
                for (GeoLocation geoLocation : MapData.geoLocationHashMap.values()) {
                    count++;

                    // The total covers both fetch passes. Example: 3 locations and 5 topic IDs
                    // give "1 of 8" to "3 of 8" here, then the topic pass reports size + i + 1,
                    // that is 4 to 8.
                    publishProgress(PROGRESS_TOPIC_BEACON, count, MapData.geoLocationHashMap.size() + TopicIDs.TOPIC_IDS.length);

                    if (isCancelled())
                        break;

                    String loadTopicBody = "<Message><GenericDictionary>\n" +
                            "<plist version=\"1.0\">\n" +
                            "<dict>\n" +
                            "<key>request_code</key>\n" +
                            "<string>pinned</string>\n" +
                            "<key>locationId</key>\n" +
                            "<string>" + geoLocation.getLocation_id() + "</string>\n" +
                            "<key>lang_code</key>\n" +
                            "<string>" + languageHandler.getAppLanguage(appglobals.getApplicationContext()) + "</string>\n" +
                            "</dict>\n" +
                            "</plist>\n" +
                            "</GenericDictionary></Message>";
                    // The request runs synchronously on this worker thread.
                    String topicResponse = new HTTPRequests().httpRequest(true, "hub/?ep=elocker", loadTopicBody);

                    // A reply without "<plist>" is returned as it is and ends the whole task;
                    // onPostExecute then shows an error and goes back to the prepare screen.
                    if (topicResponse.contains("<plist>")) {
                        String pListString = appglobals.GetRawPListFromXMLResponse(topicResponse);
                        InputStream inputStream = new ByteArrayInputStream(pListString.getBytes());

                        // Parse the plist into array of dictionaries
                        try {
                            // Any parse or cast failure, or a reply with no "objects" array,
                            // throws here and aborts the task with "error".
                            NSDictionary topicDictionaryList = (NSDictionary) XMLPropertyListParser.parse(inputStream);
                            if (!topicDictionaryList.isEmpty()) {
                                // Get the list of objects
                                ArrayList<ElockerItem> arrayList = new ArrayList<ElockerItem>();
                                NSArray topics = (NSArray) topicDictionaryList.objectForKey("objects");
                                // Counts 1 to count() and reads index i-1, which covers each
                                // element once.
                                for (int i=1; i<=topics.count(); i++) {
                                    NSDictionary topicDictionary = (NSDictionary) topics.objectAtIndex(i-1);

                                    ElockerItem item = new ElockerItem(topicDictionary);
                                    // Each item keeps a link to the location it came from.
                                    item.myGeoLocation = geoLocation;
                                    arrayList.add(item);
                                }

                                // Sort the list by name
                                Collections.sort(arrayList, new Comparator<ElockerItem>() {
                                    public int compare(ElockerItem v1, ElockerItem v2) {
                                        return v1.getName(true).compareTo(v2.getName(true));
                                    }
                                });

                                // Save array list to file
                                topicOrBeaconOrGeoLocationArrayObject.saveGeoLocationElockerItemArray(context, arrayList, String.valueOf(geoLocation.getLocation_id()));

                                geoLocationFilenamesToProcess.add(String.valueOf(geoLocation.getLocation_id()));
                            }
                        } catch (Exception e) {
                            Log.d("DownloadActivity",e.toString());
                            return "error";
                        }
                    } else {    // Caused by failed authorisation or invalid request
                        return topicResponse;
                    }
                }
            }

            if (!isCancelled()) {
                // Get all topic data
                for (int i = 0; i < TopicIDs.TOPIC_IDS.length && !isCancelled(); i++) {
                    publishProgress(PROGRESS_TOPIC_BEACON, MapData.geoLocationHashMap.size() + i + 1, MapData.geoLocationHashMap.size() + TopicIDs.TOPIC_IDS.length);

                    String loadTopicBody = "<Message><GenericDictionary>\n" +
                            "<plist version=\"1.0\">\n" +
                            "<dict>\n" +
                            "<key>request_code</key>\n" +
                            "<string>pinned</string>\n" +
                            "<key>topicId</key>\n" +
                            "<integer>" + TopicIDs.TOPIC_IDS[i] + "</integer>\n" +
                            "<key>lang_code</key>\n" +
                            "<string>" + languageHandler.getAppLanguage(appglobals.getApplicationContext()) + "</string>\n" +
                            "</dict>\n" +
                            "</plist>\n" +
                            "</GenericDictionary></Message>";
                    String topicResponse = new HTTPRequests().httpRequest(true, "hub/?ep=elocker", loadTopicBody);

                    if (topicResponse.contains("<plist>")) {
                        String pListString = appglobals.GetRawPListFromXMLResponse(topicResponse);
                        InputStream inputStream = new ByteArrayInputStream(pListString.getBytes());

                        // Parse the plist into array of dictionaries
                        try {
                            NSDictionary topicDictionaryList = (NSDictionary) XMLPropertyListParser.parse(inputStream);
                            if (!topicDictionaryList.isEmpty()) {
                                // If processing the events topic ...
                                if (TopicIDs.TOPIC_IDS[i] == TopicIDs.TOPIC_ID_WHATS_ON) {
                                    // Get the list of event objects
                                    ArrayList<EventItem> arrayList = new ArrayList<EventItem>();
                                    NSArray topics = (NSArray) topicDictionaryList.objectForKey("objects");
                                    for (int j=1; j<=topics.count(); j++) {
                                        NSDictionary topicDictionary = (NSDictionary) topics.objectAtIndex(j-1);

                                        EventItem item = new EventItem(topicDictionary);
                                        // Records the owning topic ID on each event.
                                        item.setParentTopicId(TopicIDs.TOPIC_IDS[i]);
                                        arrayList.add(item);
                                    }

                                    Collections.sort(arrayList);    // Calls compareTo() method

                                    // Save array list to file
                                    topicOrBeaconOrGeoLocationArrayObject.saveTopicEventItemArray(context, arrayList, TopicIDs.TOPIC_IDS[i]);
                                } else {
                                    // Get the list of objects
                                    ArrayList<ElockerItem> arrayList = new ArrayList<ElockerItem>();
                                    NSArray topics = (NSArray) topicDictionaryList.objectForKey("objects");
                                    for (int j=1; j<=topics.count(); j++) {
                                        NSDictionary topicDictionary = (NSDictionary) topics.objectAtIndex(j-1);

                                        ElockerItem item = new ElockerItem(topicDictionary);
                                        item.setParentTopicId(TopicIDs.TOPIC_IDS[i]);
                                        arrayList.add(item);
                                    }

                                    Collections.sort(arrayList);    // Calls compareTo() method

                                    // Save array list to file
                                    topicOrBeaconOrGeoLocationArrayObject.saveTopicElockerItemArray(context, arrayList, TopicIDs.TOPIC_IDS[i]);
                                }
                            }
                        } catch (Exception e) {
                            Log.d("DownloadActivity",e.toString());
                            return "error";
                        }
                    } else {    // Caused by failed authorisation or invalid request
                        return topicResponse;
                    }
                }
            }

            // Queuing pass for topics. It reads the lists back from the files written above, and
            // each break below leaves only its own innermost loop; outer loops stop at their own
            // next isCancelled check.
            if (!isCancelled()) {
                // Download files for all topics
                for (int i = 0; i < TopicIDs.TOPIC_IDS.length; i++) {
                    if (isCancelled())
                        break;

                    if (TopicIDs.TOPIC_IDS[i] == TopicIDs.TOPIC_ID_WHATS_ON) { // Check if processing event topic
                        // For events, the event's preview is queued, then the preview and file of
                        // every child in its strips; the event file itself is not queued.
                        ArrayList<EventItem> arrayList = topicOrBeaconOrGeoLocationArrayObject.loadTopicEventItemArray(getBaseContext(), TopicIDs.TOPIC_IDS[i]);

                        // For each item in topic array list
                        for (EventItem item : arrayList) {
                            // Download preview file
                            if (!item.getPreviewUrl().isEmpty()) {
                                download(item.getPreviewUrl(), item.getRemoteFilePath(), item.getName(), "previewUrl/");
                                // Progress is sent after every call even when download() skipped
                                // the file, so the count shown can stay the same.
                                publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                            }

                            if (isCancelled())
                                break;

                            // Files in the item's strips
                            for (PinboardItemStrip stripItem : item.getStripItemsList()) {
                                // For each item in a strip item
                                for (ElockerItem eLockerItem : stripItem.getChildItems()) {
                                    if (isCancelled())
                                        break;

                                    // Download preview file
                                    if (!eLockerItem.getPreviewUrl().isEmpty()) {
                                        download(eLockerItem.getPreviewUrl(), eLockerItem.getRemoteFilePath(), eLockerItem.getName(false), "previewUrl/");
                                        publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                                    }

                                    if (isCancelled())
                                        break;

                                    // Download file
                                    download(eLockerItem.getFileViewUrl(), eLockerItem.getRemoteFilePath(), eLockerItem.getName(false), null);
                                    publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                                }
                            }
                        }
                    } else {
                        ArrayList<ElockerItem> arrayList = topicOrBeaconOrGeoLocationArrayObject.loadTopicElockerItemArray(getBaseContext(), TopicIDs.TOPIC_IDS[i]);

                        // If topic has content
                        if (arrayList != null && !arrayList.isEmpty()) {
                            // For each item in topic array list
                            for (ElockerItem item : arrayList) {
                                // Download preview file
                                if (!item.getPreviewUrl().isEmpty()) {
                                    download(item.getPreviewUrl(), item.getRemoteFilePath(), item.getName(false), "previewUrl/");
                                    publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                                }

                                if (isCancelled())
                                    break;

                                // If item has no strip items
                                if (!item.isFolder()) {
                                    // Download file
                                    download(item.getFileViewUrl(), item.getRemoteFilePath(), item.getName(false), null);
                                    publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                                } else {
                                    // For each item in a strip item
                                    for (PinboardItemStrip stripItem : item.getStripItemsList()) {
                                        for (ElockerItem eLockerItem : stripItem.getChildItems()) {
                                            if (isCancelled())
                                                break;

                                            // Download preview file
                                            if (!eLockerItem.getPreviewUrl().isEmpty()) {
                                                download(eLockerItem.getPreviewUrl(), eLockerItem.getRemoteFilePath(), eLockerItem.getName(false), "previewUrl/");
                                                publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                                            }

                                            if (isCancelled())
                                                break;

                                            // Download file
                                            download(eLockerItem.getFileViewUrl(), eLockerItem.getRemoteFilePath(), eLockerItem.getName(false), null);
                                            publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Queuing pass for geo locations. Errors are caught per location and only logged, so
            // one unreadable list skips that location and the pass goes on.
            if (!isCancelled()) {
                for (int i = 0; i < geoLocationFilenamesToProcess.size(); i++) {
                    try {
                        // Get geoLocation items
                        ArrayList<ElockerItem> arrayList = topicOrBeaconOrGeoLocationArrayObject.loadGeoLocationElockerItemArray(getBaseContext(), geoLocationFilenamesToProcess.get(i));

                        // For each item in the geoLocation array list
                        for (ElockerItem item : arrayList) {
                            // Download preview file
                            if (!item.getPreviewUrl().isEmpty()) {
                                download(item.getPreviewUrl(), item.getRemoteFilePath(), item.getName(false), "previewUrl/");
                                publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                            }

                            if (isCancelled())
                                break;

                            // If item has no strip items
                            if (!item.isFolder()) {
                                // Download file
                                download(item.getFileViewUrl(), item.getRemoteFilePath(), item.getName(false), null);
                                publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                            } else {
                                // For each item in a strip item
                                for (PinboardItemStrip stripItem : item.getStripItemsList()) {
                                    for (ElockerItem eLockerItem : stripItem.getChildItems()) {
                                        if (isCancelled())
                                            break;

                                        // Download preview file
                                        if (!eLockerItem.getPreviewUrl().isEmpty()) {
                                            download(eLockerItem.getPreviewUrl(), eLockerItem.getRemoteFilePath(), eLockerItem.getName(false), "previewUrl/");
                                            publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                                        }

                                        if (isCancelled())
                                            break;

                                        // Download file
                                        download(eLockerItem.getFileViewUrl(), eLockerItem.getRemoteFilePath(), eLockerItem.getName(false), null);
                                        publishProgress(QUEUING_DOWNLOADS, totalDownloads);
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                        Log.d("DownloadActivity", e.toString());
                    }
                }
            }

            // Also reached after a cancel, since every pass is skipped then; in that case
            // AsyncTask calls onCancelled instead of onPostExecute.
            queuingFinished = true;
            // Switches the text from queuing counts to remaining downloads.
            publishProgress(PROGRESS_DOWNLOADING_BACKGROUND, totalDownloads);

            return "done";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // progress[0] selects the message; the meaning of the later values depends on it.
            switch (progress[0]) {
                case PROGRESS_TOPIC_BEACON:
                    textProgress.setText(getString(R.string.preparing));
                    textProgress.append("\n\n" + progress[1] + " " + getString(R.string.of) + " " + progress[2]);
                    break;
                case QUEUING_DOWNLOADS:
                    textProgress.setText(getString(R.string.queuing_downloads));
                    textProgress.append("\n\n" + progress[1] + " " + getString(R.string.total));
                    break;
                case PROGRESS_DOWNLOADING_BACKGROUND:
                    // Reads the list size live, so downloads that finished during queuing are
                    // already gone: with 10 queued and 4 done the text reads "6 files remaining"
                    // and "(10 total)".
                    textProgress.setText(appglobals.downloadRequestList.size() + " " + getString(R.string.files_remaining));
                    if (totalDownloads > 0)
                        textProgress.append("\n(" + totalDownloads + " " + getString(R.string.total) + ")");
                    textProgress.append("\n\n" + getString(R.string.download_notification_info));
                    break;
            }
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            mDownloadTask = null;

            Toast.makeText(getBaseContext(), getString(R.string.prepare_cancelled), Toast.LENGTH_LONG).show();
            layoutProgress.setVisibility(View.GONE);

            openNextActivity(true);
        }

        @Override
        protected void onPostExecute(final String result) {
            // Cleared before navigation so sync() no longer treats the task as running.
            mDownloadTask = null;

            // With "done" and an empty request list every file was already on disk, so the menu
            // opens at once; otherwise DownloadReceiver finishes the sync when the last download
            // succeeds.
            if (result.contentEquals("done")) {
                if (appglobals.downloadRequestList.size() <= 0)
                    openNextActivity(false);    // No downloads required so continue
            } else {
                // Something wrong: the sync ends with a message and the prepare screen, where it
                // can start again.
                Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();
                openNextActivity(true);
            }
        }
    }

    /**
     * Leaves the sync screen. false marks the sync as done, tells the nav drawer to refresh its
     * language and opens MenuActivity; true removes the synced flag and opens PrepareActivity.
     * Both paths unregister the receiver and finish this activity.
     */
    public void openNextActivity(boolean showPrepActivity) {
        try {
            offlineHelpers.disableMediaScan(context);   // Prevents android from searching for media (songs/videos/alarms) on the SD card
        } catch (IOException e) {
            // A failure here is only printed; navigation still goes ahead.
            e.printStackTrace();
        }

        if (!showPrepActivity) {
            offlineHelpers.saveBooleanToSharedPrefs("synced", true);

            // Send Local intent to change language in navdrawer
            Intent intent = new Intent("com.cyvotro.skyrail.nav_drawer.LANGUAGE_CHANGE_RECEIVER");
            // LocalBroadcastManager delivers only to receivers in this app process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            Intent i = new Intent(this, MenuActivity.class);
            // REORDER_TO_FRONT brings a MenuActivity already in the task forward instead of
            // stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            try {
                // Throws IllegalArgumentException when the receiver is not registered; onDestroy
                // tries again later, so both sites catch it.
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
            finish();
        } else {
            offlineHelpers.removeKeyFromPrefs("synced");

            startActivity(new Intent(this, PrepareActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
            finish();
        }
    }

    /**
     * Logs in on a worker thread and returns the reply string. GetWorkingInstance and GetAPILevel
     * run first, in the same thread, before the login request is sent.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            HTTPRequests httpObject = new HTTPRequests();

            httpObject.GetWorkingInstance();
            httpObject.GetAPILevel();

            String loginBody = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>password</key>\n" +
                    "<string>PASSWORD_PLACEHOLDER</string>\n" +
                    "<key>username</key>\n" +
                    "<string>appuser</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

            return httpObject.httpRequest(false, "hub?ep=login", loginBody);
        }

        @Override
        protected void onPostExecute(final String result) {
            mAuthTask = null;

            // Errors are detected by matching the reply to the localized error strings, so
            // httpRequest must return exactly those texts for this check to see a failure; the
            // text is shown as a toast and the activity closes.
            if (result.contentEquals(getString(R.string.login_authfailed)) ||
                    result.contentEquals(getString(R.string.login_unknownhost)) ||
                    result.contentEquals(getString(R.string.login_othererror)) ||
                    result.contentEquals(getString(R.string.no_network))) {
                Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Success is judged by the static HTTPRequests.cookies being non-empty, not by the
                // reply body; the later requests go out through new HTTPRequests objects.
                if (!HTTPRequests.cookies.contentEquals("")) {
                    processBeacons();
                } else {
                    Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }

    }

    /**
     * Makes two requests on a worker thread: the predefined map locations, stored in
     * MapData.siteMapLocationsList and saved, and the proximity definition, stored in three static
     * MapData distances. The returned string decides in onPostExecute whether the chain goes on to
     * processMap.
     */
    public class ProcessBeaconsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            HTTPRequests httpObject = new HTTPRequests();

            // Save predefined map location beacons
            String postVariables = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>request_code</key>\n" +
                    "<string>pinboard_locations</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

            String locationsResponse = httpObject.httpRequest(true, "hub/?ep=elocker", postVariables);

            if (locationsResponse.contains("<plist>")) {
                String pListString = appglobals.GetRawPListFromXMLResponse(locationsResponse);
                InputStream inputStream = new ByteArrayInputStream(pListString.getBytes());

                // Parse the plist into array of dictionaries
                try {
                    NSDictionary locationsDictionaryList = (NSDictionary) XMLPropertyListParser.parse(inputStream);

                    // Store the predefined map locations for use later
                    NSArray result = (NSArray) locationsDictionaryList.objectForKey("objects");

                    // A fresh map replaces the previous one. A location is kept when its
                    // storeTarget, lower-cased, contains "map location" and not "beacon": "Map
                    // Location" is kept, "Beacon Map Location" is dropped, and a missing key
                    // becomes the text "null" and is dropped.
                    MapData.siteMapLocationsList = new HashMap<>();
                    for (int i = 1; i <= result.count(); i++) {
                        NSDictionary locationDictionary = (NSDictionary) result.objectAtIndex(i - 1);

                        if (!String.valueOf(locationDictionary.get("storeTarget")).toLowerCase().contains("beacon") &&
                                String.valueOf(locationDictionary.get("storeTarget")).toLowerCase().contains("map location")) {
                            MapLocation mapLocation = new MapLocation(locationDictionary);
                            // The first entry for each storeTargetId wins; later duplicates are
                            // ignored.
                            if (MapData.siteMapLocationsList.get(mapLocation.getStoreTargetId()) == null) {
                                MapData.siteMapLocationsList.put(mapLocation.getStoreTargetId(), mapLocation);
                            }
                        }
                    }

                    MapData.saveSiteMapLocationsList(context); // Save a copy of the map locations
                } catch (Exception e) {
                    Log.d("DownloadActivity",e.toString());
                    // A parse failure returns the raw reply, which matches none of the error
                    // strings in onPostExecute, so the chain still goes on to processMap when
                    // cookies are set.
                    return locationsResponse;
                }
            } else {
                //Caused by failed authorisation or invalid request
                locationsResponse = getString(R.string.login_unknownhost);
            }

        /* Having done the above, now we must get the settings defining what is inside, near and
        away from predefined locations*/
            postVariables = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>key</key>\n" +
                    "<string>pinboard/location/proximity_definition</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

            String proximityResponse = httpObject.httpRequest(true, "hub/?ep=public_setting", postVariables);

            if (proximityResponse.contains("<plist>")) {
                String pListString = appglobals.GetRawPListFromXMLResponse(proximityResponse);
                InputStream inputStream = new ByteArrayInputStream(pListString.getBytes());

                // Parse the plist into array of dictionaries
                try {
                    NSDictionary dictionary = (NSDictionary) XMLPropertyListParser.parse(inputStream);
                    // Walks value, then gps, then proximity_definition; a missing level gives null
                    // and the next get throws, which the catch below handles.
                    dictionary = (NSDictionary) dictionary.get("value");
                    dictionary = (NSDictionary) dictionary.get("gps");
                    dictionary = (NSDictionary) dictionary.get("proximity_definition");

                    // Each value is turned into text and parsed; a value that is not a whole
                    // number throws NumberFormatException, and distances not yet parsed keep their
                    // earlier values.
                    MapData.MAP_LOCATION_IMMEDIATE_DISTANCE = Integer.parseInt(String.valueOf(dictionary.get("immediate")));
                    MapData.MAP_LOCATION_NEAR_DISTANCE = Integer.parseInt(String.valueOf(dictionary.get("near")));
                    MapData.MAP_LOCATION_FAR_DISTANCE = Integer.parseInt(String.valueOf(dictionary.get("far")));
                } catch (Exception e) {
                    Log.d("DownloadActivity",e.toString());
                    // Returns whatever the first request left, so a bad proximity reply alone does
                    // not stop the chain.
                    return locationsResponse;
                }
            } else {
                //Caused by failed authorisation or invalid request
                locationsResponse = getString(R.string.login_unknownhost);
            }

            return locationsResponse;
        }

        @Override
        protected void onPostExecute(final String result) {
            mBeaconTask = null;

            textProgress.setText("");

            // Unlike the login check, login_othererror is not in this list, so that text goes on
            // to the cookie check.
            if (result.contentEquals(getString(R.string.login_authfailed)) ||
                    result.contentEquals(getString(R.string.login_unknownhost)) ||
                    result.contentEquals(getString(R.string.no_network))) {
                Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
                finish();
            } else {
                if (!HTTPRequests.cookies.contentEquals("")) {
                    processMap();
                } else {
                    Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    private void saveToSharedPrefs() {
        // Copies the IDs into a string set for putStringSet; duplicates collapse and order is
        // lost.
        Set prefSet = new HashSet();
        List<String> prefList = new ArrayList<String>();

        for (int i = 0; i < appglobals.downloadRequestList.size(); i++) {
            prefList.add(String.valueOf(appglobals.downloadRequestList.get(i)));
        }

        prefSet.addAll(prefList);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putStringSet("downloadRequestList", prefSet);
        // commit writes synchronously, so the IDs are on disk before onPause or onDestroy returns.
        editor.commit();
    }

    /**
     * Appends the saved IDs rather than replacing the list; every caller shown here calls it only
     * when the list is empty, so nothing is added twice.
     */
    public static void restoreFromSharedPrefs() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationGlobals.getContext());
        Set<String> prefSet = preferences.getStringSet("downloadRequestList", null);

        if (prefSet !=null) {
            // Adds to NavDrawerBaseActivity.appglobals, reached statically because this method has
            // no activity instance.
            for (String downloadId : prefSet) {
                NavDrawerBaseActivity.appglobals.downloadRequestList.add(downloadId);
            }
        }
    }


    /**
     * Left empty so the screen can be left only through cancel, an error or the navigation in
     * openNextActivity.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the IDs whenever the screen leaves the foreground, so onCreate and the receiver
        // can restore them if the in-memory list is empty later.
        saveToSharedPrefs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers again on every resume with the filter kept from onCreate.
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The IDs are saved again before the receiver is dropped.
        saveToSharedPrefs();

        try {
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
    }

    /**
     * Handles each completion broadcast: refills an empty list from preferences, removes the
     * matching ID, reads the final status from DownloadManager and updates the progress text. The
     * sync finishes here only when queuing is done and the successful download was the last one
     * tracked.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (appglobals.downloadRequestList.size() <= 0)
                restoreFromSharedPrefs();

            // Defaults to 0 when the extra is missing, which then matches no tracked ID.
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            // Find the downloadID in the downloadRequest list
            boolean validDownloadIDInList = false;
            // Stops right after remove(i), so the loop never walks over the shifted indexes.
            for (int i = 0; i < appglobals.downloadRequestList.size(); i++) {
                if (Long.parseLong(appglobals.downloadRequestList.get(i)) == downloadID) {
                    Log.e(TAG, "downloadRequestList count = " + appglobals.downloadRequestList.size());
                    appglobals.downloadRequestList.remove(i);

                    validDownloadIDInList = true;
                    break;
                }
            }

            // If isn't a valid download request ID then ignore
            if (!validDownloadIDInList) {
                Log.v("DldBroadcastReceiver", "Ignoring unrelated download " + downloadID);
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadID);

            // The query filters on this single ID, so at most one row is expected.
            Cursor c = downloadManager.query(query);
            // No row for this download ID
            if (!c.moveToFirst()) {
                Log.e(TAG, "Empty row");
                return;     //Ignore unknown downloadID
            }

            int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = c.getInt(statusIndex);

            int reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = c.getInt(reasonIndex);

            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // The move to MenuActivity happens only when queuing has finished and the last
                    // tracked download succeeds. If the last one fails, the screen stays open.
                    if (queuingFinished && appglobals.downloadRequestList.size() <= 0) {
                        // The flag is cleared here because openNextActivity(false) sets synced but
                        // does not touch downloadInProgress.
                        offlineHelpers.removeKeyFromPrefs("downloadInProgress");
                        offlineHelpers.saveBooleanToSharedPrefs("synced", true);
                        openNextActivity(false);    // No further downloads required so continue
                    }
                    break;
                // A failed file clears the in-progress flag and marks the sync as not done, but
                // the screen stays open and the other downloads stay tracked.
                case DownloadManager.STATUS_FAILED:
                    offlineHelpers.removeKeyFromPrefs("downloadInProgress");
                    offlineHelpers.saveBooleanToSharedPrefs("synced", false);

                    switch (reason) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            break;
                    }
                    break;
            }

            // Refreshes the same text as PROGRESS_DOWNLOADING_BACKGROUND; during queuing the
            // queuing counts are left as they are.
            if (queuingFinished) {
                textProgress.setText(appglobals.downloadRequestList.size() + " " + getString(R.string.files_remaining));
                if (totalDownloads > 0)
                    textProgress.append("\n(" + totalDownloads + " " + getString(R.string.total) + ")");
                textProgress.append("\n\n" + getString(R.string.download_notification_info));
            }
        }
    }
}
