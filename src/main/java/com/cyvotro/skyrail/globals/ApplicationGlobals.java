/*
 * Holds app-wide state and helpers in the Android Application object. On creation it stores itself
 * in a static field, so getInstance and getContext serve callers that have no Context, and it
 * hands itself to NavDrawerBaseActivity. Shared lists, such as the download request queue, map
 * items and nearby locations and beacons, are public fields that other components read and change
 * directly. The helpers cover connectivity checks, date and byte-size formatting, recursive
 * deletion, plist extraction from XML responses, and mapping file names to icon drawables through
 * extension arrays in resources. checkEndsWithInStringArray is the suffix test those extension
 * checks share.
 */
package com.cyvotro.skyrail.globals;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.GeoLocation;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.item_models.SiteBeacon;
import com.cyvotro.skyrail.item_models.SiteTopic;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationGlobals extends Application {
    public static MapData mapData;
    public ArrayList<SiteTopic> siteTopicList;
    // The sync's task adds to it while the download receiver removes from it.
    public CopyOnWriteArrayList<String> downloadRequestList = new CopyOnWriteArrayList<String>();
    public ArrayList<ElockerItem> mapItemsList = new ArrayList<ElockerItem>();
    public ArrayList<GeoLocation> nearMeNowGeoList = new ArrayList<GeoLocation>();
    public ArrayList<SiteBeacon> nearMeNowBeaconsList = new ArrayList<SiteBeacon>();
    public boolean beaconSupportEnabled = false;
    public boolean openingNewActivity = false;

    /**
     * Set in onCreate, so getInstance and getContext return null until the Application has been
     * created.
     */
    private static ApplicationGlobals mInstance;
    public String directionTravelling = "";

    /**
     * The static instance and the nav drawer's reference are set before super.onCreate, so
     * anything reached during that call already sees this object.
     */
    public void onCreate() {
        mInstance = this;
        NavDrawerBaseActivity.appglobals = this;
        super.onCreate();

    }

    public static ApplicationGlobals getInstance() {
        return mInstance;
    }

    /**
     * Returns the Application itself, a Context that lives as long as the process rather than as
     * long as one screen.
     */
    public static Context getContext() {
        return mInstance;
    }

    public void resetAllBeaconPlayedAudio() {
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which reports offline; a
     * network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Lowercases only for the suffix test; the returned name keeps its original case and loses
     * everything from the last '.' on, e.g. "Guide.PDF" becomes "Guide" when an entry of
     * allExtensions matches its lowercased end.
     */
    public String checkAndTrimExtension(String filename) {
        // check whether the name ends with a known extension
        if (checkEndsWithInStringArray(filename.toLowerCase(), getResources().getStringArray(R.array.allExtensions))) {
            // trim extension
            return filename.substring(0, filename.lastIndexOf("."));
        }
        // return filename unchanged
        return filename;

    }

    /**
     * Parses the string as epoch milliseconds and formats it in the default locale with a long
     * date and short time. Non-numeric input throws NumberFormatException, a subclass of
     * IllegalArgumentException, so it is caught here and an empty string is returned.
     */
    public String FormatDateFromLong(String dateLongToFormat){
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        String reportDate = "";
        try {
            reportDate = df.format(Long.parseLong(dateLongToFormat));
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    return reportDate;
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete removes a
     * directory only when it is empty. The results of delete are ignored.
     */
    public void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }


    /**
     * Uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
     */
    public void showProgress(final View displayView, final boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        displayView.setVisibility(visibility);

    }

    /**
     * Picks the largest unit power not above the value, since exp is the floor of log base unit of
     * bytes. E.g. 1536 with si false gives unit 1024, exp 1, prefix "K" and "1.5 KB"; with si true
     * it gives "1.5 kB". Values below one unit are printed as whole bytes, and the prefix string
     * covers exponents 1 to 6.
     */
    public String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " bytes";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }


    /**
     * The +8 is the length of "</plist>", so the closing tag is kept; the result runs from the
     * first "<plist" to the last closing tag. If no "<plist" occurs, indexOf gives -1 and
     * substring throws.
     */
    public String GetRawPListFromXMLResponse(String rawResponse) {
        //get substring of response
        // "<plist" finds both "<plist>" and "<plist version=\"1.0\">".
        return rawResponse.substring(rawResponse.indexOf("<plist"), rawResponse.lastIndexOf("</plist>") + 8);
    }

    /**
     * Same extraction as GetRawPListFromXMLResponse, but it matches the two opening forms exactly.
     * Any other opening tag falls to the second branch, where a missing match makes substring
     * throw.
     */
    public String GetWeblocDictFromXMLResponse(String rawResponse) {
        //get substring of weblocs dict value
        //case 1 - <plist>
        //case 2 - <plist version="1.0">
        String substring = "";
        if (rawResponse.contains("<plist>")) {
            substring = rawResponse.substring(rawResponse.indexOf("<plist>"), rawResponse.lastIndexOf("</plist>") + 8);
        } else {
            substring = rawResponse.substring(rawResponse.indexOf("<plist version=\"1.0\">"), rawResponse.lastIndexOf("</plist>") + 8);
        }
        return substring;
    }

    /**
     * Tests the lowercased name against each resource array in turn, and the first match wins, so
     * the order of the checks decides names that match more than one list. Web text and webloc
     * endings share the web icon. getIdentifier returns 0 when the drawable name does not exist,
     * so 0 can reach callers.
     */
    public int getIconTypeResourceID(String fileString) {
        int iconResourceID = 0;
        if (checkEndsWithInStringArray(fileString.toLowerCase(), getResources().getStringArray(R.array.fileEndingImage))) {
            iconResourceID = getResources().getIdentifier("icon_image", "drawable", getPackageName());
        } else if (checkEndsWithInStringArray(fileString.toLowerCase(), getResources().getStringArray(R.array.fileEndingWebText))) {
            iconResourceID = getResources().getIdentifier("icon_web", "drawable", getPackageName());
        } else if (checkEndsWithInStringArray(fileString.toLowerCase(), getResources().getStringArray(R.array.fileEndingWebloc))) {
            iconResourceID = getResources().getIdentifier("icon_web", "drawable", getPackageName());
        } else if (checkEndsWithInStringArray(fileString.toLowerCase(), getResources().getStringArray(R.array.fileEndingCompressed))) {
            iconResourceID = getResources().getIdentifier("icon_compressed", "drawable", getPackageName());
        } else if (checkEndsWithInStringArray(fileString.toLowerCase(), getResources().getStringArray(R.array.fileEndingAudio))) {
            iconResourceID = getResources().getIdentifier("icon_audio", "drawable", getPackageName());
        } else if (checkEndsWithInStringArray(fileString.toLowerCase(), getResources().getStringArray(R.array.fileEndingVideo))) {
            iconResourceID = getResources().getIdentifier("icon_video", "drawable", getPackageName());
        } else if (checkEndsWithInStringArray(fileString.toLowerCase(), getResources().getStringArray(R.array.fileEndingDoc))) {
            iconResourceID = getResources().getIdentifier("icon_document", "drawable", getPackageName());
        } else if (checkEndsWithInStringArray(fileString.toLowerCase(), getResources().getStringArray(R.array.fileEndingSpreadsheet))) {
            iconResourceID = getResources().getIdentifier("icon_spreadsheet", "drawable", getPackageName());
        } else if (checkEndsWithInStringArray(fileString.toLowerCase(), getResources().getStringArray(R.array.fileEndingPDF))) {
            iconResourceID = getResources().getIdentifier("icon_pdf", "drawable", getPackageName());
        } else if (checkEndsWithInStringArray(fileString.toLowerCase(), getResources().getStringArray(R.array.fileEndingFavourite))) {
            iconResourceID = getResources().getIdentifier("pathways_filter_favourite", "drawable", getPackageName());
        } else {
            iconResourceID = getResources().getIdentifier("icon_unknown", "drawable", getPackageName());
        }
        return iconResourceID;
    }


    /**
     * Returns true on the first entry that checkItem ends with, and false for an empty array. The
     * test is case-sensitive, so callers pass lowercased names.
     */
    public boolean checkEndsWithInStringArray(String checkItem, String[] fileArray) {
        boolean result = false;
        for (String item : fileArray) {
            if (checkItem.endsWith(item)) {
                result = true;
                break;
            }
        }
        return result;
    }



}
