/*
 * Supplies the vision MultiProcessor with one tracker per detected barcode. Each create call
 * builds a fresh QRGraphic on the shared overlay and wraps it in a QRGraphicTracker. The
 * auto-detection listener is passed on when one was given.
 */
package com.cyvotro.skyrail.qr_code;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.cyvotro.skyrail.camera.GraphicOverlay;

public class QRTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private GraphicOverlay<QRGraphic> mGraphicOverlay;

    private QRGraphicTracker.BarcodeAutoDetectionListener barcodeAutoDetectionListener;

    public QRTrackerFactory(GraphicOverlay<QRGraphic> mGraphicOverlay, QRGraphicTracker.BarcodeAutoDetectionListener barcodeAutoDetectionListener) {
        this.mGraphicOverlay = mGraphicOverlay;
        this.barcodeAutoDetectionListener = barcodeAutoDetectionListener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each barcode gets its own graphic, so each tracked code draws separately.
        QRGraphic graphic = new QRGraphic(mGraphicOverlay);
        QRGraphicTracker qrGraphicTracker = new QRGraphicTracker(mGraphicOverlay, graphic);
        // A null listener is allowed, and the tracker then gets none.
        if (barcodeAutoDetectionListener != null) {
            qrGraphicTracker.setNewDetectionListener(barcodeAutoDetectionListener);
        }
        return qrGraphicTracker;
    }
}
