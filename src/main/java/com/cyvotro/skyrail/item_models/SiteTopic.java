/*
 * Builds one site topic from a plist dictionary, with numeric ids parsed from their text form, and
 * compares a server timestamp with the topic's own last-modified date.
 */
package com.cyvotro.skyrail.item_models;

import android.util.Log;

import com.dd.plist.NSDictionary;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SiteTopic implements Serializable {

    private String name, storeTarget, lastModifiedDate;
    private int storeTargetId, internalId;

    public SiteTopic(NSDictionary topicDict) {
        storeTargetId = 0;
        internalId = 0;
        storeTarget = "";
        lastModifiedDate = "";


        name = String.valueOf(topicDict.objectForKey("name"));
        storeTarget = String.valueOf(topicDict.objectForKey("storeTarget"));
        // Integer.valueOf throws NumberFormatException when the value is not plain integer text,
        // including a missing key rendered as "null", so construction fails rather than keeping
        // the 0 default.
        storeTargetId = Integer.valueOf(String.valueOf(topicDict.objectForKey("storeTargetId")));
        internalId = Integer.valueOf(String.valueOf(topicDict.objectForKey("internalId")));

        // An absent key keeps "", so isServerDateNewer reports the server as newer.
        if(topicDict.containsKey("lastModifiedDate")) {
            lastModifiedDate = String.valueOf(topicDict.objectForKey("lastModifiedDate"));
        }

    }
    /**
     * True for an empty local date or a local date strictly before serverDate; equal dates or any
     * ParseException give false.
     */
    public boolean isServerDateNewer(String serverDate) {
        if(getLastModifiedDate().isEmpty()){
            Log.e("catch", "catch" );
            return true;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy", Locale.ENGLISH);
        Date formattedServerDate = null;
        try {
            formattedServerDate = formatter.parse(serverDate);
            Date formattedLastModDate = formatter.parse(getLastModifiedDate());

            if(formattedLastModDate.before(formattedServerDate))
            {
                Log.e("catch", "catch" );
                return true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getStoreTargetId() {
        return storeTargetId;
    }

    public String getName() {
        return name;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getStoreTarget() {
        return storeTarget;
    }


}
