package com.cyvotro.skyrail.item_models;

import android.location.Location;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The geofence of a beacon, read from its langConfig JSON: "latitude", "longitude" and "radius" in
 * metres. Kept as numbers, since a Location is not Serializable.
 */
public class BeaconGeofencing implements Serializable {

    private double latitude;
    private double longitude;
    private float radius;

    public BeaconGeofencing(String langConfig) {
        try {
            JSONObject config = new JSONObject(langConfig);
            latitude = config.getDouble("latitude");
            longitude = config.getDouble("longitude");
            radius = (float) config.getDouble("radius");
        } catch (JSONException e) {
            Log.d("BeaconGeofencing", "Invalid geofence config: " + e);
        }
    }

    public Location getMyLocation() {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public float getRadius() {
        return radius;
    }
}
