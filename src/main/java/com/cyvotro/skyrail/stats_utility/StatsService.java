/*
 * Repeats a check on the service's Handler: onStartCommand starts the loop once, and each run
 * sends pending stats through StatsUtility on a background task and reschedules itself. onDestroy
 * cancels the loop. START_STICKY asks the system to restart a killed service.
 */
package com.cyvotro.skyrail.stats_utility;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.cyvotro.skyrail.globals.ApplicationGlobals;

public class StatsService extends Service {

    /**
     * 180000 ms is three minutes between checks.
     */
    private static final int SEND_STATS_INTERVAL = 180000;

    String TAG = "StatsService";
    Context context = this;
    ApplicationGlobals appglobals;

    /**
     * Stops a repeated start from adding a second loop.
     */
    private boolean alreadyRunning;

    @Override
    public void onCreate() {

        super.onCreate();
        appglobals = (ApplicationGlobals) context.getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!alreadyRunning) {
            Log.d(TAG, "onStartCommand called, and not already running");
            alreadyRunning = true;
            // Removing before posting leaves one pending run, and the first check comes one second
            // after start.
            sendStatsHandler.removeCallbacks(SendStatsToServer);
            sendStatsHandler.postDelayed(SendStatsToServer, 1000);
        } else {
            Log.d(TAG, "onStartCommand called BUT already running");
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy called in StatsService");
        // The sends stop with the service.
        sendStatsHandler.removeCallbacks(SendStatsToServer);
        super.onDestroy();
    }

    private final Handler sendStatsHandler = new Handler();

    private Runnable SendStatsToServer = new Runnable() {
        @Override
        public void run() {

            // statsPending first moves in-memory session records into shared preferences.
            if (StatsUtility.statsPending(context)) {
                Log.e(TAG, "SendStatsToServer in service");
                new StatsUtility.SendStatsToServerTask(context).execute();
            } else {
                Log.e(TAG, "No pending stats on device");
            }

            // Drops any other queued copy, so only the next run stays pending.
            sendStatsHandler.removeCallbacks(SendStatsToServer);
            sendStatsHandler.postDelayed(this, SEND_STATS_INTERVAL);
        }
    };
}
