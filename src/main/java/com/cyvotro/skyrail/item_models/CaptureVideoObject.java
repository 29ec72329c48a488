/*
 * A video capture is an .mp4 in the video folder plus a metadata side file, Data/<name>.fav,
 * holding title, description and timestamp joined by the delimiter. createVideoFile must come
 * first: it stamps the time, sets videoName and creates both files empty. saveExtraFields fills
 * the side file, and readFileExtras, run by the File constructor that getFilesList uses, reads it
 * back.
 */
package com.cyvotro.skyrail.item_models;

import android.content.Context;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CaptureVideoObject extends CaptureObject
{
    /**
     * Class used in capture to hold information for individual videos objects
     */

    //--------->>classes variables
    private String title;
    private String description;
    private String timestamp;
    private String videoPath;
    private String videoName;
    //--------->>end of class variables

    public CaptureVideoObject()
    {
        //do nothing
    }

    public CaptureVideoObject(Context context,File myFile)
    {
        this.videoName=myFile.getName();
        this.videoPath=myFile.getAbsolutePath();

        // A missing side file leaves title, description and timestamp null, so the video sorts as
        // undated.
        readFileExtras(context);

    }

    public File createVideoFile(Context context,String challengeName) throws IOException
    {
        File myFile=null,dataFile=null;

        Date date = new Date();
        timestamp = new SimpleDateFormat(HUMAN_READABLE_TIMESTAMP, Locale.ENGLISH).format(date);
        String mydate = new SimpleDateFormat(SHARE_INTENT_TIMESTAMP, Locale.ENGLISH).format(date);

        // challengeName must be non-null; "Bridge" gives "Challenge - Bridge_<stamp>.mp4" and the
        // title "Challenge - Bridge".
        if(challengeName.isEmpty())
        {
            videoName="Video_"+mydate+".mp4";
        }
        else
        {
            videoName="Challenge - "+challengeName+"_"+mydate+".mp4";
            title="Challenge - "+challengeName;
        }

        File videoDir = OfflineHelpers.getPublicDataFolder(context,VIDEO_DIRECTORY);
        File dataDir = OfflineHelpers.getPublicDataFolder(context,VIDEO_DIRECTORY+EXTRA_DATA_DIRECTORY);
        myFile= new File(videoDir, videoName);
        myFile.createNewFile();
        dataFile= new File(dataDir, videoName+EXTRA_DATA_EXTENSION);
        // Created empty now; saveExtraFields overwrites it.
        dataFile.createNewFile();

        videoPath=myFile.getAbsolutePath();

        return myFile;
    }

    public boolean saveExtraFields(Context context)
    {
        File storageDir;
        File outputFile;

        storageDir = OfflineHelpers.getPublicDataFolder(context, VIDEO_DIRECTORY+EXTRA_DATA_DIRECTORY);
        outputFile = new File(storageDir, videoName+EXTRA_DATA_EXTENSION);
        // Null fields are stored as the text "null", and none of the fields may contain the
        // delimiter.
        String content = title+OBSCURE_DELIMITER+description+OBSCURE_DELIMITER+timestamp;

        try (FileOutputStream outputStream = new FileOutputStream(outputFile))
        {
            outputStream.write(content.getBytes());
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

    }

    public void readFileExtras(Context context)
    {
        File storageDir;
        File inputFile;

        storageDir = OfflineHelpers.getPublicDataFolder(context, VIDEO_DIRECTORY+EXTRA_DATA_DIRECTORY);
        inputFile = new File(storageDir, videoName+EXTRA_DATA_EXTENSION);

        // Sized to the file's length; a missing file gives empty content and leaves the fields
        // unchanged.
        byte[] bytes = new byte[(int) inputFile.length()];

        try (FileInputStream inputStream = new FileInputStream(inputFile))
        {
            inputStream.read(bytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        String content = new String(bytes);

        if(content.contains(OBSCURE_DELIMITER))
        {
            // The fields come back in the order saveExtraFields writes them: title, description,
            // timestamp.
            String[] fields = content.split(OBSCURE_DELIMITER);

            title=fields[0];
            description=fields[1];
            timestamp=fields[2];
        }
    }

    public void deleteFiles(Context context)
    {
        // Removes the video and any "<name>.fav" in the photo, video and audio data folders.
        deleteFilesFunction(context,this.videoPath,this.videoName);
    }

    //-----------> getters and setters
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDate()
    {
        // Null when timestamp is unset or doesn't parse.
        return getDateFromTimestampString(this.timestamp);
    }
    //-----------> end of getters and setters
}
