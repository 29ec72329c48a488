/*
 * Base type and shared helpers for captured items, which are stored as files under fixed folders
 * in the app's public data folder. getFilesList scans one folder and builds the matching subtype
 * for each file, and each subtype reads its own details as it's built. compareTo orders items of
 * any subtype by the Date parsed from their timestamp strings. Timestamps are stored as text in
 * HUMAN_READABLE_TIMESTAMP, while SHARE_INTENT_TIMESTAMP goes into file names.
 */
package com.cyvotro.skyrail.item_models;

import android.content.Context;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CaptureObject  implements Comparable<CaptureObject>
{
    public static final String TEXT_DIRECTORY ="/Capture/Text/";
    public static final String PHOTO_DIRECTORY ="/Capture/Photo/";
    public static final String AUDIO_DIRECTORY ="/Capture/Audio/";
    public static final String VIDEO_DIRECTORY ="/Capture/Video/";
    public static final String FAVOURITES_DIRECTORY ="/Capture/Favourites/";
    /**
     * Unlike the others it has no trailing slash, and getFilesList matches the directory string
     * exactly, so callers must pass this constant as it is.
     */
    public static final String FAVOURITES_EVENTS_DIRECTORY ="/Capture/Favourites/Events";
    public static final String EXTRA_THUMB_DIRECTORY ="/Thumb/";
    public static final String EXTRA_SHARE_DIRECTORY ="/Share/";
    public static final String EXTRA_DATA_DIRECTORY ="/Data/";
    /**
     * Used both for favourite data files and for the metadata side files of photos and videos.
     */
    public static final String EXTRA_DATA_EXTENSION =".fav";
    public static final String EXTRA_EVENT_EXTENSION =".event";
    /**
     * Separates title, description and timestamp in the metadata text, so none of those fields may
     * contain it.
     */
    public static final String OBSCURE_DELIMITER ="-=!AZ!=-";
    /**
     * Built only from underscores and hyphens, so the stamp can go in a file name.
     */
    public static final String SHARE_INTENT_TIMESTAMP ="MMM_dd_yyyy_hh-mm-ss-aa";
    /**
     * Parsed back with the same pattern and Locale.ENGLISH, so the month names and AM/PM markers
     * match.
     */
    public static final String HUMAN_READABLE_TIMESTAMP ="MMM dd yyyy - hh:mm:ss aa";

    /**
     * Base class for capture objects, used for easier fetch management of child objects
     */

    public static ArrayList<CaptureObject> getFilesList(Context context,String directory, ArrayList<CaptureObject> masterList)
    {
        File[] files;

        // The directory is matched exactly with contentEquals below, so any other spelling matches
        // no branch and adds nothing.
        File storageDir = OfflineHelpers.getPublicDataFolder(context, directory);
        // listFiles returns null when the folder isn't a directory or can't be read; the check
        // below covers that.
        files = storageDir.listFiles();

        if (files != null && files.length > 0)
        {
            for(File file: files)
            {
                // Subfolders such as Data, Thumb and Favourites/Events are skipped, as are
                // zero-length files, such as those created empty by the create methods and not yet
                // written.
                if(!file.isDirectory() &&  file.length() != 0)
                {
                    if(directory.contentEquals(PHOTO_DIRECTORY))
                    {
                        // Create the photo object
                        CapturePhotoObject captureObject = new CapturePhotoObject(context, file);
                        masterList.add(captureObject);
                    }
                    else if(directory.contentEquals(VIDEO_DIRECTORY))
                    {
                        // Create the video object
                        CaptureVideoObject captureObject = new CaptureVideoObject(context, file);
                        masterList.add(captureObject);
                    }
                    else if(directory.contentEquals(TEXT_DIRECTORY))
                    {
                        // Create the text object
                        CaptureTextObject captureObject = new CaptureTextObject(context, file);
                        masterList.add(captureObject);
                    }
                    else if(directory.contentEquals(AUDIO_DIRECTORY))
                    {
                        // Create the audio object
                        CaptureAudioObject captureObject = new CaptureAudioObject(context, file);
                        masterList.add(captureObject);
                    }
                    else if(directory.contentEquals(FAVOURITES_DIRECTORY))
                    {
                        // Create the favourite object
                        CaptureFavouriteObject captureObject = new CaptureFavouriteObject();
                        captureObject=captureObject.restoreFavouriteObject(context,file);
                        // A file that can't be read back is left out.
                        if(captureObject!=null)
                        {
                            masterList.add(captureObject);
                        }
                    }
                    else if(directory.contentEquals(FAVOURITES_EVENTS_DIRECTORY))
                    {
                        // Create the event object
                        CaptureEventObject captureObject = new CaptureEventObject();
                        captureObject=captureObject.restoreFavouriteObject(context,file);
                        // A file that can't be read back is left out.
                        if(captureObject!=null)
                        {
                            masterList.add(captureObject);
                        }
                    }
                }
            }
        }

        // The same list that was passed in is returned after appending, so one list can gather
        // several folders.
        return masterList;
    }

    /**
     * Deletes by fixed names in every data folder whatever the item's type, so a video's name is
     * also tried in the photo and audio folders; File.delete returns false for missing files and
     * that result is ignored.
     */
    public void deleteFilesFunction(Context context,String path,String fileName)
    {
        File storageDir;

        File captureFile = new File(path);
        captureFile.delete();

        storageDir = OfflineHelpers.getPublicDataFolder(context, PHOTO_DIRECTORY+EXTRA_DATA_DIRECTORY);
        // A side file's name is the captured file's name plus ".fav".
        File photoExtra = new File(storageDir, fileName+EXTRA_DATA_EXTENSION);
        photoExtra.delete();

        storageDir = OfflineHelpers.getPublicDataFolder(context, VIDEO_DIRECTORY+EXTRA_DATA_DIRECTORY);
        File videoExtra = new File(storageDir, fileName+EXTRA_DATA_EXTENSION);
        videoExtra.delete();

        storageDir = OfflineHelpers.getPublicDataFolder(context, AUDIO_DIRECTORY+EXTRA_DATA_DIRECTORY);
        File audioExtra = new File(storageDir, fileName+EXTRA_DATA_EXTENSION);
        audioExtra.delete();

        storageDir = OfflineHelpers.getPublicDataFolder(context, PHOTO_DIRECTORY+EXTRA_SHARE_DIRECTORY);
        // The share copy uses the bare file name, with no extension added.
        File shared = new File(storageDir, fileName);
        shared.delete();

    }

    public Date getDateFromTimestampString(String sdt)
    {
        Date date=null;

        if(sdt!=null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(HUMAN_READABLE_TIMESTAMP, Locale.ENGLISH);

            try {
                // hh is a 12-hour clock that needs the aa marker to resolve, so the AM/PM text is
                // part of the stored timestamp.
                date = sdf.parse(sdt);
                System.out.println(date);

            } catch (ParseException e) {
                // Text that doesn't parse gives null, and compareTo then treats the item as
                // undated.
                e.printStackTrace();
            }
        }

        return date;
    }

    @Override
    public int compareTo(CaptureObject another)
    {

        Date dThis=null;
        Date dAnother=null;

        // Each side's date is found by its runtime type; a type not listed here leaves it null.
        if(this instanceof  CapturePhotoObject)
        {
            dThis=((CapturePhotoObject) this).getDate();
        }
        else if(this instanceof  CaptureTextObject)
        {
            dThis=((CaptureTextObject) this).getDate();
        }
        else if(this instanceof  CaptureAudioObject)
        {
            dThis=((CaptureAudioObject) this).getDate();
        }
        else if(this instanceof  CaptureVideoObject)
        {
            dThis=((CaptureVideoObject) this).getDate();
        }
        else if(this instanceof  CaptureFavouriteObject)
        {
            dThis=((CaptureFavouriteObject) this).getDate();
        }
        else if(this instanceof  CaptureEventObject)
        {
            dThis=((CaptureEventObject) this).getDate();
        }

        if(another instanceof  CapturePhotoObject)
        {
            dAnother=((CapturePhotoObject) another).getDate();
        }
        else if(another instanceof  CaptureTextObject)
        {
            dAnother=((CaptureTextObject) another).getDate();
        }
        else if(another instanceof  CaptureAudioObject)
        {
            dAnother=((CaptureAudioObject) another).getDate();
        }
        else if(another instanceof  CaptureVideoObject)
        {
            dAnother=((CaptureVideoObject) another).getDate();
        }
        else if(another instanceof  CaptureFavouriteObject)
        {
            dAnother=((CaptureFavouriteObject) another).getDate();
        }
        else if(another instanceof  CaptureEventObject)
        {
            dAnother=((CaptureEventObject) another).getDate();
        }

        if(dThis!=null && dAnother!=null)
        {
            // Ascending order, so the earliest item sorts first.
            return dThis.compareTo(dAnother);
        }

        // Undated items go after dated ones and are equal among themselves.
        return dThis!=null ? -1 : (dAnother!=null ? 1 : 0);
    }
}
