package com.cyvotro.skyrail.HTTPRequests;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.deployment_config.DeploymentConfig;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.helpers.XMLPropertyListConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPRequests {
  public UserLoginTask mLoginTask;
  private UserLoginInterface userLoginInterface;

  public static String cookies = "";
  private static final String TAG = "HTTPRequests";

  private Context context = ApplicationGlobals.getContext();

  @SuppressWarnings("unused")
  private DeploymentConfig deploymentConfig = new DeploymentConfig();

  /* httpRequest
		* Sends a request to the defined URL and using the supplied XMLMessage
		* 
		* Param1 : Whether to send cookies or not
		* Param2 : Request path
		* Param3 : XMLMessage - Set to NULL if no message is to be supplied.
		* 
		* 
		*/
  public String httpRequest(boolean sendcookies, String urlString, String message ) {
	  
  	StringBuilder result = new StringBuilder();
  	
  	if(isOnline()) {
  		try {
	  		// Create a URL object holding our url
		  	URL url;
		  	if (!(urlString.contentEquals("wo_config.xml") || urlString.contentEquals("wa/instanceKey"))) {
		  		if (DeploymentConfig.testDeploymentMode == true) {
		  			url = new URL("http://test-host.example/cgi-bin/WebObjects/ELockerSKYRAIL2.woa/" + DeploymentConfig.DEPLOYMENT_INSTANCE_NUM + "/" + urlString + "&v=2.00");
		  			}
		  		else {
		  			url = new URL("https://live-host.example/cgi-bin/WebObjects/ELockerSKYRAIL.woa/" + DeploymentConfig.DEPLOYMENT_INSTANCE_NUM + "/" + urlString + "&v=2.00");
		  			}	
			  	}
		  	else {
		  		if (DeploymentConfig.testDeploymentMode == true) {
		  			url = new URL("http://test-host.example/cgi-bin/WebObjects/ELockerSKYRAIL2.woa/" + urlString);	
		  			}
		  		else {
		  			url = new URL("https://live-host.example/cgi-bin/WebObjects/ELockerSKYRAIL.woa/" + urlString);
			  	}	
		  		}
	  		CookieManager cookieManager = new CookieManager();
		  	CookieHandler.setDefault(cookieManager);
		  
	  		// Create a HttpURLConnection object to use in sending our request.
	  		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
  	    
	  		try {
		  		// Do not use cached data when accessing web
		  		connection.setUseCaches(false);
		  		
		  		// We will be sending and receiving data
		  		connection.setDoOutput(true);
			  	connection.setDoInput(true);
			  	
			  	if (sendcookies == true) {
			  		try { connection.setRequestProperty("Cookie", cookies);} 
				  	  catch (IllegalStateException ise) { throw new IOException("Illegal State! Cookies cannot be set on a URLConnection that is already connected. "
				  	  		 + "Only call setCookies(java.net.URLConnection) AFTER calling java.net.URLConnection.connect().");	}
			  		}
			  		
			  	// Connect to URL and send our message
			  	// Use a HTTP POST request
			  	if(message != null) {
			  		// if we have an XML String we need to wrap it in a BufferedOutputStream
			  		BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
			  		BufferedWriter buffw = new BufferedWriter(new OutputStreamWriter(bos));
				  	
			  		buffw.write(message);
			  		buffw.flush();			
				  	buffw.close();
			  		}
  				
  				Map<String, List<String>> map = connection.getHeaderFields();
  				// Follow "refresh" headers until the server answers directly
		  		while(map.containsKey("refresh")==true) {
		  			connection.disconnect();
		  			String refreshPath = connection.getHeaderField("refresh").substring(9);
		  			
		  			if (DeploymentConfig.testDeploymentMode == true) {
		  				url = new URL("http://test-host.example/" + refreshPath);	
		  				}
		  			else {
		  				url = new URL("https://live-host.example/" + refreshPath);
		  				}
		  			
		  			connection = (HttpURLConnection) url.openConnection();
		  			
		  			// Do not use cached data when accessing web
			  		connection.setUseCaches(false);
			  		
			  		// We will be sending and receiving data
			  		connection.setDoOutput(true);
				  	connection.setDoInput(true);
				  	
				  	connection.connect();
			  		
			  		map = connection.getHeaderFields();
			  		}
		  		
		  		BufferedInputStream urlConnInStream = new BufferedInputStream(connection.getInputStream());
			  	BufferedReader buff = new BufferedReader(new InputStreamReader(urlConnInStream));
		  
			  	String line = null;
			  	
			  	while ((line = buff.readLine()) != null) {
			  		result.append(line);
			  		result.append('\n');
			  		}
		  	
			  	buff.close();
			  	
		  	    if (result.toString().contentEquals("")) {
		  	    	return result.toString();
		  	    	}
			  	
			  	if(urlString.contentEquals("hub?ep=login") && cookies.contentEquals("")) {
			  		// Store the cookies in the cookies variable
			  		// Get all the cookies
			  		List<HttpCookie> cookiesList;
			  		
			  		if (DeploymentConfig.testDeploymentMode == true) {
			  			cookiesList = cookieManager.getCookieStore().get(new URI("http://test-host.example/"));
			  		}
			  		else {
			  			cookiesList = cookieManager.getCookieStore().get(new URI("https://live-host.example/"));
			  		}
			  		
			  		StringBuffer buf = new StringBuffer();
			  		
			  		for (Iterator<HttpCookie> iter = cookiesList.iterator(); iter.hasNext(); ) {
			  			HttpCookie cookie = iter.next();
			  			buf.append(cookie.toString());
			  			
			  			if (iter.hasNext()) {
			  		        buf.append("; ");
			  		    }
			  		}
			  		
			  		cookies = buf.toString();  // Get the cookies value
			  	}
			    
		    } catch (Exception e) {
		    	int responseCode = connection.getResponseCode();
		    	Log.i(TAG, "httpRequest Exception caught Response Code - " + responseCode);
		    	connection.getResponseMessage();
		    	
		    	if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
		    		result = new StringBuilder();
		    		result.append(context.getString(R.string.login_authfailed));
		    		}
		    	else {
		    		result = new StringBuilder();
		    		result.append(context.getString(R.string.login_othererror));
		    		}
		    	
		    } finally {
		    	// No longer need to connect to the Servlet so disconnect
		    	connection.disconnect();
		    	}
  		} catch (Exception e) {
  			result = new StringBuilder();
  			result.append(context.getString(R.string.login_othererror));
  			e.printStackTrace();
  			}
  		}
  	else {
  		result.append(context.getString(R.string.no_network));
  		}
	    	
  	
	Log.e(TAG, result.toString());
  	return result.toString();
  	}
  
  public static void resetCookies() {
	  Log.d(TAG, "Resetting cookies variable to empty string");
	  cookies = "";
	  }
	  
  
  
  public void doDeploymentLogin(UserLoginInterface userLoginInterface) {
	  this.userLoginInterface = userLoginInterface;
	  
	  if (mLoginTask == null) {
	  	mLoginTask = new UserLoginTask();
	  	mLoginTask.execute();
	  	}
	  	
	  }

	public static interface UserLoginInterface {
	  public void onSuccess();
	  public void onFailure(String message);
	  }
	  
	// Authenticate using the HTTP request method which uses URL.openConnection
	// Network operations are not permitted on the main thread so
	// the login runs in an AsyncTask started from doDeploymentLogin
		
	public class UserLoginTask extends AsyncTask<Void, Void, String> {	
		
		@Override
		protected String doInBackground(Void... params) {
			// Which instance of web objects is running?
			GetWorkingInstance();
			// Which api level?
			GetAPILevel();
				
			Log.d(TAG, "Attempting deployment login");
				
			String message = "<Message><GenericDictionary>\n" +
		      		"<plist version=\"1.0\">\n" +
		      		"<dict>\n" +
		      		"<key>password</key>\n" +
		      		"<string>" + DeploymentConfig.PASSWORD + "</string>\n" +
		      		"<key>username</key>\n" +
		      		"<string>" + DeploymentConfig.USERNAME + "</string>\n" +
		      		"</dict>\n" +
		      		"</plist>\n" +
		      		"</GenericDictionary></Message>";
		      			
		    return httpRequest(false, "hub?ep=login", message);
			}
				
			@Override
			protected void onPostExecute(final String result) {
				mLoginTask = null;
				
				// An empty answer sets no session cookie, so the login failed.
				if(result.isEmpty()) {
					userLoginInterface.onFailure(context.getString(R.string.login_othererror));
				}
				else if(result.contains(context.getString(R.string.login_maintenance)) || result.contentEquals(context.getString(R.string.login_authfailed)) 
						|| result.contentEquals(context.getString(R.string.login_unknownhost)) || result.contentEquals(context.getString(R.string.login_othererror))
					 	|| result.contentEquals(context.getString(R.string.no_network))) {
					userLoginInterface.onFailure(result);
				}
				else {
					userLoginInterface.onSuccess();			
					}
				}
			}						


	public void GetWorkingInstance() {
		// Request wa/instanceKey to see which instance of web objects is running

		// Send the request and get this file as a String.
		try {
			DeploymentConfig.DEPLOYMENT_INSTANCE_NUM = Integer.parseInt(httpRequest(false, "wa/instanceKey", null).replace("\n", ""));
			Log.d(TAG, "instanceNum = " + DeploymentConfig.DEPLOYMENT_INSTANCE_NUM);
		}
		 catch (Exception e) {
			 // Assume instance 1
			 DeploymentConfig.DEPLOYMENT_INSTANCE_NUM = 1;
			 Log.d(TAG, "ERROR so setting instanceNum = " + DeploymentConfig.DEPLOYMENT_INSTANCE_NUM);
			 }
	   }
		  
	public void GetAPILevel() {
		// Message asking the server for its elocker version
		String message = "<Message><GenericDictionary>\n" +
		"<plist version=\"1.0\">\n" +
    	"<dict>\n" +
    	"<key>elocker_version</key>\n" +
    	"<string>?</string>\n" +
    	"</dict>\n" +
    	"</plist>\n" +
    	"</GenericDictionary></Message>";
		
		String apiResponse = httpRequest(false, "hub?ep=elocker", message);
		ByteArrayInputStream apiByteArrayInputStream = new ByteArrayInputStream(apiResponse.getBytes());
		Log.d(TAG, "apiByteArrayInputStream = " + apiByteArrayInputStream);
		
		// Put stream into XMLPropertyListConfiguration helper object to parse the xml apple property list.
		XMLPropertyListConfiguration apiSchemaReaderXMLPropertyListConfiguration = new XMLPropertyListConfiguration(apiByteArrayInputStream);
						
		if(apiSchemaReaderXMLPropertyListConfiguration.mPlistHashMap.isEmpty() == false) {
			// Register the api schema read.
			DeploymentConfig.DEPLOYMENT_API_LEVEL = ((Long) apiSchemaReaderXMLPropertyListConfiguration.mPlistHashMap.get("major")).doubleValue();
		}
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    	}
	    return false;
	    }
	
	public String GetRawPListFromXMLResponse(String XMLresponse) {
		// remove anything else apart from the plist
		return XMLresponse.substring(XMLresponse.indexOf("<plist"),XMLresponse.lastIndexOf("</plist>")+8);
		}
	}
