package com.cyvotro.skyrail.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A single pinboard item strip with a name and its child items
 */


public class PinboardItemStrip implements Serializable {
    private String name;
    /**
     * ElockerItem must be Serializable for a strip to serialize. Items keep the order of the
     * source array.
     */
    private List<ElockerItem> childItems = new ArrayList<>();

    public PinboardItemStrip(NSDictionary pinboardStrips) {
        // Get the name of this strip
        name = String.valueOf(pinboardStrips.objectForKey("name"));

        // Create the child elements of this pinboard item strip
        NSArray childItemsArray = (NSArray)pinboardStrips.getHashMap().get("childItems");
        // "childItems" must be present; without it count() is called on null and throws.
        for (int i = 1; i <= childItemsArray.count(); i++) {
            NSDictionary element = (NSDictionary)childItemsArray.objectAtIndex(i - 1);
            ElockerItem pinboardChildItem = new ElockerItem(element);
            childItems.add(pinboardChildItem);
        }
    }

    public String getName() {
        return name;
    }

    public List<ElockerItem> getChildItems() {
        return childItems;
    }
}
