/*
 * Renders ElockerItem rows that show only a heading and a preview image. The heading comes from
 * the item's template title, and the preview is loaded only for items that have a remote file
 * path. As in the other adapters, rows are read from its own list rather than the ArrayAdapter's.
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

/**
 * Typed on String, while getView and getCount work from the ElockerItem list in itemsListToUse.
 */
public class HeadingOnlyPinboardListAdapter extends ArrayAdapter<String> {

	Context context;
    ArrayList<ElockerItem> itemsListToUse = null;
    
    private ApplicationGlobals appglobals;
    
    public HeadingOnlyPinboardListAdapter(Context context, ArrayList<ElockerItem> itemsListToUse) {
        
    	super(context, R.layout.pinboard_item_heading_only_layout);
        
    	this.context = context;
    	
    	this.appglobals = (ApplicationGlobals)context.getApplicationContext();
    	
    	this.itemsListToUse = itemsListToUse;
        
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Inflates a new row on every call instead of reusing convertView, so each heading starts
        // empty and the fallback test below sees only this item's title.
        View rowView = inflater.inflate(R.layout.pinboard_item_heading_only_layout, parent, false);
        
        TextView txtHeading = rowView.findViewById(R.id.txtHeading);
        ImageView imagePreview = rowView.findViewById(R.id.imagePreview);
        
        if(itemsListToUse != null){
        	ElockerItem item = itemsListToUse.get(position);
        	        	   
        	if(item.templateData != null){
        		txtHeading.setText(item.templateData.getTitle());
        	}
	        	
	        // Falls back to the item name, passed through checkAndTrimExtension, when there is no
	        // template title.
	        if(txtHeading.getText().toString().isEmpty())
	        {
	        	txtHeading.setText(appglobals.checkAndTrimExtension(item.getName(true)));
	        }
        	
        	// Only items with a non-empty remote file path get a preview; the load uses the
        	// application context rather than the adapter's context.
        	if(!item.getRemoteFilePath().isEmpty()){
                Glide.with(ApplicationGlobals.getContext())
                        .load(item.getLocalPreviewLocation(ApplicationGlobals.getContext()))
						.apply(new RequestOptions()
								.centerCrop())
                        .into(imagePreview);
	        }
        	
        	// setClipToOutline exists only from API 21, so older devices skip this clipping.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		{
    			View layoutItem = rowView.findViewById(R.id.layoutItem);
    		    layoutItem.setClipToOutline(true);
    		}
        }
        
        return rowView;
    }
    
    public int getCount()
    {
    	return itemsListToUse.size();
    }
}
