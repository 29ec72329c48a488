/*
 * Sets the app language, shows a text splash built in code, and runs the update cleanup with the
 * installed version. After SPLASH_TIME it runs route, which checks two shared-preference flags and
 * the data folder to pick the next screen. The handler and the runnable are fields so onDestroy
 * can cancel a pending route if the splash closes first.
 */
package com.cyvotro.skyrail;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

/**
 * Launcher screen. It shows a plain splash, clears stored data after an update of the app, then
 * routes: intro not complete to the onboarding, complete and synced with its data folder to the
 * menu, otherwise to the language screen.
 */
public class VideoSplashActivity extends Activity {
    private static final String TAG = "VideoSplashActivity";

    /**
     * Milliseconds the splash stays up before route runs.
     */
    private static final int SPLASH_TIME = 1500;

    private final Handler handler = new Handler();

    private final Runnable route = new Runnable() {
        @Override
        public void run() {
            OfflineHelpers offlineHelpers = new OfflineHelpers(VideoSplashActivity.this);
            // An unfinished intro wins over everything else, even a finished sync.
            if (!offlineHelpers.getBooleanFromSharedPrefs(OfflineHelpers.SHARED_PREF_INTRO_COMPLETE, false)) {
                NavDrawerBaseActivity.goToOnboardingActivity(VideoSplashActivity.this);
            } else if (offlineHelpers.getBooleanFromSharedPrefs(OfflineHelpers.SHARED_PREF_SYNCED, false)
                    && offlineHelpers.checkPublicDataFolderExists("")) {
                // The menu needs both the synced flag and the data folder; if either is missing,
                // the user goes to the language screen.
                NavDrawerBaseActivity.goToMenuActivity(VideoSplashActivity.this);
            } else {
                NavDrawerBaseActivity.goToLanguageActivity(VideoSplashActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before any text is set, so the splash uses the chosen language.
        new LanguageHandler().setAppLanguage(this);

        TextView splash = new TextView(this);
        splash.setText(R.string.app_name);
        splash.setTextSize(32);
        splash.setGravity(Gravity.CENTER);
        splash.setTextColor(getResources().getColor(R.color.white));
        splash.setBackgroundResource(R.color.bold_headers_text);
        setContentView(splash);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // versionName must parse as a float, for example 2.1; a name like 2.1.3 throws
            // NumberFormatException and the cleanup is skipped.
            new OfflineHelpers(this).versionUpdateCleanup(this, Float.parseFloat(versionName), false);
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            // Both failures are only logged, and routing still goes ahead.
            Log.d(TAG, e.toString());
        }

        // route runs on this activity's main thread after the delay.
        handler.postDelayed(route, SPLASH_TIME);
    }

    @Override
    protected void onDestroy() {
        // Without this, route could still fire after the splash is gone and open a screen.
        handler.removeCallbacks(route);
        super.onDestroy();
    }
}
