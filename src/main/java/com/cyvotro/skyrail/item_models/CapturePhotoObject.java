/*
 * A photo capture is a JPEG in the photo folder plus a metadata side file, Data/<name>.fav,
 * holding title, description and timestamp joined by the delimiter. createImageFile must come
 * first: it stamps the time, sets photoName and creates both files empty. compressCapturedImage
 * rewrites the JPEG at that name downsampled and upright, and saveExtraFields fills the side file.
 * The File constructor used by getFilesList reads the side file back through readFileExtras.
 */
package com.cyvotro.skyrail.item_models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CapturePhotoObject extends CaptureObject
{
    /**
     * Class used in capture to hold information for individual photo objects
     */

    //--------->>classes variables
    private String title;
    private String description;
    private String timestamp;
    private String photoPath;
    private String photoName;
    //--------->>end of class variables

    public CapturePhotoObject()
    {
        //do nothing
    }

    /**
     * Reads the metadata at once; if the side file is missing, the read fails, the error is
     * printed and the fields stay null.
     */
    public CapturePhotoObject(Context context,File myFile)
    {
        this.photoName=myFile.getName();
        this.photoPath=myFile.getAbsolutePath();

        readFileExtras(context);

    }

    public File createImageFile(Context context,String challengeName) throws IOException
    {
        File myFile=null,dataFile=null;

        Date date = new Date();
        timestamp = new SimpleDateFormat(HUMAN_READABLE_TIMESTAMP, Locale.ENGLISH).format(date);
        String mydate = new SimpleDateFormat(SHARE_INTENT_TIMESTAMP, Locale.ENGLISH).format(date);

        // challengeName must be non-null; an empty name picks the plain "Photo_" name and leaves
        // title null, while "Bridge" gives "Challenge - Bridge_<stamp>.jpg" and the title
        // "Challenge - Bridge".
        if(challengeName.isEmpty())
        {
            photoName="Photo_"+mydate+".jpg";
        }
        else
        {
            photoName="Challenge - "+challengeName+"_"+mydate+".jpg";
            title="Challenge - "+challengeName;
        }

        File photoDir = OfflineHelpers.getPublicDataFolder(context,PHOTO_DIRECTORY);
        File dataDir = OfflineHelpers.getPublicDataFolder(context,PHOTO_DIRECTORY+EXTRA_DATA_DIRECTORY);
        myFile= new File(photoDir, photoName);
        myFile.createNewFile();
        dataFile= new File(dataDir, photoName+EXTRA_DATA_EXTENSION);
        // Created empty now; saveExtraFields overwrites it.
        dataFile.createNewFile();

        photoPath=myFile.getAbsolutePath();

        return myFile;
    }

    public boolean saveExtraFields(Context context)
    {
        File storageDir;
        File outputFile;

        storageDir = OfflineHelpers.getPublicDataFolder(context, PHOTO_DIRECTORY+EXTRA_DATA_DIRECTORY);
        outputFile = new File(storageDir, photoName+EXTRA_DATA_EXTENSION);
        // Null fields are written as the text "null" and read back as that string, not as null.
        String content = title+OBSCURE_DELIMITER+description+OBSCURE_DELIMITER+timestamp;

        try (FileOutputStream outputStream = new FileOutputStream(outputFile))
        {
            // getBytes and the new String in readFileExtras both use the platform default charset.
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

        storageDir = OfflineHelpers.getPublicDataFolder(context, PHOTO_DIRECTORY+EXTRA_DATA_DIRECTORY);
        inputFile = new File(storageDir, photoName+EXTRA_DATA_EXTENSION);

        // Sized to the file's length; a missing file has length 0, which gives empty content and
        // leaves the fields unchanged.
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
            // split takes a regular expression, and the delimiter's characters all match
            // literally.
            String[] fields = content.split(OBSCURE_DELIMITER);

            title=fields[0];
            description=fields[1];
            timestamp=fields[2];
        }
    }

    public void compressCapturedImage(Context context)
    {
        File myFile=null,storageDir=null;

        storageDir = OfflineHelpers.getPublicDataFolder(context,PHOTO_DIRECTORY);
        myFile= new File(storageDir, photoName);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, so a 4000x3000 photo comes out at
        // 1000x750.
        options.inSampleSize = 4;
        options.inScaled = true;
        // This pass only fills options.outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(photoPath, options);//read only the image bounds

        ExifInterface exif= null;

        try
        {
            exif = new ExifInterface(photoPath);//obtain exif interface
            // A missing tag counts as normal, which leaves the matrix as the identity and the
            // image unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                matrix.setRotate(90);//rotate matrix 90 degrees if detected orientation is 6/90 degrees
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                matrix.setRotate(180);//rotate matrix 180 degrees if detected orientation is 3/180 degrees
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                matrix.setRotate(270);//rotate matrix 270 degrees if detected orientation is 8/270 degrees
            }

            options.inJustDecodeBounds=false;//fully decode the image

            Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);//decode the image downsampled by the bitmap options

            // With a 90 or 270 degree matrix, width and height swap, so 1000x750 becomes 750x1000;
            // true turns on filtering.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);//create a new bitmap with the matrix data

            FileOutputStream out=null;

            try
            {
                out = new FileOutputStream(myFile);

                // Overwrites the original photo file in place at quality 100, so the downsampled
                // image replaces the full-size one.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);//save the final bitmap to the image file

                out.close();

                rotatedBitmap.recycle();//free the bitmap memory

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        catch (Exception e)
        {
            // A failed decode leaves bitmap null, and the exception lands here before the output
            // stream is opened, so the original file is left as it was.
            e.printStackTrace();
        }

    }

    public void deleteFiles(Context context)
    {
        // Removes the photo, any "<name>.fav" in the photo, video and audio data folders, and the
        // photo share copy.
        deleteFilesFunction(context,this.photoPath,this.photoName);
    }

    //-----------> getters and setters
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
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
