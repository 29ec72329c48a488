/*
 * Binds sorted EventItem rows with a heading, optional start time, preview image and two action
 * areas, and routes taps back to the hosting screen through ActivityCallbackInterface. The
 * constructor sorts the caller's list in place, and getView reads rows from it by position. Each
 * row's add area is tagged with its position and both click handlers read that tag, so the
 * callback receives the position of the item currently bound to a recycled view. Favourite status
 * comes from capture files loaded into favouritesList and matched by object reference id.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.CaptureEventObject;
import com.cyvotro.skyrail.item_models.CaptureObject;
import com.cyvotro.skyrail.item_models.EventItem;

import java.util.ArrayList;
import java.util.Collections;

public class EventsListAdapter extends ArrayAdapter<EventItem> {

	Context context;
	ArrayList<EventItem> itemsList = null;
	String currentDisplayDateString = "";
	private ApplicationGlobals appglobals;

	/**
	 * Implemented by the hosting screen; each method receives a row position in the sorted
	 * itemsList.
	 */
	public interface ActivityCallbackInterface
	{
        void addFavourite(int position);
		void viewInfo(int position);
		void viewMap(int position);
	}

	/**
	 * Cache of saved favourite events, filled by alreadyFavourite only while it is empty, so once
	 * loaded it is not re-read from storage by this adapter.
	 */
	ArrayList<CaptureObject> favouritesList = new ArrayList<>();

    public EventsListAdapter(Context context, ActivityCallbackInterface activityListener, ArrayList<EventItem> itemsList, String currentDisplayDateString) {

        super(context, R.layout.event_item_row_layout);

        this.context = context;
        this.activityListener = activityListener;
        this.itemsList = itemsList;
        this.currentDisplayDateString = currentDisplayDateString;

        // Sorts the same list object the caller passed in, so the caller's order changes too, and
        // positions sent to the callback refer to this sorted order.
        Collections.sort(this.itemsList);

        appglobals = (ApplicationGlobals) context.getApplicationContext();

    }

    private ActivityCallbackInterface activityListener;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null){
            convertView = inflater.inflate(R.layout.event_item_row_layout, parent, false);
        }

        TextView txtHeading = convertView.findViewById(R.id.txtHeading);
        ImageView imagePreview = convertView.findViewById(R.id.imagePreview);
        TextView txtStartDate = convertView.findViewById(R.id.txtStartTime);
		// Hidden on every bind so a recycled row doesn't keep the previous item's time; it is
		// shown again below only when a start time exists.
		txtStartDate.setVisibility(View.GONE);
        LinearLayout layoutIncludeAdd = convertView.findViewById(R.id.includeAdd);
        LinearLayout layoutIncludeInfo = convertView.findViewById(R.id.includeViewInfo);

        if(itemsList != null){
            EventItem item = itemsList.get(position);

            // The tag is reset on each bind, so handlers on a reused view report the new position.
            layoutIncludeAdd.setTag(position);

            // Label and click behaviour are set per bind: an existing favourite shows the added
            // text and a toast, otherwise the tap is forwarded to addFavourite.
            if (alreadyFavourite(item.getObjectReferenceId()))
            {
                ((TextView)convertView.findViewById(R.id.textSave)).setText(context.getString(R.string.added));

                layoutIncludeAdd.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        Toast.makeText(context, context.getString(R.string.already_favourite), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            else
            {
                ((TextView)convertView.findViewById(R.id.textSave)).setText(context.getString(R.string.add));

                layoutIncludeAdd.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        activityListener.addFavourite((int)layoutIncludeAdd.getTag());
                    }
                });
            }

            txtHeading.setText(item.getName());

            // A non-empty template name replaces the item name set just above.
            if (item.templateData != null)
            {
                if (!item.templateData.getName().isEmpty())
                {
                    txtHeading.setText(item.templateData.getName());
                }

                // Visibility is decided by getStartTime(false), while the shown text comes from
                // getStartTime(true).
                if (!item.templateData.getStartTime(false).isEmpty())
                {
                    txtStartDate.setText(item.templateData.getStartTime(true));
                    txtStartDate.setVisibility(View.VISIBLE);
                }
            }

            txtHeading.setSelected(true);

            // With an empty preview location no Glide load starts, so a recycled view keeps
            // whatever image it already held.
            if(!item.getLocalPreviewLocation().toString().isEmpty())
            {
                Glide.with(context)
                        .load(item.getLocalPreviewLocation())
						.apply(new RequestOptions()
								.placeholder(R.drawable.icon_image)
								.dontAnimate()
								.centerCrop())
                        .into(imagePreview);
            }

            // Reads the position from the add area's tag, not from the info area.
            layoutIncludeInfo.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    activityListener.viewInfo((int)layoutIncludeAdd.getTag());
                }
            });

            // setClipToOutline exists only from API 21, so older devices skip clipping the row to
            // its outline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                View layoutItem = convertView.findViewById(R.id.layoutItem);
                layoutItem.setClipToOutline(true);
            }
        }
        return convertView;
    }

    public int getCount()
    {
        return itemsList.size();
    }

    /**
     * Loads favourites from "/Capture/Favourites/Events" when the cache is empty, then scans them
     * for a matching reference id; this linear scan runs once per bound row.
     */
    private boolean alreadyFavourite(int referenceId)
    {
        boolean favourite = false;

        if (favouritesList.isEmpty())
        {
            CaptureObject.getFilesList(context, "/Capture/Favourites/Events", favouritesList);
        }

        for (CaptureObject obj : favouritesList)
        {
            CaptureEventObject eventObj = (CaptureEventObject)obj;

            if (obj != null)
            {
                if (referenceId == eventObj.getObjectReferenceId())
                {
                    favourite = true;
                    break;
                }
            }
        }

        return favourite;
    }

    @Override
    @Nullable
    public EventItem getItem(int position)
    {
        return itemsList.get(position);
    }
}
