/*
 * Holds the last-modified stamp and download URL of six map data files for the map whose mapId
 * equals MAP_ID, read once from a descriptor dictionary. Static helpers work around those files:
 * getMapDataFolder resolves the folder that readFileAsString reads from, and isServerDateNewer
 * decides from a stored and a server LMD whether a file needs fetching. loadStaticMarkersFromFile
 * parses the static markers file into the shared geoLocationHashMap. The save and load pairs move
 * siteMapLocationsList and MapActivity.mapItemsList to and from files with Java serialization, so
 * a load finds data only after a matching save has run.
 */
package com.cyvotro.skyrail.item_models;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.cyvotro.skyrail.MapActivity;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a map instance, that contains all associated map data files
 * <p>
 *     Only important map-specific data items are stored here
 * </p>
 */
public class MapData {

    /**
     * Used by the marker loader; readFileAsString logs under its own literal tag instead.
     */
    private static final String TAG = "MapData";

    // The current map's ID
    public static final int MAP_ID = 5;

    /**
     * Appended to "Skyrail" under the external storage root, so the folder becomes
     * <root>/Skyrail/MapData/.
     */
    public static final String MAP_DATA_DIRECTORY = "/MapData/";

    // Last modified dates and URLs of the map data files
    private String backboneLMD = "";
    /**
     * Each LMD and URL stays "" unless the constructor meets the entry for MAP_ID, and an empty
     * LMD makes isServerDateNewer return true.
     */
    private String backboneUrl = "";
    private String eventsLMD = "";
    private String eventsUrl = "";
    private String labelsLMD = "";
    private String labelsUrl = "";
    private String locationsListLMD = "";
    private String locationsListUrl = "";
    private String routingLMD = "";
    private String routingUrl = "";
    private String staticMarkersLMD = "";
    private String staticMarkersUrl = "";


    /**
     * These names serve both as keys in the descriptor's "dataFiles" dictionary and, for static
     * markers, as the file name read from the map data folder.
     */
    public static final String BACKBONE_FILENAME = "backbone_json.js";
    public static final String EVENTS_FILENAME = "events_json.js";
    public static final String LABELS_FILENAME = "labels_json.js";
    public static final String LOCATIONS_LIST_FILENAME = "locations_list_def.js";
    public static final String ROUTING_FILENAME = "routing_json.js";
    public static final String STATIC_MARKERS_FILENAME = "static_markers_json.js";

    //Geolocation distance constants
    public static int MAP_LOCATION_FAR_DISTANCE = 170;
    public static int MAP_LOCATION_NEAR_DISTANCE = 25;
    public static int MAP_LOCATION_IMMEDIATE_DISTANCE = 20;

    // === GEOLOCATION ATTRIBUTES ===
    public static HashMap<Integer, MapLocation> siteMapLocationsList = new HashMap<>();
    public static HashMap<Integer, GeoLocation> geoLocationNMNList = new HashMap<>();
    /**
     * Keyed by the text of each marker's location id; loadStaticMarkersFromFile adds to it without
     * clearing, so a reload overwrites equal ids and keeps the rest.
     */
    public static HashMap<String, GeoLocation> geoLocationHashMap = new HashMap<>();

    //Extras for Intents
    public static final String INTENT_EXTRA_SHOW_ON_MAP_ID = "showOnMapID";
    public static final String INTENT_EXTRA_SHOW_ON_MAP_STATIC_MARKER_ID = "showOnMapStaticMarkerID";
    public static final String INTENT_EXTRA_TOUR_MODE = "tourMode";
    public static final String INTENT_EXTRA_TOUR_MODE_GET_DIRECTIONS = "tourModeGetDirections";
    public static final String INTENT_EXTRA_FIND_ON_MAP = "findOnMap";


    /**
     * Every entry in "objects" needs a numeric mapId, or parseInt throws NumberFormatException. If
     * several entries carry MAP_ID, the last one's values win. If none does, every field keeps "".
     */
    public MapData(NSDictionary mapDict) {
        // Extract data for the current map
        NSArray mapsArray = (NSArray)mapDict.objectForKey("objects");
        // The counter runs from 1 to count and indexes i-1, so each entry from 0 to count-1 is
        // read once.
        for (int i = 1; i <= mapsArray.count(); i++) {
            NSDictionary mapItem = (NSDictionary)mapsArray.objectAtIndex(i-1);
            int mapId = Integer.parseInt(String.valueOf(mapItem.get("mapId")));
            if (mapId == MAP_ID) {
                NSDictionary dataFilesDict = (NSDictionary)mapItem.getHashMap().get("dataFiles");
                // A file key missing from dataFiles makes the cast yield null and the following
                // get throw NullPointerException. A missing "lmd" or "url" key instead gives the
                // text "null".
                backboneLMD = String.valueOf(((NSDictionary) dataFilesDict.get(BACKBONE_FILENAME)).get("lmd"));
                backboneUrl = String.valueOf(((NSDictionary) dataFilesDict.get(BACKBONE_FILENAME)).get("url"));
                eventsLMD = String.valueOf(((NSDictionary) dataFilesDict.get(EVENTS_FILENAME)).get("lmd"));
                eventsUrl = String.valueOf(((NSDictionary) dataFilesDict.get(EVENTS_FILENAME)).get("url"));
                labelsLMD = String.valueOf(((NSDictionary) dataFilesDict.get(LABELS_FILENAME)).get("lmd"));
                labelsUrl = String.valueOf(((NSDictionary) dataFilesDict.get(LABELS_FILENAME)).get("url"));
                locationsListLMD = String.valueOf(((NSDictionary) dataFilesDict.get(LOCATIONS_LIST_FILENAME)).get("lmd"));
                locationsListUrl = String.valueOf(((NSDictionary) dataFilesDict.get(LOCATIONS_LIST_FILENAME)).get("url"));
                routingLMD = String.valueOf(((NSDictionary) dataFilesDict.get(ROUTING_FILENAME)).get("lmd"));
                routingUrl = String.valueOf(((NSDictionary) dataFilesDict.get(ROUTING_FILENAME)).get("url"));
                staticMarkersLMD = String.valueOf(((NSDictionary) dataFilesDict.get(STATIC_MARKERS_FILENAME)).get("lmd"));
                staticMarkersUrl = String.valueOf(((NSDictionary) dataFilesDict.get(STATIC_MARKERS_FILENAME)).get("url"));
            }
        }
    }



    /**
     * Get the directory for the map data files
     * -- Create this folder if not exists
     */
    public static File getMapDataFolder() {
        // Returns null when external storage is not mounted. A null parent then makes new
        // File(null, name) resolve the name as a relative path.
        File dir = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory(), "Skyrail" + MAP_DATA_DIRECTORY);
            if (!dir.isDirectory()) {
                // The result of mkdirs is not checked. If creation fails the File is still
                // returned, and later reads end in FileNotFoundException.
                dir.mkdirs();
            }
        }
        return dir;
    }


    /**
     * Is the date passed in stored on the server newer than the one stored?
     *
     * @param dateStoredInContent
     * @param dateFromServerString
     * @return
     */
    public static boolean isServerDateNewer(String dateStoredInContent, String dateFromServerString) {
        // Set default result to false
        boolean isServerNewer = false;
        // Get current timestamp value stored
        if (dateStoredInContent.isEmpty()) {
            // If there is no timestamp stored we have not downloaded this file
            // before. Therefore we need it!
            isServerNewer = true;
        } else {
            // The pattern expects an English day name, month name, day, time, zone and year
            // separated by spaces, and both strings must follow it.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
            try {
                Date serverDate = sdf.parse(dateFromServerString);
                Date storedDate = sdf.parse(dateStoredInContent);

                // Equal dates give false. If either string fails to parse, the stack trace is
                // printed and false is returned, so an unreadable date never asks for a download,
                // while an empty stored date always does. A null stored date throws at isEmpty.
                if (storedDate.before(serverDate)) {
                    isServerNewer = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return isServerNewer;
    }


    /**
     * Read a map data file from storage
     * @return
     */
    public static String readFileAsString(String filePath) {
        //Read text from file
        StringBuilder text = new StringBuilder();

        // Try-with-resources closes the stream on every path. A file missing from the folder is
        // logged and gives an empty string, and an I/O error mid-read returns the text read so
        // far.
        try (FileInputStream fileInputStream  = new FileInputStream(new File(getMapDataFolder(), filePath))) {
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line;

            // readLine drops line terminators, so "a\nb" comes back as "ab". This is harmless for
            // the JSON parsing that follows.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            fileInputStream.close();
        }
        catch (FileNotFoundException e) {
            // The reader uses the platform default charset, so the files must be in that encoding
            // for non-ASCII text to come through intact.
            Log.e("Map activity", "File not found: " + e.toString());
        }
        catch (IOException e) {
            Log.e("Map activity", "Can not read file: " + e.toString());
        }

        return text.toString();
    }


    //==================== FILE LOADERS ===================



    /**
     * Creates the HashMap for static markers data
     * -- This is the static marker HashMap
     */
    public static void loadStaticMarkersFromFile() {
        // Get file content
        String jsonText = MapData.readFileAsString(MapData.STATIC_MARKERS_FILENAME);
        try {
            //Extract JSON text
            jsonText = jsonText.substring(jsonText.indexOf("=") + 1, jsonText.lastIndexOf(";"));
            JSONObject staticMarkersJsonObject = new JSONObject(jsonText);

            Iterator<String> staticItemsIterator = staticMarkersJsonObject.keys();

            while (staticItemsIterator.hasNext()) {
                String imageKey = staticItemsIterator.next();
                try {
                    // Each top-level value must be a JSON object. A non-object throws
                    // ClassCastException, which this catch does not handle, so the outer catch
                    // ends the loop and skips the remaining keys.
                    JSONObject staticItem = (JSONObject) staticMarkersJsonObject.get(imageKey);
                    GeoLocation newStaticItem = new GeoLocation(staticItem);
                    // The key comes from the marker's own location id, not from the JSON key
                    // imageKey, so two markers with the same id keep only the later one.
                    geoLocationHashMap.put(String.valueOf(newStaticItem.getLocation_id()), newStaticItem);

                } catch (JSONException e) {
                    // A JSONException skips only the current item, and the loop goes on with the
                    // next key.
                    Log.e(TAG, "Something went wrong with JSON parsing");
                }

            }
        } catch (Throwable t) {
            // Catching Throwable means any failure in extraction or parsing leaves the map as it
            // was and only logs, so callers get no error signal.
            Log.e(TAG, "Could not parse malformed JSON");
        }

    }


    /**
     * Save the geolocation HashMap to internal storage
     */
    public static void saveSiteMapLocationsList(Context context) {
        // OfflineHelpers supplies the directory. The file name "siteMapLocations" must match the
        // one used in loadSiteMapLocationsList.
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File directory = offlineHelpers.getSiteMapLocationsObjectStorageDir();
        File file = new File(directory, "siteMapLocations");
        try (FileOutputStream fout = new FileOutputStream(file)) {
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            // Writes the whole map in one object, replacing any earlier file. Every value must be
            // Serializable, or the resulting IOException is only printed.
            oos.writeObject(siteMapLocationsList);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Load the geolocation HashMap from internal storage
     */
    @SuppressWarnings("unchecked")
    public static void loadSiteMapLocationsList(Context context) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File directory = offlineHelpers.getSiteMapLocationsObjectStorageDir();
        File file = new File(directory, "siteMapLocations");
        // A missing file raises FileNotFoundException, which the IOException catch handles, so the
        // current list stays as it is.
        try (FileInputStream fin = new FileInputStream(file)) {
            ObjectInputStream ois = new ObjectInputStream(fin);
            Object o = ois.readObject();
            ois.close();
            if (o != null) {
                // Only a HashMap replaces the list. Its key and value types are not checked at run
                // time, so wrong contents would surface later as ClassCastException where entries
                // are used.
                if (o instanceof HashMap) {
                    siteMapLocationsList = (HashMap<Integer, MapLocation>) o;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Save the map items (POIs) List to internal storage
     */
    public static void saveMapItemsList(Context context) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File directory = offlineHelpers.getMapItemsListObjectStorageDir();
        // Shares its file name with loadMapItemsList but uses a different directory from the site
        // map locations.
        File file = new File(directory, "mapItemsList");
        try (FileOutputStream fout = new FileOutputStream(file)) {
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            // The list and every item in it must be Serializable for the write to succeed.
            // Otherwise the IOException is only printed.
            oos.writeObject(MapActivity.mapItemsList);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Load the map items (POIs) List from internal storage
     */
    @SuppressWarnings("unchecked")
    public static void loadMapItemsList(Context context) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File directory = offlineHelpers.getMapItemsListObjectStorageDir();
        File file = new File(directory, "mapItemsList");
        try (FileInputStream fin = new FileInputStream(file)) {
            ObjectInputStream ois = new ObjectInputStream(fin);
            Object o = ois.readObject();
            ois.close();
            if (o != null) {
                // Replaces MapActivity.mapItemsList only with an ArrayList. A missing or
                // unreadable file leaves the existing list untouched.
                if (o instanceof ArrayList) {
                    MapActivity.mapItemsList = (ArrayList) o;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    //===================== GETTERS & SETTERS =========================

    public String getBackboneLMD() {
        return backboneLMD;
    }

    /**
     * The URL is copied as text from the descriptor and is "" when no entry matched MAP_ID.
     */
    public String getBackboneUrl() {
        return backboneUrl;
    }

    public String getEventsLMD() {
        return eventsLMD;
    }

    public String getEventsUrl() {
        return eventsUrl;
    }

    public String getLabelsLMD() {
        return labelsLMD;
    }

    public String getLabelsUrl() {
        return labelsUrl;
    }

    public String getLocationsListLMD() {
        return locationsListLMD;
    }

    public String getLocationsListUrl() {
        return locationsListUrl;
    }

    public String getRoutingLMD() {
        return routingLMD;
    }

    public String getRoutingUrl() {
        return routingUrl;
    }

    public String getStaticMarkersLMD() {
        return staticMarkersLMD;
    }

    public String getStaticMarkersUrl() {
        return staticMarkersUrl;
    }


}
