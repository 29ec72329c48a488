/*
 * Fetches pinned pinboard items from the server on a background thread and hands the raw response
 * plus the parsed item array to a listener. doInBackground picks a plist request body from
 * requestType, posts it to the elocker endpoint, and when the response contains a plist extracts
 * its "objects" array; onPostExecute passes both to LoadPinboardListener with the request type and
 * beacon, so one listener can tell requests apart. The ApplicationGlobals used for plist
 * extraction sits in a static field, so the instance from the most recently constructed task is
 * used by every task.
 */
package com.cyvotro.skyrail.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.SiteBeacon;

import java.io.ByteArrayInputStream;

public class LoadPinboardTask extends AsyncTask<Void, Void, String>{
	
	private static final String TAG = "LoadPinboardTask";
		
	private String requestType;
	private SiteBeacon beacon;
	private int topicId = 0;
	private long locationId = 0;
	
	private NSArray itemsListArray;
	
	/**
	 * Static and overwritten by each constructor call, so it is shared by every instance.
	 */
	private static ApplicationGlobals appglobals;
	
	private LoadPinboardListener listener;
	
	/**
	 * locationId arrives as an int and is widened into the long field; beacon must be non-null for
	 * the "beacon" and "collection_beacon" types, whose body reads its ids.
	 */
	public LoadPinboardTask(String requestType, int topicId, int locationId, SiteBeacon beacon, LoadPinboardListener listener, ApplicationGlobals appglobals){
		super();
		
		this.requestType = requestType;
		this.beacon = beacon;
		LoadPinboardTask.appglobals = appglobals;
		this.listener = listener;
		this.topicId = topicId;
		this.locationId = locationId;
	}
	
	public interface LoadPinboardListener {
		 void loadPinboardTaskComplete(String response, String requestType, SiteBeacon beacon, NSArray nsArr);
	}
	
	/**
	 * Lets a screen expose a method that starts a load with these same arguments.
	 */
	public interface LoadPinboardInterface {
		 void loadPinboard(String requestType, int topicId, int locationId, SiteBeacon beacon);
	}
	
	  protected String doInBackground(Void... params)
	  {
	    HTTPRequests ws = new HTTPRequests();
	            
	    String postvars = "";
	    
	    // Checked in order: beacon types first, then any type containing "topic" or the two events
	    // types, then the location types, then "map"; any other type posts an empty body.
	    if(requestType.contentEquals("beacon") || requestType.contentEquals("collection_beacon")){
	    	postvars = "<Message><GenericDictionary>\n" +
	    			"<plist version=\"1.0\">\n" +
	    			"<dict>\n" +
	    			"<key>areaMajorId</key>\n" +
	    			"<integer>" + beacon.getMajorId() + "</integer>\n" +
	    			"<key>areaMinorId</key>\n" +
	    			"<integer>" + beacon.getMinorId() + "</integer>\n" +
	    			"<key>request_code</key>\n" +
	    			"<string>pinned</string>\n" +
	    			"<key>typeId</key>\n" +
	    			"<integer>" + beacon.getTypeId() + "</integer>\n" +
	    			"<key>uuid</key>\n" +
	    			"<string>" + beacon.getUuid() + "</string>\n" +
	    			"</dict>\n" +
	    			"</plist>\n" +
	    			"</GenericDictionary></Message>";
	    }
	    
	    else if(requestType.contains("topic") || requestType.contentEquals("events") || requestType.contentEquals("events_find")){
	    	// Example: requestType "collection_topic" matches through contains("topic") and sends
	    	// only request_code and topicId.
	    	postvars = "<Message><GenericDictionary>\n" +
	    			"<plist version=\"1.0\">\n" +
	    			"<dict>\n" +
	    			"<key>request_code</key>\n" +
	    			"<string>pinned</string>\n" +
	    			"<key>topicId</key>\n" +
	    			"<integer>" + topicId + "</integer>\n" +
	    			"</dict>\n" +
	    			"</plist>\n" +
	    			"</GenericDictionary></Message>";
	    }
	    
	    else if(requestType.contentEquals("map_location") || requestType.contentEquals("collection_location") || requestType.contentEquals("collection_event_location")){
	    	// locationId is sent as a string element, not an integer element.
	    	postvars = "<Message><GenericDictionary>\n" +
	    			"<plist version=\"1.0\">\n" +
	    			"<dict>\n" +
	    			"<key>request_code</key>\n" +
	    			"<string>pinned</string>\n" +
	    			"<key>locationId</key>\n" +
	    			"<string>" + locationId + "</string>\n" +
	    			"</dict>\n" +
	    			"</plist>\n" +
	    			"</GenericDictionary></Message>";
	    }
	    
	    else if(requestType.contentEquals("map")){
	    	// Map requests ignore topicId, locationId and beacon; mapId is a fixed string and both
	    	// flags are set true.
	    	postvars = "<Message><GenericDictionary>\n" +
	    			"<plist version=\"1.0\">\n" +
	    			"<dict>\n" +
	    			"<key>request_code</key>\n" +
	    			"<string>pinned</string>\n" +
	    			"<key>mapId</key>\n" +
	    			"<string>5</string>\n" +
	    			"<key>previewItemOnly</key>\n" +
	    			"<true/>\n" +
	    			"<key>simpleDataEnabled</key>\n" +
	    			"<true/>\n" +
	    			"</dict>\n" +
	    			"</plist>\n" +
	    			"</GenericDictionary></Message>";
	    }
	    
	    // The response is returned whether or not it holds a plist, so the listener receives it
	    // even when itemsListArray is null.
	    String response = ws.httpRequest(true, "hub/?ep=elocker", postvars);
	    
	    // The check needs the exact text "<plist>", so a plist tag carrying attributes skips
	    // parsing and leaves itemsListArray null.
	    if(response.contains("<plist>")){
	    	String strPlist = appglobals.GetRawPListFromXMLResponse(response);
		  
			ByteArrayInputStream bais = new ByteArrayInputStream(strPlist.getBytes());
			
			try {
				// A root that isn't a dictionary, or an "objects" value that isn't an array,
				// throws ClassCastException, which is caught below like a parse failure.
				NSDictionary plistObj = (NSDictionary) XMLPropertyListParser.parse(bais);
				
				this.itemsListArray = (NSArray) plistObj.objectForKey("objects");  // may be null; the listener must check before processing
			}
			catch (Exception ex){
				this.itemsListArray = null;
				
				Log.d(TAG, ex.toString());
			}
			
			return response;
		}
		else
		{
			return response;
		}
	  }
	
	// when the request has finished, hand the response and parsed items to the listener
	  protected void onPostExecute(String response)
	  {
	    listener.loadPinboardTaskComplete(response, requestType, beacon, this.itemsListArray);
	  }
}
