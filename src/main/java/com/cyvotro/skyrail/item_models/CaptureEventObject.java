/*
 * Stores an event as a favourite by Java-serialising the whole object into a file under
 * FAVOURITES_EVENTS_DIRECTORY. createArtefact must run first: it stamps the time, then names and
 * creates the file and sets favouritePath. saveArtefactFields then copies the event's fields in,
 * saves the thumbnail and writes the object to that file. restoreFavouriteObject reads such a file
 * back through CaptureFavouriteObject.readObjectFile and returns it only if it is an event.
 */
package com.cyvotro.skyrail.item_models;

import android.content.Context;
import android.widget.ImageView;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The favourite of an event, kept under FAVOURITES_EVENTS_DIRECTORY with its thumbnail. It is
 * saved and read back as CaptureFavouriteObject is, with the same helpers; it is not a subclass of
 * it, as the collection lists test for CaptureFavouriteObject before CaptureEventObject.
 */
public class CaptureEventObject extends CaptureObject implements Serializable
{
    private String title;
    private String timestamp;
    private String favouritePath;
    private String thumbPath;
    private String favouriteName;
    private int parentTopicId;
    private int parentLocationId;
    private int objectReferenceId;
    /**
     * Copied from the event; unlike hasLocationId, which only tests parentLocationId against 0.
     */
    private boolean isLocationId=false;

    public File createArtefact(Context context) throws IOException
    {
        Date date = new Date();
        timestamp = new SimpleDateFormat(HUMAN_READABLE_TIMESTAMP, Locale.ENGLISH).format(date);
        // Both formats come from one Date, so the file name and the stored timestamp agree.
        String mydate = new SimpleDateFormat(SHARE_INTENT_TIMESTAMP, Locale.ENGLISH).format(date);

        favouriteName = "Event_"+mydate+EXTRA_EVENT_EXTENSION;

        File myFile = new File(OfflineHelpers.getPublicDataFolder(context, FAVOURITES_EVENTS_DIRECTORY), favouriteName);
        myFile.createNewFile();
        favouritePath=myFile.getAbsolutePath();

        return myFile;
    }

    public void saveArtefactFields(Context context, EventItem item, ImageView thumb) throws IOException
    {
        title=item.getName();
        objectReferenceId=item.getObjectReferenceId();
        parentTopicId=item.getParentTopicId();
        isLocationId=item.hasLocationId();
        // parentLocationId is filled only when the event has a location; otherwise it stays 0.
        if(isLocationId) {
            parentLocationId = item.locationData.getLocationId();
        }

        // Saved under the favourite's name, and the path is kept so getThumbPath can find the
        // thumbnail later.
        thumbPath=CaptureFavouriteObject.saveThumbnail(context,FAVOURITES_EVENTS_DIRECTORY,favouriteName,thumb);

        // Serialises this whole object, so every field, thumbPath included, is set before writing,
        // and every field type must stay Serializable.
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(favouritePath));
        oos.writeObject(this);
        oos.close();
    }

    /**
     * Uses no state of this instance: the result is a new object read from sourcePath, or null
     * when the file holds anything other than a CaptureEventObject.
     */
    public CaptureEventObject restoreFavouriteObject(Context context,File sourcePath)
    {
        Object object=CaptureFavouriteObject.readObjectFile(sourcePath);
        if(object instanceof CaptureEventObject)
        {
            return (CaptureEventObject) object;
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getFavouriteName() {
        return favouriteName;
    }

    public File getThumbPath() {
        // null when no thumbnail path was saved.
        return thumbPath!=null ? new File(thumbPath) : null;
    }

    public Date getDate()
    {
        return getDateFromTimestampString(this.timestamp);
    }

    public int getParentTopicId() {
        return parentTopicId;
    }

    public int getParentLocationId() {
        return parentLocationId;
    }

    public int getObjectReferenceId() {
        return objectReferenceId;
    }

    public boolean isLocationId() {
        return isLocationId;
    }

    public boolean hasLocationId()
    {
        // 0 stands for no location here, so a real location id of 0 would read as none.
        return this.parentLocationId!=0;
    }
}
