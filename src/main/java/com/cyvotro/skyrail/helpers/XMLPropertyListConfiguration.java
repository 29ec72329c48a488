package com.cyvotro.skyrail.helpers;

import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an XML property list whose root is a dictionary into mPlistHashMap. Integers become Long,
 * reals Double and booleans Boolean; other values keep dd-plist's Java form. A stream that is not
 * such a plist leaves the map empty.
 */
public class XMLPropertyListConfiguration {

    private static final String TAG = "XMLPropertyListConfig";

    public Map<String, Object> mPlistHashMap = new HashMap<>();

    public XMLPropertyListConfiguration(InputStream inputStream) {
        try {
            NSObject root = XMLPropertyListParser.parse(inputStream);
            if (root instanceof NSDictionary) {
                for (Map.Entry<String, NSObject> entry : ((NSDictionary) root).getHashMap().entrySet()) {
                    mPlistHashMap.put(entry.getKey(), toValue(entry.getValue()));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Not a property list: " + e);
        }
    }

    private static Object toValue(NSObject object) {
        if (object instanceof NSNumber) {
            NSNumber number = (NSNumber) object;
            switch (number.type()) {
                case NSNumber.INTEGER:
                    return number.longValue();
                case NSNumber.REAL:
                    return number.doubleValue();
                default:
                    return number.boolValue();
            }
        }
        return object.toJavaObject();
    }
}
