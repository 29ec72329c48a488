package com.cyvotro.skyrail;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/**
 * The device's image decoding for a file Uri, which Robolectric can't do from a file descriptor:
 * the file is decoded and shown as the device would.
 */
@Implements(ImageView.class)
public class ShadowFileImageView extends ShadowView {

    @RealObject
    private ImageView imageView;

    @Implementation
    protected void setImageURI(Uri uri) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
    }
}
