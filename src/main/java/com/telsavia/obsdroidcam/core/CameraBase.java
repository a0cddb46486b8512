/*
 * The base class for the service's camera backends. Subclasses load the camera names, open a
 * camera and start it from a StreamConfig, run the preview into a SurfaceTexture, and apply
 * controls, most of which may throw CameraAccessException. startCameraHandler gives them one
 * background thread for camera callbacks, and stopCameraHandler ends it. The public fields
 * describe the current camera for the engine and the UI.
 */
package com.telsavia.obsdroidcam.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.HandlerThread;

import config.StreamConfig;

/**
 * A camera the service streams from. Camera callbacks run on cameraHandler's thread; failures
 * are posted to handler (the service) as message 4.
 */
public abstract class CameraBase {
    public final Context context;
    public Handler handler;
    public HandlerThread cameraThread;
    public Handler cameraHandler;

    // index of the camera in use, in the order of getCameraList()
    public int id = 0;
    // a capture session is running / stopped by pause()
    public boolean running = false, paused = false;
    // the output size startCamera chose
    public int previewWidth, previewHeight;
    // the frame-rate range in use
    public int fpsMin, fpsMax;

    // "0 - Back", ... one per camera
    public String[] cameraNames = new String[0];
    // exposure compensation steps ("-2" ... "+2"), null without exposure control
    public String[] evLabels;
    // zoom presets, when the camera has zoom
    public boolean hasZoomPresets;
    public String[] zoomLabels;
    public Float[] zoomRatios;
    public boolean aeLockSupported, flashSupported;

    public CameraBase(Context context) {
        this.context = context;
    }

    public void startCameraHandler() {
        // A call while the thread still runs keeps both the thread and its handler; a missing or
        // dead thread is replaced.
        if (cameraThread != null && cameraThread.isAlive())
            return;
        cameraThread = new HandlerThread("camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    public void stopCameraHandler() {
        if (cameraThread != null) {
            // quitSafely lets messages already due run before the looper ends. cameraHandler stays
            // set but its thread stops, so posts to it fail until startCameraHandler runs again.
            cameraThread.quitSafely();
            cameraThread = null;
        }
    }

    public String[] getCameraList() {
        return cameraNames;
    }

    /**
     * Reads the saved options of one camera into dst; subclasses add what their camera reports.
     */
    public void restoreSettings(CameraState dst, String key, SharedPreferences p) {
        // -1 means no saved frame-rate range; a subclass that calls super gets this default before
        // filling in its own values.
        dst.fpsRangeIndex = -1;
    }

    public abstract void loadCameraNames();
    public abstract boolean openCamera();
    public abstract int startCamera(StreamConfig cc);
    public abstract void startPreview(SurfaceTexture texture) throws CameraAccessException;
    public abstract void stopPreview();
    public abstract void close();
    public abstract void release();

    public abstract void applyPreferences(CameraState cs) throws CameraAccessException;
    public abstract void setAeLock(boolean aeLockEnabled) throws CameraAccessException;
    public abstract void setAutoWhiteBalanceLock(boolean lock) throws CameraAccessException;
    public abstract void setFlashMode(boolean flash) throws CameraAccessException;
    public abstract void setFocus(int mode, float focusVal) throws CameraAccessException;
    public abstract void setFocusDistance(float distance) throws CameraAccessException;
    public abstract void triggerAutoFocus();
    public abstract void setExposureCompensation(int val) throws CameraAccessException;
    public abstract void setWhiteBalance(int whiteBalance) throws CameraAccessException;
    public abstract void setWhiteBalanceMode(int mode, int level) throws CameraAccessException;
    public abstract void setCrop(CameraState cropState) throws CameraAccessException;
}
