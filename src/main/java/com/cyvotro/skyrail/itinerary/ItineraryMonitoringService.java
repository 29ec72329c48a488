/*
 * Runs as a sticky foreground service that checks every ten seconds which itinerary item departs
 * next and grades a departure alert for it. onStartCommand loads the first booking's items and a
 * cached alert config into static fields, then posts the repeating check. processAlerts picks the
 * active item, chooses its config by departure marker or by item type, and grades the time left as
 * red, yellow or green. Each grade rewrites the ongoing notification under one fixed ID, and a
 * change of grade is sent as a local broadcast so a foreground activity can show a modal.
 * isInForeground and currentActivityContext are never assigned in this class.
 */
package com.cyvotro.skyrail.itinerary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyvotro.skyrail.ItineraryActivity;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.location_monitoring_service.LocationMonitoringService;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItineraryMonitoringService extends Service {
    private static final String TAG = ItineraryMonitoringService.class.getSimpleName();

    /**
     * Ten seconds between checks. The first check runs one second after a successful start.
     */
    private static final int PROCESS_ALERTS_INTERVAL = 1000 * 10;
    public static final String INTENT_EXTRA_ITINERARY_DATA = "itineraryData";

    /**
     * processAlerts only broadcasts or dismisses the modal when isInForeground is true and this is
     * non-null.
     */
    public static NavDrawerBaseActivity currentActivityContext;
    public static boolean isInForeground;
    public static String itineraryConfig = "";
    public static String itineraryData = "";
    public static String itineraryID = "";
    private static JSONArray itineraryItemsJSONArray;
    private static JSONObject itineraryConfigJSONObject;
    /**
     * Static guard so that repeated startService calls neither reload the itinerary nor post a
     * second check loop. Only onDestroy clears it.
     */
    private static boolean alreadyRunning;
    private final Handler processAlertsHandler = new Handler();
    /**
     * Last grade that was broadcast. The modal is sent only when the grade differs from this, not
     * on every ten-second check.
     */
    public static String previousAlertCode = "";
    private Runnable runnableProcessAlerts = new Runnable() {
        @Override
        public void run() {
            processAlerts();
            // Removing pending runs before reposting keeps at most one queued run of this
            // Runnable, even if onStartCommand has already posted one.
            processAlertsHandler.removeCallbacks(runnableProcessAlerts);
            processAlertsHandler.postDelayed(this, PROCESS_ALERTS_INTERVAL);
        }
    };
    private static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 5135;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate called in " + TAG);

    }

    private void startMyOwnForeground() {
        Log.d(TAG, "startMyOwnForeground called in " + TAG);
        Notification notification = getMyActivityNotification(getString(R.string.itinerary_notification_running_in_background));
        startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, notification);
    }

    /**
     * Called on every notification update. On Android O and later it re-creates the channel with
     * the same ID, which the system accepts for an existing channel.
     */
    private Notification getMyActivityNotification(String text) {
        String NOTIFICATION_CHANNEL_ID = "com.cyvotro.skyrail";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Itinerary Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        // Restore itinerary activity
        Intent intent = new Intent(this, ItineraryActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens ItineraryActivity through a MAIN/LAUNCHER intent.
        return notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.itinerary_notification_icon)
                .setContentTitle(getString(R.string.itinerary_notification_title))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .build();
    }

    private void updateNotification(String text) {
        Notification notification = getMyActivityNotification(text);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same ID as startForeground, so the foreground notification's text is replaced
        // instead of a second notification being added.
        notificationManager.notify(FOREGROUND_SERVICE_NOTIFICATION_ID, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called in " + TAG);
        if (alreadyRunning == false) {
            Log.d(TAG, "onStartCommand called, and not already running");

            alreadyRunning = true;
            // This local shadows the static itineraryData, which is not set here. A restart by the
            // system (START_STICKY) brings no intent, and the saved itinerary is used.
            String itineraryData = intent != null ? intent.getStringExtra(INTENT_EXTRA_ITINERARY_DATA)
                    : new OfflineHelpers(this).getStringFromSharedPrefs(OfflineHelpers.SHARED_PREF_ITINERARY_DATA, "");
            // The check loop is posted and the service made foreground only when both the items
            // and the config are loaded.
            if (initItinerary(itineraryData) == true) {
                processAlertsHandler.removeCallbacks(runnableProcessAlerts);
                processAlertsHandler.postDelayed(runnableProcessAlerts, 1000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startMyOwnForeground();
                } else {
                    startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, getMyActivityNotification(getString(R.string.itinerary_notification_running_in_background)));
                }
            } else {
                Log.d(TAG, "Something went wrong with initItinerary");
            }
        } else {
            Log.d(TAG, "onStartCommand called BUT already running");
        }
        // START_STICKY lets the system restart the service after it is killed, calling this again
        // with a null intent.
        return START_STICKY;
    }

    /**
     * Only the first booking's itinerary is used. Returns true when the config is loaded, read from
     * shared prefs in this call or in an earlier one. If the prefs value is empty, it returns false
     * even though the items were loaded.
     */
    public boolean initItinerary(String itineraryData) {
        try {
            // Input that is not JSON, including an empty string, or a booking list with no element
            // throws JSONException, and the method returns false.
            JSONObject itineraryDataJSON = new JSONObject(itineraryData);
            JSONArray bookings = itineraryDataJSON.getJSONArray("bookings");
            JSONObject booking = (JSONObject) bookings.get(0);
            itineraryItemsJSONArray = (JSONArray) booking.get("itinerary");
            // The config is read from shared prefs once and kept in the static field for the life
            // of the process, while the item array is replaced on every call.
            if(itineraryConfigJSONObject == null) {
                String itin = new OfflineHelpers(this).getStringFromSharedPrefs("itineraryConfig", "");
                if(!itin.isEmpty()) {
                    itineraryConfigJSONObject = new JSONObject(itin);
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "Error processing itinerary OR config JSON data");
            e.printStackTrace();
            return false;
        }
        return itineraryConfigJSONObject != null;
    }

    private void processAlerts() {
        if (itineraryData == null) {
            return;
        }
        Date itineraryTime = getCurrentTime();

        // Find the last item that departed more than 3 minutes ago
        int lastPastItinIndex = -1;
        // Example: now is 10:00 and items depart at 9:50, 9:58 and 10:20. Only 9:50 is earlier
        // than 9:57, so lastPastItinIndex becomes 0. Items whose time can't be read are skipped.
        for (int teIndex = 0; teIndex < itineraryItemsJSONArray.length(); teIndex++) {
            try {
                Date departureTime = extractDatetime(((JSONObject) itineraryItemsJSONArray.get(teIndex)).getString("departureTime"));
                if (departureTime != null && (itineraryTime.getTime() - 1000 * 60 * 3 > departureTime.getTime())) {
                    lastPastItinIndex = teIndex;
                }
            } catch (JSONException e) {
            }
        }
        // The active item is the next one after it that has not yet departed
        int firstFoundActiveItinIndex = -1;
        JSONObject transportEntity = null;
        Date departureTime = null;
        // Continuing the example, the search starts at index 1, and 9:58 is later than 9:57, so
        // item 1 is active. An item can therefore stay active for up to three minutes after it
        // departs.
        for (int teIndex = lastPastItinIndex + 1; teIndex < itineraryItemsJSONArray.length(); teIndex++) {
            try {
                JSONObject candidateTransportEntity = (JSONObject) itineraryItemsJSONArray.get(teIndex);
                Date candidateDepartureTime = extractDatetime(candidateTransportEntity.getString("departureTime"));
                if (candidateDepartureTime == null) {
                    continue;
                }
                if ((itineraryTime.getTime() - 1000 * 60 * 3 < candidateDepartureTime.getTime())) {
                    firstFoundActiveItinIndex = teIndex;
                    transportEntity = candidateTransportEntity;
                    departureTime = candidateDepartureTime;
                    break;
                }
            } catch (JSONException e) {
                continue;
            }
        }
        // With no upcoming item the check ends here, and the notification keeps whatever text it
        // last showed.
        if(firstFoundActiveItinIndex == -1) {
            return;
        }
        try {
            JSONObject saDepMarker = null;
            if (transportEntity.has("saDepartureMarker")) {
               saDepMarker = (JSONObject) transportEntity.get("saDepartureMarker");
            }

            JSONObject config = null; // The config for this itinerary item, by departure marker or by item type
            // A config under byMarker, keyed by the item's departure marker id, takes precedence.
            // Otherwise the config stored under the item's type value is used.
            if (saDepMarker != null && itineraryConfigJSONObject.get("byMarker") != null && ((JSONObject) itineraryConfigJSONObject.get("byMarker")).has(saDepMarker.getString("id"))) {
                config = (JSONObject) ((JSONObject) itineraryConfigJSONObject.get("byMarker")).get(saDepMarker.getString("id"));
            } else {
                config = (JSONObject) itineraryConfigJSONObject.get(String.valueOf(transportEntity.get("type")));
            }

            // Config values are minutes and are converted to milliseconds, for example alert_start
            // 30 gives 1,800,000.
            long alertStartMS = config.getLong("alert_start") * 60 * 1000;
            // Milliseconds until departure. This is negative once the item has departed, which can
            // happen during its three-minute grace period.
            long departureLocationDiffMin = departureTime.getTime() - itineraryTime.getTime();
            Location lastKnownLocation = LocationMonitoringService.lastKnownLocation;
            Location targetLocation;
            if (saDepMarker != null) {
                targetLocation = new Location(saDepMarker.getString("lonLat"));
            } else {
                targetLocation = new Location(transportEntity.getString("departureCoord"));
            }
            float distanceFromUserAndTarget = 0;
            // Without a last known location the distance stays 0, and 0 turns off the walking-time
            // estimate below.
            if(lastKnownLocation != null) {
                distanceFromUserAndTarget = lastKnownLocation.distanceTo(targetLocation);
            }
            // HOWEVER, the alerts will refer to the next (by time) active itinerary item, regardless of how far away from the current active item
            if (departureLocationDiffMin < alertStartMS) {
                long beAtLocationMS = config.getLong("be_at_location") * 60 * 1000;
                long spareTimeGreenMS = config.getLong("spare_time_green") * 60 * 1000;
                long spareTimeYellowMS = config.getLong("spare_time_yellow") * 60 * 1000;
                long spareTimeRedMS = config.getLong("spare_time_red") * 60 * 1000;
                long boardingStartMS = config.getLong("boarding_start") * 60 * 1000;
                long boardingEndMS = config.getLong("boarding_end") * 60 * 1000;
                int boardingLocationRadius = config.getInt("boarding_location_radius");
                int isInCorrectAreaRadius = config.getInt("is_in_correct_area_radius");

                // Attempt to localise the instruction
                String instructionsString = getString(getResources().getIdentifier(config.getString("alert_instructions"),
                        "string", getPackageName()));

                long minimumTimeBeforeBoardingMS = departureLocationDiffMin - beAtLocationMS;
                long minimumTimeToRequiredLocationMS = 0;
                if (distanceFromUserAndTarget != 0 && distanceFromUserAndTarget <= isInCorrectAreaRadius && distanceFromUserAndTarget > boardingLocationRadius) {
                    // Walking estimate at 50 per minute with integer division. Example: 275 rounds
                    // to 275, 275 / 50 = 5, so 300,000 ms. This value is only logged.
                    minimumTimeToRequiredLocationMS = Math.round((distanceFromUserAndTarget)) / 50 * 60000;
                }
                String alertCode = null;
                // Checked from the tightest band outward. With red 5, yellow 15 and green 30
                // minutes, 12 minutes left gives yellow and 20 gives green. Thirty or more leaves
                // alertCode null, and so does a negative value that reaches the green test.
                if (departureLocationDiffMin < spareTimeRedMS) {
                    alertCode = "departure_alert_red";
                } else if (departureLocationDiffMin < spareTimeYellowMS) {
                    alertCode = "departure_alert_yellow";
                } else if (departureLocationDiffMin < spareTimeGreenMS && departureLocationDiffMin > 0) {
                    alertCode = "departure_alert_green";
                }

                Log.d(TAG, "distance: " + distanceFromUserAndTarget + " m \n" +
                        "timeToReachBoarding: " + minimumTimeToRequiredLocationMS + "\n" +
                        "timeBeforeBoarding: " + minimumTimeBeforeBoardingMS + " " + alertCode
                );
                Log.d(TAG, "user LonLat:" + lastKnownLocation + " target lonLat:" + targetLocation);

                // Nothing is shown while the item is inside the alert window but has no grade, or
                // once it has departed.
                if (firstFoundActiveItinIndex != -1 && departureLocationDiffMin < alertStartMS && (alertCode != null && departureLocationDiffMin >= 0)) {
                    String itemTitle = transportEntity.getString("description");
                    String itemTitleIntl = transportEntity.getString("descriptionIntl");
                    // Example: 1,500,000 ms gives "25" followed by the localised "mins left"
                    // label.
                    String minutesLeftText = millisToMinPositive(departureLocationDiffMin) + " " + getString(R.string.label_mins_left);
                    int alertCodeResource = getResources().getIdentifier(alertCode, "string", getPackageName());

                    updateNotification(getString(R.string.departure_alert_title) + " " + itemTitle + " " + getString(alertCodeResource) + " " + minutesLeftText);

                    // The grade is recorded only when a broadcast is actually sent, so a grade
                    // reached while no activity is in the foreground is broadcast later if the
                    // activity returns before the grade changes.
                    if (isInForeground && currentActivityContext != null && !previousAlertCode.contentEquals(alertCode)) {
                        previousAlertCode = alertCode;
                        Intent showModalAlertIntent = new Intent("com.cyvotro.skyrail.nav_drawer.SHOW_MODAL_FOR_ITINERARY_ALERT");
                        Bundle b = new Bundle();
                        b.putString("alertHeading", getString(R.string.departure_alert_title));
                        b.putString("itemTitle", itemTitle);
                        b.putString("alertMinutesLeft", minutesLeftText);
                        b.putString("alertCodeText", getString(alertCodeResource));
                        b.putString("alertCode", alertCode);
                        showModalAlertIntent.putExtras(b);
                        LocalBroadcastManager.getInstance(ApplicationGlobals.getContext()).sendBroadcast(showModalAlertIntent);
                    }
                }
            } else {
                // Outside the alert window the notification goes back to the plain running text,
                // and any modal already open is closed.
                updateNotification(getString(R.string.itinerary_notification_running_in_background));
                if(isInForeground && currentActivityContext != null) {
                    NavDrawerBaseActivity.dismissModalForItineraryAlert(currentActivityContext);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first call, timeOffset is set to the gap between the shifted clock and the real
     * clock. Later calls only add that gap to the current time. If the gap works out to exactly 0,
     * it is computed again on the next call.
     */
    private Date getCurrentTime() {
        if (timeOffset == 0) {
            Date dt = applyInternalTimezoneOffset(new Date());
            setCurrentTime(dt);
        }
        return new Date(new Date().getTime() + this.timeOffset);
    }

    private Date getCurrentTimeWithoutOffset() {
        return new Date();
    }
    long timeOffset = 0;
    private void setCurrentTime(Date currentTime) {
        this.timeOffset = currentTime.getTime() - new Date().getTime();
    }

    private Date applyInternalTimezoneOffset(Date dtReal) {
        long otherOffset = dtReal.getTimezoneOffset(); // offset in minutes
        long dt = dtReal.getTime() - otherOffset + 36000000; // Add 10 hours in milliseconds
        return new Date(dt);
    }

    /**
     * Only the number between the first "(" and the first ")" is used, read as epoch milliseconds.
     * Example: "/Date(1500000000123)/" gives 1500000000123.
     */
    private Date extractDatetime(String mysqlDatetime) {
        // Parse the timestamp written between the parentheses
        Date finalDate = null;
        if (mysqlDatetime != null && mysqlDatetime.length() > 0) {
            //  Extract timestamp
            int startPos = mysqlDatetime.indexOf("(");
            int endPos = mysqlDatetime.indexOf(")");
            if (startPos != -1 && endPos != -1) {
                long timestamp = Long.valueOf(mysqlDatetime.substring(startPos + 1, endPos));
                Calendar calendar = Calendar.getInstance();
                // A zero or negative timestamp, or input with no parentheses, leaves the result
                // null, and callers skip that item.
                if (timestamp > 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
                    calendar.setTimeInMillis(timestamp);
                    try {
                        // The round trip through Date.toString and the formatter keeps whole
                        // seconds only, so the milliseconds are dropped. A ParseException leaves
                        // the result null.
                        finalDate = sdf.parse(calendar.getTime().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return finalDate;
    }

    /**
     * Values of 0 or below give an empty string. Examples: 45 minutes gives "45", 60 gives "60",
     * 90 gives "1.0 hours 30.0", and 1500 gives "1.0 days 1.0 hours 0.0". The doubles print with
     * ".0".
     */
    private String millisToMinPositive(float milliseconds) {
        String minutes = "";
        if (milliseconds > 0) {
            double totalMinutes = Math.round(milliseconds / 60000);
            if (totalMinutes > 60) {
                double hours = Math.floor(totalMinutes / 60);
                double minutesRemaining = (totalMinutes % 60);
                if (hours > 24) {
                    double days = Math.floor(hours / 24);
                    double hoursRemaining = hours % 24;
                    minutes = days + " days " + hoursRemaining + " hours " + minutesRemaining;
                } else {
                    minutes = hours + " hours " + minutesRemaining;
                }
            } else {
                minutes = String.valueOf(Math.round(totalMinutes));
            }
        }
        return minutes;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "SERVICE DESTROY");
        // The checks stop with the service, and a later start runs them again.
        processAlertsHandler.removeCallbacks(runnableProcessAlerts);
        // Clearing the guard lets the next onStartCommand load the itinerary again and restart the
        // checks.
        alreadyRunning = false;
        stopForeground(true);
        ItineraryActivity.itineraryServiceStarted = false;
        super.onDestroy();
    }
}
