package com.cyvotro.skyrail.item_models;

import android.os.Environment;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents an Itinerary instance
 * <p>
 *     Only important Itinerary-specific data items are stored here
 * </p>
 */

public class ItineraryData {

    private static final String TAG = "ItineraryData";

    public static final String ITINERARY_DATA_DIRECTORY = "/ItineraryData/";
    public static final String ITINERARY_FILENAME = "itinerary_json.js";

    //Geolocation distance constants
    public static int ITINERARY_LOCATION_FAR_DISTANCE = 170;
    public static int ITINERARY_LOCATION_NEAR_DISTANCE = 25;
    public static int ITINERARY_LOCATION_IMMEDIATE_DISTANCE = 20;

    //Extras
    public static final String INTENT_EXTRA_ITINERARY_ITEM_TYPE = "itemType";
    public static final String INTENT_EXTRA_ITINERARY_ID = "itineraryMapID";
    public static final String INTENT_EXTRA_ITINERARY_IS_ITINERARY_ITEM = "isItineraryItem";
    public static final String INTENT_EXTRA_ITINERARY_ITEM_TITLE= "itemTitle";
    public static final String INTENT_EXTRA_ITINERARY_ITEM_TIME= "itemTime";
    public static final String INTENT_EXTRA_ITINERARY_ITEM_TIME_TYPE= "itemTimeType";
    public static final String INTENT_EXTRA_ITINERARY_ITEM_COORDS= "itemCoords";

    //ATTRIBUTES
    private String itineraryLMD = "";
    private String itineraryUrl = "";

    /**
     * Only the "objects" array of the dictionary is looked up; the itinerary LMD and URL fields
     * keep their empty defaults.
     */
    public ItineraryData(NSDictionary itineraryDict) {
        NSArray siteMapsArray = (NSArray)itineraryDict.objectForKey("objects");
    }


    /**
     * Get the directory for the itinerary data files
     * -- Create this folder if not exists
     */
    public static File getItineraryDataFolder() {
        // Returns null when external storage is not mounted, so callers must handle a null folder.
        File dir = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Resolves to <external storage>/Skyrail/ItineraryData/; the directory constant
            // already carries both slashes.
            dir = new File(Environment.getExternalStorageDirectory(), "Skyrail" + ITINERARY_DATA_DIRECTORY);
            if (!dir.isDirectory()) {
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
            // English locale so day and month names parse the same whatever the device language
            // is; both strings must use this exact pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
            try {
                // A null stored date throws before this point, since isEmpty() is called on it.
                Date serverDate = sdf.parse(dateFromServerString);
                Date storedDate = sdf.parse(dateStoredInContent);

                // Strictly before: equal timestamps give false, so an unchanged file is not
                // fetched again.
                if (storedDate.before(serverDate)) {
                    isServerNewer = true;
                }
            } catch (ParseException e) {
                // If either string fails to parse, the result stays false and no download is
                // triggered.
                e.printStackTrace();
            }
        }
        return isServerNewer;
    }


    /**
     * Read a file from the itinerary data folder
     * @return
     */
    public static String readFileAsString(String filePath) {
        //Read text from file
        StringBuilder text = new StringBuilder();

        try {
            // The path is taken relative to the itinerary data folder, not the working directory.
            FileInputStream fileInputStream  = new FileInputStream(new File(getItineraryDataFolder(), filePath));
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line;

            while ((line = br.readLine()) != null) {
                // readLine() drops line terminators, so the returned text has no line breaks.
                text.append(line);
            }
            fileInputStream.close();
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        }
        catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }

        // Returns an empty string when the file is missing, or whatever was read before an IO
        // error.
        return text.toString();
    }


}
