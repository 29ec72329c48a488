/*
 * Keeps the latest barcode from its tracker and outlines that barcode's bounding box with a
 * six-pixel green stroke whenever the overlay draws. Nothing is drawn until a barcode arrives.
 */
package com.cyvotro.skyrail.qr_code;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cyvotro.skyrail.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws a box around a code that was found.
 */
public class QRGraphic extends GraphicOverlay.Graphic {

    private final Paint paint = new Paint();
    private volatile Barcode barcode;

    public QRGraphic(GraphicOverlay overlay) {
        super(overlay);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
    }

    public Barcode getBarcode() {
        return barcode;
    }

    void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local because updateItem may replace the volatile field between the
        // null check and the drawing.
        Barcode current = barcode;
        if (current != null) {
            canvas.drawRect(current.getBoundingBox(), paint);
        }
    }
}
