/*
 * Joins a camera handed in from outside with this view's surface. setCamera and surfaceCreated
 * both try to start, and whichever finds the other already present starts the preview, so the two
 * can arrive in either order. hasSurface follows the holder callbacks registered in the
 * constructor. The preview and autofocus callbacks are fixed at construction and given to every
 * camera set later.
 */
package com.evrolin.barcode;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.allevex.android.evrolin.EvroLinApplication;

import java.io.IOException;

/**
 * The camera preview of the scanner. Once it has both a camera and a surface, the preview runs on
 * the surface with frames going to the preview callback, and the first autofocus is asked for
 * (the autofocus callback re-arms the next one). After setCamera(null) the camera is left alone,
 * so its owner can stop and release it.
 */
public class ZbarCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed; startPreview needs it.
     */
    private boolean hasSurface;

    public ZbarCameraPreview(Context context, Camera.PreviewCallback previewCallback,
            Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        // Registering this view as the holder's callback is what makes surfaceCreated and
        // surfaceDestroyed run and flip hasSurface.
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void startPreview() {
        // Both callers end here, so the second of camera and surface to arrive starts the preview.
        // setCamera(null) returns at this point without touching any camera.
        if (camera == null || !hasSurface) {
            return;
        }
        try {
            // The surface is attached before startPreview so the frames have somewhere to be
            // drawn.
            camera.setPreviewDisplay(getHolder());
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
        } catch (IOException e) {
            // An IOException from setPreviewDisplay is reported and skips the remaining steps, so
            // neither preview nor autofocus starts.
            EvroLinApplication.handleException("ZbarCameraPreview", e);
        }
    }
}
