package com.cyvotro.skyrail.stats_utility;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds plist-style XML records of user actions and keeps them in memory for the session. It
 * moves them to shared preferences under "unsentStatsData" and sends them all in one request.
 */
public class StatsUtility {

    private static final String TAG = "StatsUtility";

    public static final int APP_SESSION = 1;

    public static final int HEAT_MAP_SESSION = 5;


    /* Target types whose records require a duration time */
    private static final List<Integer> durationRequiredForTargetIDs =
            Arrays.asList(APP_SESSION, HEAT_MAP_SESSION);

    /* Records collected during the current session */
    private static StringBuilder sessionData = new StringBuilder();

    /* Store session date object */
    private static Date sessionDate;

    /* Start time of each running heat map timer, keyed by location id */
    private static Map<Integer, Long> heatMapSessionTimerList = new HashMap<>();

    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Initialise the session date object, the timer list hash map and Firebase analytics.
     */
    public static void initialise() {

        // Initialise our session date object, if it's not already set
        if (sessionDate == null) {
            sessionDate = new Date();
        }

        // Running heat map timers are dropped without being recorded. An existing sessionDate is
        // kept.
        heatMapSessionTimerList = new HashMap<>();

        // Initialise the Firebase tracker
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ApplicationGlobals.getContext());
    }

    /**
     * starts a heat map duration timer for a location, recording the
     * previous one first if a timer for that location is already running
     *
     * @param locationId
     */
    public static void startHeatMapDurationTimer(int locationId) {

        /* A timer already running for this location is recorded before it is restarted */
        if (heatMapSessionTimerList.containsKey(locationId)) {
            // recordAction removes the old entry, so the put below starts a fresh timer rather
            // than overwriting an unrecorded one.
            recordAction(null, null, locationId, HEAT_MAP_SESSION);
        }

        Log.d(TAG, "Starting duration timer for heat map locationId: " + locationId);
        heatMapSessionTimerList.put(locationId, System.currentTimeMillis());
    }

    /**
     * gets the duration time of a specified interaction record type
     *
     * @param targetType
     * @param locationId
     * @return duration in milliseconds, or 0 if no timer is found
     */
    public static long getDuration(int targetType, int locationId) {

        Log.d(TAG, "Getting duration of targetType: " + targetType);

        switch (targetType) {
            case APP_SESSION:

                // sessionDate must already be set, or this throws NullPointerException. Example:
                // session started at 1000 ms and now is 61000 ms, so the result is 60000.
                return (System.currentTimeMillis() - sessionDate.getTime());

            case HEAT_MAP_SESSION:

                // A missing timer yields 0, which recordAction reads as no valid duration and so
                // skips the record.
                if (heatMapSessionTimerList.get(locationId) == null) {
                    return 0;
                } else {
                    return (System.currentTimeMillis() - heatMapSessionTimerList.get(locationId));
                }

            default:
                return 0;
        }
    }

    /**
     * removes the heat map timer of a location, only for heat map sessions
     *
     * @param targetType
     * @param locationId
     */
    public static void resetDurationTimer(int targetType, int locationId) {

        Log.d(TAG, "RESETTING duration timer for targetType: " + targetType);

        if (targetType == HEAT_MAP_SESSION) {

            if (heatMapSessionTimerList.containsKey(locationId)) {
                Log.d(TAG, "REMOVING duration timer from HashMap for locationId: " + locationId);
                heatMapSessionTimerList.remove(locationId);
            }
        }
    }

    /**
     * records an interaction record and conditionally sends/resets duration times
     * dependent on the target type.
     *
     * @param variableOne first record detail, may be null
     * @param variableTwo second record detail, may be null
     * @param locationId heat map location id
     * @param targetType
     */
    public static void recordAction(String variableOne, String variableTwo, int locationId, int targetType) {

        Log.d(TAG, "Recording stats for targetType: " + targetType);

        /*
        * An app session record also records every running heat map timer.
        * A copy of the keys is iterated, as recording removes the timer.
        * */
        if (targetType == APP_SESSION && !heatMapSessionTimerList.isEmpty()) {

            for (int key : new ArrayList<>(heatMapSessionTimerList.keySet())) {
                recordAction(null, null, key, HEAT_MAP_SESSION);
            }
        }

        /*
        * Getting duration time if a timer is found, then saving/adding record to
        * the stats object string only when there is a valid duration time
        * */
        if (!durationRequiredForTargetIDs.contains(targetType) || (getDuration(targetType, locationId) != 0)) {

            StringBuilder thisStatsRecord = new StringBuilder();

            // Country code, country name, device id and Android version
            thisStatsRecord.append(generateDeviceInfoXMLTags(ApplicationGlobals.getContext()));

            // Time spent, for target types that require a duration
            if (durationRequiredForTargetIDs.contains(targetType)) {
                // getDuration is read again here and for Firebase. The written values can differ
                // by a few milliseconds from the one checked above and from each other.
                thisStatsRecord.append(generateDurationXMLTags(getDuration(targetType, locationId)));
            }

            // Optional record details
            if (variableOne != null) {
                thisStatsRecord.append(generateRecordDetailsXMLTags(1, variableOne));
            }

            if (variableTwo != null) {
                thisStatsRecord.append(generateRecordDetailsXMLTags(2, variableTwo));
            }

            // Session tags: SessionDate, StartTime, TargetType and, for heat maps, TargetID
            thisStatsRecord.append(generateSessionXMLTags(targetType, locationId));

            if (targetType == HEAT_MAP_SESSION) {
                Bundle bundle = new Bundle();
                bundle.putInt("location_id", locationId);
                if (durationRequiredForTargetIDs.contains(targetType)) {
                    bundle.putLong("duration", getDuration(targetType, locationId));
                }
                // mFirebaseAnalytics is set only by initialise. generateSessionXMLTags above calls
                // it when sessionDate is unset.
                mFirebaseAnalytics.logEvent("heat_map_session", bundle);
            }

            Log.d(TAG, "thisStatsRecord: " + thisStatsRecord.toString());

            // Reset the timer, we have a valid duration time at this point
            Log.d(TAG, "resetting timer for targetType: " + targetType);
            // Must stay after the duration reads and generateSessionXMLTags. Once the timer is
            // removed, they would give 0 and the current time as start.
            resetDurationTimer(targetType, locationId);

            Log.d(TAG, "Adding thisStatsRecord to session data");
            // Records are concatenated with no separator. Each one is a complete dict, so the send
            // wraps them all in one array. The send's task moves the records on its own thread.
            synchronized (StatsUtility.class) {
                sessionData.append(thisStatsRecord);
            }

            Log.d(TAG, "sessionData: " + sessionData.toString());
        }
    }

    public static synchronized void saveSessionToSharedPrefs(Context context) {

        OfflineHelpers offlineHelper = new OfflineHelpers(context);
        String previousUnsavedData = offlineHelper.getStringFromSharedPrefs("unsentStatsData", "");
        Log.d(TAG, "previousUnsavedData: " + previousUnsavedData);
        // New records are appended to stored unsent data, never replacing it, so they persist
        // across sessions until a send succeeds. The buffer is cleared only after the write.
        offlineHelper.saveStringToSharedPrefs("unsentStatsData", previousUnsavedData + sessionData.toString());
        Log.d(TAG, "previousUnsavedData + sessionData.toString(): " + previousUnsavedData + sessionData.toString());
        sessionData = new StringBuilder(); // Clear the session data
    }

    public static boolean statsPending(Context context) {

        // Move any current session data into the stored stats
        if (!sessionData.toString().isEmpty()) {
            saveSessionToSharedPrefs(context);
        }

        // Are there stored statistics to send to server?
        OfflineHelpers offlineHelper = new OfflineHelpers(context);
        String unsentData = offlineHelper.getStringFromSharedPrefs("unsentStatsData", "");

        if (!unsentData.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * generates the xml for the device: country code, country name,
     * device id and Android version. Opens the record's dict tag.
     *
     * @param context
     */
    private static String generateDeviceInfoXMLTags(Context context) {

        // Opens a dict that stays open. generateSessionXMLTags closes it, so its output must be
        // appended last.
        return "<dict>\n" +
                "<key>countryCode</key>\n" +
                "<string>" +
                context.getResources().getConfiguration().locale.getCountry() +
                "</string>\n" +
                "<key>countryName</key>\n" +
                "<string>" +
                context.getResources().getConfiguration().locale.getDisplayCountry() +
                "</string>\n" +
                "<key>deviceId</key>\n" +
                "<string>" +
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
                "</string>\n" +
                "<key>deviceInfo</key>\n" +
                "<string>Android " + Build.VERSION.RELEASE + "</string>\n";
    }


    /**
     * generates xml duration tags for a record
     *
     * @param duration
     */
    private static String generateDurationXMLTags(long duration) {

        return "<key>duration</key>\n" +
                "<integer>" + duration + "</integer>\n";
    }


    /**
     * generates xml record detail tags for a record
     *
     * @param index
     * @param variable
     */
    private static String generateRecordDetailsXMLTags(int index, String variable) {

        return "<key>recordDetails" + index + "</key>\n" +
                "<string>" + variable.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>\n";
    }


    /**
     * generates xml target id tags
     *
     * @param targetId
     */
    private static String generateTargetIdXMLTags(int targetId) {

        return "<key>targetId</key>\n" +
                "<integer>" + targetId + "</integer>\n";
    }

    /**
     * Returns the record's closing tags ending in </dict>. Types other than APP_SESSION and
     * HEAT_MAP_SESSION get their target type only.
     */
    private static String generateSessionXMLTags(int targetType, int locationId) {

        if (sessionDate == null) initialise();

        long sessionStartTime = 0;
        String sessionXMLTags = "";

        switch (targetType) {

            case APP_SESSION:

                sessionStartTime = sessionDate.getTime(); // Session start time and session date can be the same

                sessionXMLTags = "<key>sessionDate</key>\n" +
                        "<integer>" + sessionDate.getTime() + "</integer>\n" +
                        "<key>startTime</key>\n" +
                        "<integer>" + sessionStartTime + "</integer>\n" +
                        "<key>targetType</key>\n" +
                        "<integer>" + targetType + "</integer>\n" +
                        "</dict>\n";
                break;

            case HEAT_MAP_SESSION:

                // A heat map record with no running timer uses the current time as its start time.
                if (heatMapSessionTimerList.get(locationId) == null) {
                    sessionStartTime = new Date().getTime();
                }
                else {
                    sessionStartTime = heatMapSessionTimerList.get(locationId);
                }

                sessionXMLTags = "<key>sessionDate</key>\n" +
                        "<integer>" + sessionDate.getTime() + "</integer>\n" +
                        "<key>startTime</key>\n" +
                        "<integer>" + sessionStartTime + "</integer>\n" +
                        "<key>targetType</key>\n" +
                        "<integer>" + targetType + "</integer>\n" +
                        "<key>targetId</key>\n" +
                        "<string>" + locationId + "</string>\n" +
                        "</dict>\n";
                break;

            default:
                sessionStartTime = new Date().getTime();

                // Other types close their record with their type alone.
                sessionXMLTags = "<key>targetType</key>\n" +
                        "<integer>" + targetType + "</integer>\n" +
                        "</dict>\n";
                break;
        }

        return sessionXMLTags;
    }

    private static SendStatsToServerTask sendStatsToServerTask = null;

    public static void sendStatsToServer() {

        // Allows one task at a time through this method. The field is cleared in onPostExecute.
        if (sendStatsToServerTask != null) {
            return;
        }

        sendStatsToServerTask = new SendStatsToServerTask(ApplicationGlobals.getContext());
        sendStatsToServerTask.execute((Void) null);
    }

    /**
     * starts the duration timer of a target type; heat map timers start per location with
     * startHeatMapDurationTimer
     *
     * @param targetType
     */
    public static void startDurationTimer(int targetType) {
        if (targetType == APP_SESSION) {
            sessionDate = new Date();
        }
    }

    public static class SendStatsToServerTask extends AsyncTask<Void, Void, String> {

        Context context;

        public SendStatsToServerTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {

            // In-memory records are moved to preferences first so this request also carries them.
            if (sessionData.toString().isEmpty()) {
                Log.d(TAG, "SendStats called but no session stats");
            } else {
                saveSessionToSharedPrefs(context);
            }

            OfflineHelpers offlineHelper = new OfflineHelpers(context);

            String unsentData = offlineHelper.getStringFromSharedPrefs("unsentStatsData", "");
            String xmlRequestBody = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>records</key>\n" +
                    "<array>\n" +
                    unsentData +
                    "</array>\n" +
                    "<key>request_code</key>\n" +
                    "<string>app_user_interaction_records</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

            String serverResponse = new HTTPRequests().httpRequest(true, "hub/?ep=elocker", xmlRequestBody);

            // Stored data is cleared only when the response contains "<plist>". Otherwise it is
            // kept and resent on the next attempt. Only what was sent is cleared: records saved
            // while the request ran stay for the next send.
            if (serverResponse.contains("<plist>")) {
                Log.d(TAG, "Stats sent to server, clearing local pending");
                synchronized (StatsUtility.class) {
                    String stored = offlineHelper.getStringFromSharedPrefs("unsentStatsData", "");
                    offlineHelper.saveStringToSharedPrefs("unsentStatsData", stored.startsWith(unsentData) ? stored.substring(unsentData.length()) : stored);
                }
            } else {
                Log.d(TAG, "Something went wrong while sending stats to server!");
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(final String result) {

            // Cleared before the login retry so sendStatsToServer in onSuccess is not blocked by
            // the guard.
            sendStatsToServerTask = null;

            // On an auth-failure response, cookies are reset and login is retried. A successful
            // login sends again.
            if (result.contentEquals(context.getString(R.string.login_authfailed))) {
                HTTPRequests.resetCookies();
                attemptLogin();
            }
        }

        public void attemptLogin() {

            new HTTPRequests().doDeploymentLogin(new HTTPRequests.UserLoginInterface() {
                @Override
                public void onSuccess() {
                    sendStatsToServer();
                }

                @Override
                public void onFailure(String reason) {
                    Log.d(TAG, "Something went wrong while sending stats to server!");
                }
            });
        }
    }

}
