/*
 * Loads map data and pinned map items from the server on a background thread, then passes the
 * parsed MapData to a listener on the UI thread. doInBackground makes two requests to the same
 * endpoint in a fixed order. The first, a "maps" request, builds mapData. The second, a "pinned"
 * request, turns each returned object into an ElockerItem, appends it to the static
 * MapActivity.mapItemsList and saves that list through mapData. onPostExecute delivers mapData,
 * which is null whenever the first reply is missing or fails to parse.
 */
package com.cyvotro.skyrail.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.MapActivity;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.language.LanguageHandler;

import java.io.ByteArrayInputStream;

/**
 * Background task whose only result for callers is the mapData field handed over in onPostExecute.
 */
public class LoadServerMapDataTask extends AsyncTask<Void, Void, String>
{
    private LoadServerMapDataTaskListener listener;
    private MapData mapData;
    String staticMarkersLMD = "";
    /**
     * Supplies the plist extraction from responses and the context used to look up the app
     * language.
     */
    ApplicationGlobals appglobals;
    /**
     * tag constant
     */
    private static final String TAG = "LoadServerMapDataTask";

    public LoadServerMapDataTask(LoadServerMapDataTaskListener listener, ApplicationGlobals appglobals)
    {
        this.listener = listener;
        this.appglobals = appglobals;
    }

    @Override
    protected String doInBackground(Void... urls)
    {
        String responseStr = "";
        //load basic map data
        HTTPRequests request = new HTTPRequests();

        // First request asks for the map with id 5. Its reply must parse before the pinned items
        // can be saved further down.
        responseStr = request.httpRequest(true, "hub/?ep=elocker",
                "<Message><GenericDictionary>\n" +
                        "<plist version=\"1.0\">\n" +
                        "<dict>\n" +
                        "<key>mapIds</key>\n" +
                        "<array>\n" +
                        "<integer>5</integer>\n" +
                        "</array>"+
                        "<key>request_code</key>\n" +
                        "<string>maps</string></dict>\n" +
                        "</plist>\n" +
                        "</GenericDictionary></Message>");
        
        // A reply without the literal "<plist>" substring skips parsing and leaves mapData as it
        // was, which is null on a fresh task.
        if (responseStr.contains("<plist>"))
        {
            String rawPList = appglobals.GetRawPListFromXMLResponse(responseStr);
            try
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(rawPList.getBytes());
                NSDictionary root = (NSDictionary) XMLPropertyListParser.parse(stream);
                mapData = new MapData(root);
            } catch (Exception exception)
            {
                // Any parse failure leaves the listener with null, and the early return skips the
                // pinned-items request.
                if (mapData != null)
                    mapData = null;
                
                Log.d(TAG, exception.toString());
                return responseStr;
            }
        }


        //load static markers
        responseStr = request.httpRequest(true, "hub/?ep=elocker",

                "<Message><GenericDictionary>\n" +
                        "<plist version=\"1.0\">\n" +
                        "<dict>\n" +
                        "<key>request_code</key>\n" +
                        "<string>pinned</string>\n" +
                        "<key>mapId</key>\n" +
                        "<string>5</string>\n" +
                        "<key>lang_code</key>\n"+
                        "<string>" + new LanguageHandler().getAppLanguage(appglobals.getApplicationContext()) + "</string>\n"+
                        "<key>previewItemOnly</key>\n" +
                        "<true/>\n" +
                        "<key>simpleDataEnabled</key>\n" +
                        "<true/>\n" +



                        "</dict>\n" +
                        "</plist>\n" +
                        "</GenericDictionary></Message>");

        // Second reply is parsed only if it carries the plist tag. Otherwise the list is left
        // untouched.
        if (responseStr.contains("<plist>"))
        {
            String rawPList = appglobals.GetRawPListFromXMLResponse(responseStr);
            try
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(rawPList.getBytes());
                NSDictionary root = (NSDictionary) XMLPropertyListParser.parse(stream);

                //get elocker items as array of NSDictionaries
                NSArray elockerItems = (NSArray) root.objectForKey("objects");

                ElockerItem staticItem;
                NSDictionary staticItemDictionary;
                if(elockerItems != null) {
                    // Runs i from 1 to count and reads index i-1, so every element is visited in
                    // order. For example, a count of 3 reads indexes 0, 1 and 2.
                    for (int i = 1; i <= elockerItems.count(); i++) {
                        staticItemDictionary = (NSDictionary) elockerItems.objectAtIndex(i-1);
                        staticItem = new ElockerItem(staticItemDictionary);
                        // Items are appended to a shared static list owned by MapActivity. Earlier
                        // entries are not cleared here.
                        MapActivity.mapItemsList.add(staticItem);
                    }
                    // Needs mapData from the first request. If mapData is null, this call throws
                    // and the catch below ends the task with a null result for the listener.
                    mapData.saveMapItemsList(ApplicationGlobals.getContext());
                }


            } catch (Exception exception)
            {
                if (mapData != null)
                    mapData = null;

                Log.d(TAG, exception.toString());
                return responseStr;
            }
        }



        return responseStr;
    }

    @Override
    protected void onPostExecute(String xmlData)
    {
        // Runs on the UI thread after doInBackground. Only mapData reaches the listener, and the
        // response string is not passed on.
        listener.loadServerMapDataTaskComplete(mapData);
    }

    /**
     * Implemented by the caller to receive the map data, or null, once both requests are done.
     */
    public interface LoadServerMapDataTaskListener
    {
        void loadServerMapDataTaskComplete(MapData mapData);
    }

}
