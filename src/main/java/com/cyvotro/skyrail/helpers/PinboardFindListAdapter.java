/*
 * Shows ElockerItems as rows with a heading and a preview image. The heading starts as the item
 * name and is replaced by a non-empty template title. The preview is loaded with Glide only when
 * the item's local preview location is non-empty. alreadyFavourite lazily fills favouritesList
 * from a capture folder, chosen by whether the context is an EventFolderViewActivity, and reports
 * whether any entry has the given reference id.
 */
package com.cyvotro.skyrail.helpers;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.skyrail.EventFolderViewActivity;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.CaptureEventObject;
import com.cyvotro.skyrail.item_models.CaptureFavouriteObject;
import com.cyvotro.skyrail.item_models.CaptureObject;
import com.cyvotro.skyrail.item_models.ElockerItem;

import java.util.ArrayList;

public class PinboardFindListAdapter extends ArrayAdapter<ElockerItem>
{
    ArrayList<ElockerItem> itemsList = null;
    /**
     * Cache for alreadyFavourite, filled on first use and while it stays empty.
     */
    ArrayList<CaptureObject> favouritesList = new ArrayList<>();

    Context context;

    public PinboardFindListAdapter(Context context, ArrayList<ElockerItem> itemsList)
    {
        // The base class gets only the layout id, so getCount and getItem read itemsList instead.
        super(context, R.layout.pinboard_find_item_row_layout);
        this.context = context;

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

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.pinboard_find_item_row_layout, parent, false);
        }

        TextView textHeading = convertView.findViewById(R.id.txtHeading);

        ImageView imagePreviewView = convertView.findViewById(R.id.imagePreview);

        if (itemsList != null)
        {
            //binding data
            ElockerItem item = itemsList.get(position);
            // The default heading is the item name, which a non-empty template title below
            // overrides.
            textHeading.setText(item.getName(true));

            if (item.templateData != null)
            {
                if (!item.templateData.getTitle().isEmpty())
                {
                    textHeading.setText(item.templateData.getTitle());
                }
            }

            // Selected state lets a marquee-ellipsized TextView scroll, if the layout uses marquee
            // ellipsizing.
            textHeading.setSelected(true);

            // An empty preview location skips the Glide load.
            if (!item.getLocalPreviewLocation(ApplicationGlobals.getContext()).toString().isEmpty())
            {
                Glide.with(context).load(item.getLocalPreviewLocation(ApplicationGlobals.getContext()))
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.icon_image)
                                .dontAnimate()
                                .centerCrop()
                        ).into(imagePreviewView);
            }



            // sdk clip to outline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                View layout = convertView.findViewById(R.id.layoutItem);
                // setClipToOutline needs API 21, which the version check guards. It clips the row
                // content to the outline of the layoutItem background.
                layout.setClipToOutline(true);
            }


        }

        return convertView;
    }

    @Nullable
    @Override
    public ElockerItem getItem(int position)
    {
        // Reads from itemsList because the base adapter holds no items.
        return itemsList.get(position);
    }

    /**
     * The events folder is used when the context is an EventFolderViewActivity, and the general
     * favourites folder otherwise. Entries are cast to CaptureEventObject or
     * CaptureFavouriteObject to match, and an entry of the other type throws ClassCastException.
     * If the folder yields nothing, the list stays empty and is read again on the next call. The
     * loop stops at the first matching reference id.
     */
    private boolean alreadyFavourite(int referenceId)
    {
        boolean result = false;

        if (favouritesList.isEmpty())
        {
            if (context instanceof EventFolderViewActivity)
                CaptureObject.getFilesList(context, "/Capture/Favourites/Events", favouritesList);
            else
                CaptureObject.getFilesList(context, "/Capture/Favourites/", favouritesList);
        }


        for (CaptureObject favourite : favouritesList)
        {
            if (context instanceof EventFolderViewActivity)
            {
                CaptureEventObject eventFavourite = (CaptureEventObject) favourite;
                if (favourite != null && referenceId == eventFavourite.getObjectReferenceId())
                {
                    result = true;
                    break;
                }
            } else
            {
                CaptureFavouriteObject poiFavourite = (CaptureFavouriteObject) favourite;
                if (favourite != null && referenceId == poiFavourite.getObjectReferenceId())
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

}
