/*
 * Reads one map point's name, store target, coordinates and location id from a plist array of
 * location entries. It stops at the first entry that has a "mapPositions" array and uses only that
 * array's first position. It is Serializable, and the no-argument constructor leaves every field
 * at its default.
 */
package com.cyvotro.skyrail.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.Serializable;

/**
 * Stores geolocation information and other location data for map items
 */

public class LocationData implements Serializable {

    /**
     * Set on every pass of the loop, so when no entry has "mapPositions" it holds the last entry's
     * lowercased store target and the other strings stay null.
     */
    private String storeTarget;
    private String mapPointName;
    private String coordX;
    private String coordY;
    private String coordsOther;

    private int locationId = 0;

    public LocationData() {}

    public LocationData(NSArray locationsArray) {
        // Use the first entry that has "mapPositions";
        // only the first position of that entry is read
        boolean foundValue = false;
        // The 1-based counter visits indices 0 to count-1, and foundValue ends the loop right
        // after the first match.
        for (int i = 1; i <= locationsArray.count() && !foundValue; i++) {
            storeTarget = String.valueOf(((NSDictionary) locationsArray.getArray()[i - 1]).get("storeTarget")).toLowerCase();
            NSArray positionsArray = (NSArray) ((NSDictionary) locationsArray.getArray()[i - 1]).get("mapPositions");
            if (positionsArray != null) {
                mapPointName = String.valueOf(((NSDictionary) locationsArray.objectAtIndex(i - 1)).get("name"));
                coordX = String.valueOf(((NSDictionary) positionsArray.getArray()[0]).get("coordX"));
                coordY = String.valueOf(((NSDictionary) positionsArray.getArray()[0]).get("coordY"));
                coordsOther = String.valueOf(((NSDictionary) positionsArray.getArray()[0]).get("coordsOther"));
                // A missing locationId key reaches String.valueOf as null and becomes the text
                // "null", so parseInt throws NumberFormatException and no object is built.
                locationId = Integer.parseInt(String.valueOf(((NSDictionary) positionsArray.getArray()[0]).get("locationId")));
                foundValue = true;
            }
        }
    }

    public String getMapPointName() {
        return mapPointName;
    }

    public String getCoordX() {
        return coordX;
    }

    public String getCoordY() {
        return coordY;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getStoreTarget() {
        return storeTarget;
    }

    public String getCoordsOther() {
        return coordsOther;
    }
}
