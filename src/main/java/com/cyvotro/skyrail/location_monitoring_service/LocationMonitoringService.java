package com.cyvotro.skyrail.location_monitoring_service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.VideoSplashActivity;
import com.cyvotro.skyrail.deployment_config.DeploymentConfig;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.gps_direction.GPSDirection;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.GeoLocation;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.item_models.TopicOrGeoLocationArrayObject;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;
import com.cyvotro.skyrail.stats_utility.StatsUtility;

import java.util.ArrayList;

/**
 * Started, unbound service that keeps running in the foreground and drives fused location updates.
 * Activities read and change its static fields, so there is one shared state per process.
 */
public class LocationMonitoringService extends
    Service
    implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  private static final String TAG = LocationMonitoringService.class.getSimpleName();
  /**
   * Used on both API branches. Android rejects an ID of 0 for startForeground.
   */
  private static final int FOREGROUND_SERVICE_ID = 2347;

  /*

  HEATMAP / MAP TAB GPS SECTION VARIABLES

   */
  // Defines the minimum distance a location
  // change must be before registered as triggered
  public static int mapMinTravelDistanceTrigger;
  // google service client
  static GoogleApiClient mLocationClient;
  // The listener which records GPS calls to the service
  public static MyLocationListener listener;

  // Allows for the intervals, fastest times,
  // the minimum travel distance and priority
  // to be set to regulate battery
  public static LocationRequest mLocationRequest;
  // The last known location of the user
  public static Location lastKnownLocation;
  // Determines if the GPS service is set to the
  // slowest update intervals to regular battery
  public static boolean locationIntervalSlowest;
  // Holds constants for update and fastest time intervals
  private static final int MAP_GPS_UPDATE_INTERVAL = 4000;
  /**
   * Map mode polls every 4 s at high accuracy. Geolocation mode polls every 10 s, or every 2 s in
   * testing mode, at balanced accuracy.
   */
  private static final int MAP_GPS_FASTEST_INTERVAL = 4000;

  /***********************************************************************************************/

  /*

  GEOLOCATION GPS UPDATE SECTION VARIABLES

   */
  // Defines the minimum distance a location
  // change must be before registered as triggered
  public static int geoLocationMinTravelDistanceTrigger;
  // Constants for update and fastest time intervals
  private static final int GEOLOCATION_GPS_UPDATE_INTERVAL = 10000;
  private static final int GEOLOCATION_GPS_FASTEST_INTERVAL = 10000;
  private static final int GEOLOCATION_GPS_UPDATE_INTERVAL_TEST = 2000;
  private static final int GEOLOCATION_GPS_FASTEST_INTERVAL_TEST = 2000;

  /***********************************************************************************************/

  /*

  LOCATION DIRECTION CALCULATION SECTION VARIABLES

   */
  public static int directionMode = LocationMonitoringService.DIRECTION_MODE_AUTOMATIC;
  public static final int DIRECTION_MODE_NORTH = 1;
  public static final int DIRECTION_MODE_SOUTH = 2;
  /**
   * Only AUTOMATIC recalculates the direction of travel on each fix. The other modes leave it as
   * set elsewhere.
   */
  public static final int DIRECTION_MODE_AUTOMATIC = 3;
  public static final int DIRECTION_MODE_GEO_NORTH = 4;
  public static final int DIRECTION_MODE_GEO_SOUTH = 5;

  /***********************************************************************************************/

  public static final String ACTION_LOCATION_UPDATED_BROADCAST =
      LocationMonitoringService.class.getName() +
          "LocationBroadcast";
  public static final String EXTRA_LATITUDE = "extra_latitude";
  public static final String EXTRA_LONGITUDE = "extra_longitude";

  // Offline methods.
  OfflineHelpers offlineHelpers;

  TopicOrGeoLocationArrayObject geoLocationArrayObject;

  @Override
  public void onCreate() {
    super.onCreate();

    Log.d(TAG, "onCreate called in LocationMonitoringService");
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private void startMyOwnForeground(){
    Log.d(TAG, "startMyOwnForeground called in LocationMonitoringService");
    String NOTIFICATION_CHANNEL_ID = "com.cyvotro.skyrail";
    String channelName = "Location Service";
    // Created on every start. Re-creating a channel with the same ID does not add a second one.
    NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
    chan.setLightColor(Color.BLUE);
    chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    manager.createNotificationChannel(chan);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
    Intent notificationIntent = new Intent(this, VideoSplashActivity.class);
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    PendingIntent pendingIntent =
        PendingIntent.getActivity(this, 0, notificationIntent, 0);

    Notification notification = notificationBuilder.setOngoing(true)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle("App is running in background. Tap to return")
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setContentIntent(pendingIntent)
        .build();
    startForeground(FOREGROUND_SERVICE_ID, notification);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    Log.d(TAG, "onStartCommand called in LocationMonitoringService");

    // From Android O a notification needs a channel. Older versions accept a bare Notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startMyOwnForeground();
    } else {
      startForeground(FOREGROUND_SERVICE_ID, new Notification());
    }

    // The request must exist before setSlowestLocationUpdates writes into it. The client is
    // connected last, so onConnected registers the listener with the request as configured by
    // then.
    mLocationRequest = new LocationRequest();
    offlineHelpers = new OfflineHelpers(this);
    geoLocationArrayObject = new TopicOrGeoLocationArrayObject();

    mLocationClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();

    // Start off with the update intervals set to
    // the slowest save regular battery use
    setSlowestLocationUpdates(false);

    if (NavDrawerBaseActivity.appglobals != null && NavDrawerBaseActivity.appglobals.nearMeNowGeoList.isEmpty()) {
      NavDrawerBaseActivity.appglobals.nearMeNowGeoList = new ArrayList<>();
    }

    // Connect the client.
    mLocationClient.connect();

    // The system recreates the service after killing it and passes a null intent. The intent is
    // not read here, so that restart takes the same path.
    return START_STICKY;
  }

  // Callback that fires when the location changes.
  public class MyLocationListener
      implements
      LocationListener {

    @Override
    public void onLocationChanged(Location location) {

      // Kept static so other components can read the latest fix.
      lastKnownLocation = location;

      // Attempt to calculate direction of travel, if in automatic mode.
      if (directionMode == DIRECTION_MODE_AUTOMATIC) GPSDirection.getInstance().calculateDirection(location);

      // Debug logging.
      Log.e(TAG, "Latitude = " + String.valueOf(location.getLatitude()));
      Log.e(TAG, "Longitude = " + String.valueOf(location.getLongitude()));
      Log.e(TAG, "Direction of Travel = " + GPSDirection.getDirectionTravellingString());

      sendLatLongToUI();

      // Check every known GeoLocation against the new position.
      for (GeoLocation loc : MapData.geoLocationHashMap.values()) {

        // The user is within range of this GeoLocation.
        if (loc.isInGeoRange(location)) {

          // Load the topic items of this GeoLocation.
          ArrayList<ElockerItem> topicArray = geoLocationArrayObject.loadGeoLocationElockerItemArray(ApplicationGlobals.getContext(),
              String.valueOf(loc.getLocation_id()));
          if (topicArray != null) {
            // Only the first item decides whether this location is directional, a commentary point
            // or an AR point.
            ElockerItem item = topicArray.get(0);

            // The GeoLocation is already in the list.
            if (MapData.geoLocationNMNList.containsKey(loc.getLocation_id())) {

              // An already tracked location only gets its timestamp refreshed. The heat-map timer
              // is not restarted.
              GeoLocation geoLoc = MapData.geoLocationNMNList.get(loc.getLocation_id());
              geoLoc.setTimestamp(System.currentTimeMillis());

            } else {

              // Only items tagged with a direction join the near-me list and start the heat-map
              // timer.
              if (item.directionInTags()) {

                // Stats: log start time of heat map.
                StatsUtility.startHeatMapDurationTimer(loc.getLocation_id());

                // Add the discovered GeoLocation to the list of GeoLocations currently in range.
                loc.setTimestamp(System.currentTimeMillis());
                MapData.geoLocationNMNList.put(loc.getLocation_id(), loc);
              }
            }

            // A commentary point can trigger only the audio modal and any other location only the
            // AR modal, never both.
            if (loc.isCommentaryPoint()) {

              // Ensure that we only trigger this modal window if the item has directions in its tags.
              // Further, we only show it once per direction of travel.
              if (item != null && item.directionInTags() && !loc.getPlayedAudio().contentEquals(GPSDirection.getDirectionTravellingString())) {

                // The current direction is recorded before broadcasting. Later fixes in the same
                // direction therefore skip this, while a change of direction allows it to show
                // again.
                Log.d(TAG, "Triggering audio modal window");

                // Set the variable that this audio has already played in this direction of travel.
                loc.setPlayedAudio(GPSDirection.getDirectionTravellingString());

                // Show the audio modal window to the user.
                Intent audioModalIntent = new Intent(
                    "com.cyvotro.skyrail.nav_drawer.SHOW_AUDIO_MODAL_FOR_GEOLOCATION_RECEIVER");
                final Bundle b = new Bundle();
                b.putSerializable("discoveredGeoLocation", item);
                audioModalIntent.putExtras(b);
                LocalBroadcastManager.getInstance(ApplicationGlobals.getContext()).sendBroadcast(audioModalIntent);
              }

            } else {

              // Ensure that we only trigger this modal window if the item is an AR point.
              // Further, we only show it once per direction of travel.
              if (item != null && item.isARPoint() && !loc.getShownAR().contentEquals(GPSDirection.getDirectionTravellingString())) {

                // Same rule as the audio modal: at most once per direction string.
                Log.d(TAG, "Triggering AR modal window");

                // Set the variable that this AR has already been shown in this direction of travel.
                loc.setShownAR(GPSDirection.getDirectionTravellingString());

                // Show the AR modal window to the user.
                Intent arModalIntent = new Intent(
                    "com.cyvotro.skyrail.nav_drawer.SHOW_AR_MODAL_FOR_GEOLOCATION_RECEIVER");
                final Bundle b = new Bundle();
                b.putSerializable("discoveredGeoLocation", item);
                arModalIntent.putExtras(b);
                LocalBroadcastManager.getInstance(ApplicationGlobals.getContext()).sendBroadcast(arModalIntent);
              }
            }
          }
        }
      }

      // We iterate through the list independently to this so as to not modify the array while it is being iterated.
      // Poor solution, but it works.
      ArrayList<GeoLocation> geoLocationArray = new ArrayList<>();

      // Values are copied first, because removing entries while iterating the map's own values
      // view can throw ConcurrentModificationException.
      for (GeoLocation loc : MapData.geoLocationNMNList.values()) {
        geoLocationArray.add(loc);
      }

      for (GeoLocation loc : geoLocationArray) {

        // Locations that fail retainGeoLocation are logged to stats and dropped from the near-me
        // list.
        if (!loc.retainGeoLocation()) {

          // Stats: Log that the user is no longer near the GeoLocation.
          StatsUtility.recordAction(null, null, loc.getLocation_id(), StatsUtility.HEAT_MAP_SESSION);
          MapData.geoLocationNMNList.remove(loc.getLocation_id());
        }
      }
    }
  }

  private void sendLatLongToUI() {
    // The intent carries no extras. The position is available through the static
    // lastKnownLocation.
    Intent intent = new Intent(ACTION_LOCATION_UPDATED_BROADCAST);
    LocalBroadcastManager.getInstance(LocationMonitoringService.this).sendBroadcast(intent);
  }

  // Changes google service to the fastest refresh rates for the MAP
  @SuppressLint("MissingPermission")
  public static void setFastestLocationUpdates(boolean restartUpdates) {

    // Requires onStartCommand to have created mLocationRequest. With restartUpdates, updates are
    // removed before and re-requested after the change, so the listener runs with the new
    // settings. Before onConnected, listener is null and only the request changes, which
    // onConnected then uses.
    Log.d(TAG, "Updating location updates to FASTEST interval");

    // Reset gps service
    if(restartUpdates && listener != null)
      LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, listener);

    // Sets the request details used when getting GPS coordinates.
    mLocationRequest.setInterval(MAP_GPS_UPDATE_INTERVAL);
    mLocationRequest.setFastestInterval(MAP_GPS_FASTEST_INTERVAL);
    // Distance in metres. The static field defaults to 0, which means no distance filter.
    mLocationRequest.setSmallestDisplacement(mapMinTravelDistanceTrigger);

    // Build the request accuracy level using the Google requested PRIORITY_HIGH_ACCURACY
    // This gives us options of: PRIORITY_BALANCED_POWER_ACCURACY,
    // PRIORITY_HIGH_ACCURACY, PRIORITY_LOW_POWER, PRIORITY_NO_POWER
    // less accuracy will allow the GPS to use less battery
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    // Start the restarted service if parameter is set
    if(restartUpdates && listener != null)
      LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, listener);

    // Sets that this variable has changed
    locationIntervalSlowest = false;
  }

  // Changes google service to the slowest refresh rates for geolocation updates
  @SuppressLint("MissingPermission")
  public static void setSlowestLocationUpdates(boolean restartUpdates) {

    // Same remove, change and re-request sequence as setFastestLocationUpdates.
    Log.d(TAG, "Updating location updates to SLOWEST interval");

    // Reset gps service
    if(restartUpdates && listener != null)
      LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, listener);

    // Sets the request details used when getting GPS coordinates.
    if (DeploymentConfig.testingModeMap) {

      // Testing mode only shortens the intervals. The distance trigger is the same in both
      // branches.
      mLocationRequest.setInterval(GEOLOCATION_GPS_UPDATE_INTERVAL_TEST);
      mLocationRequest.setFastestInterval(GEOLOCATION_GPS_FASTEST_INTERVAL_TEST);
      mLocationRequest.setSmallestDisplacement(geoLocationMinTravelDistanceTrigger);

    } else {

      mLocationRequest.setInterval(GEOLOCATION_GPS_UPDATE_INTERVAL);
      mLocationRequest.setFastestInterval(GEOLOCATION_GPS_FASTEST_INTERVAL);
      mLocationRequest.setSmallestDisplacement(geoLocationMinTravelDistanceTrigger);
    }

    mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    // Start the restarted service if parameter is set
    if(restartUpdates && listener != null)
      LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, listener);

    // Sets that this variable has changed
    locationIntervalSlowest = true;
  }

  @Override
  public void onConnected(Bundle dataBundle) {

    // Check permissions.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

      // The permission has not been granted, so we cannot access user location.
      Log.d(TAG, "== Error On onConnected() Permission not granted");
      return;
    }

    listener = new MyLocationListener();

    if (mLocationClient.isConnected())
      LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest,
          listener);

    Log.d(TAG, "Connected to Google API");
  }

  /*
   * Called by Location Services if the connection to the location client is suspended.
   */
  @Override
  public void onConnectionSuspended(int cause) {
    Log.d(TAG, "Connection suspended");
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.d(TAG, "Failed to connect to Google API");
  }

  @Override
  public void onDestroy()
  {
    Log.d(TAG, "SERVICE DESTROY");
    // true also removes the ongoing notification.
    stopForeground(true);

    // listener is null when onConnected found no location permission.
    if (mLocationClient != null && mLocationClient.isConnected()) {
      if (listener != null)
        LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, listener);
      mLocationClient.disconnect();
    }

    listener = null;
    // Cleared so the nav drawer can start the service again.
    NavDrawerBaseActivity.locationServiceStarted = false;
    super.onDestroy();
  }
}
