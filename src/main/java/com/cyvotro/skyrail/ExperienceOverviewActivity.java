/*
 * Shows the experience overview topic as a grid of pinboard cards. onCreate sets the layout, wraps
 * it in the navigation drawer, loads the topic's items and hands them to a PinboardGridAdapter.
 * The same itemsList backs both the adapter and the click handler, so a grid position indexes
 * straight into it.
 */
package com.cyvotro.skyrail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvotro.skyrail.deployment_config.TopicIDs;
import com.cyvotro.skyrail.helpers.PinboardGridAdapter;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.TopicOrGeoLocationArrayObject;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.util.ArrayList;

/**
 * The experience overview topic, as synced to storage. A tap opens the item with its banner and
 * audio commentary.
 */
public class ExperienceOverviewActivity extends NavDrawerBaseActivity {

    private ArrayList<ElockerItem> itemsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinboard);
        // Must follow setContentView, because onCreateDrawer moves the content that was just set
        // into the drawer layout.
        super.onCreateDrawer();

        ((TextView) findViewById(R.id.textBannerHeading)).setText(R.string.menu_topic_3);

        // Items are read from what was synced for TOPIC_ID_EXPERIENCE_OVERVIEW and shown in the
        // order returned.
        itemsList = new TopicOrGeoLocationArrayObject().loadTopicElockerItemArray(this, TopicIDs.TOPIC_ID_EXPERIENCE_OVERVIEW);

        GridView gridPinboard = findViewById(R.id.gridPinboard);
        gridPinboard.setAdapter(new PinboardGridAdapter(this, itemsList));
        gridPinboard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ExperienceOverviewActivity.this, AudioPlayingPinboardFolderActivity.class);
                // The chosen item is passed to the next screen as a Serializable extra under
                // eLockerObject.
                intent.putExtra("eLockerObject", itemsList.get(position));
                startActivity(intent);
                // The new screen slides up while this one stays where it is.
                overridePendingTransition(R.anim.push_up_in, R.anim.stay_still);
            }
        });
    }

    @Override
    public void itemSelected(View view) {
        if (view.getId() == R.id.imageBackButton) {
            // Back finishes the screen and slides it out to the right; other views are ignored.
            finish();
            overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
        }
    }
}
