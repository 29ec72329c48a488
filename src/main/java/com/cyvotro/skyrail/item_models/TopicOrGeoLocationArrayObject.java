/*
 * Persists and restores lists of ElockerItem and EventItem with Java object serialization, one
 * file per key. Topic lists go in the directory from getTopicObjectStorageDir, named by the store
 * target id; geolocation lists go in the directory from getGeoLocationObjectStorageDir, named by
 * the location internal id. Each save overwrites its file, and each load returns whatever list
 * object the file holds, or null when the file is missing, unreadable or holds something else.
 * Save and load for one key must use the same method pair, since the file name does not record the
 * element type.
 */
package com.cyvotro.skyrail.item_models;

import android.content.Context;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TopicOrGeoLocationArrayObject implements Serializable {

    /**
     * Opening the stream truncates any existing file, so a write that fails midway leaves a
     * partial file that later loads report as null; every element must be Serializable, otherwise
     * writeObject throws NotSerializableException, caught here as an IOException.
     */
    public void saveTopicElockerItemArray(Context context, ArrayList<ElockerItem> eLockerArray, int storeTargetId) {
        OfflineHelpers offlineHelper = new OfflineHelpers(context);
        File storeDirectory = offlineHelper.getTopicObjectStorageDir();
        File elockerTopicArrayFile = new File(storeDirectory, String.valueOf(storeTargetId));
        try (FileOutputStream fos = new FileOutputStream(elockerTopicArrayFile)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(eLockerArray);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same directory and file name as saveTopicElockerItemArray, so for one storeTargetId
     * the latest save of either kind replaces the other.
     */
    public void saveTopicEventItemArray(Context context, ArrayList<EventItem> eLockerArray, int storeTargetId) {
        OfflineHelpers offlineHelper = new OfflineHelpers(context);
        File storeDirectory = offlineHelper.getTopicObjectStorageDir();
        File elockerTopicArrayFile = new File(storeDirectory, String.valueOf(storeTargetId));
        try (FileOutputStream fos = new FileOutputStream(elockerTopicArrayFile)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(eLockerArray);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null on a missing file (FileNotFoundException is an IOException), a corrupt or
     * partial stream, an unknown class, or a non-list object.
     */
    public ArrayList<ElockerItem> loadTopicElockerItemArray(Context context, int storeTargetId) {

        OfflineHelpers offlineHelper = new OfflineHelpers(context);
        File storeDirectory = offlineHelper.getTopicObjectStorageDir();
        File elockerTopicArrayFile = new File(storeDirectory, String.valueOf(storeTargetId));
        try (FileInputStream fis = new FileInputStream(elockerTopicArrayFile)) {
            ObjectInputStream is = new ObjectInputStream(fis);
            Object arrayObject = is.readObject();
            is.close();

            if (null != arrayObject && arrayObject instanceof ArrayList<?>) {
                // Unchecked cast: only ArrayList is verified, not the element type, so a list
                // stored by saveTopicEventItemArray comes back under this type and fails only when
                // an element is used as an ElockerItem.
                return (ArrayList<ElockerItem>) arrayObject;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;

    }

    public ArrayList<EventItem> loadTopicEventItemArray(Context context, int storeTargetId) {

        OfflineHelpers offlineHelper = new OfflineHelpers(context);
        File storeDirectory = offlineHelper.getTopicObjectStorageDir();
        File elockerTopicArrayFile = new File(storeDirectory, String.valueOf(storeTargetId));
        try (FileInputStream fis = new FileInputStream(elockerTopicArrayFile)) {
            ObjectInputStream is = new ObjectInputStream(fis);
            Object arrayObject = is.readObject();
            is.close();

            if (null != arrayObject && arrayObject instanceof ArrayList<?>) {
                return (ArrayList<EventItem>) arrayObject;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;

    }

    public void saveGeoLocationElockerItemArray(Context context, ArrayList<ElockerItem> eLockerArray, String locationInternalId) {
        OfflineHelpers offlineHelper = new OfflineHelpers(context);
        File storeDirectory = offlineHelper.getGeoLocationObjectStorageDir();
        // The internal id is used directly as the file name, so it must be a valid name inside
        // that directory.
        File elockerTopicArrayFile = new File(storeDirectory, locationInternalId);
        try (FileOutputStream fos = new FileOutputStream(elockerTopicArrayFile)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(eLockerArray);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same failure rules as the topic loaders: any read problem or non-list content yields null.
     */
    public ArrayList<ElockerItem> loadGeoLocationElockerItemArray(Context context, String locationInternalId) {

        OfflineHelpers offlineHelper = new OfflineHelpers(context);
        File storeDirectory = offlineHelper.getGeoLocationObjectStorageDir();
        File elockerTopicArrayFile = new File(storeDirectory, locationInternalId);
        try (FileInputStream fis = new FileInputStream(elockerTopicArrayFile)) {
            ObjectInputStream is = new ObjectInputStream(fis);
            Object arrayObject = is.readObject();
            is.close();

            if (null != arrayObject && arrayObject instanceof ArrayList<?>) {
                return (ArrayList<ElockerItem>) arrayObject;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;

    }



}
