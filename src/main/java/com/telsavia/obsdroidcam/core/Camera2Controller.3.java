package com.telsavia.obsdroidcam.core;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

public class Camera2Controller extends BaseCameraHandler {
    public static int ERROR_CODE_HIGH = 409;
    public static int ERROR_CODE_LOW = 408;

    public Camera2Controller(Context context) {
        super(context);
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    // Camera2 specific
    public final CameraManager cameraManager;
    public CameraDevice cameraDevice = null;
    public CameraCaptureSession captureSession = null;
    public CaptureRequest.Builder requestBuilder = null;
    public final Object cameraLock = new Object();

    /**
     * Returns its argument so a caller can store and use the device in one expression.
     */
    public static CameraDevice setCameraDevice(Camera2Controller controller, CameraDevice device) {
        controller.cameraDevice = device;
        return device;
    }

    public static CameraDevice getCameraDevice(Camera2Controller controller) {
        return controller.cameraDevice;
    }

    public static CameraCaptureSession setCaptureSession(Camera2Controller controller,
            CameraCaptureSession session) {
        controller.captureSession = session;
        return session;
    }

    public static CameraCaptureSession getCaptureSession(Camera2Controller controller) {
        return controller.captureSession;
    }

    public static CaptureRequest.Builder getRequestBuilder(Camera2Controller controller) {
        return controller.requestBuilder;
    }

    public static Object getCameraLock(Camera2Controller controller) {
        return controller.cameraLock;
    }

    @Override
    public void triggerAutoFocus() {
        try {
            Integer af = requestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER);
            // Only fires from IDLE. The builder is left holding START, so later calls do nothing
            // until something resets the trigger to IDLE.
            if (af != null && af == CaptureRequest.CONTROL_AF_TRIGGER_IDLE) {
                // Nothing in this method restarts the repeating request after the one-shot trigger
                // capture.
                captureSession.stopRepeating();
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                captureSession.capture(requestBuilder.build(), captureCallback, cameraHandler);
            }
        } catch (Exception e) { }
    }

    @Override
    public void setAutoWhiteBalanceLock(boolean lock) throws CameraAccessException {
        requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
        // The AWB lock takes effect only once it is reinstalled as the repeating request. The null
        // callback means no per-frame results are delivered.
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    // --- Helpers ---
    public static int mapCameraSetting(int setting) {
        switch (setting) {
            case 1: return 2;
            case 2: return 4;
            case 3: return 7;
            case 4: return 3;
            case 5: return 5;
            case 6: return 6;
            case 7: return 8;
            case 8: return 342;
            // Any unlisted input, including 0 and negatives, maps to 1.
            default: return 1;
        }
    }

    public static int mapMode(int mode) {
        switch (mode) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            // Every value outside 1..3 maps to 3.
            default: return 3;
        }
    }

    public static int mapErrorCode(int temp) {
        switch (temp) {
            case 1: return 2;
            case 2: return 3;
            // These read the static fields at call time. Since they are not final, reassigning
            // them changes what 3 and 4 map to.
            case 3: return ERROR_CODE_HIGH;
            case 4: return ERROR_CODE_LOW;
            default:
                return 1;
        }
    }

    public static int mapStatus(int status) {
        switch (status) {
            case 1: return 0;
            case 3: return 2;
            // Status 2 falls through to the default together with unknown values.
            default:
                return 1;
        }
    }

    public static void logError(String str) {
        Log.e("DOBS-CAMERA2", str);
    }

    public static void logInfo(String str) {
        Log.i("DOBS-CAMERA2", str);
    }
}
