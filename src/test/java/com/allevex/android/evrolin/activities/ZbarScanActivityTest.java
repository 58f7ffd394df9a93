/*
 * Drives the VIN scanner end to end under Robolectric. A signed-in quick-add vehicle screen
 * launches the scanner, a built camera frame is handed to the preview callback, and the test turns
 * the intent the scanner starts into the next screen by hand. frame builds the preview bytes,
 * previewingCamera gets the camera running and returns its shadow, and startScanner opens the
 * scanner directly for the case with no barcode.
 */
package com.allevex.android.evrolin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.allevex.android.evrolin.R;
import com.evrolin.barcode.ZbarCameraPreview;
import com.evrolin.testing.AppTestCase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Scan VIN: preview frames from Robolectric's camera (640x480, NV21) go through the ZBar
 * stand-in; a frame holding a Code 39 VIN opens the vehicle screen in ADD with it, which has the
 * stub server decode it. robolectric.properties has the activity instrumented, so that its
 * System.loadLibrary("iconv") (the native library shipped with ZBar on a device) is a no-op here.
 */
@RunWith(RobolectricTestRunner.class)
public class ZbarScanActivityTest extends AppTestCase {
    /**
     * Its tenth character, 'M', is at index 11 of StubServer's YEAR_CODES, so the server computes
     * 1980 + 11 = 1991 and then adds 30 to reach model year 2021, which the first test expects.
     */
    private static final String VIN = "1FMCU0G65MA104321";
    /**
     * frame uses both sizes for the buffer length and for the row stride, so they must match the
     * preview size the scanner is given.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Test
    public void scanVinOnVehicleScreenOpensScannerAndScannedVinComesBackDecoded() throws Exception {
        signIn();
        VehicleDetailsActivity quickAdd = Robolectric.buildActivity(VehicleDetailsActivity.class,
                new Intent().setAction("ADD").putExtra("QUICK_ADD", true)).setup().get();
        waitFor(() -> !quickAdd.initialLoad);
        quickAdd.findViewById(R.id.vehicleDetailButtonScanVin).performClick();
        // Robolectric records started intents without starting the activity, so the scanner is
        // built here from the recorded intent; getNextStartedActivity also removes that intent
        // from the queue.
        Intent scan = shadowOf(quickAdd).getNextStartedActivity();
        assertEquals(ZbarScanActivity.class.getName(), scan.getComponent().getClassName());
        ZbarScanActivity activity = Robolectric.buildActivity(ZbarScanActivity.class, scan).setup().get();
        ShadowCamera camera = previewingCamera(activity);

        // The callback runs at once on this thread, so the assertions below see the scanner's
        // reaction without idling.
        camera.invokePreviewCallback(frame(VIN));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ADD", next.getAction());
        assertEquals(VIN, next.getStringExtra("VEHICLE_VIN"));
        assertTrue(next.getBooleanExtra("QUICK_ADD", false));
        assertFalse(camera.isPreviewing());
        assertTrue(activity.isFinishing());

        VehicleDetailsActivity vehicle = Robolectric.buildActivity(VehicleDetailsActivity.class, next).setup().get();
        waitFor(() -> !vehicle.initialLoad);
        assertEquals(VIN + " 2021 Ford Escape", text(vehicle, R.id.vehicleDetailVin) + " "
                + text(vehicle, R.id.vehicleDetailYear) + " " + text(vehicle, R.id.vehicleDetailMake) + " "
                + text(vehicle, R.id.vehicleDetailModel));
    }

    @Test
    public void frameWithoutBarcodeOpensNothing() {
        ZbarScanActivity activity = startScanner();
        ShadowCamera camera = previewingCamera(activity);

        // The frame has the same size and format as the one above, but all of it is white, so the
        // decoder finds no bars.
        camera.invokePreviewCallback(frame(null));

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(camera.isPreviewing());
        assertFalse(activity.isFinishing());
    }

    /** Started as VehicleDetailsActivity.scanVin starts it from quick add. */
    private ZbarScanActivity startScanner() {
        Intent intent = new Intent().putExtra("QUICK_ADD", true);
        return Robolectric.buildActivity(ZbarScanActivity.class, intent).setup().get();
    }

    /** The window creates the preview's surface; the preview then runs the camera. */
    private ShadowCamera previewingCamera(ZbarScanActivity activity) {
        // The cast assumes the ZbarCameraPreview is the first child of the cameraPreview
        // FrameLayout; if the layout changes, it throws.
        ZbarCameraPreview preview = (ZbarCameraPreview)
                ((FrameLayout) activity.findViewById(R.id.cameraPreview)).getChildAt(0);
        // The test calls the surface callback itself so that the preview opens the camera; the two
        // assertions below fail if that did not happen.
        preview.surfaceCreated(preview.getHolder());
        // The activity's Camera is read from its private field mCamera by reflection, so renaming
        // that field breaks this test at run time, not at compile time.
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(activity, "mCamera"));
        assertTrue(camera.isPreviewing());
        assertTrue(camera.hasRequestedAutoFocus());
        return camera;
    }

    /** An NV21 frame: white, with the Code 39 barcode of text (if any) in its grey plane. */
    private static byte[] frame(String text) {
        // NV21 is a full-size luminance plane followed by interleaved chroma at a quarter of that
        // size, so 640 * 480 * 3 / 2 = 460800 bytes, of which the first 307200 are the grey plane.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // 0xff makes the grey plane white; the chroma bytes get the same value and are never
        // changed afterwards.
        Arrays.fill(frame, (byte) 0xff);
        if (text != null) {
            // The bars are requested at 600 by 200 pixels, which leaves 20 pixels on each side of
            // the 640-pixel width.
            BitMatrix bars = new Code39Writer().encode(text, BarcodeFormat.CODE_39, WIDTH - 40, 200);
            for (int y = 0; y < bars.getHeight(); y++) {
                for (int x = 0; x < bars.getWidth(); x++) {
                    if (bars.get(x, y)) {
                        // Row y + 140 centres the 200 barcode rows in the 480-pixel height (140
                        // above, 140 below), and x + 20 adds the left margin. Only set modules are
                        // written, as 0 (black), and all of them land in the grey plane.
                        frame[(y + 140) * WIDTH + x + 20] = 0;
                    }
                }
            }
        }
        return frame;
    }
}
