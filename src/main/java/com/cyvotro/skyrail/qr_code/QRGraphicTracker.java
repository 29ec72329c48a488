/*
 * Connects the vision detector's tracking callbacks to the camera overlay. The first sighting of a
 * code goes to the listener, if one is set. Each update adds the graphic to the overlay and hands
 * it the new barcode. A missed frame or the end of tracking removes the graphic.
 */
package com.cyvotro.skyrail.qr_code;

import com.cyvotro.skyrail.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one code: shows its graphic while it is in view and tells the listener when it is first
 * found.
 */
public class QRGraphicTracker extends Tracker<Barcode> {

    public interface BarcodeAutoDetectionListener {
        void onBarcodeDetected(Barcode barcode);
    }

    private final GraphicOverlay<QRGraphic> overlay;
    private final QRGraphic graphic;
    private BarcodeAutoDetectionListener listener;

    public QRGraphicTracker(GraphicOverlay<QRGraphic> overlay, QRGraphic graphic) {
        this.overlay = overlay;
        this.graphic = graphic;
    }

    public void setNewDetectionListener(BarcodeAutoDetectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        if (listener != null) {
            listener.onBarcodeDetected(item);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // Added again on each update because onMissing removes it while the code is out of view.
        overlay.add(graphic);
        graphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
