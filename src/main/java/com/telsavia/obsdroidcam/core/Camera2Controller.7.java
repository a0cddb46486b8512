package com.telsavia.obsdroidcam.core;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Size;
import com.telsavia.obsdroidcam.CryptoUtils;

/**
 * requestBuilder holds every setting made so far, so each setter rebuilds the whole request and
 * earlier values persist.
 */
public class Camera2Controller extends CameraBase {

    public CameraDevice cameraDevice = null;
    public CameraCaptureSession captureSession = null;
    public CaptureRequest.Builder requestBuilder = null;

    public final Object ServiceState = new Object();

    public final int findClosestSizeIndex(Size[] sizes, int expectedWidth, int expectedHeight) {
        // An index past the end means no size matched, which the return turns into -1.
        int bestIndex = sizes.length + 1;
        int smallestW = 1 << 19, smallestH = 1 << 19;

        for(int i = 0; i < sizes.length; i++) {
            Size s = sizes[i];
            // Integer aspect test, e.g. expecting 1920x1080, 720 gives 1280, so 1280x720 matches
            // but 640x480 (853) is skipped; expectedHeight 0 throws.
            int ar = s.getHeight() * expectedWidth / expectedHeight;

            if(s.getWidth() != ar)
                continue;

            int dw = CryptoUtils.distance(s.getWidth(), expectedWidth);
            int dh = CryptoUtils.distance(s.getHeight(), expectedHeight);
            // Width closeness wins; height only breaks width ties.
            if(dw < smallestW || (dw == smallestW && dh < smallestH)) {
                bestIndex = i;
                smallestW = dw;
                smallestH = dh;
            }
        }
        return bestIndex <sizes.length ? bestIndex : -1;
    }

    public static int ERROR_CODE_LOW = 408;
    public static int ERROR_CODE_HIGH = 409;
    @Override
    public void setFocus(int mode, float focusVal) throws CameraAccessException {
        int focusMode = mapFocusMode(mode);
        // These two codes become zoom changes instead of autofocus, and no request is sent from
        // this method.
        if(focusMode == ERROR_CODE_HIGH) {
            setZoom(0.0f);
            return;
        } else if (focusMode == ERROR_CODE_LOW) {
            setZoom(focusVal);
            return;
        }

        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0); // idle
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    @Override
    public void setExposureCompensation(int val) throws CameraAccessException {
        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, val);
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    @Override // applies the requested change
    public void setWhiteBalance(int whiteBalance) throws CameraAccessException {
        applyWhiteBalance(whiteBalance);
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    /**
     * Only fills the builder; callers must submit it. E.g. 100 gives R gain 2.718, B gain 0.864.
     */
    public void applyWhiteBalance(int whiteBalance) {
        // Formula: R: 0.0208333 * t + 0.6350000, B: -0.0287829 * t + 3.7420394
        RggbChannelVector v = new RggbChannelVector(
            0.0208333f * (float)whiteBalance + 0.6350000f,
            1.0f,
            1.0f,
            -0.0287829f * (float)whiteBalance + 3.7420394f
        );
        // Manual gains need auto white balance off and the transform-matrix mode.
        requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, 0);
        requestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, 0);
        requestBuilder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, colorCorrectionTransform);
        requestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, v);
    }

    public final Rect cropRect = new Rect();

    // Crops the active rect around its center, scaled down by the zoom ratio
    // zoom = 1.0 => whole active rect
    public void updateCrop(CropState cropState) {
        float zoom = cropState.zoomRatio;

        final int originX = cropState.activeRect.width() / 2;
        final int originY = cropState.activeRect.height() / 2;

        final int zoomX = (int)((float)cropState.activeRect.width() * 0.5f / zoom);
        final int zoomY = (int)((float)cropState.activeRect.height() * 0.5f / zoom);
        // E.g. 4000x3000 at zoom 2.0 gives (1000, 750, 3000, 2250).
        cropRect.set(
                originX - zoomX,
                originY - zoomY,
                originX + zoomX,
                originY + zoomY);
    }

    @Override
    public void setCrop(CropState cropState) throws CameraAccessException {
        applyCrop(cropState);
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    @Override
    public void close() {
        stopPreview();
        if(cameraDevice != null) {
            try {
                cameraDevice.close();
                // wait() needs the monitor held; it returns on notify or after 320 ms.
                synchronized (ServiceState) {
                    ServiceState.wait(320);
                }
            } catch (Exception e) {
                logError("close failed");
                logError(e.toString());
            }

            // Cleared even when close or the wait threw.
            cameraDevice = null;
        }
    }

    public void pause() {
        if (captureSession != null) {
            try {
                // The flags change only if stopRepeating succeeds.
                captureSession.stopRepeating();
                focusMode = false;
                previewRunning = true;
            } catch (Exception e) {
                logError("pause failed: " + e.toString());
            }
        }
    }
}
