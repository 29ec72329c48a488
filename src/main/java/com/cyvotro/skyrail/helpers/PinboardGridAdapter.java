/*
 * Fills a grid with one cell per ElockerItem, showing the item name without ".webloc" and a
 * center-cropped preview loaded by Glide from the item's local preview location.
 */
package com.cyvotro.skyrail.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.ElockerItem;

import java.util.ArrayList;

public class PinboardGridAdapter extends BaseAdapter
{
    ArrayList<ElockerItem> itemsList;

    ApplicationGlobals appglobals;
    Context context;
    /**
     * tag constant
     */
    private static final String TAG = "PbrdGridAdapter";

    public PinboardGridAdapter(Context context, ArrayList<ElockerItem> itemsList)
    {
        this.context = context;

        appglobals = (ApplicationGlobals) context.getApplicationContext();

        this.itemsList = itemsList;
    }

    @Override
    public int getCount()
    {
        // A null list counts as zero cells, so the grid shows nothing instead of throwing.
        if (itemsList == null)
            return 0;
        return itemsList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null and an id of 0 for every position, so callers must read items from
        // itemsList directly.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        if (convertView == null)
        {
            // Inflated with no parent, so layout parameters on the root of pinboard_grid_item are
            // not applied.
            convertView = inflater.inflate(R.layout.pinboard_grid_item, null);
        }

        TextView textTitle = convertView.findViewById(R.id.textTitle);

        ImageView imagePreview = convertView.findViewById(R.id.imagePreview);

        ElockerItem item = itemsList.get(position);


        // Removes every ".webloc" occurrence from the name. For example, "Harbour.webloc" shows as
        // "Harbour".
        textTitle.setText(item.getName(true).replace(".webloc", ""));
        textTitle.setSelected(true);
        // Glide is given the application context, so the load is tied to the app's lifetime rather
        // than the hosting activity's.
        Glide.with(ApplicationGlobals.getContext()).load(item.getLocalPreviewLocation(ApplicationGlobals.getContext()))
                .apply(new RequestOptions().centerCrop())
                .into(imagePreview);



        return convertView;
    }
}
