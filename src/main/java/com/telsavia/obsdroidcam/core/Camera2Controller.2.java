package com.telsavia.obsdroidcam.core;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.widget.Toast;

import com.telsavia.obsdroidcam.R;

public class Camera2Controller
        extends CameraControllerBase {

    public final CameraManager cameraManager;
    public final Rect sensorRect = new Rect();

    public final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onClosed(CameraCaptureSession cameraCaptureSession) {
            log("camera session closed " + cameraCaptureSession.getDevice().getId());
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            logError("camera session failed " + cameraCaptureSession.getDevice().getId());
            handler.sendEmptyMessage(4);
            Toast.makeText(context, R.string.e_camera_start, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // The device can be gone by the time configuration finishes; this posts the same
            // message as a configure failure instead of starting the preview.
            if (getCameraDevice(Camera2Controller.this) == null) {
                logError("camera missing for session!");
                handler.sendEmptyMessage(4);
                return;
            }

            log("starting session " + cameraCaptureSession.getDevice().getId());
            // Must be stored before the repeating request below, which reads the session back
            // through getCaptureSession.
            setCaptureSession(Camera2Controller.this, cameraCaptureSession);


            try {
                getPreviewRequestBuilder(Camera2Controller.this).set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

                // The request is a snapshot of the shared builder, so later builder changes apply
                // only once rebuilt and resubmitted.
                getCaptureSession(Camera2Controller.this).setRepeatingRequest(getPreviewRequestBuilder(Camera2Controller.this).build(), null, backgroundHandler);
                focusMode = true;
                previewRunning = false;
            } catch (Exception e) {
                logError("error starting capture session");
                logError(e.toString());
                handler.sendEmptyMessage(4);
                return;
            }

            log("preview started");
        }
    };

    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Runs for both completed and failed captures, so the trigger is reset either way.
            cancelAfTrigger();
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            cancelAfTrigger();
        }

        // Puts the autofocus trigger back to idle and restarts the repeating preview request.
        public void cancelAfTrigger() {
            try {
                // An AF trigger is a one-shot value; left at START in the builder, every repeated
                // frame would restart the focus scan, so it returns to IDLE before the preview
                // repeats.
                getPreviewRequestBuilder(Camera2Controller.this).set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                getCaptureSession(Camera2Controller.this).setRepeatingRequest(getPreviewRequestBuilder(Camera2Controller.this).build(), null, backgroundHandler);
            } catch (Exception e) {
            }
        }
    };

}
