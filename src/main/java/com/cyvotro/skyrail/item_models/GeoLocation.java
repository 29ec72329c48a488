package com.cyvotro.skyrail.item_models;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence point parsed from JSON. Its name and valid zones come from
 * MapData.siteMapLocationsList, looked up by location_id.
 */
public class GeoLocation implements Serializable {
	
	private String id;
	private String name="";
	private String marker_type;
	private int location_id;
	private String type;
	private String gType;
	private double lon = 0;
	private double lat = 0;
	private GetPreviewUrl markerPreviewUrlTask;
	Map<String, String> popupHeadingIntl = new HashMap<String, String>();
	Map<String, String> popupTextIntl = new HashMap<String, String>();
	float distance = 0; // Distance from user
	
	private long timestamp = 0;
	
	private String thumbnailUrl = "";
	private String localPreviewUrl = "";
	

	public boolean pinnedDataChecked = false;
	public boolean pinnedData = false;  // Does this GeoLocation have any Pinned data for the user
	private static final String TAG = "GeoLocation";
	private String validZones = "";  // Which zone is relevant to this Geolocation, e.g. "1,2"
	
	public String playedAudio = ""; // Records the fact that this Geolocation has already had it's audio played
	public String shownAR = ""; // Records the fact that this Geolocation has already been shown in AR view
	private static final long GEO_LOCATION_RETENTION_TIME = 11000; // 11 seconds
	
	public GeoLocation(JSONObject thisLocation) {
		
		// A JSONException on any key ends parsing and also skips setMyValidZones. In that case
		// name stays "" and validZones stays "", so isInGeoRange always returns false.
		try {
			if (thisLocation.has("id")) {
				this.id = thisLocation.getString("id");
			}
			if (thisLocation.has("type")) {
				this.type = thisLocation.getString("type");
			}
			if (thisLocation.has("gType")) {
				this.gType = thisLocation.getString("gType");
			}

            if (thisLocation.has("marker_type")) {
				this.marker_type = thisLocation.getString("marker_type");
			}

			if (thisLocation.has("location_id")) {
				this.location_id = thisLocation.getInt("location_id");
			}
			
			if (thisLocation.has("lonLat")) {
				// The array holds longitude first, then latitude.
				JSONArray longLat = (JSONArray) thisLocation.get("lonLat");
				if (longLat != null) {
					// Get Long/Lat for Geofence Coordinates
					this.lon = longLat.getDouble(0);
					this.lat = longLat.getDouble(1);
				}
			}
			
			if (thisLocation.has("popupHeadingIntl")) {
				JSONObject headingJson = thisLocation.getJSONObject("popupHeadingIntl");
                 for (Iterator<String> iter = headingJson.keys(); iter.hasNext();) {
                    String languageCode = iter.next();
                    String captions = headingJson.getString(languageCode);
                    popupHeadingIntl.put(languageCode, captions);
                 }
			}
			if (thisLocation.has("popupTextIntl")) {
				
				JSONObject textJson = thisLocation.getJSONObject("popupTextIntl");
                for (Iterator<String> iter = textJson.keys(); iter.hasNext();) {
                    String languageCode = iter.next();
                    String captions = textJson.getString(languageCode);
                    popupTextIntl.put(languageCode, captions);
                }	
			}

			setMyValidZones();


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * MapData.siteMapLocationsList must already be filled when this object is built. Otherwise the
	 * name and zones are never set.
	 */
	private void setMyValidZones() {
		// We need to get extra info from our mapLocations data (using location_id) to get this value - it's not in the stored JSON geofence data 
		if (MapData.siteMapLocationsList.containsKey(location_id)) {
			this.validZones = MapData.siteMapLocationsList.get(location_id).getValidZones();
			this.name = MapData.siteMapLocationsList.get(location_id).getName();
		}		
	}


	/**
	 * Zone "3" is checked before "2" and "1", so the widest radius wins when several zones are
	 * listed. For example, "1,3" uses MAP_LOCATION_FAR_DISTANCE. A distance of exactly 0 counts as
	 * out of range. The stored distance is set to 0 whenever the result is false.
	 */
	public boolean isInGeoRange(Location userLocation) {
		
		// Check if we're anywhere within the region defined for this particular Geolocation
		
		float distanceInMeters = userLocation.distanceTo(getMyLocation());
		
		if (distanceInMeters > 0) {
			// contains() matches substrings, so a zone such as "13" would match both "1" and "3".
			if (this.validZones.contains("3")) {
				if (distanceInMeters < MapData.MAP_LOCATION_FAR_DISTANCE) {
					// We are inside range
					this.setDistance(distanceInMeters);
					return true;
				} else {
					// We are outside range
					this.setDistance(0);
					return false;
				}
			} else if (this.validZones.contains("2")) {
				if (distanceInMeters < MapData.MAP_LOCATION_NEAR_DISTANCE) {
					// We are inside range
					this.setDistance(distanceInMeters);
					return true;
				} else {
					// We are outside range
					this.setDistance(0);
					return false;
				}
			} else if (this.validZones.contains("1")) {
				if (distanceInMeters < MapData.MAP_LOCATION_IMMEDIATE_DISTANCE) {
					// We are inside range
					this.setDistance(distanceInMeters);
					return true;
				} else {
					// We are outside range
					this.setDistance(0);
					return false;
				}
			} else {
				this.setDistance(0);
				return false;				
			}
		} else {
			this.setDistance(0);
			return false;
		}
	}
	
	private Location getMyLocation() {
		// Get Geolocation Lon/Lat in Location format
		Location siteLocation = new Location("");
		siteLocation.setLatitude(this.lat);
		siteLocation.setLongitude(this.lon);	
		return siteLocation;
	}
	
	
	
	public boolean isCommentaryPoint() {
		// A location whose JSON had no "marker_type" is no commentary point.
		return this.marker_type != null && this.marker_type.contains("commentary-point");
    }
	
	public void assignMyPreviewUrl(Context context, OfflineHelpers offlineHelpers) {
		// Is there a pinned image we can use for this location?
		// First check to see if we have already done a check for this parent object.
    	if ((!this.pinnedDataChecked) && (this.getThumbnailUrl().contentEquals("")) && (markerPreviewUrlTask == null)) {
    		// If we haven't checked and there is no thumbnail url yet, look up the pinned items for this location
    		markerPreviewUrlTask = new GetPreviewUrl(offlineHelpers);
    		markerPreviewUrlTask.execute();
		}			
	}
	
	public boolean retainGeoLocation() {
		// Checks how long ago this GeoLocation was timestamped - if it's past the retention interval, it should be dropped
		long nowTimeStamp = new Date().getTime();
		// Kept only if stamped within the last 11000 ms. A location never stamped (timestamp 0) is
		// always dropped.
		if (nowTimeStamp - this.timestamp > GEO_LOCATION_RETENTION_TIME) {
			// Kill it - we're done.
			return false;
		} else {
			// Retain
			return true;
		}
	}

	/**
	 * markerPreviewUrlTask, playedAudio and shownAR are not reset here.
	 */
	public void resetMe() {
		// Restore Geolocation back to it's original state
		this.thumbnailUrl = "";
		this.localPreviewUrl = "";
		this.distance = 0;
		this.pinnedDataChecked = false;
		this.pinnedData = false;
	}

	public String getPopupHeading() {
		// Only the "en" heading is used. If it is missing or empty, the name is returned instead.
		String heading = getPopupHeadingIntl().get("en");
        if (heading == null || heading.isEmpty()) {
            return name;
		} else {
			return heading;
		}
	}
	
	/***** GETTER METHODS ********/
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public String getgType() {
		return gType;
	}


	public String getMarker_type() {
		return marker_type;
	}


	public int getLocation_id() {
		return location_id;
	}
	public Map<String, String> getPopupHeadingIntl() {
		return popupHeadingIntl;
	}
	
	public Map<String, String> getPopupTextIntl() {
		return popupTextIntl;
	}

	public void setLocalPreviewUrl(String url) {
		
		this.localPreviewUrl = url;
	}

	public File getLocalPreviewUrl() {
		return new File(this.localPreviewUrl);
	}

	public boolean isPinnedDataChecked() {
		return pinnedDataChecked;
	}

	public boolean hasPinnedData() {
		return pinnedData;
	}
	
	public GetPreviewUrl getMarkerPreviewUrlTask() {
		return markerPreviewUrlTask;
	}

	public String getValidZones() {
		return validZones;
	}

      /**
       * Uses the same zone precedence as isInGeoRange. With no zone listed, it returns 0.
       */
      public int getValidZonesInMeters() {
		if (this.validZones.contains("3")) {
			return MapData.MAP_LOCATION_FAR_DISTANCE;
		} else if (this.validZones.contains("2")) {
			return MapData.MAP_LOCATION_NEAR_DISTANCE;
		} else if (this.validZones.contains("1")) {
			return MapData.MAP_LOCATION_IMMEDIATE_DISTANCE;
		} else {
			return 0;
		}
	}
	

	public String getId() {
		return id;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}


	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	
	public void setDistance(float distance) {
		this.distance = distance;
	}


	public float getDistance() {
		return distance;
	}


	public long getTimestamp() {
		return timestamp;
	}


	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getShownAR() {
		return shownAR;
	}
	
	public void setShownAR(String shownAR) {
		this.shownAR = shownAR;
	}

	public String getPlayedAudio() {
		return this.playedAudio;
	}


	public void setPlayedAudio(String playedAudio) {
		this.playedAudio = playedAudio;
	}
	
	public void resetPlayedAudio() {
		this.playedAudio = "";
	}

	public void resetShownAR() {
		this.shownAR = "";		
	}

	/*** ASYNCTASKS *****/
	private class GetPreviewUrl extends AsyncTask<Void, Void, String> {

		OfflineHelpers offlineHelpers;
		public GetPreviewUrl(OfflineHelpers offlineHelpers) {
			super();
			this.offlineHelpers = offlineHelpers;
			
	        // Make sure that we record the fact that we have checked pinned data for this Geolocation/ParentItem
			pinnedDataChecked = true;
			
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String result = "";
			LanguageHandler languageHandler = new LanguageHandler();
			
			// When offline, the task returns "" and clears pinnedDataChecked, so a later call
			// looks again.
			if (NavDrawerBaseActivity.appglobals.isOnline()){				
				
				// location_id and the language code are inserted into the XML exactly as they are.
				String pl = "<Message><GenericDictionary>\n<plist version=\"1.0\">\n<dict>\n" +
						"<key>request_code</key>\n<string>pinned</string>\n" +
						"<key>locationId</key>\n<string>"+ location_id +"</string>\n" +
						"<key>lang_code</key>\n<string>" + languageHandler.getAppLanguage(ApplicationGlobals.getContext()) +"</string>\n" +
						"</dict>\n</plist>\n</GenericDictionary></Message>";
				
				
				
				HTTPRequests httpRequests = new HTTPRequests();
				String resp = httpRequests.httpRequest(true,"hub/?ep=elocker", pl);
				 
			
				
				// Are there objects in the response?
				if(resp.contains("<plist>")) { 
					String raw_pl = NavDrawerBaseActivity.appglobals.GetRawPListFromXMLResponse(resp);
					ByteArrayInputStream bs = new ByteArrayInputStream(raw_pl.getBytes());
					NSDictionary root = null;
					try {
						root = (NSDictionary) XMLPropertyListParser.parse(bs);
					} catch (Exception e1) {
						Log.i("GeoLocation",e1.toString());
					}
					
					// If the plist fails to parse, root stays null and the result is still "done".
					// pinnedDataChecked stays true in that case.
					if (root != null && !isCancelled()){
				    	NSArray elockerObjects = (NSArray)root.objectForKey("objects");		    	
				    	if (elockerObjects != null && !isCancelled()){
				    		ArrayList<ElockerItem> pinnedItems = new ArrayList<ElockerItem>();
					    	
					    	for(int i = 1;i<= elockerObjects.count();i++){
					    		NSDictionary elObj = (NSDictionary) elockerObjects.objectAtIndex(i-1);
					    		pinnedItems.add(new ElockerItem(elObj));
					    	}
					    	
					    	// The list is sorted by ElockerItem's natural order, and the first
					    	// item supplies the thumbnail.
					    	Collections.sort(pinnedItems);
					    	if (pinnedItems.size() <=0) {
					    		pinnedData = false; 
					    	} else {
					    		pinnedData = true;
					    	}
					    	if (!isCancelled() && !pinnedItems.isEmpty()) {
					    		// Get the first pinned bit of data
					    		GeoLocation.this.setThumbnailUrl(pinnedItems.get(0).getPreviewUrl());
					    	}
				    	} 
					} 
					result = "done";
				} else {
					
					// set these to be the default values, as due to an error, nothing returned - don't know if there is any data
					GeoLocation.this.pinnedDataChecked = false;
					GeoLocation.this.pinnedData = false;
					result = "error";
				}
			} else {
				GeoLocation.this.pinnedDataChecked = false;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Clearing the field lets assignMyPreviewUrl start a new task. A cancelled AsyncTask
			// does not call onPostExecute, so after cancellation the field stays set and no new
			// lookup starts.
			markerPreviewUrlTask = null;
		}
	}
	
}
