/*
 * Shows ElockerItems as pinboard rows: one layout for beacon pinboards, otherwise left and right
 * layouts alternating by position. Each row shows the item name or a non-empty template title, an
 * optional summary from the template details on non-beacon boards, and a Glide thumbnail with a
 * placeholder icon chosen from the item name.
 */
package com.cyvotro.skyrail.helpers;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.ElockerItem;

import java.util.ArrayList;

public class PinboardListAdapter extends ArrayAdapter<String>
{
    ArrayList<ElockerItem> itemsList = null;

    Context context;
    boolean isBeaconPinboard = false;

    public PinboardListAdapter(Context context, ArrayList<ElockerItem> itemsList, boolean isBeaconPinboard)
    {
        // The base class gets only a layout id, so the item count comes from itemsList.
        super(context, R.layout.pinboard_item_row_layout_left);
        this.context = context;
        this.isBeaconPinboard = isBeaconPinboard;
        this.itemsList = itemsList;
    }

    @Override
    public int getCount()
    {
        return itemsList.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Discarding convertView makes every call inflate a new row, so no recycled row carries
        // over a visible summary or the other parity's layout.
        convertView = null;

        if (isBeaconPinboard)
        {
            convertView = inflater.inflate(R.layout.pinboard_beacon_item_row_layout, parent, false);
        }
        else
        {
            // Parity picks the side. For example, position 0 uses the left layout and position 1
            // the right.
            if (position % 2 == 0)
                convertView = inflater.inflate(R.layout.pinboard_item_row_layout_left, parent, false);
            else
                convertView = inflater.inflate(R.layout.pinboard_item_row_layout_right, parent, false);
        }



        TextView textTitle = convertView.findViewById(R.id.textTitle);


        ImageView imageThumbnail = convertView.findViewById(R.id.imageItemThumbnail);

        if (itemsList != null)
        {
            //binding data
            ElockerItem item = itemsList.get(position);

            textTitle.setText(item.getName(true));

            if (item.templateData != null)
            {
                if (!item.templateData.getTitle().isEmpty())
                    textTitle.setText(item.templateData.getTitle());

                // Beacon rows never show a summary. Other rows show one only when the template
                // details are non-empty.
                if (!isBeaconPinboard && !item.templateData.getDetails().isEmpty())
                {
                    TextView txtSummary = convertView.findViewById(R.id.txtSummary);
                    txtSummary.setText(item.templateData.getDetails());
                    txtSummary.setVisibility(View.VISIBLE);
                }
            }

            textTitle.setSelected(true);

            Glide.with(context).load(item.getLocalPreviewLocation(ApplicationGlobals.getContext()))
                    .apply(new RequestOptions()
                            .placeholder(ApplicationGlobals.getInstance().getIconTypeResourceID(item.getName(true)))
                            .centerCrop().dontAnimate())
                    .into(imageThumbnail);

            // sdk clip to outline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Runs only on API 21 and later, where setClipToOutline exists. It clips the row
                // to its background outline.
                View layout = convertView.findViewById(R.id.layoutItem);
                layout.setClipToOutline(true);
            }
        }

        return convertView;
    }
}
