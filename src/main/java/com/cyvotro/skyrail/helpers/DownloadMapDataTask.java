/*
 * Downloads one file from a URL on a background thread into the map data folder and reports the
 * outcome to a listener. doInBackground copies the stream to the file and returns 0 on success or
 * 1 on any exception, deleting a partial file; onPostExecute turns that code into the boolean
 * passed to DownloadMapDataListener along with the filename.
 */
package com.cyvotro.skyrail.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvotro.skyrail.item_models.MapData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMapDataTask extends AsyncTask<Void, Void, Integer>{
	
	private static final String TAG = "MapDataDownload";
	
	/**
	 * Holds the exception message of a failed run; stays null after a successful one.
	 */
	protected String mError;
	
	Context context;
	private DownloadMapDataListener listener;
	private String filename;
	private String url;
	private MapData mapData;
	
	public DownloadMapDataTask(Context context, DownloadMapDataListener listener, MapData mapData, String filename, String url)
	{
		super();
		this.context = context;
		this.listener = listener;
		this.mapData = mapData;
		this.filename = filename;
		this.url = url;
	}
	
	public interface DownloadMapDataListener
	{
		/**
		 * Called on the UI thread from onPostExecute; blnSuccess is true only when the whole
		 * stream was written without an exception.
		 */
		void downloadMapDataTaskComplete(String filename, boolean blnSuccess);
	}
	
	protected void onPreExecute(){
	}
	
	protected Integer doInBackground(Void... params)
	{	
		int count;
		File mediaStorageDir = null;
		File file = null;
		
		byte data[] = new byte[1024];
		InputStream input = null;
		BufferedInputStream bufferedInput;
		OutputStream output = null;
		URL url;
		URLConnection connection;
        
        try
		{
			url = new URL(this.url);
			connection = url.openConnection();
			
			input = connection.getInputStream();
			
			// input stream to read file - with 8k buffer
			bufferedInput = new BufferedInputStream(input);
			mediaStorageDir = MapData.getMapDataFolder();
            file = new File(mediaStorageDir, filename);
			output = new FileOutputStream(file);
			
			// read returns -1 at end of stream, which ends the loop.
			while((count = bufferedInput.read(data)) > 0)
			{
				output.write(data, 0, count);
			}
			
			input.close();
			output.close();
			
			return 0;	// successful download
			
		}
		catch(Exception ex)
		{
			Log.e(TAG, String.valueOf(ex.getMessage()));
			Log.e(TAG, "Filename = " + filename);
			mError = ex.getMessage();

			// close what the copy had opened, then delete the partial file if present
			try
			{
				if(output != null) output.close();
				if(input != null) input.close();
			}
			catch(IOException ignored)
			{
				// the download has already failed
			}
			// file is set only after the folder lookup, so a failure while connecting leaves
			// nothing to delete.
			if(file != null)
			{
				file.delete();
			}

			return 1;	// failed download
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// doInBackground produces only 0 and 1, so each run reaches the listener exactly once.
		switch(result)
		{
			case 0: // successful download
				listener.downloadMapDataTaskComplete(filename, true);
				break;
			case 1:
				listener.downloadMapDataTaskComplete(filename, false);
				break;
		}
	}

}
