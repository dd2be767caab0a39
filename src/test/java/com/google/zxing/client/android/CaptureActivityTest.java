/*
 * Drives the scanner screen under Robolectric. setUp fires the preview surface's creation
 * callbacks so the activity has a camera. The tests then push preview frames through the shadow
 * camera and check the result the activity finishes with. frame sizes its buffer from that
 * camera's preview size, so it needs setUp to have run.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mirito.szsports.R;
import com.mirito.szsports.map.AppConstants;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private static final String URL = "https://www.example.com/run?id=7";
    private CaptureActivity activity;
    private Camera camera;

    @Before
    public void setUp() {
        // setup() takes the activity to resumed, but no surface has been reported yet.
        activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Tells each registered callback that the surface now exists, as a real holder would once
        // the view is drawn; the next line reads the camera the activity holds after that.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        camera = activity.camera;
    }

    /** An NV21 frame of the preview size, white, holding a QR code of text unless null. */
    private byte[] frame(String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by a half-size interleaved chroma plane, so
        // 640x480 needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 in the luma plane is white; the chroma bytes get 255 as well.
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            // Encoding at the preview size gives a matrix of exactly width by height, so each cell
            // maps to one luma pixel.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    if (code.get(x, y)) {
                        // Only the first width*height bytes, the luma plane, are written; dark
                        // modules become black.
                        frame[y * size.width + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    @Test
    public void frameWithQrCodeReturnsItsText() throws Exception {
        shadowOf(camera).invokePreviewCallback(frame(URL));

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(URL, shadow.getResultIntent().getStringExtra(AppConstants.extraQrcodeResult));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void frameWithoutCodeKeepsScanning() throws Exception {
        // A frame with nothing to decode must neither finish the activity nor set a result, and
        // the same activity must still decode the next frame.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());

        shadowOf(camera).invokePreviewCallback(frame(URL));
        assertEquals(URL, shadowOf(activity).getResultIntent().getStringExtra(AppConstants.extraQrcodeResult));
    }
}
