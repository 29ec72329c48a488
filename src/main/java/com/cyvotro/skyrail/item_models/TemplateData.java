/*
 * Reads a plist array of entries, each a dictionary with a meaning and a value, and picks out the
 * title, summary, time, linked topic id and details by meaning. Entries with other meanings are
 * ignored, and when several share a meaning the last one wins because each assignment overwrites
 * the field.
 */
package com.cyvotro.skyrail.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.Serializable;

public class TemplateData implements Serializable
{
    private String title = "";
    private String summary = "", details = "", time = "";
    private String timetable = "";
    private int topicIdLink = 0;
    private boolean detailsIsHtml;

    public TemplateData(NSArray templateDataArray) {
        // Counts from 1 and reads index i - 1, so every entry from 0 to count - 1 is visited; each
        // entry must be an NSDictionary or the cast throws.
        for (int i = 1; i <= templateDataArray.count(); i++) {
            if (String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i - 1)).objectForKey("meaning")).equals("title")) {
                title = String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i - 1)).objectForKey("meaning")).equals("summary")) {
                summary = String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i - 1)).objectForKey("meaning")).equals("topicIdLink")) {

                // parseInt throws on non-integer text, which aborts the whole constructor.
                topicIdLink = Integer.parseInt(String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i - 1)).objectForKey("value")));

            } else if (String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i - 1)).objectForKey("meaning")).equals("time")) {
                time = String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i - 1)).objectForKey("value"));
            }else if(String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i-1)).objectForKey("meaning")).equals("details")){
                details = String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i-1)).objectForKey("value"));
                // Boolean.parseBoolean accepts only "true" in any letter case; anything else,
                // including a missing flag, is treated as plain text.
                if(Boolean.parseBoolean(String.valueOf(((NSDictionary) templateDataArray.objectAtIndex(i-1)).objectForKey("isHtml")))){
                    detailsIsHtml = true;
                } else {
                    // Plain text gets HTML line breaks, e.g. "a\rb" becomes "a<br/>b"; a "\r\n"
                    // pair leaves the "\n" after the break.
                    details = details.replaceAll("\r", "<br/>");
                    detailsIsHtml = false;
                }
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetails() {
        return details;
    }

    public String getTime() {
        return time;
    }

    public boolean isDetailsIsHtml() {
        return detailsIsHtml;
    }

    public int getTopicIdLink() {
        return topicIdLink;
    }
}
