/*
 * Extracts an item's id, preview URL, remote file path, title, caption and zone placement from a
 * plist dictionary, and also wraps the whole dictionary in an ElockerItem. The constructor reads
 * every value except zone, which is set only through setZone.
 */
package com.cyvotro.skyrail.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.cyvotro.skyrail.globals.ApplicationGlobals;

/**
 * Processes a data point and extracts any predefined data values
 */
public class ItemDetail {

    private long itemId;
    private long locationId;
    private String previewUrl;
    private String remoteFilePath;
    private String title;
    private String caption;
    private String zone;
    private String zoneCoords;
    private ApplicationGlobals appglobals;
    private boolean isFavourited =false;
    private ElockerItem thisElockerObject;

    public ItemDetail(NSDictionary item,ApplicationGlobals appglobals){
        this.appglobals = appglobals;
        this.thisElockerObject = new ElockerItem(item);
        // itemId is read through its text form, so a missing key yields "null" and Long.parseLong
        // throws NumberFormatException.
        this.setId(Long.parseLong(String.valueOf(item.get("itemId"))));
        // The nested eLockerItem dictionary is required. previewUrl and remoteFilePath become the
        // text "null" when their keys are absent.
        NSDictionary eLockerItem = ((NSDictionary) item.getHashMap().get("eLockerItem"));
	    this.previewUrl = String.valueOf(eLockerItem.objectForKey("previewUrl"));
        this.remoteFilePath = String.valueOf(eLockerItem.objectForKey("remoteFilePath"));

        NSArray templateData = ((NSArray) eLockerItem.getHashMap().get("templateData"));

        if(templateData !=null){
            for(int i = 1;i<= templateData.count();i++){
                String label = String.valueOf(((NSDictionary) templateData.objectAtIndex(i-1)).objectForKey("label"));
                // Labels are matched case-sensitively, so only "Title" and "Caption" are taken.
                // Title and caption stay null when no entry matches.
                if (label.equals("Title")) {
                    this.title =  String.valueOf(((NSDictionary) templateData.objectAtIndex(i-1)).objectForKey("value"));
                } else if (label.equals("Caption")){
                    this.caption =  String.valueOf(((NSDictionary) templateData.objectAtIndex(i-1)).objectForKey("value"));
                }
            }
        }

        NSArray locations = (NSArray) item.getHashMap().get("locations");
        if(locations !=null){
            for(int i = 1;i<= locations.count();i++){
                // storeTarget is lower-cased before the comparison, so "Zone" and "ZONE" also
                // match.
                String storeTarget = String.valueOf(((NSDictionary) locations.getArray()[i-1]).get("storeTarget")).toLowerCase();
                if(storeTarget.equals("zone")){
                    NSArray mapPositions = (NSArray)  ((NSDictionary) locations.getArray()[i-1]).get("mapPositions");
                    if(mapPositions != null){
                        // Only the first map position is read. When there are several zone
                        // locations, the last one overwrites zoneCoords and locationId.
                        this.zoneCoords = String.valueOf(((NSDictionary) mapPositions.getArray()[0]).get("coordsOther"));
                        // locationId stays 0 when no zone location with map positions exists.
                        this.locationId =  Long.parseLong(String.valueOf(((NSDictionary) mapPositions.getArray()[0]).get("locationId")));
                    }
                }
            }
        }
    }

    public long getItemId() {
        return itemId;
    }

    public long getLocationId() {   return locationId;  }

    public String getPreviewUrl() { return previewUrl;  }

    public void setId(long itemid) {
        this.itemId = itemid;
    }


    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getZone() {
        return zone;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getCaption() {
        return caption;
    }

    public String getZoneCoords() {
        return zoneCoords;
    }

    public ElockerItem getThisElockerObject() {
        return thisElockerObject;
    }
}
