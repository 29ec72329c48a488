package com.cyvotro.skyrail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvotro.skyrail.camera.GraphicOverlay;
import com.cyvotro.skyrail.qr_code.QRGraphic;
import com.cyvotro.skyrail.qr_code.QRGraphicTracker;
import com.cyvotro.skyrail.qr_code.QRTrackerFactory;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * The QR scanner shown over the itinerary: camera frames go to a barcode detector, a box is drawn
 * over each code found, and the first code read is loaded as the booking reference.
 */
public class QRCaptureFragment extends Fragment implements QRGraphicTracker.BarcodeAutoDetectionListener {

    private BarcodeDetector barcodeDetector;
    private boolean codeRead = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_capture, container, false);
        // Taps on the scanner stay with it and do not reach the page behind.
        view.setClickable(true);

        GraphicOverlay<QRGraphic> graphicOverlay = view.findViewById(R.id.graphicOverlay);
        barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.QR_CODE).build();
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(new QRTrackerFactory(graphicOverlay, this)).build());
        return view;
    }

    /**
     * The detector that camera frames are given to.
     */
    public BarcodeDetector getBarcodeDetector() {
        return barcodeDetector;
    }

    @Override
    public void onBarcodeDetected(final Barcode barcode) {
        if (codeRead) {
            return;
        }
        codeRead = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ItineraryActivity.processServerItineraryDataForID(barcode.rawValue);
            }
        });
    }

    @Override
    public void onDestroyView() {
        barcodeDetector.release();
        super.onDestroyView();
    }
}
