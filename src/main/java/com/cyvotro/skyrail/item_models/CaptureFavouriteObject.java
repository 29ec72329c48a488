/*
 * Keeps a favourited item's details on disk as a Java-serialized copy of the whole object, plus a
 * JPEG thumbnail in a Thumb subfolder. createArtefact has to run first, because it stamps the time
 * and picks the file name that saveArtefactFields later reuses for both the data file and the
 * thumbnail. saveArtefactFields copies the item's fields, writes the thumbnail and then serializes
 * this object over the data file. restoreFavouriteObject reads such a file back through
 * readObjectFile, whose stream rejects classes outside the app's package, java.lang and java.util.
 */
package com.cyvotro.skyrail.item_models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CaptureFavouriteObject extends CaptureObject implements Serializable
{
    /**
     * Class used in capture to hold favourite details and ref id's
     */

    //--------->>classes variables
    private SiteBeacon myBeacon;
    private String title;
    private String timestamp;
    private String favouritePath;
    private String thumbPath;
    private String favouriteName;
    /**
     * Stays 0 when the item has no location id, which is the case hasLocationId tests for.
     */
    private int parentTopicId;
    private int parentLocationId;
    private int objectReferenceId;
    /**
     * Copied straight from the item, while hasLocationId works it out from parentLocationId being
     * non-zero, so the two can differ when an item reports a location whose id is 0.
     */
    private boolean isLocationId=false;
    //--------->>end of class variables

    public File createArtefact(Context context) throws IOException
    {
        File myFile=null;

        Date date = new Date();
        // One Date feeds both formats, so the stored timestamp and the file name describe the same
        // moment; the timestamp uses the format getDate parses back.
        timestamp = new SimpleDateFormat(HUMAN_READABLE_TIMESTAMP, Locale.ENGLISH).format(date);
        String mydate = new SimpleDateFormat(SHARE_INTENT_TIMESTAMP, Locale.ENGLISH).format(date);

        // The name is "Favourite_" plus the file-name-safe stamp plus ".fav", and
        // saveArtefactFields and saveThumbnail both reuse it.
        favouriteName = "Favourite_"+mydate+EXTRA_DATA_EXTENSION;

        File storageDir = OfflineHelpers.getPublicDataFolder(context, FAVOURITES_DIRECTORY);
        myFile = new File(storageDir, favouriteName);
        // createNewFile returns false and leaves the file alone if it already exists; the result
        // isn't checked.
        myFile.createNewFile();

        File thumbDir = OfflineHelpers.getPublicDataFolder(context, FAVOURITES_DIRECTORY+EXTRA_THUMB_DIRECTORY);
        File thumbFile = new File(thumbDir, favouriteName);
        // An empty thumbnail file with the same name is made now, and saveThumbnail writes into
        // the same path later.
        thumbFile.createNewFile();

        // deleteFavouriteFile uses this path.
        favouritePath=myFile.getAbsolutePath();

        return myFile;
    }

    /**
     * Needs favouriteName from createArtefact, because the thumbnail and the data file are both
     * located by that name.
     */
    public void saveArtefactFields(Context context, ElockerItem item,ImageView thumb) throws IOException
    {

        FileOutputStream fos=null;
        ObjectOutputStream oos=null;

        title=item.getName(true);
        objectReferenceId=item.getObjectReferenceId();
        parentTopicId=item.getParentTopicId();

        // Only set when a location exists, so a new object keeps its default 0.
        if(item.hasLocationId()) {
            parentLocationId = item.locationData.getLocationId();
        }

        isLocationId=item.hasLocationId();
        myBeacon=item.myBeacon;

        // Null when thumb is null or shows no drawable; getThumbPath then returns null.
        thumbPath=saveThumbnail(context,FAVOURITES_DIRECTORY,favouriteName,thumb);

        File storageDir = OfflineHelpers.getPublicDataFolder(context, FAVOURITES_DIRECTORY);
        File myFile = new File(storageDir, favouriteName);

        try
        {
            fos = new FileOutputStream(myFile);
            oos = new ObjectOutputStream(fos);
            // Writes the whole object, including myBeacon. CaptureObject isn't Serializable, so
            // its state isn't stored and reading back runs its no-arg constructor; a field whose
            // type isn't Serializable makes writeObject throw NotSerializableException, an
            // IOException caught below.
            oos.writeObject(this);
            oos.close();
        }
        catch (FileNotFoundException e)
        {
            // Failures are printed and swallowed, so the caller gets no signal that the save
            // failed.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The returned object comes from the file and carries the name and path stored when it was
     * saved; the values set on this instance just below aren't copied into it.
     */
    public CaptureFavouriteObject restoreFavouriteObject(Context context,File sourcePath)
    {

        favouriteName=sourcePath.getName();
        favouritePath=sourcePath.getAbsolutePath();


        Object object=readObjectFile(sourcePath);
        // Null for an unreadable file or one holding another type.
        if(object!=null && object instanceof CaptureFavouriteObject)
        {
            return (CaptureFavouriteObject)object;
        }

        return null;
    }


    /**
     * Saves the image shown in thumb as a JPEG under directory's thumbnail folder. Returns its path,
     * or null when thumb shows nothing.
     */
    static String saveThumbnail(Context context,String directory,String name,ImageView thumb) throws IOException
    {
        String thumbPath=null;
        if(thumb!=null && thumb.getDrawable()!=null)
        {
            File thumbDir = OfflineHelpers.getPublicDataFolder(context, directory+EXTRA_THUMB_DIRECTORY);
            File thumbFile = new File(thumbDir, name);
            // The thumbnail keeps the caller's name unchanged, so a favourite's thumbnail has the
            // .fav name while holding JPEG bytes.
            thumbFile.createNewFile();
            thumbPath=thumbFile.toString();

            Drawable d = thumb.getDrawable();

            // The bitmap takes the drawable's current bounds, so it's drawn at its laid-out size.
            Rect rect=d.getBounds();

            Bitmap icon = Bitmap.createBitmap(rect.width(),rect.height() , Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(icon);
            d.draw(canvas);

            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(thumbFile);

                // JPEG quality 50 out of 100; any transparency is lost because JPEG has no alpha.
                icon.compress(Bitmap.CompressFormat.JPEG, 50, out);

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // Errors while closing are ignored; the path is returned either way.
                    if (out != null)
                        out.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return thumbPath;
    }

    /**
     * Reads the object saved in sourcePath, refusing classes from outside the app and java.lang and
     * java.util. Returns null when it can't be read.
     */
    static Object readObjectFile(File sourcePath)
    {
        try (FileInputStream fis = new FileInputStream(sourcePath)) {
            // resolveClass is called for each class descriptor before any object of that class is
            // built, so a rejected type stops the read early.
            ObjectInputStream ois = new ObjectInputStream(fis)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    if (!isPermittedClass(desc.getName()))
                    {
                        // InvalidClassException is an IOException, so it's caught below and the
                        // method returns null.
                        throw new InvalidClassException(desc.getName(), "Unexpected class in favourite file");
                    }
                    return super.resolveClass(desc);
                }
            };
            Object object = ois.readObject();
            // Only fis is managed by the try-with-resources; ois is closed here on the success
            // path.
            ois.close();
            return object;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Takes a Class.getName form. For example, "[Ljava.lang.String;" loses "[" to become
     * "Ljava.lang.String;", then loses L and ; to become "java.lang.String", which is permitted;
     * "[I" becomes "I".
     */
    private static boolean isPermittedClass(String name)
    {
        String n = name;
        while (n.startsWith("[")) {
            n = n.substring(1);
        }
        if (n.length() == 1) {
            return true;
        }
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        }
        return n.startsWith("com.cyvotro.skyrail.")
                || n.startsWith("java.lang.")
                || n.startsWith("java.util.");
    }

    public void deleteFavouriteFile(Context context)
    {
        File favouriteFile = new File(favouritePath);
        // Only the data file is deleted; the file at thumbPath stays.
        favouriteFile.delete();
    }

    //-----------> getters and setters
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getFavouritePath() {
        return favouritePath;
    }

    public void setFavouritePath(String favouritePath) {
        this.favouritePath = favouritePath;
    }

    public String getFavouriteName() {
        return favouriteName;
    }

    public void setFavouriteName(String favouriteName) {
        this.favouriteName = favouriteName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate()
    {
        // Null when timestamp is unset or doesn't parse.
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

    public File getThumbPath() {

        if(thumbPath!=null)
        {
            return new File(thumbPath);
        }

        return null;
    }

    public boolean isLocationId() {
        return isLocationId;
    }

    public SiteBeacon getMyBeacon() {
        return myBeacon;
    }

    public boolean hasLocationId()
    {
        // Derived from the stored id, not from the isLocationId flag.
        return  this.parentLocationId!=0;
    }
    //-----------> end of getters and setters


}
