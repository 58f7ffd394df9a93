/*
 * Full-screen landscape barcode scanner that decodes camera preview frames with a ZBar
 * ImageScanner and hands the result to vehicle details. The camera is opened in onResume and
 * released in onPause. mCamera and mPreviewing are shared by the frame callback, the autofocus
 * loop and teardown. previewCb scans each frame as a grayscale image and, on a hit, stops the
 * preview and starts VehicleDetailsActivity in ADD mode with the decoded text as VEHICLE_VIN and
 * the received QUICK_ADD flag. The activity's own onPreviewFrame instead returns the first
 * non-empty symbol as an activity result.
 */
package com.allevex.android.evrolin.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.barcode.ZbarCameraPreview;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZbarScanActivity extends Activity implements Camera.PreviewCallback {

    private Camera mCamera;
    private ZbarCameraPreview mPreview;
    private Handler mAutoFocusHandler;

    /**
     * Cleared whenever the preview stops, which ends the autofocus loop in doAutoFocus.
     */
    private boolean mPreviewing = true;

    static {

        // The native iconv library is loaded once, at class initialization, before any ZBar object
        // is created.
        System.loadLibrary("iconv");
    }

    private ImageScanner mScanner;
    private boolean isQuickAdd = false;


    /**
     * Method from Activity lifecycle called when this class is started.
     *
     * @param savedInstanceState The saved instance state
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, so the title bar is removed
        // ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAutoFocusHandler = new Handler();

        // onResume calls setupScanner again, so each resume replaces this scanner with a freshly
        // configured one.
        setupScanner();


        setContentView(R.layout.vin_scanner);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Read once and passed on both on back press and after a successful scan, so the details
        // screen keeps its quick-add mode.
        isQuickAdd = getIntent().getBooleanExtra("QUICK_ADD", false);

        // The preview receives both callbacks now, but it gets a camera only in onResume.
        mPreview = new ZbarCameraPreview(this, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

    }

    @Override
    public void onBackPressed() {
        // Back returns to vehicle details in ADD mode with the same QUICK_ADD flag rather than
        // simply closing the scanner.
        final Intent navigationIntent = new Intent(ZbarScanActivity.this,
                VehicleDetailsActivity.class);
        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        navigationIntent.setAction("ADD");
        navigationIntent.putExtra("QUICK_ADD", isQuickAdd);
        ZbarScanActivity.this.startActivity(navigationIntent);
        ZbarScanActivity.this.finish();
        super.onBackPressed();
    }

    public void setupScanner()
    {
        mScanner = new ImageScanner();
        // Symbol.NONE applies a setting to all symbologies. Density is a scan stride: 2 uses every
        // second line in x, and 1 uses every line in y.
        mScanner.setConfig(Symbol.NONE, Config.X_DENSITY, 2);
        mScanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 1);

        // When MODES is present, every symbology is disabled and then each listed id is
        // re-enabled. An empty array leaves nothing enabled. Without MODES, ZBar's default
        // symbologies apply.
        int[] symbols = getIntent().getIntArrayExtra("MODES");
        if (symbols != null) {
            mScanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
            for (int symbol : symbols) {
                mScanner.setConfig(symbol, Config.ENABLE, 1);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EvroLinApplication.startActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EvroLinApplication.stopActivity(this);
    }
    
    @Override
    protected void onResume() {

        super.onResume();
        setupScanner();

        try {
            // Note: Must have rear facing camera.
            mCamera = Camera.open();

            // Camera.open returns null when there is no back-facing camera. In that case the
            // scanner closes with a toast. An exception, such as the camera being in use, is only
            // logged, and the activity stays open without a camera.
            if (mCamera != null) {
                mPreviewing = true;
                mPreview.setCamera(mCamera);
            }
            else {

                finish();
                EvroLinApplication.getInst().makeToast("Must have rear facing camera", this);
            }
        }

        catch(final Exception exception) {

            EvroLinApplication.handleException("VehicleDetailsActivity", exception);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (mCamera != null) {

            // Teardown order: detach from the preview, stop focusing and frame delivery, then
            // release. Nulling mCamera and clearing mPreviewing stop a pending doAutoFocus from
            // touching the released camera.
            mPreview.setCamera(null);
            mCamera.cancelAutoFocus();
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mPreviewing = false;
            mCamera = null;
        }
    }


    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Y800 reads the buffer as 8-bit luminance. With the default NV21 preview format, the
            // first width×height bytes are exactly the Y plane.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // A result of 0 means nothing was decoded in this frame, and the preview keeps
            // running.
            int result = mScanner.scanImage(barcode);

            if (result != 0) {
                // The camera is stopped but not released here. onPause releases it once finish
                // takes effect.
                mCamera = camera;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mPreviewing = false;

                SymbolSet syms = mScanner.getResults();

                final Intent navigationIntent = new Intent(ZbarScanActivity.this,
                        VehicleDetailsActivity.class);


                // Every symbol writes the same extra, so when several decode in one frame only the
                // last one's data is sent.
                for (Symbol sym : syms) {
                    navigationIntent.putExtra("VEHICLE_VIN", sym.getData());
                }


                navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                navigationIntent.setAction("ADD");
                navigationIntent.putExtra("QUICK_ADD", isQuickAdd);
                ZbarScanActivity.this.startActivity(navigationIntent);
                ZbarScanActivity.this.finish();
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
       public void onAutoFocus(boolean success, Camera camera) {
            // Each completed focus schedules another after 1000 ms. doAutoFocus runs it only while
            // a camera exists and the preview is active.
            mAutoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (mCamera != null && mPreviewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    /**
     * If every decoded symbol has empty data, the preview stays stopped and the activity does not
     * finish.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();

        Image barcode = new Image(size.width, size.height, "Y800");
        barcode.setData(data);

        int result = mScanner.scanImage(barcode);

       if (result != 0) {
           mCamera.cancelAutoFocus();
           mCamera.setPreviewCallback(null);
           mCamera.stopPreview();
           mPreviewing = false;

           SymbolSet syms = mScanner.getResults();
            for (Symbol sym : syms) {
                String symData = sym.getData();
                if (!TextUtils.isEmpty(symData)) {
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("RESULT", symData);
                    dataIntent.putExtra("TYPE", sym.getType());
                    setResult(Activity.RESULT_OK, dataIntent);
                    finish();
                    break;
                }
            }
        }
    }

}
