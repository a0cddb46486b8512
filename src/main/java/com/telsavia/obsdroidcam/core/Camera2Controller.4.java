package com.telsavia.obsdroidcam.core;

import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.Range;

public class Camera2Controller extends CameraController {
    public CameraCharacteristics characteristics = null;

    @Override
    public void restoreSettings(CameraState dst, String id, SharedPreferences p) {
        dst.previewRunning = focusDistance;

        super.restoreSettings(dst, id, p);

        dst.supportedFocusModes = p.getInt(id + "_el", 0);

        dst.aeLockAvailable = true;
        Boolean ald = null;
        try {
            ald = characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
        } catch (Exception e) {
        }
        // A missing or failed lookup counts as no AE lock.
        dst.aeLockAvailable = ald != null && ald;


        // fall back to the older integer zoom setting
        dst.currentZoom = p.getFloat(id + "_zoomF", 0);
        if (dst.currentZoom == 0) {
            int zoom = p.getInt(id + "_zoom", 0);
            if (zoom > 0) {
                // calculate zoomF from zoom
                dst.currentZoom = 1.0f + zoom / 10.0f;
                log("zoom (int) " + zoom + " => " + dst.currentZoom);
            } else {
                dst.currentZoom = 1.0f;
            }
        }

        dst.minZoom = 1.0f;

        Float maxZoomHw = null;
        try {
            Range<Float> zoomRange = null;
            // CONTROL_ZOOM_RATIO_RANGE exists only from API 30, so older devices fall back to the
            // maximum digital zoom.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                zoomRange =  characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            if (zoomRange == null) {
                //compatible with old API
                maxZoomHw = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                dst.zoomRatioSupported = false;
            } else {
                maxZoomHw = zoomRange.getUpper();
                // Rounds the lower ratio up to one decimal, so 0.55 becomes 0.6.
                dst.minZoom = (float) (Math.ceil((zoomRange.getLower()) * 10)) / 10;
                dst.zoomRatioSupported = true;
            }

            dst.activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        } catch (Exception e) {
            dst.activeArray = null;
            maxZoomHw = null;
        }

        // Zoom is disabled by leaving maxZoom and zoomRange at 0 when the sensor size or upper
        // limit is unknown, or when the upper limit is not above minZoom. The negated comparison
        // also rejects a NaN maximum.
        if (dst.activeArray == null || maxZoomHw == null || !(maxZoomHw > dst.minZoom)) {
            dst.maxZoom = 0;
            dst.zoomRange = 0;
        } else {
            dst.maxZoom = maxZoomHw;
            dst.zoomRange = dst.maxZoom - dst.minZoom;
        }


        dst.exposureCompensation = p.getInt(id + "_ev", 0);
        // This lookup is outside any try block, so characteristics must be set before this method
        // runs.
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (range == null) {
            dst.evMin = dst.evMax = dst.evRange = 0;
        } else {
            dst.evMin = range.getLower();
            dst.evMax = range.getUpper();
            dst.evRange = dst.evMax - dst.evMin;
        }

        Boolean fa = null;

        try {
            fa = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        } catch (Exception e) {
        }

        dst.flashAvailable = (fa == null) ? false : fa;
        dst.torch = p.getInt(id + "_torch", 0);

        int[] awb = null;
        Float minFocusDistance = null;

        try {
            awb = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        } catch (Exception e) {
        }

        dst.wbLock = p.getInt(id + "_wb_lock", 0);
        dst.wbValue = p.getInt(id + "_wb_value", 50);

        // white balance is only adjustable when more than auto or off is offered
        dst.supportedWbModes = (awb == null || awb.length == 0
                || (awb.length == 1 && awb[0] == CameraMetadata.CONTROL_AWB_MODE_AUTO)
                || (awb.length == 1 && awb[0] == CameraMetadata.CONTROL_AWB_MODE_OFF)
        ) ? -1
                : p.getInt(id + "_wb", 0);

        int[] abs = null;
        try {
            abs = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        } catch (Exception e) {
        }
        // Antibanding is offered only when the camera lists at least four modes, and -1 marks it
        // unavailable.
        dst.antibanding = (abs == null || abs.length < 4) ? -1 : 0;


        int[] nr = null;
        try {
            nr = characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        } catch (Exception e) {
        }

        // Noise reduction needs at least three modes, otherwise it is marked -1.
        dst.noiseReductionMode = (nr == null || nr.length < 3) ? -1 : 0;


        int[] afm = null;

        try {
            afm =  characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        } catch (Exception e) {
        }

        // A minimum focus distance of 0 means a fixed-focus lens, so focus stays disabled with
        // mode -1.
        if (afm == null || afm.length == 0 || minFocusDistance == null || minFocusDistance == 0) {
            dst.focusMode = -1;
            dst.focusDistance = 0;
            dst.maxFocusValue = 0;
        } else {
            dst.focusMode = p.getInt(id + "_focusMode", 2);
            // Defaults to the middle of the focus range, so a minimum focus distance of 10 gives
            // 5.
            dst.focusDistance = p.getFloat(id + "_focusDist", minFocusDistance / 2.0f);
            dst.maxFocusValue = minFocusDistance;
        }
    }

}
