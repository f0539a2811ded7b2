/*
 * Scans one barcode with the back camera and returns it to the calling activity. onCreate builds a
 * barcode detector for every format and attaches a processor that finishes the activity at the
 * first frame with a detection. It then wires a camera source to the preview surface, and the
 * surface callbacks start and stop that camera. Each outcome shown here is reported through a
 * result intent whose "SCAN_RESULT" extra holds either the decoded raw value with RESULT_OK or an
 * error message with RESULT_CANCELED.
 */
package com.telmeno.naologger.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class CaptureView extends Activity implements SurfaceHolder.Callback {
    private SurfaceView previewView = null;
    private SurfaceHolder holder = null;
    private BarcodeDetector detector = null;
    private TextView statusView = null;
    private CameraSource cameraSource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("CAMERA_SOURCE", "onCreate");
        setContentView(R.layout.capture);

        previewView = (SurfaceView) findViewById(R.id.preview_view);
        statusView = (TextView) findViewById(R.id.status_view);

        BarcodeDetector.Builder detectorBuilder = new BarcodeDetector.Builder(getApplicationContext());
        detectorBuilder.setBarcodeFormats(Barcode.ALL_FORMATS);
        detector = detectorBuilder.build();

        // If this check fails, onCreate returns before the callback and the camera source are
        // built. The activity then finishes with RESULT_CANCELED and a SCAN_RESULT, as when the
        // camera fails.
        if (!detector.isOperational()) {
            Log.e("CAMERA_SOURCE", "Could not set up the mDetector!");
            Intent in = new Intent();
            in.putExtra("SCAN_RESULT", "Barcode detector is not operational");
            setResult(RESULT_CANCELED, in);
            finish();
            return;
        }

        // The detector calls this with each frame's results. Frames with no items are ignored, and
        // from a non-empty frame only the first item is used.
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                Log.e("CAMERA_SOURCE", "receiveDetections");
                final SparseArray items = detections.getDetectedItems();
                if (items.size() != 0) {
                    Log.e("CAMERA_SOURCE", ((Barcode) items.valueAt(0)).rawValue);

                    // post runs the text update on the status view's UI thread instead of on the
                    // thread that delivered the detections.
                    statusView.post(new Runnable() {
                        public void run() {
                            statusView.setText(((Barcode) items.valueAt(0)).rawValue);

                        }
                    });
                    // The raw value goes back to the caller as SCAN_RESULT with RESULT_OK, and
                    // finish ends the scan after this first hit.
                    Intent in = new Intent();
                    in.putExtra("SCAN_RESULT", ((Barcode) items.valueAt(0)).rawValue);
                    setResult(RESULT_OK, in);
                    finish();
                }
            }

            @Override
            public void release() {
                Log.e("CAMERA_SOURCE", "release");
            }
        });

        // Frames come from the back camera, with a requested 1024x768 preview and autofocus, and
        // go to the detector built above. The source is only built here; it is started later, once
        // the surface exists.
        CameraSource.Builder cameraBuilder = new CameraSource.Builder(getApplicationContext(), detector);
        cameraBuilder.setFacing(CameraSource.CAMERA_FACING_BACK);
        cameraBuilder.setRequestedPreviewSize(1024, 768);
        cameraBuilder.setAutoFocusEnabled(true);
        cameraSource = cameraBuilder.build();

        // Add a call back for the surface view so we can manage creation and destruction
        holder = previewView.getHolder();
        holder.addCallback(this);

    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        Log.e("CAMERA_SOURCE", "surfaceChanged");
    }

    @Override
    @SuppressLint("MissingPermission")
    public void surfaceCreated(SurfaceHolder arg0) {
        Log.e("CAMERA_SOURCE", "surfaceCreated");
        try {
            cameraSource.start(holder);
        } catch (Exception e) {
            Log.e("CAMERA_SOURCE", e.getMessage());
            Intent in = new Intent();
            in.putExtra("SCAN_RESULT", e.getMessage());
            setResult(RESULT_CANCELED, in);
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        Log.e("CAMERA_SOURCE", "surfaceDestroyed");
        // Stopping keeps the source, so a later surfaceCreated can start it again; release waits
        // for onDestroy.
        cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When onCreate returned early, cameraSource is still null and the detector is released on
        // its own.
        if (cameraSource != null) {
            // Also releases the detector it was built with.
            cameraSource.release();
        } else if (detector != null) {
            detector.release();
        }
    }


}
