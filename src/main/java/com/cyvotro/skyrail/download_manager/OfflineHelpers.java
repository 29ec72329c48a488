/*
 * Wraps the default SharedPreferences in typed save, read, check and remove helpers, and manages a
 * per-language data folder on external storage, with the keys and folder names shared as public
 * constants. Folders resolve to <external storage>/Skyrail/<app language><relative dir> and are
 * created on demand; when storage isn't mounted a toast is shown and null is returned, which
 * disableMediaScan and deleteRecursive tolerate. versionUpdateCleanup compares the stored
 * last-opened version with the current one and, on a change or a forced refresh, clears cached map
 * and sync keys and stored folders before recording the new version.
 */
package com.cyvotro.skyrail.download_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.language.LanguageHandler;

import java.io.File;
import java.io.IOException;

public class OfflineHelpers {

    /**
     * Holds the application context, so the helper keeps no reference to the Activity or other
     * short-lived context it was built with.
     */
    protected Context context;

    public static final String SHARED_PREF_DOWNLOAD_REQUEST_LIST = "downloadRequestList";
    public static final String SHARED_PREF_PREVIOUSLY_OPENED_VERSION = "previouslyOpenedVersion";
    public static final String SHARED_PREF_ITINERARY_ID = "itineraryID";
    public static final String SHARED_PREF_ITINERARY_CONFIG = "itineraryConfig";
    public static final String SHARED_PREF_ITINERARY_DATA = "itineraryData";
    public static final String SHARED_PREF_SYNCED = "synced";
    public static final String SHARED_PREF_UNSENT_STATS_DATA = "unsentStatsData";
    public static final String SHARED_PREF_INTRO_COMPLETE = "introComplete";
    public static final String SHARED_PREF_MAP_BACKBONE_LMD = "backboneLMD";
    public static final String SHARED_PREF_MAP_EVENTS_LMD = "eventsLMD";
    public static final String SHARED_PREF_MAP_LABELS_LMD = "labelsLMD";
    public static final String SHARED_PREF_MAP_LOCATIONS_LIST_LMD = "locationsListLMD";
    public static final String SHARED_PREF_MAP_ROUTING_LMD = "routingLMD";
    public static final String SHARED_PREF_MAP_STATIC_MARKERS_LMD = "staticMarkersLMD";
    public static final String SHARED_PREF_MAP_SKIP_MESSAGE = "skipMessage";
    public static final String SHARED_PREF_LOCATION_PERMISSION_GRANTED = "locationPermissionGranted";

    /**
     * Each folder name starts and ends with "/" because it is appended straight after the language
     * segment in getPublicDataFolder.
     */
    public static final String TOPIC_ELOCKER_OBJECTS_DIRECTORY = "/TopicObjects/";
    public static final String GEO_LOCATION_ELOCKER_OBJECTS_DIRECTORY = "/GeoLocationObjects/";
    public static final String SITE_TOPIC_OBJECTS_DIRECTORY = "/SiteTopics/";
    public static final String SITE_MAP_LOCATIONS_OBJECT_DIRECTORY = "/SiteMapLocationsObject/";
    public static final String MAP_ITEMS_LIST_OBJECT_DIRECTORY = "/MapItemsObject/";

    public static final String DOWNLOAD_IN_PROGRESS_PREF = "downloadInProgress";

    public static final String SITE_TOPIC_OBJECT_FILENAME = "siteTopicObjectsList";

    /**
     * Root folder under external storage; versionUpdateCleanup may delete it whole, all languages
     * included.
     */
    public static final String DIRECTORY = "Skyrail";


    public OfflineHelpers(Context context) {
        this.context = context.getApplicationContext();
    }


    public void saveStringToSharedPrefs(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes the change to disk synchronously before returning; the typed save
        // methods below follow the same pattern.
        editor.commit();
        editor.apply();
    }


    public String getStringFromSharedPrefs(String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }


    public void saveLongToSharedPrefs(String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
        editor.apply();
    }


    public long getLongFromSharedPrefs(String key, long defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(key, defaultValue);
    }


    /**
     * Returns true even when the stored value is of a different type from the one a later getter
     * asks for.
     */
    public Boolean checkIfKeyExistsInPrefs(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains(key);
    }


    /**
     * Only commit() is used here, so the removal is on disk before the method returns.
     */
    public void removeKeyFromPrefs(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public void saveBooleanToSharedPrefs(String key, Boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
        editor.apply();
    }

    public Boolean getBooleanFromSharedPrefs(String key, Boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }


    public void saveIntToSharedPrefs(String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
        editor.apply();
    }


    public int getIntFromSharedPrefs(String key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, defaultValue);
    }

    public void saveFloatToSharedPrefs(String key, float value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
        editor.apply();
    }


    /**
     * The int default is widened to float, so a missing key read with 0 yields 0.0f, the "never
     * opened" value versionUpdateCleanup tests for.
     */
    public float getFloatFromSharedPrefs(String key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat(key, defaultValue);
    }


    public File getTopicStorageDir() {
        // java.io.File collapses the doubled slash, so this resolves to the same folder as
        // SITE_TOPIC_OBJECTS_DIRECTORY.
        return getPublicDataFolder(context, "//SiteTopics/");
    }

    public File getTopicObjectStorageDir() {
        // Resolves to the same folder as TOPIC_ELOCKER_OBJECTS_DIRECTORY once File collapses the
        // doubled slash.
        return getPublicDataFolder(context, "//TopicObjects/");
    }

    public File getGeoLocationObjectStorageDir() {
        return getPublicDataFolder(context, GEO_LOCATION_ELOCKER_OBJECTS_DIRECTORY);
    }

    public File getSiteMapLocationsObjectStorageDir() {
        return getPublicDataFolder(context, SITE_MAP_LOCATIONS_OBJECT_DIRECTORY);
    }

    public File getMapItemsListObjectStorageDir() {
        return getPublicDataFolder(context, MAP_ITEMS_LIST_OBJECT_DIRECTORY);
    }


    /**
     * The context argument is used only for the toast; the language segment comes from
     * ApplicationGlobals' context, so with app language <lang> and "/MapData/" the result is
     * <external>/Skyrail/<lang>/MapData.
     */
    public static File getPublicDataFolder(Context context, String relativeDirectory) {

        File mediaData = null;
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {

            LanguageHandler languageHandler = new LanguageHandler();
            mediaData = new File(Environment.getExternalStorageDirectory(), DIRECTORY + "/" + languageHandler.getAppLanguage(ApplicationGlobals.getContext()) + relativeDirectory);

            if (!mediaData.isDirectory()) {
                // The result of mkdirs() is not checked, so the returned File may name a folder
                // that could not be created.
                mediaData.mkdirs();
            }

        } else {
            // in case storage is not mounted only simple toast will
            // pop up
            Toast.makeText(context, R.string.no_external_storage, Toast.LENGTH_LONG).show();
        }
        // Null exactly when external storage is not mounted.
        return mediaData;
    }

    /**
     * Same path as getPublicDataFolder, but nothing is created and no toast is shown; false when
     * storage isn't mounted.
     */
    public boolean checkPublicDataFolderExists(String relativeDirectory) {

        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {

            LanguageHandler languageHandler = new LanguageHandler();
            File mediaData = new File(Environment.getExternalStorageDirectory(), DIRECTORY + "/" + languageHandler.getAppLanguage(ApplicationGlobals.getContext()) + relativeDirectory);

            return mediaData.exists();
        }
        return false;
    }


    /**
     * Creates a .nomedia file in the data folder so its media files
     * are not shown in the Android Gallery.
     *
     * @param context of caller
     * @throws IOException
     */
    public void disableMediaScan(final Context context) throws IOException {

        // Without mounted storage there is no folder to hide.
        if (getPublicDataFolder(context, "") == null) {
            return;
        }

        // With an empty relative path the file lands in the language folder itself, and the
        // Android media scanner also skips that folder's subfolders.
        final File file = new File(getPublicDataFolder(context, "") + "/"
                + ".nomedia");

        if (!file.exists()) {

            final File location = getPublicDataFolder(context, "");
            final File fileMedia = new File(location.getAbsolutePath()
                    + "/.nomedia");
            // Any IOException from file creation propagates to the caller.
            fileMedia.createNewFile();

        }

    }


    /**
     * Deletes children first because File.delete() fails on a directory that is not empty. Delete
     * results are not checked. A null folder (storage not mounted) is left alone.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null)
            return;
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }


    /**
     * Cases: same version and no refresh only re-saves the version; a changed version or
     * refreshData clears keys and folders; an update from a recorded version to 1.11 also wipes
     * the whole Skyrail root.
     */
    public void versionUpdateCleanup(Context context, float versionNumber, boolean refreshData) {

        // A missing key reads as 0, so a first launch always counts as a version change; the exact
        // float comparison works because the same float values are saved and compared.
        if (refreshData || getFloatFromSharedPrefs(SHARED_PREF_PREVIOUSLY_OPENED_VERSION, 0) != versionNumber) {

            // Remove all stored files when an earlier version is updated to 1.11
            if (getFloatFromSharedPrefs(SHARED_PREF_PREVIOUSLY_OPENED_VERSION, 0) != 0
                    && versionNumber == 1.11f) {

                // Built directly rather than through getPublicDataFolder, so it covers every
                // language folder, not just the current one.
                File topicExplorerFiles = new File(Environment.getExternalStorageDirectory(), DIRECTORY);

                deleteRecursive(topicExplorerFiles);
            }

            // Forgets the stored map timestamps, the sync marker and unsent stats, so these are
            // treated as absent on the next read.
            removeKeyFromPrefs(SHARED_PREF_MAP_STATIC_MARKERS_LMD);
            removeKeyFromPrefs(SHARED_PREF_SYNCED);
            removeKeyFromPrefs(SHARED_PREF_UNSENT_STATS_DATA);
            removeKeyFromPrefs(SHARED_PREF_MAP_BACKBONE_LMD);
            removeKeyFromPrefs(SHARED_PREF_MAP_EVENTS_LMD);
            removeKeyFromPrefs(SHARED_PREF_MAP_LABELS_LMD);
            removeKeyFromPrefs(SHARED_PREF_MAP_LOCATIONS_LIST_LMD);
            removeKeyFromPrefs(SHARED_PREF_MAP_ROUTING_LMD);
            removeKeyFromPrefs(SHARED_PREF_MAP_STATIC_MARKERS_LMD);

            // These paths go through getPublicDataFolder, so only the current language's folders
            // are touched; each is created first and then deleted, and when storage is unmounted
            // each call shows a toast and deletes nothing.
            deleteRecursive(getPublicDataFolder(context, "/MapData/"));
            deleteRecursive(getPublicDataFolder(context, "/Capture/Favourites/"));

            deleteRecursive(getPublicDataFolder(context, TOPIC_ELOCKER_OBJECTS_DIRECTORY));
            deleteRecursive(getPublicDataFolder(context, GEO_LOCATION_ELOCKER_OBJECTS_DIRECTORY));


            // Re-save in preferences
            saveFloatToSharedPrefs(OfflineHelpers.SHARED_PREF_PREVIOUSLY_OPENED_VERSION, versionNumber);


        } else {
            // Rewrites the same value already stored.
            saveFloatToSharedPrefs(SHARED_PREF_PREVIOUSLY_OPENED_VERSION, versionNumber);
        }

    }


}
