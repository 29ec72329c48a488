/*
 * Holds one entry of the location list: numeric ids, a name, auxiliary data and valid zones copied
 * from a plist dictionary. Its location id is filled in only through the setter. Serializable, so
 * MapData can save a map of these with object streams.
 */
package com.cyvotro.skyrail.item_models;

import com.dd.plist.NSDictionary;

import java.io.Serializable;

/**
 * Represents a map location element from the location list
 */
public class MapLocation implements Serializable {


    private int storeTargetId = 0;
    private int typeId = 0;
    private int internalId = 0;
    /**
     * Not read from the dictionary; stays 0 until setLocationId is called.
     */
    private int locationId = 0;

    private String name = "";
    private String auxData = "";
    private String validZones = "";

    //CONSTRUCTOR
    public MapLocation(){}

    /**
     * Every key is optional, and an absent one keeps the field's default of 0 or "". Integer keys
     * pass through String.valueOf and Integer.parseInt, so a value whose text is "12" gives 12,
     * while non-numeric text throws NumberFormatException.
     */
    public MapLocation(NSDictionary mapLocationDict) {
        // Set all values for this location
        if (mapLocationDict.containsKey("name")) {
            name = String.valueOf(mapLocationDict.objectForKey("name"));
        }
        if (mapLocationDict.containsKey("validZones")) {
            validZones = String.valueOf(mapLocationDict.objectForKey("validZones"));
        }
        if (mapLocationDict.containsKey("typeId")) {
            typeId = Integer.parseInt(String.valueOf(mapLocationDict.objectForKey("typeId")));
        }
        if (mapLocationDict.containsKey("storeTargetId")) {
            storeTargetId = Integer.parseInt(String.valueOf(mapLocationDict.objectForKey("storeTargetId")));
        }
        if (mapLocationDict.containsKey("internalId")) {
            internalId = Integer.parseInt(String.valueOf(mapLocationDict.objectForKey("internalId")));
        }
        if (mapLocationDict.containsKey("auxData")) {
            auxData = String.valueOf(mapLocationDict.objectForKey("auxData"));
        }
    }


 // ======================== GETTERS & SETTERS =========================

    public int getStoreTargetId() {
        return storeTargetId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getName() {
        return name;
    }

    public String getAuxData() {
        return auxData;
    }

    public String getValidZones() {
        return validZones;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }
}
