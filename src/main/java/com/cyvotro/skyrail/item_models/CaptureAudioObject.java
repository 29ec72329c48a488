/*
 * Models one audio recording as two files: the .m4a in AUDIO_DIRECTORY, and a side file in its
 * EXTRA_DATA_DIRECTORY named after the audio file plus EXTRA_DATA_EXTENSION. The side file holds
 * title, description and timestamp joined by OBSCURE_DELIMITER. createAudioFile names and creates
 * both files for a new recording, the File constructor rebuilds an object for an existing one by
 * reading its side file, and saveExtraFields writes the fields back. audioName links the two
 * files, so it must be set before saving, reading or deleting.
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

/**
 * Gets the timestamp formats, directory names, date parsing and file deletion used below from
 * CaptureObject.
 */
public class CaptureAudioObject extends CaptureObject
{
    /**
     * Class used in capture to hold information for individual audio recordings
     */

    //--------->>classes variables
    private String title;
    private String description;
    private String timestamp;
    private String audioPath;
    private String audioName;
    //--------->>end of class variables

    public CaptureAudioObject()
    {
        //do nothing
    }

    /**
     * For an existing recording, name and path come from the file itself, then title, description
     * and timestamp from its side file.
     */
    public CaptureAudioObject(Context context,File myFile)
    {
        this.audioName=myFile.getName();
        this.audioPath=myFile.getAbsolutePath();

        readFileExtras(context);
    }

    public File createAudioFile(Context context,String challengeName) throws IOException
    {
        Date date = new Date();
        // One Date feeds both formats, so the stored timestamp and the stamp in the file name
        // match.
        timestamp = new SimpleDateFormat(HUMAN_READABLE_TIMESTAMP, Locale.ENGLISH).format(date);
        String mydate = new SimpleDateFormat(SHARE_INTENT_TIMESTAMP, Locale.ENGLISH).format(date);

        // With no challenge, the title stays unset. For a challenge named Bridge, the file is
        // named Challenge - Bridge_ plus the stamp plus .m4a, and the title is Challenge - Bridge.
        if(challengeName.isEmpty())
        {
            audioName="Audio_"+mydate+".m4a";
        }
        else
        {
            audioName="Challenge - "+challengeName+"_"+mydate+".m4a";
            title="Challenge - "+challengeName;
        }

        File myFile= new File(OfflineHelpers.getPublicDataFolder(context,AUDIO_DIRECTORY), audioName);
        myFile.createNewFile();
        // The side file is created empty here, so an existing recording can be read back even if
        // saveExtraFields never runs; reading it then finds no delimiter and sets no fields.
        new File(OfflineHelpers.getPublicDataFolder(context,AUDIO_DIRECTORY+EXTRA_DATA_DIRECTORY), audioName+EXTRA_DATA_EXTENSION).createNewFile();

        audioPath=myFile.getAbsolutePath();

        return myFile;
    }

    public boolean saveExtraFields(Context context)
    {
        File outputFile = new File(OfflineHelpers.getPublicDataFolder(context, AUDIO_DIRECTORY+EXTRA_DATA_DIRECTORY), audioName+EXTRA_DATA_EXTENSION);
        // Fields are written as title, description, timestamp, the order readFileExtras uses when
        // splitting.
        String content = title+OBSCURE_DELIMITER+description+OBSCURE_DELIMITER+timestamp;

        try (FileOutputStream outputStream = new FileOutputStream(outputFile))
        {
            // getBytes uses the platform default charset, as new String does in readFileExtras, so
            // the two match.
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
        File inputFile = new File(OfflineHelpers.getPublicDataFolder(context, AUDIO_DIRECTORY+EXTRA_DATA_DIRECTORY), audioName+EXTRA_DATA_EXTENSION);
        // The buffer is sized to the whole file; a missing file has length 0, so the content is
        // empty and no field is set.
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

        // Only content that holds the delimiter is split; otherwise the fields keep their earlier
        // values.
        if(content.contains(OBSCURE_DELIMITER))
        {
            String[] fields = content.split(OBSCURE_DELIMITER);

            title=fields[0];
            description=fields[1];
            timestamp=fields[2];
        }
    }

    public void deleteFiles(Context context)
    {
        // Passes this item's path and name to the inherited deleteFilesFunction.
        deleteFilesFunction(context,this.audioPath,this.audioName);
    }

    //-----------> getters and setters
    public String getTimestamp() {
        return timestamp;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getAudioName() {
        return audioName;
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
        // Parses the stored human-readable timestamp back into a Date.
        return getDateFromTimestampString(this.timestamp);
    }
    //-----------> end of getters and setters
}
