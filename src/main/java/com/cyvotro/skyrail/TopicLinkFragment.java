/*
 * Builds one linked-item card. onCreateView reads the ElockerItem from the fragment arguments,
 * sets its name as the heading, loads its local preview with Glide, and makes the card open
 * PinboardFolderViewActivity for that item. The arguments must hold topicLinkItem before the view
 * is created.
 */
package com.cyvotro.skyrail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.skyrail.item_models.ElockerItem;

/**
 * One item linked from a folder view, passed as "topicLinkItem": its preview and heading. A tap
 * opens its own folder view.
 */
public class TopicLinkFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pinboard_item_heading_only_layout, container, false);
        // Final, so the click listener below can pass the same item on.
        final ElockerItem topicLinkItem = (ElockerItem) getArguments().getSerializable("topicLinkItem");

        ((TextView) view.findViewById(R.id.txtHeading)).setText(topicLinkItem.getName(true));
        // The placeholder icon shows until the preview loads; centerCrop fills the image view
        // without distortion by cropping the edges.
        Glide.with(this).load(topicLinkItem.getLocalPreviewLocation(getActivity()))
                .apply(new RequestOptions().placeholder(R.drawable.icon_image).centerCrop())
                .into((ImageView) view.findViewById(R.id.imagePreview));

        view.findViewById(R.id.layoutItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PinboardFolderViewActivity.class);
                intent.putExtra("selectedPinboardItem", topicLinkItem);
                startActivity(intent);
                // The folder screen slides in from the right over this one.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            }
        });
        return view;
    }
}
