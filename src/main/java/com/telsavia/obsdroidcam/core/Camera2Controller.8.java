package com.telsavia.obsdroidcam.core;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.view.Surface;

/**
 * Drives a camera2 device; control changes edit requestBuilder and only take effect once a
 * repeating request is rebuilt from it.
 */
public class Camera2Controller extends CameraBase {

    public CameraDevice cameraDevice = null;
    public CameraCharacteristics cameraCharacteristics = null;
    public CameraCaptureSession captureSession = null;
    public CaptureRequest.Builder requestBuilder = null;

    public static int ERROR_CODE_LOW = 0x198; // 408
    public static int ERROR_CODE_HIGH = 0x199;// 409

    @Override
    public void startPreview(SurfaceTexture texture) throws CameraAccessException {

        log("got capture surface - create session");
        Surface surface = new Surface(texture);

        addSurface(surface);

        // The session outputs come from DialogHelper, so addSurface must run first or the preview
        // surface is not an output.
        cameraDevice.createCaptureSession(DialogHelper, sessionCallback, cameraHandler);
    }

    public void addSurface(Surface surface) {
        // Does nothing until requestBuilder exists, or while mse is set; otherwise the surface
        // joins both DialogHelper and the request targets.
        if (requestBuilder != null && !mse) {
            DialogHelper.add(surface);
            requestBuilder.addTarget(surface);
        }
    }

    @Override
    public void setControl(int id, int value) throws CameraAccessException {

        // Id 8 goes to zoom; every other id is taken as an AWB mode, with the AWB lock cleared
        // first.
        if (id == 8) {
            setZoom(value);
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            requestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_FAST);

            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, toAwbMode(id));
        }

        // Re-sending the repeating request is what applies the change; editing the builder alone
        // does not.
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    /**
     * Each setting is written only when its field passes its own check (zoomRatio > 0, awbMode >=
     * 0, exposureCompensation != 0); otherwise the builder keeps its value. Flash is always
     * written.
     */
    public final void applyParameters(Settings s) {

        if (s.zoomRatio > 0.0f)
            applyZoom(s);

        if (s.noiseReduction > 0)
            requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                    toNoiseReductionMode(s.noiseReduction));

        if (s.antibandingMode >= 0)
            requestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, toAntibandingMode(s.antibandingMode));

        if (s.awbMode >= 0) {

            int mode = toAwbMode(s.awbMode);

            if (mode == 342)
                setZoom(s.zoom);
            else
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, mode);
        }

        if (s.focusMode >= 0) {

            // Focus distance is reset to 0 for every focus mode; only the ERROR_CODE_LOW case then
            // sets s.focusDistance.
            requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

            int mode = toAfMode(s.focusMode);

            if (mode == ERROR_CODE_HIGH)
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            else if (mode == ERROR_CODE_LOW) { // manual focus distance
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, s.focusDistance);
            } else
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mode);
        }

        if (s.exposureCompensation != 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, s.exposureCompensation);
        }

        if (s.flashMode != 0 && flashSupported)
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        else
            requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);

        if (s.fpsRangeIndex >= 0) {

            Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // fpsRangeIndex must be below the device's range count, or this access throws.
            Range<Integer> range = fpsRanges[s.fpsRangeIndex];
            currentZoom = range.getLower();
            maxZoom = range.getUpper();
            log("AE FPS -> " + currentZoom + " - " + maxZoom);

            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
        }
    }


}
