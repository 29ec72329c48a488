/*
 * Builds one site beacon from a plist dictionary, storing each entry as text, and answers three
 * questions about it: whether a server timestamp is newer than its own, whether the device is
 * inside its geofence, and what direction text it carries. When primaryBeaconSiteBeacon is set,
 * the identity getters, the preview and played-audio accessors and the geofence checks read or
 * write that primary instead, so linked beacons share one identity and one played-audio value.
 * Distance, timestamp, direction and the pinged flag stay per instance.
 */
package com.cyvotro.skyrail.item_models;

import android.location.Location;
import android.util.Log;

import com.dd.plist.NSDictionary;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SiteBeacon implements Serializable {

    /**
     * Stored as text via String.valueOf, so numeric plist values such as majorId keep their
     * printed form.
     */
    private String uuid, majorId, minorId, beaconId, name;
    private String validZones, typeId, storeTargetId, internalId, primaryBeaconId;
    private String lastModifiedDate;
    private BeaconGeofencing beaconGeofencing;
    private String langConfig = "", previewUrl = "";
    private String direction;
    private boolean isDirectionBeacon;
    /**
     * Primary beacon this one stands in for; when non-null it takes over identity, preview, played
     * audio and geofence answers.
     */
    private SiteBeacon primaryBeaconSiteBeacon;
    private boolean previouslyPinged = false;
    public String playedAudio;
    /**
     * Per-instance ranging values set from outside; they are not forwarded to the primary.
     */
    private Double distance = 0.0;
    private long timestamp = 0;
    private static final long BEACON_RETENTION_TIME = 30000;

    public SiteBeacon(NSDictionary beaconDict) {
        previewUrl = "";
        lastModifiedDate = "";
        direction = "";
        playedAudio = "";


        // objectForKey gives null for an absent key, which String.valueOf turns into the text
        // "null" rather than failing.
        uuid = String.valueOf(beaconDict.objectForKey("uuid"));
        majorId = String.valueOf(beaconDict.objectForKey("majorId"));
        minorId = String.valueOf(beaconDict.objectForKey("minorId"));
        // Separated, so that major "11" and minor "2" differ from major "1" and minor "12". For
        // example, uuid "U", major "10" and minor "2" give "U:10:2".
        beaconId = uuid + ":" + majorId + ":" + minorId;
        name = String.valueOf(beaconDict.objectForKey("name"));

        validZones = String.valueOf(beaconDict.objectForKey("validZones"));

        typeId = String.valueOf(beaconDict.objectForKey("typeId"));
        storeTargetId = String.valueOf(beaconDict.objectForKey("storeTargetId"));
        internalId = String.valueOf(beaconDict.objectForKey("internalId"));
        primaryBeaconId = String.valueOf(beaconDict.objectForKey("primaryBeaconId"));
        // Geofencing exists only when langConfig is present; isGeofencingBeacon relies on it
        // staying null otherwise.
        if(beaconDict.containsKey("langConfig")) {
            langConfig = String.valueOf(beaconDict.get("langConfig"));
            beaconGeofencing = new BeaconGeofencing(langConfig);
        }
        // Without the key the field stays "", which isServerDateNewer treats as out of date.
        if (beaconDict.containsKey("lastModifiedDate")) {
            lastModifiedDate = String.valueOf(beaconDict.objectForKey("lastModifiedDate"));
        }
        // Any auxData containing "inbound" or "outbound" marks a direction beacon and is kept
        // whole, e.g. "east-inbound" gives direction "east-inbound"; other beacons keep direction
        // "", and a missing key gives "null", which matches neither.
        String auxData = String.valueOf(beaconDict.objectForKey("auxData"));
        isDirectionBeacon = (auxData.contains("inbound") || auxData.contains("outbound"));
        if(isDirectionBeacon)
            direction = auxData;
    }

    /**
     * Returns true when there is no local date or the local date is strictly earlier than
     * serverDate; equal dates, or either string failing to parse, give false. Both strings must
     * follow the English pattern of day name, month, day, time, zone, year.
     */
    public boolean isServerDateNewer(String serverDate) {
        if(getLastModifiedDate().isEmpty()){
            Log.e("catch", "catch" );
            return true;
        }
        // A new formatter per call, since SimpleDateFormat keeps parse state and is not
        // thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy", Locale.ENGLISH);
        Date formattedServerDate;
        try {
            formattedServerDate = formatter.parse(serverDate);
            Date formattedLastModDate = formatter.parse(getLastModifiedDate());

            if(formattedLastModDate.before(formattedServerDate))
            {
                Log.e("catch", "catch" );
                return true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks one level up only: a primary's own primary is not consulted here.
     */
    public boolean isGeofencingBeacon()
    {
        if (primaryBeaconSiteBeacon == null)
            return beaconGeofencing != null;
        return primaryBeaconSiteBeacon.beaconGeofencing != null;
    }

    /**
     * Needs isGeofencingBeacon() to be true, because it reads the geofence location and radius
     * without a null check. Returns true when the distance from Location.distanceTo is at most
     * getRadius(), so a device exactly on the edge counts as inside.
     */
    public boolean isInGeoRange(Location deviceLocation)
    {
        if (primaryBeaconSiteBeacon == null) {
            Location locationCoordinates = beaconGeofencing.getMyLocation();
            float distance = deviceLocation.distanceTo(locationCoordinates);
            if (distance <= beaconGeofencing.getRadius()) {
                return true;
            }
        } else {
            Location locationCoordinates = this.primaryBeaconSiteBeacon.beaconGeofencing.getMyLocation();
            float distance = deviceLocation.distanceTo(locationCoordinates);
            if (distance <= this.primaryBeaconSiteBeacon.beaconGeofencing.getRadius()) {
                return true;
            }
        }
        return false;
    }

    //GETTERS AND SETTERS

    public String getUuid() {
        // Each identity getter recurses through the primary chain, so a chain of primaries
        // resolves to the last beacon in it that has no primary.
        if (primaryBeaconSiteBeacon == null)
            return uuid;

        return primaryBeaconSiteBeacon.getUuid();
    }

    public String getMajorId() {
        if (primaryBeaconSiteBeacon == null)
            return majorId;

        return primaryBeaconSiteBeacon.getMajorId();
    }

    public String getMinorId() {
        if (primaryBeaconSiteBeacon == null)
            return minorId;

        return primaryBeaconSiteBeacon.getMinorId();
    }

    public String getBeaconId() {
        if (primaryBeaconSiteBeacon == null)
            return beaconId;

        return primaryBeaconSiteBeacon.getBeaconId();
    }

    public String getName() {
        if (primaryBeaconSiteBeacon == null)
            return name;

        return primaryBeaconSiteBeacon.getName();
    }

    public String getTypeId() {
        if (primaryBeaconSiteBeacon == null)
            return typeId;

        return primaryBeaconSiteBeacon.getTypeId();
    }

    public String getStoreTargetId() {
        if (primaryBeaconSiteBeacon == null)
            return storeTargetId;

        return primaryBeaconSiteBeacon.getStoreTargetId();
    }

    public String getInternalId() {
        if (primaryBeaconSiteBeacon == null)
            return internalId;

        return primaryBeaconSiteBeacon.getInternalId();
    }

    public String getPrimaryBeaconId() {
        if (primaryBeaconSiteBeacon == null)
            return primaryBeaconId;

        return primaryBeaconSiteBeacon.getPrimaryBeaconId();
    }

    public String getPreviewUrl() {

        if (primaryBeaconSiteBeacon == null)
            return previewUrl;

        return primaryBeaconSiteBeacon.getPreviewUrl();
    }

    /**
     * Writes go to the same beacon the getter reads from, so a secondary never holds its own
     * preview URL.
     */
    public void setPreviewUrl(String previewUrl) {

        if (primaryBeaconSiteBeacon == null)
            this.previewUrl = previewUrl;
        else
            primaryBeaconSiteBeacon.setPreviewUrl(previewUrl);
    }

    public String getLastModifiedDate() {
        if (primaryBeaconSiteBeacon == null)
            return lastModifiedDate;

        return primaryBeaconSiteBeacon.getLastModifiedDate();
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isDirectionBeacon()
    {
        return isDirectionBeacon;
    }
    public String getDirection()
    {
        return direction;
    }
    /**
     * Reads the primary's field directly, one level only, unlike the identity getters that
     * recurse.
     */
    public String getPlayedAudio() {
        if (primaryBeaconSiteBeacon == null)
            return playedAudio;

        return primaryBeaconSiteBeacon.playedAudio;
    }

    public void setPlayedAudio(String playedAudio) {
        if (primaryBeaconSiteBeacon == null)
            this.playedAudio = playedAudio;
        else
            primaryBeaconSiteBeacon.playedAudio = playedAudio;
    }

    /**
     * Like getPlayedAudio, acts on at most one level of primary; it stores "" rather than null,
     * matching the constructor default.
     */
    public void resetPlayedAudio() {
        if (primaryBeaconSiteBeacon == null)
            playedAudio = "";
        else
            primaryBeaconSiteBeacon.playedAudio = "";
    }

    /**
     * Per instance, not forwarded to the primary.
     */
    public boolean previouslyPinged() {
        return previouslyPinged;
    }

    public void setPreviouslyPinged(boolean previouslyPinged) {
        this.previouslyPinged = previouslyPinged;
    }
}
