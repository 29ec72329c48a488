/*
 * Language picker: each flag image switches the app language through LanguageHandler when it
 * differs from the current one, then moves on to the prepare screen. The back button goes to
 * VideoSplashActivity while the "synced" preference is false, and to MenuActivity once it is true.
 */
package com.cyvotro.skyrail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

public class LanguageActivity extends Activity
{
    private static final String TAG = "LanguageActivity";

    ApplicationGlobals appglobals;

    OfflineHelpers offlineHelpers;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LanguageHandler languageHandler = new LanguageHandler();

        //Set the language from the app preferences
        languageHandler.setAppLanguage(this);
        // The layout is inflated only after the language is applied, so any locale change is in
        // effect when its strings are resolved.
        setContentView(R.layout.activity_language);

        appglobals = (ApplicationGlobals) getApplication();
        offlineHelpers = new OfflineHelpers(getBaseContext());
    }

    public void itemSelected(View view)
    {
        LanguageHandler languageHandler = new LanguageHandler();
        switch (view.getId())
        {
            // Each language case compares the stored language with its request string and switches
            // only on a mismatch, so choosing the current language goes straight to the prepare
            // screen.
            case R.id.imageLanguageAus:
                // If we are not in English, switch to English
                if (!(languageHandler.getAppLanguage(LanguageActivity.this).contentEquals(getString(R.string.english_request))))
                {
                    languageHandler.switchToEnglish(LanguageActivity.this);
                }

                NavDrawerBaseActivity.goToPrepareActivity(LanguageActivity.this);

                break;

            case R.id.imageLanguageChn:
                if (!languageHandler.getAppLanguage(LanguageActivity.this).contentEquals(getString(R.string.chinese_request)))
                {
                    languageHandler.switchToChinese(LanguageActivity.this);
                }

                NavDrawerBaseActivity.goToPrepareActivity(LanguageActivity.this);
                break;

            case R.id.imageLanguageJpn:
                if (!languageHandler.getAppLanguage(LanguageActivity.this).contentEquals(getString(R.string.japanese_request)))
                {
                    languageHandler.switchToJapanese(LanguageActivity.this);
                }

                NavDrawerBaseActivity.goToPrepareActivity(LanguageActivity.this);
                break;

            case R.id.imageBackButton:
                // "synced" defaults to false when it was never stored, so a first run goes back to
                // the splash video.
                if (!offlineHelpers.getBooleanFromSharedPrefs("synced", false))
                {
                    startActivity(new Intent(this, VideoSplashActivity.class));
                    // Sliding in from the left shows a backward move to the splash, unlike the
                    // forward slide used for the menu.
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    finish();
                }else{
                    Intent intent = new Intent(this, MenuActivity.class);
                    // REORDER_TO_FRONT brings a MenuActivity already in the task forward instead
                    // of stacking a new one; finish() then drops this screen from the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }

                break;
        }
    }
}
