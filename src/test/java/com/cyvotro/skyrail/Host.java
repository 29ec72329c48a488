package com.cyvotro.skyrail;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's part that Robolectric leaves out: mounted external storage.
 */
public final class Host {

    private Host() {
    }

    public static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
