/*
 * Shows a topic's items in a grid and opens the one tapped. The item list, topic id and topic name
 * arrive as intent extras and are held in fields that the grid's click listener reads. In the
 * Rainforest Rangers topic a tap plays the item's video: in CaptionVideoPlayerActivity when an
 * .srt caption path exists, and in VideoPlayerActivity otherwise. In other topics only folder
 * items respond, opening PinboardFolderViewActivity. The on-screen back button and the system back
 * key both leave through onBackPressed.
 */
package com.cyvotro.skyrail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.skyrail.deployment_config.TopicIDs;
import com.cyvotro.skyrail.helpers.PinboardGridAdapter;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.util.ArrayList;

public class PinboardActivity extends NavDrawerBaseActivity
{
    private static final String TAG = "PinboardActivity";
    private String mySelectedTopicName = "";

    private int mySelectedTopicId;

    private ArrayList<ElockerItem> itemsList = new ArrayList<>();

    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pinboard);
        super.onCreateDrawer();

        context = this;

        // The extras must hold the list under "itemsList"; the topic id defaults to 0 when absent.
        itemsList = (ArrayList<ElockerItem>) getIntent().getExtras().getSerializable("itemsList");
        mySelectedTopicId = getIntent().getIntExtra("selectedTopicId", 0);
        mySelectedTopicName = getIntent().getStringExtra("selectedTopicName");

        TextView textBannerHeading = findViewById(R.id.textBannerHeading);

        textBannerHeading.setText(mySelectedTopicName.toString());

        ImageView imageHeaderLogo = findViewById(R.id.imageHeaderLogo);
        GridView gridPinboard = findViewById(R.id.gridPinboard);

        // The adapter and the click listener share itemsList, so grid position n maps to
        // itemsList.get(n).
        gridPinboard.setAdapter(new PinboardGridAdapter(PinboardActivity.this, itemsList));

        gridPinboard.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                ElockerItem selectedElockerItem = itemsList.get(position);

                // A parent topic id of 0 means unset, so the item takes the current topic id.
                // Because the list element itself is changed, the id holds for later taps and goes
                // along in the folder bundle.
                if (selectedElockerItem.getParentTopicId() == 0)
                {
                    selectedElockerItem.setParentTopicId(mySelectedTopicId);
                }

                if (mySelectedTopicId == TopicIDs.TOPIC_ID_RAINFOREST_RANGERS) // Items in the Rainforest Rangers topic open a video player
                {
                    // getCaptionPath(".srt") is called again below to fill the bundle, where
                    // String.valueOf turns its result into the "captionPath" string.
                    if (selectedElockerItem.getCaptionPath(".srt") != null)
                    {
                        Intent intentCaptionPlayer = new Intent(context, CaptionVideoPlayerActivity.class);

                        Bundle videoBundle = new Bundle();
                        videoBundle.putSerializable("videoPath", selectedElockerItem.getStripItemVideoPath());
                        videoBundle.putString("captionPath", String.valueOf(selectedElockerItem.getCaptionPath(".srt")));

                        intentCaptionPlayer.putExtras(videoBundle);

                        startActivity(intentCaptionPlayer);

                        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                    }
                    else
                    {
                        Intent intentVideoPlayer = new Intent(context, VideoPlayerActivity.class);

                        Bundle videoBundle = new Bundle();
                        videoBundle.putSerializable("videoPath", selectedElockerItem.getStripItemVideoPath());

                        intentVideoPlayer.putExtras(videoBundle);

                        startActivity(intentVideoPlayer);

                        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                    }
                }
                else
                {
                    // Non-folder items outside the video topic get no action.
                    if (selectedElockerItem.isFolder())
                    {
                        Intent intentPinboardFolderView = new Intent(context, PinboardFolderViewActivity.class);

                        Bundle folderBundle = new Bundle();
                        folderBundle.putSerializable("selectedPinboardItem", selectedElockerItem);

                        intentPinboardFolderView.putExtras(folderBundle);

                        startActivity(intentPinboardFolderView);

                        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                    }
                }
            }
        });
    }

    @Override
    public void itemSelected(View view)
    {
        switch (view.getId())
        {
            // Routed through onBackPressed so the on-screen button gets the same slide-out
            // animation as the system back key.
            case R.id.imageBackButton:
                onBackPressed();
                break;

        }
    }

    @Override
    public void onBackPressed()
    {
        finish();

        // Set right after finish so this screen slides out to the right over a still screen below.
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);

        super.onBackPressed(); // This will finish activity
    }
}
