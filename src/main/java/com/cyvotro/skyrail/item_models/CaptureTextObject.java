/*
 * A text capture lives in one .txt file in the text folder, and its whole contents are title,
 * description and timestamp joined by the delimiter; there is no side file. createTextFile must
 * come first: it stamps the time, sets textfileName and creates the empty file. saveTextFields
 * then overwrites that file with the joined fields, and readTextFile, run by the File constructor,
 * splits them back.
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

public class CaptureTextObject extends CaptureObject
{
    /**
     * Class used in capture to hold information for individual text file objects
     */

    //--------->>classes variables
    private String title;
    private String description;
    private String timestamp;
    private String textfilePath;
    private String textfileName;
    //--------->>end of class variables

    public CaptureTextObject()
    {
        //do nothing
    }

    public CaptureTextObject(Context context,File myFile)
    {
        this.textfileName=myFile.getName();
        this.textfilePath=myFile.getAbsolutePath();

        // Parses at once; a file without the delimiter leaves all three fields null.
        readTextFile(context);

    }

    public File createTextFile(Context context,String challengeName) throws IOException
    {
        File myFile=null;

        Date date = new Date();
        timestamp = new SimpleDateFormat(HUMAN_READABLE_TIMESTAMP, Locale.ENGLISH).format(date);
        String mydate = new SimpleDateFormat(SHARE_INTENT_TIMESTAMP, Locale.ENGLISH).format(date);

        if(challengeName.isEmpty())
        {
            // An empty challengeName leaves title null; otherwise the title repeats the challenge
            // prefix used in the name.
            textfileName="Text_"+mydate+".txt";
        }
        else
        {
            textfileName="Challenge - "+challengeName+"_"+mydate+".txt";
            title="Challenge - "+challengeName;
        }

        File textDir = OfflineHelpers.getPublicDataFolder(context, TEXT_DIRECTORY);
        myFile= new File(textDir, textfileName);
        myFile.createNewFile();

        textfilePath=myFile.getAbsolutePath();

        return myFile;
    }

    public boolean saveTextFields(Context context)
    {
        File storageDir;
        File outputFile;

        storageDir = OfflineHelpers.getPublicDataFolder(context, TEXT_DIRECTORY);
        outputFile = new File(storageDir, textfileName);
        // Any delimiter inside the title or description would shift the fields when they are read
        // back.
        String content = title+OBSCURE_DELIMITER+description+OBSCURE_DELIMITER+timestamp;


        try (FileOutputStream outputStream = new FileOutputStream(outputFile))
        {
            // Replaces the file's whole contents; nothing else is stored in it.
            outputStream.write(content.getBytes());
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

    }

    public void readTextFile(Context context)
    {
        File storageDir;
        File inputFile;

        storageDir = OfflineHelpers.getPublicDataFolder(context, TEXT_DIRECTORY);
        inputFile = new File(storageDir, textfileName);

        // Sized to the file's length, so a missing file gives empty content and no fields are set.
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
            // Split on the delimiter, field 0 is the title, 1 the description and 2 the timestamp,
            // the order saveTextFields writes them in.
            String[] fields = content.split(OBSCURE_DELIMITER);

            title=fields[0];
            description=fields[1];
            timestamp=fields[2];
        }
    }

    public void deleteTextFile(Context context)
    {
        File textFile = new File(textfilePath);
        // Only the text file is deleted; text items have no side files.
        textFile.delete();
    }

    //-----------> getters and setters
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTextfilePath() {
        return textfilePath;
    }

    public void setTextfilePath(String textfilePath) {
        this.textfilePath = textfilePath;
    }

    public String getTextfileName() {
        return textfileName;
    }

    public void setTextfileName(String textfileName) {
        this.textfileName = textfileName;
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
