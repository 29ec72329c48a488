/*
 * Shows a pinboard folder passed in the intent as "eLockerObject": a heading and optional details
 * from its template data, a rotating banner built from the child files of its "Banner Images"
 * strip items, and an audio player for one "Audio Commentary" file. Each fragment is placed only
 * when its input was found, and the audio container is hidden when no audio path was found.
 * Closing sets the application-wide openingNewActivity flag before the activity finishes.
 */
package com.cyvotro.skyrail;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayingPinboardFolderActivity extends NavDrawerBaseActivity {
    /**
     * Application object cast to ApplicationGlobals in onCreate and written in onBackPressed.
     */
    private ApplicationGlobals appglobals;
    private final String TAG = "PinboardFolderActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appglobals = (ApplicationGlobals) getApplication();
        ElockerItem pinboardFolder = null;

        // With no extras, pinboardFolder stays null.
        if (getIntent().getExtras() != null) {
            pinboardFolder = (ElockerItem) getIntent().getSerializableExtra("eLockerObject");
        }

        setContentView(R.layout.activity_audio_playing_pinboard_folder);

        Log.e(TAG, "Activity starting");

        TextView bannerHeading = findViewById(R.id.textBannerHeading);
        TextView description = findViewById(R.id.textDescription);
        // The description starts GONE, so it takes no layout space, and is shown only when the
        // template data has details.
        description.setVisibility(View.GONE);

        if(pinboardFolder.templateData != null) {
            bannerHeading.setText(pinboardFolder.templateData.getTitle());
            if(pinboardFolder.templateData.getDetails() != null) {
                description.setText(pinboardFolder.templateData.getDetails());
                description.setVisibility(View.VISIBLE);
            }
        }

        ArrayList<Uri> bannerList = new ArrayList<>();

        // Every strip item named exactly "Banner Images" adds all its children, so two such items
        // give one combined list. contentEquals compares the whole name and is case-sensitive.
        for(int i = 1; i <= pinboardFolder.getStripItemsList().size(); i++) {
            if(pinboardFolder.getStripItemsList().get(i-1).getName().contentEquals("Banner Images")) {
                List<ElockerItem> childElockerItems =pinboardFolder.getStripItemsList().get(i-1).getChildItems();
                for (int j = 1; j <= childElockerItems.size(); j++) {
                    // Each child becomes a file Uri of its local view location, kept in child
                    // order.
                    bannerList.add(Uri.fromFile(childElockerItems.get(j - 1).getLocalFileViewLocation(this)));
                }
            }
        }

        // BannerFragment reads this list from the "bannerList" argument. With no banners, no
        // fragment is placed in fragmentBanner.
        if(!bannerList.isEmpty()) {
            BannerFragment bannerFragment = new BannerFragment();
            Bundle args = new Bundle();
            args.putSerializable("bannerList", bannerList);
            bannerFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentBanner, bannerFragment);
            transaction.commit();
        }

        String audioPath = "";
        // Only the first "Audio Commentary" item is used, and only its first child; break stops
        // the search. If no item matches, the path stays empty.
        for(int i = 1; i <= pinboardFolder.getStripItemsList().size(); i++) {
            if(pinboardFolder.getStripItemsList().get(i-1).getName().contentEquals("Audio Commentary")) {
                audioPath = pinboardFolder.getStripItemsList().get(i-1).getChildItems().get(0).getLocalFileViewLocation(this).toString();
                break;
            }
        }

        // AudioPlayerFragment receives the file path under the "audioUrl" argument.
        if(!audioPath.isEmpty()) {
            AudioPlayerFragment audioPlayerFragment = new AudioPlayerFragment();
            Bundle args = new Bundle();
            args.putString("audioUrl", audioPath);
            audioPlayerFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.audio_fragment_container, audioPlayerFragment);
            transaction.commit();
            findViewById(R.id.audio_fragment_container).setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the container's space in the layout, unlike the GONE used for the
            // description.
            findViewById(R.id.audio_fragment_container).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void itemSelected(View view) {
        switch (view.getId()) {
            case R.id.includeClose:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        appglobals.openingNewActivity = true;
        finish();
        // The screen leaves with push_down_out while the one below stays still.
        overridePendingTransition(R.anim.stay_still, R.anim.push_down_out);
        super.onBackPressed();
    }
}
