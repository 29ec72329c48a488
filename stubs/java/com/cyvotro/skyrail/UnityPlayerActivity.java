/*
 * Stand-in for the Unity engine's AR player, which can't run here: a plain screen that shows the
 * item it was given.
 */
package com.cyvotro.skyrail;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.cyvotro.skyrail.item_models.ElockerItem;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElockerItem item = (ElockerItem) getIntent().getSerializableExtra("selectedElockerItem");
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText("AR: " + (item != null ? item.getName(true) : ""));
        setContentView(view);
    }
}
