/*
 * Models one pinboard item parsed from a property-list dictionary and works out where its
 * downloaded files sit on external storage. The constructor fills the plain fields, the strips,
 * the template data, the locations, the tags and the rank; the caption, video and AR lookups later
 * walk the strips built there. compareTo sorts lists of items: events by start time, ranked items
 * in ascending order ahead of unranked ones, and unranked items newest pin first. Local paths join
 * the remote folder to the cleaned display name under a language folder, and resolveInsideBase
 * returns null for any path outside that folder, so the file getters can return null.
 * setMyGeoLocation matches the item's map locations against the shared MapData table only once.
 */
package com.cyvotro.skyrail.item_models;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.gps_direction.GPSDirection;
import com.cyvotro.skyrail.language.LanguageHandler;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ElockerItem implements Serializable, Comparable<ElockerItem>
{

    private static final String DIRECTION_INBOUND = "inbound";
    private static final String DIRECTION_OUTBOUND = "outbound";
    /**
     * Of these two tags, the constructor keeps only one in direction, and north wins when both are
     * present.
     */
    private static final String DIRECTION_TAG_NORTH = "direction_north";
    private static final String DIRECTION_TAG_SOUTH = "direction_south";
    public static final String DIRECTION_TAG_KURANDA = "Kuranda";
    public static final String DIRECTION_TAG_SMITHFIELD = "Smithfield";
    private String name = "";
    private String previewUrl = "";
    private String fileViewUrl = "";
    private String thumbnailUrl = "";
    private String remoteFilePath = "";
    private boolean isFolder;
    private boolean isEventItem = false;
    private int objectReferenceId;

    /**
     * 0 means unranked, and compareTo puts unranked items after every ranked one.
     */
    private int rank = 0;

    private String lastModified = "";
    /**
     * Stays 0 unless the outer dictionary has datePinned; only used to order unranked items.
     */
    private Long datePinned = Long.valueOf(0);
    private boolean isLocationId = false;
    private String direction = "";
    private List<String> tagsList = new ArrayList<>();
    private int parentGeoLocationId = 0;
    /**
     * Set as soon as setMyGeoLocation first runs, so that method searches once even if nothing
     * matched.
     */
    private boolean geoLocationChecked = false;


    private List<PinboardItemStrip> stripItemsList = new ArrayList<>();

    /** Map locations of this pinboard item, used to find its GeoLocation */
    public ArrayList<MapLocation> mapLocationArrayList = new ArrayList<>();

    public ArrayList<ElockerItem> topicIdLinkItems = new ArrayList<>();

    public EventTemplateData eventTemplateData;
    public TemplateData templateData;
    public LocationData locationData;
    public SiteBeacon myBeacon;
    public GeoLocation myGeoLocation;

    private int parentTopicId;

    private String localThumbnailFileLocation;

    public static final String CAPTION_TYPE_VTT = ".vtt";
    public static final String CAPTION_TYPE_SRT = ".srt";

    public ElockerItem() {

    }

    /**
     * Accepts either a wrapper whose "eLockerItem" key holds the item or the item dictionary
     * itself. datePinned, locations, locationId, tags and rank are always read from the outer
     * argument, and the rest from the inner dictionary.
     */
    public ElockerItem(NSDictionary elockerItemDictionary)
    {
        NSDictionary eLockerDictionary;

        if (elockerItemDictionary.getHashMap().get("eLockerItem") != null) { // Get dictionary from another level
            eLockerDictionary = (NSDictionary) elockerItemDictionary.getHashMap().get("eLockerItem");
        }
        else { // Else get straight from ancestor dictionary
            eLockerDictionary = elockerItemDictionary;
        }

        // String.valueOf on a missing key gives the text "null" rather than failing, so absent
        // string fields become "null".
        this.name = String.valueOf(eLockerDictionary.objectForKey("name"));

        if(eLockerDictionary.containsKey("previewUrl")) {
            this.previewUrl = String.valueOf(eLockerDictionary.objectForKey("previewUrl"));
        }

        this.fileViewUrl = String.valueOf(eLockerDictionary.objectForKey("fileViewUrl"));
        this.thumbnailUrl = String.valueOf(eLockerDictionary.objectForKey("thumbnailUrl"));
        this.remoteFilePath = String.valueOf(eLockerDictionary.objectForKey("remoteFilePath"));
        // A missing key parses as false, because Boolean.parseBoolean("null") is false.
        this.isFolder = Boolean.parseBoolean(String.valueOf(eLockerDictionary.get("isFolder")));
        this.isEventItem = Boolean.parseBoolean(String.valueOf(eLockerDictionary.get("isEvent")));
        // objectReferenceId is required: a missing or non-numeric value makes parseInt throw
        // NumberFormatException and aborts construction.
        this.objectReferenceId = Integer.parseInt(String.valueOf(eLockerDictionary.get("objectReferenceId")));
        this.lastModified = String.valueOf(eLockerDictionary.get("lastModified"));

        if (elockerItemDictionary.getHashMap().containsKey("datePinned"))
        {
            this.datePinned = Long.parseLong(String.valueOf(elockerItemDictionary.getHashMap().get("datePinned")));
        }

        NSArray itemArray = (NSArray)eLockerDictionary.getHashMap().get("childItems");
        if (itemArray != null)
        {
            // Indices run from 1 to count and are shifted down by one, so every child from index 0
            // to count-1 is visited.
            for (int i = 1; i <= itemArray.count(); i++) // Loop through all the strip items
            {
                NSDictionary thisItem = (NSDictionary)itemArray.objectAtIndex(i-1);

                if (thisItem.containsKey("childItems")) { // Only entries with children are strips
                    stripItemsList.add(new PinboardItemStrip(thisItem));
                }
            }
        }

        itemArray = (NSArray) eLockerDictionary.getHashMap().get("templateData");
        // isEventItem was parsed above, so it decides here which of the two template fields gets
        // filled; the other stays null.
        if (itemArray != null) {
            if (isEventItem) {
                eventTemplateData = new EventTemplateData(itemArray);
            }
            else {
                templateData = new TemplateData((itemArray));
            }
        }

        itemArray = (NSArray) elockerItemDictionary.getHashMap().get("locations");
        if (itemArray != null) {
            locationData = new LocationData((itemArray));

            // The explicit locationId overrides whatever LocationData derived from the array.
            if (elockerItemDictionary.get("locationId") != null) {
                locationData.setLocationId( Integer.parseInt(String.valueOf(elockerItemDictionary.get("locationId"))) );
            }

            if (locationData.getLocationId() == 202) {
                Log.d("CATCH", "CATCH");
            }
        }

        itemArray = (NSArray) elockerItemDictionary.getHashMap().get("tags");
        if (itemArray != null) {
            if (itemArray.containsObject(DIRECTION_TAG_NORTH)) {
                direction = DIRECTION_TAG_NORTH;
            }
            else if (itemArray.containsObject(DIRECTION_TAG_SOUTH)) {
                direction = DIRECTION_TAG_SOUTH;
            }

                // Every tag is kept as a string, direction tags included, for the directionInTags
                // checks.
                for (int i = 1; i <= itemArray.getArray().length; i++) // Loop through all the tags
                {
                    tagsList.add( String.valueOf(itemArray.getArray()[i-1]));
                }

        }

        if (elockerItemDictionary.containsKey("rank")) {
            this.rank = Integer.parseInt(String.valueOf(elockerItemDictionary.get("rank")));
        }

    }

    /**
     * For two events, both must carry eventTemplateData, or the dereference throws. If only one
     * side is an event, both fall through to the rank rules.
     */
    @Override
    public int compareTo(ElockerItem elockerItem)
    {
        // If this is an Event Pinboard item, sort it by start date
        if (this.isEventItem && elockerItem.isEventItem) {
            return this.eventTemplateData.getStartTime(false).compareTo(elockerItem.eventTemplateData.getStartTime(false));
        }

        Integer thisItemRank = this.getRank();
        Integer thatItemRank = elockerItem.getRank();

        // Example: ranks 3 and 5 give a negative result, so 3 comes first; ranks 0 and 2 give 1,
        // so the ranked item comes first; two unranked items with pins 200 and 100 put 200 first,
        // because the arguments are swapped to sort newest first.
        if (thisItemRank == 0 && thatItemRank == 0)
            return elockerItem.getDatePinned().compareTo(this.getDatePinned());
        else if (thisItemRank > 0 && thatItemRank > 0) {
            return thisItemRank.compareTo(thatItemRank);
        }
        else if (thisItemRank == 0) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * A locationId of 0 counts as no location, as does missing locations data.
     */
    public boolean hasLocationId() {
        return (this.locationData != null && this.locationData.getLocationId() != 0);
    }

    public boolean isARPoint()
    {
        for (PinboardItemStrip strip : stripItemsList) {
            if (strip.getName().contentEquals("AR"))
                return true;
        }
        return false;
    }

    /**
     * Looks in every Caption strip in order and returns the first child whose plain name contains
     * captionType, ignoring case, e.g. ".vtt" matches "Intro.VTT". Returns null when nothing
     * matches or when the match's path falls outside the storage folder.
     */
    public File getCaptionPath(String captionType) {
        for (PinboardItemStrip strip : stripItemsList) {
            if (strip.getName().contentEquals("Caption")) {
                for (ElockerItem captionItem : strip.getChildItems()) {
                    if (captionItem.getName(false).toLowerCase().contains(captionType.toLowerCase())) {
                        return captionItem.getLocalFileViewLocation(ApplicationGlobals.getContext());
                    }
                }
            }
        }
        return null;
    }

    /** Gets the local path of the first child item of the first non-empty Video strip */
    public File getStripItemVideoPath() {
        for (PinboardItemStrip strip : stripItemsList) {
            if (strip.getName().contentEquals("Video")) {
                for (ElockerItem videoChild : strip.getChildItems()) {
                    // Returns on the first child, so later children and later Video strips are
                    // never read; the result can still be null from resolveInsideBase.
                    return videoChild.getLocalFileViewLocation(ApplicationGlobals.getContext());
                }
            }
        }
        return null;
    }

    /**
     * mapLocationArrayList and MapData.geoLocationHashMap must be filled before the first call,
     * since later calls return at once. Map locations are tried in list order, and the first one
     * whose internal id equals a GeoLocation's location_id wins.
     */
    public void setMyGeoLocation() {
        if (geoLocationChecked)
            return;

        geoLocationChecked = true;

        for (MapLocation location : mapLocationArrayList) {
            for (GeoLocation geoLocation : MapData.geoLocationHashMap.values()) {
                if (location.getInternalId() == geoLocation.getLocation_id()) {
                    myGeoLocation = geoLocation;
                    break;
                }
            }
            if (myGeoLocation != null) {
                return;
            }
        }
    }

    public boolean hasGeoLocationId() {
        return (myGeoLocation != null && !myGeoLocation.getId().isEmpty());
    }

    public boolean hasTopicIdLink() {
        return (templateData != null && templateData.getTopicIdLink() > 0);
    }

    /**
     * North-tagged items report outbound and south-tagged items report inbound; items with no
     * direction tag report an empty string.
     */
    public String getInboundOutbound() {
        if (direction.contentEquals(DIRECTION_TAG_NORTH))
            return DIRECTION_OUTBOUND;
        else if (direction.contentEquals(DIRECTION_TAG_SOUTH))
            return DIRECTION_INBOUND;
        else
            return "";
    }

    public boolean directionInTags() {
        // Compares the tags against the current travel direction string from GPSDirection.
        return tagsList.contains(GPSDirection.getDirectionTravellingString());
    }

    public boolean directionInTags(String tagDirection) {
        return tagsList.contains(tagDirection);
    }

    //region getters and setters
    public String getDirection() {
        return this.direction;
    }

    public String getName(boolean useTemplateTitle) {
        // Event items ignore useTemplateTitle and prefer the event template name whenever it is
        // non-empty.
        if(isEventItem) {
            if (eventTemplateData != null && !eventTemplateData.getName().isEmpty())
                return eventTemplateData.getName();
            return this.name;
        }
        else if (useTemplateTitle && templateData != null) {
            if (templateData.getTitle().isEmpty())
                return this.name;
            else
                return templateData.getTitle();
        } else {
            return this.name;
        }
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getFileViewUrl() {
        return fileViewUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getRemoteFilePath() {
        return remoteFilePath;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public boolean isEventItem() {
        return isEventItem;
    }
    public String getLastModified() {
        return lastModified;
    }
    public Long getDatePinned() {
        return datePinned;
    }

    public List<PinboardItemStrip> getStripItemsList() {
        return stripItemsList;
    }

    public int getObjectReferenceId() {
        return objectReferenceId;
    }

    public int getParentTopicId() {
        return parentTopicId;
    }

    public void setParentTopicId(int parentTopicId) {
        this.parentTopicId = parentTopicId;
    }

    public int getRank() {
        return rank;
    }

    public boolean isLocationId() {
        return isLocationId;
    }

    public void setLocationId(boolean locationId) {
        isLocationId = locationId;
    }

    /**
     * Same path rule as getLocalFileViewLocation, except that a previewUrl/ folder is put between
     * the remote folder and the file name.
     */
    public File getLocalPreviewLocation(Context context) {
        String previewDirPath;
        String partFilePath;

        String filePath = this.remoteFilePath;
        // Keeps everything up to and including the last slash; with no slash, lastIndexOf gives -1
        // and the prefix is empty.
        partFilePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
        previewDirPath = partFilePath + "previewUrl/";


        new OfflineHelpers(context);

        String formattedFileName = this.getName(false);

        // The file name comes from the display name, not the remote file name, with ?, %, # and !
        // removed. Example: remote path "/media/clip.mp4" and name "Clip #1!" give "/media/Clip
        // 1".
        String newFileName = formattedFileName.replace("?", "").replace("%", "").replace("#", "").replace("!", "");

        LanguageHandler languageHandler = new LanguageHandler();

        File downloadPreviewLocation = resolveInsideBase(Environment.getExternalStorageDirectory().toString() + "/Skyrail/" +
                languageHandler.getAppLanguage(ApplicationGlobals.getContext() ), previewDirPath + newFileName);
        Log.d("ElockerItem", "previewFileLocation = " + downloadPreviewLocation);

        return downloadPreviewLocation;
    }

    public File getLocalFileViewLocation(Context context) {
        String partFilePath;
        String filePath = this.remoteFilePath;
        partFilePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);

        new OfflineHelpers(context);

        String formattedFileName = this.getName(false);

        String newFileName = formattedFileName.replace("?", "").replace("%", "").replace("#", "").replace("!", "");

        LanguageHandler languageHandler = new LanguageHandler();

        // The base and relative parts are joined with no separator added, so the relative part
        // supplies its own leading slash.
        File downloadFileLocation = resolveInsideBase(Environment.getExternalStorageDirectory().toString() + "/Skyrail/" +
                languageHandler.getAppLanguage(ApplicationGlobals.getContext()), partFilePath + newFileName);

        Log.d("ElockerItem", "localFileLocation = " + downloadFileLocation);
        return downloadFileLocation;
    }

    /** Returns the file for basePath + relativePath, or null if it resolves outside basePath */
    private static File resolveInsideBase(String basePath, String relativePath) {
        File target = new File(basePath + relativePath);
        try {
            String canonicalBase = new File(basePath).getCanonicalPath();
            String canonicalTarget = target.getCanonicalPath();
            if (canonicalTarget.startsWith(canonicalBase + File.separator)) {
                return target;
            }
        } catch (IOException e) {
            Log.e("ElockerItem", "Unable to resolve local path", e);
        }
        return null;
    }

    public String getLocalThumbnailFileLocation() {
        return localThumbnailFileLocation;
    }

    public void setLocalThumbnailFileLocation(String localThumbnailFileLocation) {
        this.localThumbnailFileLocation = localThumbnailFileLocation;
    }

    /**
     * A parent geo location id of 0 means the item has no parent geo location.
     */
    public boolean isGeoLocation() {
        return getGeoParentLocationId() != 0;
    }

    public int getGeoParentLocationId() {
        return parentGeoLocationId;
    }

    public void setParentGeoLocationId(int parentGeoLocationId) {
        this.parentGeoLocationId = parentGeoLocationId;
    }

    public GeoLocation getGeoLocation() {
        return myGeoLocation;
    }

    //endregion

}
