package com.telsavia.obsdroidcam.core;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.util.Rational;
import android.widget.Toast;

import com.telsavia.obsdroidcam.R;

import java.util.LinkedList;

public class Camera2Controller extends CameraBase {
    public static int ERROR_CODE_HIGH      = 409;
    public static int ERROR_CODE_LOW       = 408;

    public CameraDevice cameraDevice                   = null;
    public CameraCharacteristics cameraCharacteristics = null;
    public CameraCaptureSession captureSession = null;
    public CaptureRequest.Builder requestBuilder = null;

    public final LinkedList pendingRequests = new LinkedList<>();
    public final Object lock = new Object();

    /**
     * Declared before colorSpaceTransform because field initializers run in order; moved below it,
     * the identity matrix would be built from nulls.
     */
    public final Rational zeroRational     = new Rational(0, 1);
    public final Rational oneRational      = new Rational(1, 1);
    // identity matrix
    public final ColorSpaceTransform colorSpaceTransform = new ColorSpaceTransform(new Rational[] {
            oneRational, zeroRational, zeroRational,
            zeroRational, oneRational, zeroRational,
            zeroRational, zeroRational, oneRational});

    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice device) {
            log("camera " + device.getId() + " disconnected");
            handler.sendEmptyMessage(4);
            Toast.makeText(context, R.string.e_camera_open, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(CameraDevice device, int error) {
            logError("camera " + device.getId() + " error: " + error);
            // Errors take the same path as a disconnect, so any error code also posts message 4
            // and shows the open-failure toast.
            onDisconnected(device);
        }
        @Override
        public void onOpened(CameraDevice device) {
            log("opened camera " + device.getId());
            // Runs before the waiters are woken, so they resume only after onCameraOpened has
            // returned.
            onCameraOpened(Camera2Controller.this, device);
            // wake threads waiting for the camera state to change
            synchronized (lockOf(Camera2Controller.this)) {
                lockOf(Camera2Controller.this).notifyAll();
            }
        }
        @Override
        public void onClosed(CameraDevice device) {
            log("closed camera " + device.getId());
            // Closing wakes the same waiters as opening, so a thread waiting on this lock returns
            // on either state change.
            synchronized (lockOf(Camera2Controller.this)) {
                lockOf(Camera2Controller.this).notifyAll();
            }
        }
    };

}
