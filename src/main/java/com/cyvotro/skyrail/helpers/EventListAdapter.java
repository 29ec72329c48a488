/*
 * Shows a list of EventItem rows with a thumbnail, name and start time. The adapter keeps its own
 * list instead of handing it to ArrayAdapter, so getCount, getItem and getView all read itemsList,
 * and row views are recycled through convertView.
 */
package com.cyvotro.skyrail.helpers;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.item_models.EventItem;

import java.util.ArrayList;

public class EventListAdapter extends ArrayAdapter<EventItem> {

	Context context;
    ArrayList<EventItem> itemsList = null;

    public EventListAdapter(Context context, ArrayList<EventItem> itemsList) {
        
    	// No list is passed to the superclass, so its internal list stays empty and the overrides
    	// below are what the ListView sees.
    	super(context, R.layout.events_list_item_layout);
        
    	this.context = context;
    	this.itemsList = itemsList;
        
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        
    	if (convertView == null){
            convertView = inflater.inflate(R.layout.events_list_item_layout, parent, false);
        }
    	
        TextView txtTitle = convertView.findViewById(R.id.textTitle);
        TextView txtStartTime = convertView.findViewById(R.id.textStartTime);
        ImageView imageThumbnail = convertView.findViewById(R.id.imageItemThumbnail);
        
        if(itemsList != null){
        	// position is within itemsList because getCount reports its size.
        	EventItem item = itemsList.get(position);
        	
        	// Glide shows the placeholder while loading, and on a recycled view this load replaces
        	// the previous item's image.
        	Glide.with(context)
        	    .load(item.getLocalPreviewLocation())
				.apply(new RequestOptions()
						.placeholder(R.drawable.icon_image)
						.centerCrop())
        	    .into(imageThumbnail);
        	
        	txtTitle.setText(item.getName());
        	
        	// The row shows getStartTime(true) only when templateData exists and its start date
        	// from getStartDate(true) is non-empty.
        	if ((item.templateData != null) && !item.templateData.getStartDate(true).isEmpty())  {
                txtStartTime.setText(item.templateData.getStartTime(true));
            } else {
                // A recycled row drops the previous item's start time.
                txtStartTime.setText("");
            }
        }
        
        return convertView;
    }
    
    public int getCount()
    {
    	return itemsList.size();
    }

    @Override
    @Nullable
    public EventItem getItem(int position)
    {
        return itemsList.get(position);
    }
}
