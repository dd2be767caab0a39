/*
 * Runs a QR scan against the camera preview. The camera opens only once the activity is resumed
 * and the preview surface exists, so whichever of onResume and surfaceCreated comes second opens
 * it. It is released on onPause or surfaceDestroyed. Each opened preview arms a one-shot frame
 * callback, and onPreviewFrame decodes that frame and either finishes with the text or re-arms for
 * the next frame. The camera field is the shared state that keeps opening and closing idempotent.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mirito.szsports.R;
import com.mirito.szsports.map.AppConstants;

/**
 * Scans a QR code from the camera preview and returns its text in
 * AppConstants.extraQrcodeResult with RESULT_OK.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera camera;
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        closeCamera();
    }

    private void openCamera() {
        // Both conditions together make the two callers harmless to repeat: an early onResume
        // without a surface does nothing, and so does a second call while the camera is already
        // open.
        if (camera != null || surfaceHolder == null) {
            return;
        }
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // Continuous-picture focus is set only when the device lists it; otherwise the camera
            // keeps its default focus mode.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(surfaceHolder);
            // A one-shot callback delivers a single frame, so frames do not pile up while one is
            // being decoded; onPreviewFrame re-arms it after each miss.
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // no camera, or another app holds it
            closeCamera();
            // The activity finishes without setResult, so the caller receives RESULT_CANCELED.
            finish();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame is delivered to
            // onPreviewFrame for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field lets a later openCamera open the camera again.
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The luminance source reads the first width × height bytes of the YUV frame as its Y
        // plane. It uses the whole frame, with no crop and no horizontal flip.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra(AppConstants.extraQrcodeResult, result.getText()));
            // The camera is released before finishing, as soon as the result is set.
            closeCamera();
            finish();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
            camera.setOneShotPreviewCallback(this);
        }
    }
}
