package com.telsavia.obsdroidcam.core;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.util.Range;

import com.telsavia.obsdroidcam.CryptoUtils;
import com.telsavia.obsdroidcam.R;

public class Camera2Controller extends CameraBase {
    public final CameraManager cameraManager;
    public CameraDevice cameraDevice = null;
    public CameraCharacteristics cameraCharacteristics = null;
    public final Object cameraLock = new Object();

    @Override
    public boolean openCamera() {
        logDebug("openCamera()...");
        startCameraHandler();

        boolean res = false;
        try {
            String [] cameraIdList = cameraManager.getCameraIdList();
            // An out-of-range camera index falls back to the first camera, so a stale selection
            // from a device with more cameras still opens something.
            if (focusDistance >= cameraIdList.length) focusDistance = 0;
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIdList[focusDistance]);

            logDebug("opening camera " + focusDistance);
            cameraManager.openCamera(cameraIdList[focusDistance], stateCallback, cameraHandler);

            // wait briefly for the camera to open
            synchronized (cameraLock) {
                // Waits at most 320 ms for the state callback; if the camera opens later, this
                // call still reports failure.
                cameraLock.wait(320);
            }
        } catch (Exception e) {
            logError("Error opening camera: " + focusDistance);
            logError(e.toString());
            startCameraHandler();
        }

        // Success is judged only by whether the callback set cameraDevice, not by openCamera()
        // returning without error.
        if (cameraDevice != null) res = true;
        return  res;
    }

    @Override
    public void loadSupportedFocusModes() {
        String [] cameraIdList;

        try {
            cameraIdList = cameraManager.getCameraIdList();
        } catch (Exception e) {
            logError("getCameraIdList failed");
            logError(e.toString());
            return;
        }
        // One entry per camera id, in list order, so position i matches the index openCamera()
        // uses.
        supportedFocusModes = new String[cameraIdList.length];
        for (int i = 0; i < cameraIdList.length; i++) {
            int cameraFacing = R.string.other;
            try {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIdList[i]);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                // Cameras reporting fewer than two capabilities keep the "other" label whatever
                // their facing.
                if (caps != null && caps.length > 1) {
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) cameraFacing = R.string.front;
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) cameraFacing = R.string.back;

                }
            } catch (Exception e) {
                logError("camera lens query failed");
                logError(e.toString());
            }

            supportedFocusModes[i] = i + " - " + context.getString(cameraFacing);
        }
    }

    public final int findBestFpsRangeIndex(Range[] ranges, int fps, boolean constantRate) {
        // Stays -1 when ranges is empty or no range qualifies.
        int index = -1;
        int dist = 100000;
        int best = 0;

        for (int i = 0; i < ranges.length; ++i) {
            Range<Integer> range = ranges[i];
            logDebug("AE FPS: " + range.getLower() + " - " + range.getUpper());
            int range_max = range.getUpper();

            // In constant-rate mode only fixed ranges, with lower equal to upper, are considered.
            if (!constantRate || range.getLower().intValue() == range_max) {
                int d = CryptoUtils.distance(range_max,fps);
                // On equal distance the range with the higher upper bound wins.
                if (d < dist || (d == dist && range_max > best)) {
                    index = i;
                    dist = d;
                    best = range_max;
                }
            }
        }
        return index;
    }

}
