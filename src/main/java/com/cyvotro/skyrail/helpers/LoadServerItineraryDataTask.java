/*
 * Refreshes itinerary data from the server on a background thread. doInBackground first loads the
 * alerts config into the static ItineraryMonitoringService.itineraryConfig when that is empty,
 * then requests the itinerary for checkItineraryID and stores the plist's "data" value in
 * ItineraryMonitoringService.itineraryData; onPostExecute hands the raw response to the listener.
 * Both values are static, so they are shared with everything else that reads them from that
 * service.
 */
package com.cyvotro.skyrail.helpers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.itinerary.ItineraryMonitoringService;

import java.io.ByteArrayInputStream;

public class LoadServerItineraryDataTask extends AsyncTask<Void, Void, String>{
	
	private static final String TAG = "LdSrvrItineraryDataTask";
			
	private String checkItineraryID;
	
	ApplicationGlobals appglobals;
	
	private LoadServerItineraryDataTaskListener listener;
	
	public LoadServerItineraryDataTask(LoadServerItineraryDataTaskListener listener, ApplicationGlobals appglobals, String checkItineraryID){
		super();
		
		this.listener = listener;
		this.appglobals = appglobals;
		this.checkItineraryID = checkItineraryID;
	}
	
	public interface LoadServerItineraryDataTaskListener {
		 void loadServerItineraryDataTaskComplete(String response);
	}
	
	  protected String doInBackground(Void... params)
	  {
		HTTPRequests ws = new HTTPRequests();  
		
		// the alerts config is fetched only while it has not been loaded yet
		if(ItineraryMonitoringService.itineraryConfig.isEmpty()){
			
			String postvarsSetting =  "<Message><GenericDictionary>\n" +
	    			"<plist version=\"1.0\">\n" +
	    			"<dict>\n" +
	    			"<key>key</key>\n" +
	    			"<string>pinboard/itinerary/alerts/config</string>\n" +
	    			"</dict>\n" +
	    			"</plist>\n" +
	    			"</GenericDictionary></Message>";
			
			String responseSetting = ws.httpRequest(true, "hub/?ep=public_setting", postvarsSetting);
			
			// A config response without "<plist>" is skipped and the itinerary request still runs
			// with the config left empty, so the next run tries again.
			if(responseSetting.contains("<plist>")){
				String strPlistSetting = appglobals.GetRawPListFromXMLResponse(responseSetting);
				  
				ByteArrayInputStream baisSetting = new ByteArrayInputStream(strPlistSetting.getBytes());
				
				NSDictionary plistSettingObj;
				
				try {
					plistSettingObj = (NSDictionary) XMLPropertyListParser.parse(baisSetting);
					
					// String.valueOf turns a missing "value" key into the text "null", which is
					// non-empty and so stops later config fetches.
					ItineraryMonitoringService.itineraryConfig = String.valueOf(plistSettingObj.get("value"));
				}
				catch (Exception ex){
					Log.d(TAG, ex.toString());
					// Returning an empty string skips the itinerary request, so the listener
					// receives "" rather than a server response.
					return "";
				}
			}
		}
		
		// htmlEncode escapes characters such as < and & so the id can't break the XML body;
		// String.valueOf makes a null id the text "null".
		String postvars = 		"<Message><GenericDictionary>\n" +
    			"<plist version=\"1.0\">\n" +
    			"<dict>\n" +
    			"<key>request_code</key>\n" +
    			"<string>itinerary</string>\n" +
    			"<key>customLincParams</key>\n" +
    			"<dict>\n" +
    			"<key>reference</key>\n" +
    			"<string>" + TextUtils.htmlEncode(String.valueOf(this.checkItineraryID)) + "</string>\n" +
    			"</dict>\n" +
    			"</dict>\n" +
    			"</plist>\n" +
    			"</GenericDictionary></Message>";
		
		String response = ws.httpRequest(true, "hub/?ep=elocker", postvars);
		
		if(response.contains("<plist>")){
			String strPlist = appglobals.GetRawPListFromXMLResponse(response);
			  
			ByteArrayInputStream bais = new ByteArrayInputStream(strPlist.getBytes());
			
			NSDictionary plistObj;
			
			try {
				plistObj = (NSDictionary) XMLPropertyListParser.parse(bais);
				
				// As with the config, a missing "data" key is stored as the text "null".
				ItineraryMonitoringService.itineraryData = String.valueOf(plistObj.get("data"));
			}
			catch (Exception ex){
				// A failed parse clears any earlier itinerary data, and the raw response is still
				// returned to the listener.
				if(ItineraryMonitoringService.itineraryData != null){
					ItineraryMonitoringService.itineraryData = null;
				}
				
				Log.d(TAG, ex.toString());
				return response;
			}
		}
		
		return response;
	  }
	
	// when the request has finished, hand the response to the listener
	  protected void onPostExecute(String response)
	  {
	    listener.loadServerItineraryDataTaskComplete(response);
	  }
}
