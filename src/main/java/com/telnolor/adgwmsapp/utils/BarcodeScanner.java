/*
 * Reads one QR code or barcode through the camera for the given activity, in a dialog that scan()
 * builds anew on each call. A scan frees whatever the previous one left, then creates a detector,
 * a camera source bound to it and a surface the camera starts on once it exists. The detector's
 * processor runs on its own thread and hands the result to the UI thread, where release() tears
 * down dialog, camera and detector. The dialog's dismiss listener also calls release(), so a
 * cancelled dialog frees the camera too.
 */
package com.telnolor.adgwmsapp.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.io.IOException;

/**
 * Camera scanner for QR codes (and barcodes) shown in a dialog. scan() opens the camera preview;
 * the first code detected is kept for GetBarcode(), the dialog closes and the runnable runs on
 * the UI thread. Cancelling the dialog runs nothing.
 */
public class BarcodeScanner {

    private static final int REQUEST_CAMERA_PERMISSION = 1001;

    private final Activity activity;
    private String barcode = "";
    private BarcodeDetector detector;
    private CameraSource cameraSource;
    private AlertDialog dialog;
    /**
     * Set by the detector thread on the first hit and read there for each later frame, hence
     * volatile; scan() resets it.
     */
    private volatile boolean detected;

    public BarcodeScanner(Activity activity) {
        this.activity = activity;
    }

    public String GetBarcode() {
        return barcode;
    }

    public void scan(Runnable onResult) {
        // Without the permission the system prompt is shown and nothing is scanned; the user scans
        // again once it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }

        // Frees a dialog, camera or detector left from an earlier scan before new ones replace the
        // fields.
        release();
        // Cleared so GetBarcode() does not return the previous scan's code while this one runs or
        // after it is cancelled.
        barcode = "";
        detected = false;

        detector = new BarcodeDetector.Builder(activity.getApplicationContext()).build();
        // A detector that reports itself not operational cannot decode frames, so it is freed and
        // an error dialog is shown instead of opening the camera.
        if (!detector.isOperational()) {
            release();
            ShowDialog.Alert(activity.getString(R.string.unexpected_error_tittle), activity.getString(R.string.camera_error_message), true);
            return;
        }
        cameraSource = new CameraSource.Builder(activity, detector)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true)
                .build();

        SurfaceView surfaceView = new SurfaceView(activity);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                try {
                    // The null check covers release() having already cleared the field before the
                    // surface was created.
                    if (cameraSource != null) cameraSource.start(holder);
                } catch (IOException | SecurityException e) {
                    e.printStackTrace();
                    // A failed start, with no camera or a revoked permission, frees everything and
                    // closes the dialog through release().
                    release();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                if (cameraSource != null) cameraSource.stop();
            }
        });

        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(@NonNull Detector.Detections<Barcode> detections) {
                // Called on the detector's thread for every frame; only the first hit counts.
                SparseArray<Barcode> items = detections.getDetectedItems();
                if (detected || items.size() == 0) return;
                detected = true;
                barcode = items.valueAt(0).rawValue;
                activity.runOnUiThread(() -> {
                    // Qualified because the anonymous processor has its own empty release(); an
                    // unqualified call would free nothing and leave the dialog open.
                    BarcodeScanner.this.release();
                    if (onResult != null) onResult.run();
                });
            }
        });

        FrameLayout container = new FrameLayout(activity);
        // 360 dp converted to pixels, e.g. density 2.0 gives a 720 px preview height.
        int height = (int) (360 * activity.getResources().getDisplayMetrics().density);
        container.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        dialog = new AlertDialog.Builder(activity)
                .setView(container)
                .setNegativeButton("Cancelar", (d, which) -> d.dismiss())
                .setOnDismissListener(d -> release())
                .create();
        dialog.show();
    }

    /** Closes the dialog and frees the camera and the detector. Safe to call more than once. */
    public void release() {
        // The field is cleared before dismiss() because dismissing fires the dismiss listener,
        // which calls release() again; that nested call finds no dialog and only repeats the
        // null-guarded frees.
        AlertDialog openDialog = dialog;
        dialog = null;
        if (openDialog != null && openDialog.isShowing()) {
            openDialog.dismiss();
        }
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (detector != null) {
            detector.release();
            detector = null;
        }
    }
}
