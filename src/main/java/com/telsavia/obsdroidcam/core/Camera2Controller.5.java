package com.telsavia.obsdroidcam.core;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

public class Camera2Controller extends CameraController
{
    public CameraCaptureSession captureSession = null;
    public CaptureRequest.Builder requestBuilder = null;
    public final Rect cropRegion = new Rect();

    @Override
    public void release()
    {
        closeCamera();

        captureSession = null;
        requestBuilder = null;
        mvpMatrixLocation = false;

        cachedValues.clear();
    }

    public final void applyZoom(final CameraSettings cs)
    {
        // CONTROL_ZOOM_RATIO exists only from API 30; older releases zoom by cropping the sensor
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && cs.zoomSupported) {
            // On Android 11+ use CONTROL_ZOOM_RATIO directly.
            float zoomRatio = cs.currentZoom;
            // Fall back to 1.0 if we are really close to 1.0 (e.g. 0.99 or 1.01).
            if (zoomRatio > 0.95f && zoomRatio < 1.05f) {
                zoomRatio = 1.0f;
            }
            requestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);
        } else {
            applyBaseParameters(cs);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        }
    }

    @Override
    public void applyPreferences(final CameraSettings cs) throws CameraAccessException
    {
        if (cs.supportedFocusModes != 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        }

        if (cs.supportedAeModes != 0 && (cs.supportedWbModes) == 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        }

        // This path hands off to restartPreview and skips resubmitting the request here.
        if (isToggleValue(cs.focusMode)) {
            restartPreview();
            return;
        }

        // Edits to the builder take effect only once a new request is built and resubmitted,
        // replacing the previous repeating request.
        captureSession.setRepeatingRequest(requestBuilder.build(), null, textSurfaceTexture);
    }

    @Override
    public void setAeLock(boolean aeLockEnabled) throws CameraAccessException {
        requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, aeLockEnabled);
        captureSession.setRepeatingRequest(requestBuilder.build(), null, textSurfaceTexture);
    }

    @Override
    public void setFlashMode(boolean flash) throws CameraAccessException
    {
        // 2 is FLASH_MODE_TORCH and 0 is FLASH_MODE_OFF; torch keeps the light on for every
        // repeating frame.
        requestBuilder.set(CaptureRequest.FLASH_MODE, flash ? 2 : 0);
        captureSession.setRepeatingRequest(requestBuilder.build(), null, textSurfaceTexture);
    }

    @Override
    public void setFocusDistance(float distance) throws CameraAccessException
    {
        // LENS_FOCUS_DISTANCE is only honoured while autofocus is off, so AF is switched to OFF
        // first.
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);

        captureSession.setRepeatingRequest(requestBuilder.build(), null, textSurfaceTexture);
    }

}
