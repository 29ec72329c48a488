/*
 * Decides from successive location fixes whether the traveller is heading toward a fixed start
 * point or a fixed end point. calculateDirection keeps the last accepted fix in static fields and
 * compares how the distances to both points changed. It switches the stored direction only after
 * directionChangeValidationNumber consecutive votes, and when it does, it resets played audio and
 * shown AR on every geolocation in MapData. All state is static, so the singleton, getters and
 * setters share one direction, counter and previous fix. DeploymentConfig.testingModeMap swaps in
 * a second pair of points and drops the minimum-movement check.
 */
package com.cyvotro.skyrail.gps_direction;

import android.location.Location;

import com.cyvotro.skyrail.deployment_config.DeploymentConfig;
import com.cyvotro.skyrail.item_models.GeoLocation;
import com.cyvotro.skyrail.item_models.MapData;

public class GPSDirection {
    private static final GPSDirection ourInstance = new GPSDirection();
    private static final String TAG = "GPSDirection";
    private static int bearingDegrees = 70;
    public static int minTravelDistanceTrigger = 7;
    /**
     * Counts consecutive fixes that disagree with the stored direction; it is reset to 0 whenever
     * a fix agrees.
     */
    private static int directionChangeCount = 0;

    private static int directionChangeValidationNumber = 2;

    private static double latStart = -16.81889;
    private static double longStart = 145.639011;
    private static double latEnd = -16.847809;
    private static double longEnd = 145.695024;
    private static double latStartTesting = 51.497562;
    private static double longStartTesting = -0.54122;
    private static double latEndTesting = 51.497515;
    private static double longEndTesting = -0.540479;

    /**
     * 0.0 in either coordinate means there is no previous fix yet, so that call only records the
     * fix.
     */
    private static double latPrev = 0.0;
    private static double longPrev = 0.0;


    private static int direction = 0;  //UNKNOWN

    public static final String DIRECTION_UNKNOWN_STRING = "direction_unknown";
    public static final String DIRECTION_START_STRING = "Kuranda";
    public static final String DIRECTION_END_STRING = "Smithfield";

    public static final int DIRECTION_UNKNOWN = 0;
    public static final int DIRECTION_START = 1;
    public static final int DIRECTION_END = 2;
    /**
     * Returned by calculateDirection but not stored by it, when the fix is the first one or too
     * close to the last accepted one.
     */
    public static final int DIRECTION_NOT_PROCESSED = 3;

    public static GPSDirection getInstance() {
        return ourInstance;
    }

    private GPSDirection() {
    }

    public int calculateDirection(Location currentLocation) {
        int calculatedDirection = DIRECTION_UNKNOWN;

        if (latPrev != 0.0 && longPrev != 0.0) {
            Location prevLocation = new Location("");
            prevLocation.setLatitude(latPrev);
            prevLocation.setLongitude(longPrev);

            if (!DeploymentConfig.testingModeMap) {
                // distanceTo is in metres. A short move returns early without updating the
                // previous fix, so small steps add up against the last accepted fix until they
                // pass the threshold.
                if (currentLocation.distanceTo(prevLocation) < minTravelDistanceTrigger) {
                    return DIRECTION_NOT_PROCESSED;
                }
            }
            Location startLocation = new Location("");
            Location endLocation = new Location("");

            if (DeploymentConfig.testingModeMap) {
                startLocation.setLatitude(latStartTesting);
                startLocation.setLongitude(longStartTesting);
                endLocation.setLatitude(latEndTesting);
                endLocation.setLongitude(longEndTesting);
            } else {
                startLocation.setLatitude(latStart);
                startLocation.setLongitude(longStart);
                endLocation.setLatitude(latEnd);
                endLocation.setLongitude(longEnd);
            }

            float prevDistanceToStart = prevLocation.distanceTo(startLocation);
            float currentDistanceToStart = currentLocation.distanceTo(startLocation);
            float prevDistanceToEnd = prevLocation.distanceTo(endLocation);
            float currentDistanceToEnd = currentLocation.distanceTo(endLocation);

            // The previous fix is replaced before the vote is judged, so every processed fix,
            // including an ambiguous one, becomes the reference for the next.
            updatePreviousLocation(currentLocation);

            // Both distances must move consistently. E.g. a previous fix 500 m from start and 3000
            // m from end, with a current fix at 480 and 3020, gives DIRECTION_START. If both
            // distances shrink or both grow, the fix is ambiguous.
            if (currentDistanceToStart < prevDistanceToStart && currentDistanceToEnd > prevDistanceToEnd) {  //travelling towards kuranda (start)
                calculatedDirection = DIRECTION_START;
            } else if (currentDistanceToEnd < prevDistanceToEnd && currentDistanceToStart > prevDistanceToStart) {  //travelling towards smithfield (end)
                calculatedDirection = DIRECTION_END;
            } else {  //travelling in unknown direction
                calculatedDirection = DIRECTION_UNKNOWN;
            }

            // An ambiguous fix leaves the counter and the stored direction untouched, so votes on
            // either side of it still count as consecutive.
            if (calculatedDirection == DIRECTION_UNKNOWN) {
                return DIRECTION_UNKNOWN;
            }
            //direction change process
            if (calculatedDirection == direction) {  //calculated direction same as previously recorded, just continue already
                directionChangeCount = 0;
            } else {  //if direction against previously recorded direction then validate before changing
                directionChangeCount++;
                // With the default of 2: if END is stored, one START vote makes the count 1 and
                // END is still returned. A second START in a row makes the count 2, switches to
                // START and resets every geolocation.
                if (directionChangeCount > (directionChangeValidationNumber - 1)) {  //if passed confirmation, change direction
                    direction = calculatedDirection;
                    directionChangeCount = 0;
                    //then reset all geolocations
                    for (GeoLocation geoLocation : MapData.geoLocationHashMap.values()) {
                        geoLocation.resetPlayedAudio();
                        geoLocation.resetShownAR();
                    }
                } else {
                    //still converging with new direction
                    if (direction == DIRECTION_UNKNOWN) {
                        //reset direction if unknown
                        directionChangeCount = 0;
                        // From the initial unknown state, the first vote is adopted at once,
                        // without resetting geolocations.
                        direction = calculatedDirection;
                    }
                }
            }
            return direction;
        } else {
            //first time process
            updatePreviousLocation(currentLocation);
            return DIRECTION_NOT_PROCESSED;
        }
    }

    private void updatePreviousLocation(Location currentLocation) {
        latPrev = currentLocation.getLatitude();
        longPrev = currentLocation.getLongitude();

    }

    /**
     * Computes the initial great-circle bearing from start to end: atan2 gives radians in -pi..pi,
     * which toBrng maps to 0..360 degrees.
     */
    private double getBearing(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        double deltaLongitude = toRad(endLongitude - startLongitude);
        startLatitude = toRad(startLatitude);
        endLatitude = toRad(endLatitude);
        double y = Math.sin(deltaLongitude) * Math.cos(endLatitude);
        double x = Math.cos(startLatitude) * Math.sin(endLatitude) - Math.sin(startLatitude) * Math.cos(endLatitude) * Math.cos(deltaLongitude);
        double bearingRad = Math.atan2(y, x);
        return toBrng(bearingRad);
    }

    private double toRad(double val) {
        return val * Math.PI / 180;
    }

    private double toBrng(double val) {
        double brng = toDeg(val);
        // Adding 360 before the modulo turns negative angles positive, e.g. -90 becomes 270, while
        // 90 stays 90.
        return (brng + 360) % 360;
    }

    private double toDeg(double val) {
        return val * 180 / Math.PI;
    }


    public static int getDirection() {
        return direction;
    }

    /**
     * Sets the shared static direction that calculateDirection compares later votes against; the
     * change counter is not reset.
     */
    public static void setDirection(int direction) {
        GPSDirection.direction = direction;
    }

    public static int getBearingDegrees() {
        return bearingDegrees;
    }

    public static void setBearingDegrees(int bearingDegrees) {
        GPSDirection.bearingDegrees = bearingDegrees;
    }

    public static int getMinTravelDistanceTrigger() {
        return minTravelDistanceTrigger;
    }

    /**
     * Applies only outside testing mode, and is compared with distances in metres.
     */
    public static void setMinTravelDistanceTrigger(int minTravelDistanceTrigger) {
        GPSDirection.minTravelDistanceTrigger = minTravelDistanceTrigger;
    }

    public static double getLatStart() {
        return latStart;
    }

    /**
     * The start and end setters change only the points used outside testing mode.
     */
    public static void setLatStart(double latStart) {
        GPSDirection.latStart = latStart;
    }

    public static double getLatEnd() {
        return latEnd;
    }

    public static void setLatEnd(double latEnd) {
        GPSDirection.latEnd = latEnd;
    }

    public static double getLongStart() {
        return longStart;
    }

    public static void setLongStart(double longStart) {
        GPSDirection.longStart = longStart;
    }

    public static double getLongEnd() {
        return longEnd;
    }

    public static void setLongEnd(double longEnd) {
        GPSDirection.longEnd = longEnd;
    }


    public static int getDirectionChangeValidationNumber() {
        return directionChangeValidationNumber;
    }

    public static void setDirectionChangeValidationNumber(int directionChangeValidationNumber) {
        GPSDirection.directionChangeValidationNumber = directionChangeValidationNumber;
    }

    /**
     * Any value other than DIRECTION_START or DIRECTION_END maps to DIRECTION_UNKNOWN_STRING,
     * including DIRECTION_NOT_PROCESSED if it is set through setDirection.
     */
    public static String getDirectionTravellingString() {
        String stringDirection = "";
        if (direction == DIRECTION_START) {
            stringDirection = DIRECTION_START_STRING;
        } else if (direction == DIRECTION_END) {
            stringDirection = DIRECTION_END_STRING;
        } else {
            stringDirection = DIRECTION_UNKNOWN_STRING;
        }
        return stringDirection;
    }


}
