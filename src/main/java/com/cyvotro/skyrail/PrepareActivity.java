/*
 * Sets the app language and shows the prepare screen, which has two actions. Sync clears the
 * "synced" flag, restores saved download requests when the in-memory list is empty, and opens
 * DownloadActivity unless a download is already in progress. Cancel reverts the language and
 * returns to MenuActivity. The cancel button is shown only when an earlier sync finished and the
 * public data folder exists.
 */
package com.cyvotro.skyrail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.io.IOException;

public class PrepareActivity extends Activity {
    private static final String TAG = "PrepareActivity";

    private Context context;

    OfflineHelpers offlineHelpers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle the language
        LanguageHandler languageHandler = new LanguageHandler();
        // Runs before setContentView, so the language is set before the layout is inflated.
        languageHandler.setAppLanguage(this);

        setContentView(R.layout.activity_prepare);

        context = this;

        // Offline helpers
        offlineHelpers = new OfflineHelpers(this);

        // Show/hide cancel button
        if (!offlineHelpers.getBooleanFromSharedPrefs("synced", false) || !offlineHelpers.checkPublicDataFolderExists("")) {
            findViewById(R.id.layoutCancel).setVisibility(View.GONE);
        }
    }

    public void itemSelected(View view) {
        // Acts on the cancel and sync views only; any other id does nothing.
        switch (view.getId()) {
            case R.id.layoutCancel:
                // Go back to the menu
                LanguageHandler languageHandler = new LanguageHandler();
                languageHandler.revertLanguage(this);

                Intent intent = new Intent(this, MenuActivity.class);
                // setFlags replaces every existing flag on the intent with REORDER_TO_FRONT alone.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.layoutSync:
                // Go to download and resume if necessary
                offlineHelpers.removeKeyFromPrefs("synced");

                // Prepare download request - first check local store for saved downloads
                if (NavDrawerBaseActivity.appglobals.downloadRequestList.size() <= 0) {
                    DownloadActivity.restoreFromSharedPrefs();
                }

                // Check again for saved requests - if we are still empty then flick off the "download inProgress" key
                if (NavDrawerBaseActivity.appglobals.downloadRequestList.size() <= 0) {
                    // If nothing could be restored, a leftover "downloadInProgress" key is cleared
                    // so it cannot block a new sync.
                    offlineHelpers.removeKeyFromPrefs("downloadInProgress");
                }

                // Make sure a download is not in progress
                if (!offlineHelpers.checkIfKeyExistsInPrefs("downloadInProgress")) {
                    try {
                        offlineHelpers.disableMediaScan(ApplicationGlobals.getContext());
                    } catch (IOException e) {
                        // A failure here is only printed, and the download screen still opens.
                        e.printStackTrace();
                    }

                    startActivity(new Intent(this, DownloadActivity.class));
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.already_downloading), Toast.LENGTH_LONG).show();
                }

                break;
        }
    }
}
