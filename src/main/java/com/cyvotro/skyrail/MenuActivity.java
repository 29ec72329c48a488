package com.cyvotro.skyrail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cyvotro.skyrail.deployment_config.TopicIDs;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.item_models.TopicOrGeoLocationArrayObject;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;
import com.cyvotro.skyrail.stats_utility.StatsService;
import com.cyvotro.skyrail.stats_utility.StatsUtility;

/**
 * Main menu. It also drives the stats session: the timer starts in onCreate, StatsService starts
 * in onStart, and the service is stopped in onDestroy, except across a configuration change.
 */
public class MenuActivity extends NavDrawerBaseActivity
{
    private static final String TAG = "MenuActivity";

    ApplicationGlobals appglobals;

    OfflineHelpers offlineHelpers;

    Intent statsService;

    /** Set once this menu has recorded its session, which it records once. */
    private boolean sessionRecorded = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LanguageHandler languageHandler = new LanguageHandler();

        languageHandler.setAppLanguage(this);
        setContentView(R.layout.activity_menu);
        super.onCreateDrawer();

        // Initialise the stats. A menu made again after a configuration change goes on with the
        // session that is running.
        StatsUtility.initialise();
        if (savedInstanceState == null)
            StatsUtility.startDurationTimer(StatsUtility.APP_SESSION);

        offlineHelpers = new OfflineHelpers(this);

        // Load the map locations and static markers from file if they are not loaded yet
        if (MapData.siteMapLocationsList.isEmpty())
        {
           MapData.loadSiteMapLocationsList(this);

        }
        // MapData is accessed statically, so both sets persist across menu instances in the
        // process. Each set is loaded only when its own collection is empty.
        if (MapData.geoLocationHashMap.isEmpty())
        {
            MapData.loadStaticMarkersFromFile();
        }

        Log.d("Catch", "Catch");
    }

    @Override
    public void itemSelected(View view)
    {
        switch (view.getId())
        {
            case R.id.layoutMenuTopic1:
                Intent mapIntent = new Intent(this, MapActivity.class);
                // REORDER_TO_FRONT reuses a running MapActivity rather than creating another.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivity(mapIntent);
                sendCloseAllActivitiesIntent();

                overridePendingTransition(R.anim.push_up_in, R.anim.stay_still);
                break;

            case R.id.layoutMenuTopic2:
                startActivity(new Intent(this, AudioTourActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                break;

            case R.id.layoutMenuTopic3:
                startActivity(new Intent(this, ExperienceOverviewActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                break;

            case R.id.layoutMenuTopic4:
                // PinboardActivity opens items of the Rainforest Rangers topic in a video player.
                selectedTopicID = TopicIDs.TOPIC_ID_RAINFOREST_RANGERS;
                selectedTopicName = getString(R.string.menu_topic_4);

                eLockerItemsList = new TopicOrGeoLocationArrayObject().loadTopicElockerItemArray(MenuActivity.this, selectedTopicID);
                // A null list means nothing could be loaded, so no topic screen opens.
                if (eLockerItemsList != null)
                {
                    openTopicActivity();
                }
                break;
        }
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "Starting Stats Service in onStart()");
        statsService = new Intent(this, StatsService.class);
        // This runs every time the menu becomes visible. Starting an already running service does
        // not create a second instance.
        startService(statsService);

        super.onStart();
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause called");
        // Backgrounding without finishing records nothing. Only a finishing menu records the
        // session and attempts a send.
        if (MenuActivity.this.isFinishing()){

            Log.d(TAG, "Recording APP_SESSION in MenuActivity onPause()");
            StatsUtility.recordAction(null, null, 0, StatsUtility.APP_SESSION);
            sessionRecorded = true;

            if (StatsUtility.statsPending(MenuActivity.this))
            {
                Log.e(TAG, "Finishing, and statsPending, so calling SendStatsToServer");
                StatsUtility.sendStatsToServer();
            } else
            {
                Log.e(TAG, "Finishing, but no pending stats on device");
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // A configuration change makes the menu again, and the session goes on.
        if (isChangingConfigurations()) {
            super.onDestroy();
            return;
        }

        // Recorded here unless onPause has already recorded it, as it does when the menu finishes
        // from the front.
        if (!sessionRecorded) {
            Log.d(TAG, "Recording APP_SESSION in MenuActivity onDestroy()");
            StatsUtility.recordAction(null, null, 0, StatsUtility.APP_SESSION);
        }

        Log.d(TAG, "Calling saveSessionToSharedPrefs in MenuActivity onDestroy()");
        StatsUtility.saveSessionToSharedPrefs(this);

        if (StatsUtility.statsPending(MenuActivity.this))
        {
            Log.e(TAG, "Finishing, and statsPending, so calling SendStatsToServer");
            StatsUtility.sendStatsToServer();
        } else
        {
            Log.e(TAG, "Finishing, but no pending stats on device");
        }

        if (statsService != null){
            Log.d(TAG, "Stopping Stats Service in MenuActivity onDestroy()");
            // The service started in onStart is stopped only here.
            stopService(statsService);
        }

        super.onDestroy();

    }

    @Override
    public void onBackPressed()
    {
        // Back finishes the menu without a custom transition.
        finish();
    }
}
