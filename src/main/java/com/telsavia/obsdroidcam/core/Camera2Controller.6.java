package com.telsavia.obsdroidcam.core;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;

import com.telsavia.obsdroidcam.R;

import config.StreamConfig;

/**
 * Camera2 variant of CameraBase. startCamera only prepares the capture request, and the session
 * and request fields must be null before each start.
 */
public class Camera2Controller extends CameraBase {

    public CameraDevice cameraDevice = null;
    public CameraCharacteristics characteristics = null;

    public CameraCaptureSession captureSession = null;
    public CaptureRequest.Builder requestBuilder = null;

    // Checks the current state, matches the stream resolution, loads the per-camera
    // options and frame-rate range, and builds the capture request.
    // Returns 0 on success or the string resource of the error.
    @Override
    public int startCamera(StreamConfig cc) {
        // A start is refused while focusMode is set or a session is kept, so a second call never
        // replaces a live session.
        if (focusMode || captureSession != null) {
            logError("error: trying to start camera while session exists. running:" + focusMode);
            return R.string.e_camera_open;
        }
        if (requestBuilder != null) {
            logError("error: trying to start camera with existing capture request");
            return R.string.e_camera_open;
        }

        if (cameraDevice == null) {
            remoteInfoView();
        }

        // This is checked again because remoteInfoView() runs first when no device is set. Start
        // fails only if the device is still null.
        if (cameraDevice == null) {
            logError("error: trying to start with no camera");
            return R.string.e_camera_open;
        }

        StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (configs == null) {
            logError("error getting camera configuration info");
            return R.string.e_camera_config;
        }

        Size[] sizes = configs.getOutputSizes(SurfaceTexture.class);
        if (sizes == null) {
            logError("error getting camera output sizes");
            return R.string.e_camera_config;
        }

        for (Size s : sizes) {
            logDebug(s.getWidth()+"x"+s.getHeight());
        }

        int sizeIdx = findSizeIndex(sizes, cc.stMatrixLocation, cc.positionLocation);
        if (sizeIdx >= 0) {
            maxFocusValue = sizes[sizeIdx].getWidth();
            zoomRange = sizes[sizeIdx].getHeight();
        } else {
            maxFocusValue = 0;
            zoomRange = 0;
        }

        logDebug("-> "+ maxFocusValue +"x"+ zoomRange);

        // Start goes on only if the chosen size matches the requested width and height exactly. A
        // negative size index leaves both values at 0.
        if (maxFocusValue != cc.stMatrixLocation || zoomRange != cc.positionLocation) {
            logError("error: camera does not support exact stream resolution");
            return R.string.e_camera_size;
        }

        CameraCell cell = cc.cameraInfos[focusDistance];
        if (cell.cameraId != focusDistance) {
            // Options are read from the "_options" key unless a camera id is set and the flag is on
            String baseKey = "camera1_" + focusDistance;
            // With focusDistance 1 the key is "camera1_1_options", or "camera1_1" when the id is
            // set and the flag is on.
            String optionsKey = (cc.cameraId == 0L || !cc.requestBuilder) ? (baseKey+"_options") : baseKey;
            actionButton(cell, optionsKey, PreferenceManager.getDefaultSharedPreferences(context));
        }

        logDebug("EV: "+ cell.mvpMatrix +", "+ cell.stMatrix);
        logDebug("Zoom: "+ cell.overlayTextureId +", "+ cell.externalTextureId +" @"+ cell.programHandle +" ratio:"+ cell.aspectRatio);

        if (cell.textureIds == 0) {
            supportedWbModes = null;
        } else {
            // The range is inclusive. An mvpMatrix of -2 and an stMatrix of 2 give five labels:
            // "-2", "-1", "0", "+1", "+2". Zero gets no sign.
            supportedWbModes = new String[ (cell.stMatrix - cell.mvpMatrix) + 1];
            for (int i = 0; i < supportedWbModes.length; i++) {
                int ev = cell.mvpMatrix + i;
                StringBuilder sb = new StringBuilder();
                if (ev > 0) sb.append('+');
                sb.append(ev);
                supportedWbModes[i] = sb.toString();
            }
        }

        if (cell.textureCoordLocation > 0.0f) {
            cameraOpened = true;
            // There are two steps when externalTextureId is at least 2.0, giving labels "1.0" and
            // "2.0" with ratios 1 and 2. Otherwise there is only "1.0".
            int zoomSteps = (cell.externalTextureId >= 2.0f) ? 2 : 1;
            supportedFlashModes = new String[zoomSteps];
            zoomRatios = new Float[zoomSteps];
            for (int i = 0; i < zoomSteps; i++) {
                int zoom = i + 1;
                supportedFlashModes[i] = zoom +".0";
                zoomRatios[i] = (float)zoom;
            }
        } else {
            cameraOpened = false;
            supportedFlashModes = null;
            zoomRatios = null;
        }

        evSupported = cell.evCapable;
        flashSupported = cell.flashAvailable;
        boolean hasFocus = cell.mvpMatrixLocation >= 0;
        boolean hasWB = cell.vertexBuffer >= 0;
        boolean hasAB = cell.surfaceTexture >= 0;

        logDebug("Flash: "+ flashSupported +" Focus: "+ hasFocus +" WB: "+ hasWB + " AB: "+ hasAB);

        if (hasAB) cell.surfaceTexture = cc.stMatrix;

        if (cell.vertexBufferId >= 0) {
            cell.vertexBufferId = cc.vertexBuffer;
        }

        maxZoom = 0;
        currentZoom = 0;

        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        boolean fixed = (cc.externalTextureId != 0);
        if (ranges == null || ranges.length == 0) {
            cell.captureSession = -1;
        } else {
            // A fixed-range match is tried first and, if none fits, any range. cell.captureSession
            // is -1 when no range is listed or none fits.
            int idx = findRangeIndex(ranges, cc.programHandle, fixed);
            if (idx < 0 && fixed) {
                fixed = false;
                idx = findRangeIndex(ranges, cc.programHandle, fixed);
            }
            cell.captureSession = idx;
        }

        cachedSettings.clear();

        try {
            // On failure requestBuilder stays null, so a later start is not blocked by the check
            // above.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        } catch (Exception e) {
            logError("camera start failed");
            logError(e.toString());
            return R.string.e_camera_start;
        }

        try {
            // A failure here is only logged, and start still returns 0.
            applyCameraInfo(cell);
        } catch (Exception e) {
            logError(e.toString());
        }

        // Turn optical and video stabilization off
        if (cc.captureSession) {
            try {
                // Stabilization errors are only logged and do not stop the start.
                requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, 0);
                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, 0);
            } catch (Exception e) {
                logError("eis/ois failed");
                logError(e.toString());
            }
        }

        return 0;
    }
}
