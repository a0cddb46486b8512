/*
 * Controls one Android camera2 device for streaming. openCamera opens the selected id and waits on
 * cameraLock for the device callback. startCamera matches the stream size against the camera's
 * output sizes, loads per-camera options from shared preferences into a CameraState, picks an AE
 * frame-rate range and builds a record-template request. startPreview adds the texture surface and
 * creates a session, and onConfigured starts the repeating request; later setters change
 * requestBuilder and resubmit it through captureSession. Autofocus triggers run as one capture
 * whose callback resets the trigger and restarts the repeating request, while stopPreview, pause,
 * close and release tear the state down again.
 */
package com.telsavia.obsdroidcam.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import com.telsavia.obsdroidcam.CryptoUtils;
import com.telsavia.obsdroidcam.R;

import java.util.LinkedList;

import config.StreamConfig;

/**
 * Drives a camera2 device; control changes edit requestBuilder and only take effect once a
 * repeating request is rebuilt from it.
 *
 * Camera2 variant of CameraBase. startCamera only prepares the capture request, and the session
 * and request fields must be null before each start.
 *
 * requestBuilder holds every setting made so far, so each setter rebuilds the whole request and
 * earlier values persist.
 */
public class Camera2Controller extends CameraBase {
    /**
     * Marker values returned by mapFocusMode for settings 3 and 4; applyParameters and setFocus
     * compare against them and switch AF off instead of writing them to CONTROL_AF_MODE.
     */
    public static int AF_MODE_INFINITY     = 409;
    public static int AF_MODE_MANUAL       = 408;

    /**
     * Set by onOpened through setCameraDevice and cleared by close; openCamera and startCamera
     * test it for null to learn whether the open worked.
     */
    public CameraDevice cameraDevice                   = null;
    /**
     * Filled by openCamera for the current id before the device opens; restoreSettings,
     * startCamera and applyParameters read it, so openCamera must have run first.
     */
    public CameraCharacteristics cameraCharacteristics = null;
    /**
     * Set only in onConfigured and cleared by stopPreview and release; every setter submits
     * through it, so they fail while it is null.
     */
    public CameraCaptureSession captureSession = null;
    /**
     * Created by startCamera and cleared only by release, so its non-null value blocks a second
     * startCamera.
     */
    public CaptureRequest.Builder requestBuilder = null;

    // the outputs of the next capture session
    public final LinkedList<Surface> outputSurfaces = new LinkedList<>();
    /**
     * Monitor that openCamera and close wait on for up to 320 ms; onOpened and onClosed call
     * notifyAll on it to end those waits early.
     */
    public final Object cameraLock = new Object();

    public final Rational zeroRational     = new Rational(0, 1);
    public final Rational oneRational      = new Rational(1, 1);
    // identity matrix
    public final ColorSpaceTransform colorSpaceTransform = new ColorSpaceTransform(new Rational[] {
            oneRational, zeroRational, zeroRational,
            zeroRational, oneRational, zeroRational,
            zeroRational, zeroRational, oneRational});

    /**
     * Receives device events on cameraHandler, which openCamera passes to
     * CameraManager.openCamera.
     */
    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice device) {
            logInfo("camera " + device.getId() + " disconnected");
            // Disconnect and error both end here, posting the same handler message that session
            // failures post and showing the open-error toast.
            handler.sendEmptyMessage(4);
            Toast.makeText(context, R.string.e_camera_open, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(CameraDevice device, int error) {
            logError("camera " + device.getId() + " error: " + error);
            // An error is reported exactly like a disconnect, with the error code only added to
            // the log.
            onDisconnected(device);
        }
        @Override
        public void onOpened(CameraDevice device) {
            logInfo("opened camera " + device.getId());
            // Runs before the waiters are woken, so they resume only after setCameraDevice has
            // returned.
            setCameraDevice(Camera2Controller.this, device);
            // wake threads waiting for the camera state to change
            synchronized (getCameraLock(Camera2Controller.this)) {
                getCameraLock(Camera2Controller.this).notifyAll();
            }
        }
        @Override
        public void onClosed(CameraDevice device) {
            logInfo("closed camera " + device.getId());
            // Wakes close(), which waits on the lock right after cameraDevice.close().
            synchronized (getCameraLock(Camera2Controller.this)) {
                getCameraLock(Camera2Controller.this).notifyAll();
            }
        }
    };

    /**
     * cameraManager is final, so it is assigned here once from the system camera service and
     * reused by every open and query.
     */
    public Camera2Controller(Context context) {
        super(context);
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    // Camera2 specific
    public final CameraManager cameraManager;

    /**
     * These static accessors take the controller explicitly and are what the anonymous callbacks
     * call with Camera2Controller.this; each setter returns the value it stored.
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

    public final Rect sensorRect = new Rect();

    /**
     * Registered by startPreview when the session is created; only onConfigured sets
     * captureSession and starts frames.
     */
    public final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onClosed(CameraCaptureSession cameraCaptureSession) {
            logInfo("camera session closed " + cameraCaptureSession.getDevice().getId());
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            logError("camera session failed " + cameraCaptureSession.getDevice().getId());
            handler.sendEmptyMessage(4);
            Toast.makeText(context, R.string.e_camera_start, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // If cameraDevice was cleared (as close does) before configuration finished, the
            // session is not stored and the failure message is posted instead.
            if (getCameraDevice(Camera2Controller.this) == null) {
                logError("camera missing for session!");
                handler.sendEmptyMessage(4);
                return;
            }

            logInfo("starting session " + cameraCaptureSession.getDevice().getId());
            // Stored before the repeating request is sent, because the next step reads the session
            // back through getCaptureSession.
            setCaptureSession(Camera2Controller.this, cameraCaptureSession);


            try {
                // CONTROL_MODE AUTO is added on top of whatever startCamera and applyParameters
                // put in the builder, and stays there for later rebuilds.
                getRequestBuilder(Camera2Controller.this).set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

                getCaptureSession(Camera2Controller.this).setRepeatingRequest(getRequestBuilder(Camera2Controller.this).build(), null, cameraHandler);
                // running and paused change only after setRepeatingRequest succeeded; on an
                // exception running stays false and the failure message is posted.
                running = true;
                paused = false;
            } catch (Exception e) {
                logError("error starting capture session");
                logError(e.toString());
                handler.sendEmptyMessage(4);
                return;
            }

            logInfo("preview started");
        }
    };

    /**
     * Attached only to the single AF START capture sent by triggerAutoFocus; whether that capture
     * completes or fails, the trigger goes back to idle and the repeating preview resumes.
     */
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            cancelAfTrigger();
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            cancelAfTrigger();
        }

        // Puts the autofocus trigger back to idle and restarts the repeating preview request.
        public void cancelAfTrigger() {
            try {
                getRequestBuilder(Camera2Controller.this).set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                getCaptureSession(Camera2Controller.this).setRepeatingRequest(getRequestBuilder(Camera2Controller.this).build(), null, cameraHandler);
            } catch (Exception e) {
            }
        }
    };

    @Override
    public boolean openCamera() {
        logInfo("openCamera()...");
        startCameraHandler();

        boolean res = false;
        try {
            String [] cameraIdList = cameraManager.getCameraIdList();
            // An id beyond the list, such as 2 with two cameras, is reset to 0, and the field
            // itself changes so later preference keys use 0.
            if (id >= cameraIdList.length) id = 0;
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIdList[id]);

            logInfo("opening camera " + id);
            cameraManager.openCamera(cameraIdList[id], stateCallback, cameraHandler);

            // wait briefly for the camera to open
            synchronized (cameraLock) {
                // If onOpened fires before this wait starts, the notify is missed and the wait
                // runs the full 320 ms, but cameraDevice is already set and the result is true; an
                // open slower than 320 ms gives false here.
                cameraLock.wait(320);
            }
        } catch (Exception e) {
            logError("Error opening camera: " + id);
            logError(e.toString());
            startCameraHandler();
        }

        if (cameraDevice != null) res = true;
        return  res;
    }

    @Override
    public void loadCameraNames() {
        String [] cameraIdList;

        try {
            cameraIdList = cameraManager.getCameraIdList();
        } catch (Exception e) {
            logError("getCameraIdList failed");
            logError(e.toString());
            return;
        }
        cameraNames = new String[cameraIdList.length];
        for (int i = 0; i < cameraIdList.length; i++) {
            int cameraFacing = R.string.other;
            try {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIdList[i]);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                // The front or back label is only used when more than one capability is listed;
                // otherwise, or when the query throws, the entry keeps the other label.
                if (caps != null && caps.length > 1) {
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) cameraFacing = R.string.front;
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) cameraFacing = R.string.back;

                }
            } catch (Exception e) {
                logError("camera lens query failed");
                logError(e.toString());
            }

            // For example camera 0 facing back becomes "0 - " followed by the back string
            // resource.
            cameraNames[i] = i + " - " + context.getString(cameraFacing);
        }
    }

    /**
     * Returns the range whose upper bound is nearest to fps by CryptoUtils.distance, preferring
     * the higher upper bound on a tie, or -1 when no range qualifies, which happens for an empty
     * array or when constantRate rejects every range.
     */
    public final int findBestFpsRangeIndex(Range[] ranges, int fps, boolean constantRate) {
        int index = -1;
        // The large starting distance lets the first qualifying range win outright, after which
        // only closer or equally close but faster ranges replace it.
        int dist = 100000;
        int best = 0;

        for (int i = 0; i < ranges.length; ++i) {
            Range<Integer> range = ranges[i];
            logInfo("AE FPS: " + range.getLower() + " - " + range.getUpper());
            int range_max = range.getUpper();

            // With constantRate only fixed ranges count: [15,30] is skipped because 15 differs
            // from 30, while [30,30] is compared.
            if (!constantRate || range.getLower().intValue() == range_max) {
                int d = CryptoUtils.distance(range_max,fps);
                if (d < dist || (d == dist && range_max > best)) {
                    index = i;
                    dist = d;
                    best = range_max;
                }
            }
        }
        return index;
    }

    // Checks the current state, matches the stream resolution, loads the per-camera
    // options and frame-rate range, and builds the capture request.
    // Returns 0 on success or the string resource of the error.
    @Override
    public int startCamera(StreamConfig cc) {
        // A start is refused while running is set or a session is kept, so a second call never
        // replaces a live session.
        if (running || captureSession != null) {
            logError("error: trying to start camera while session exists. running:" + running);
            return R.string.e_camera_open;
        }
        if (requestBuilder != null) {
            logError("error: trying to start camera with existing capture request");
            return R.string.e_camera_open;
        }

        // A missing device gets one open attempt here, which can block for up to 320 ms.
        if (cameraDevice == null) {
            openCamera();
        }

        // This is checked again because openCamera() runs first when no device is set. Start
        // fails only if the device is still null.
        if (cameraDevice == null) {
            logError("error: trying to start with no camera");
            return R.string.e_camera_open;
        }

        // Early returns from here on leave requestBuilder null, so startCamera can be called again
        // after a configuration error.
        StreamConfigurationMap configs = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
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
            logInfo(s.getWidth()+"x"+s.getHeight());
        }

        // The size must match exactly: the closest same-aspect size is taken and then compared
        // with the request, and a -1 index gives 0x0, which fails that comparison for any real
        // request.
        int sizeIdx = findClosestSizeIndex(sizes, cc.width, cc.height);
        if (sizeIdx >= 0) {
            previewWidth = sizes[sizeIdx].getWidth();
            previewHeight = sizes[sizeIdx].getHeight();
        } else {
            previewWidth = 0;
            previewHeight = 0;
        }

        logInfo("-> "+ previewWidth +"x"+ previewHeight);

        if (previewWidth != cc.width || previewHeight != cc.height) {
            logError("error: camera does not support exact stream resolution");
            return R.string.e_camera_size;
        }

        // cameraInfos is indexed by camera id; restoreSettings writes the current id into
        // cameraIndex, so options load the first time and again only when cameraIndex differs from
        // the id.
        CameraState cell = cc.cameraInfos[id];
        if (cell.cameraIndex != id) {
            // Options are read from the "_options" key unless an update time is set and saveParams is on
            String baseKey = "camera1_" + id;
            // With id 1 the key is "camera1_1_options", or "camera1_1" when the update time is
            // set and saveParams is on.
            String optionsKey = (cc.updateTime == 0L || !cc.saveParams) ? (baseKey+"_options") : baseKey;
            restoreSettings(cell, optionsKey, PreferenceManager.getDefaultSharedPreferences(context));
        }

        logInfo("EV: "+ cell.evMin +", "+ cell.evMax);
        logInfo("Zoom: "+ cell.minZoom +", "+ cell.maxZoom +" @"+ cell.currentZoom +" ratio:"+ cell.zoomRatioSupported);

        if (cell.evRange == 0) {
            evLabels = null;
        } else {
            // The range is inclusive. An evMin of -2 and an evMax of 2 give five labels:
            // "-2", "-1", "0", "+1", "+2". Zero gets no sign.
            evLabels = new String[ (cell.evMax - cell.evMin) + 1];
            for (int i = 0; i < evLabels.length; i++) {
                int ev = cell.evMin + i;
                StringBuilder sb = new StringBuilder();
                if (ev > 0) sb.append('+');
                sb.append(ev);
                evLabels[i] = sb.toString();
            }
        }

        if (cell.zoomRange > 0.0f) {
            hasZoomPresets = true;
            // There are two steps when maxZoom is at least 2.0, giving labels "1.0" and
            // "2.0" with ratios 1 and 2. Otherwise there is only "1.0".
            int zoomSteps = (cell.maxZoom >= 2.0f) ? 2 : 1;
            zoomLabels = new String[zoomSteps];
            zoomRatios = new Float[zoomSteps];
            for (int i = 0; i < zoomSteps; i++) {
                int zoom = i + 1;
                zoomLabels[i] = zoom +".0";
                zoomRatios[i] = (float)zoom;
            }
        } else {
            hasZoomPresets = false;
            zoomLabels = null;
            zoomRatios = null;
        }

        aeLockSupported = cell.aeLockAvailable;
        flashSupported = cell.flashAvailable;
        // A negative mode in the state means the feature is unsupported; restoreSettings stores -1
        // for that case.
        boolean hasFocus = cell.focusMode >= 0;
        boolean hasWB = cell.wbMode >= 0;
        boolean hasAB = cell.antibanding >= 0;

        logInfo("Flash: "+ flashSupported +" Focus: "+ hasFocus +" WB: "+ hasWB + " AB: "+ hasAB);

        // The stream's antibanding and noise-reduction choices replace the stored value only when
        // the camera supports them, so a -1 survives and applyParameters skips that setting.
        if (hasAB) cell.antibanding = cc.antibanding;

        if (cell.noiseReductionMode >= 0) {
            cell.noiseReductionMode = cc.noiseReduction;
        }

        // Reset so a start without a usable range reports 0; applyParameters sets both from the
        // chosen range.
        fpsMax = 0;
        fpsMin = 0;

        Range<Integer>[] ranges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        boolean fixed = (cc.constantFps != 0);
        // fpsRangeIndex is written on every start, and applyParameters uses it as an index into
        // the same characteristics list.
        if (ranges == null || ranges.length == 0) {
            cell.fpsRangeIndex = -1;
        } else {
            // A fixed-range match is tried first and, if none fits, any range. cell.fpsRangeIndex
            // is -1 when no range is listed or none fits.
            int idx = findBestFpsRangeIndex(ranges, cc.fps, fixed);
            if (idx < 0 && fixed) {
                fixed = false;
                idx = findBestFpsRangeIndex(ranges, cc.fps, fixed);
            }
            cell.fpsRangeIndex = idx;
        }

        // Outputs of an earlier run are dropped here; addSurface fills the list again for the next
        // session.
        outputSurfaces.clear();

        try {
            // A record template is the base request; if creation fails requestBuilder stays null
            // and e_camera_start is returned.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        } catch (Exception e) {
            logError("camera start failed");
            logError(e.toString());
            return R.string.e_camera_start;
        }

        try {
            // A failure while applying parameters is only logged, so the start still succeeds with
            // whatever settings were written before the exception.
            applyParameters(cell);
        } catch (Exception e) {
            logError(e.toString());
        }

        // Turn optical and video stabilization off
        if (cc.disableStabilization) {
            try {
                requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            } catch (Exception e) {
                logError("eis/ois failed");
                logError(e.toString());
            }
        }

        // Zero means the request is ready; no frames flow until startPreview creates the session
        // and onConfigured submits it.
        return 0;
    }

    @Override
    public void startPreview(SurfaceTexture texture) throws CameraAccessException {

        logInfo("got capture surface - create session");
        Surface surface = new Surface(texture);

        addSurface(surface);

        // The session outputs come from outputSurfaces, so addSurface must run first or the preview
        // surface is not an output.
        cameraDevice.createCaptureSession(outputSurfaces, sessionStateCallback, cameraHandler);
    }

    public void addSurface(Surface surface) {
        // Does nothing until requestBuilder exists, or while a session runs; otherwise the surface
        // joins both outputSurfaces and the request targets.
        if (requestBuilder != null && !running) {
            // outputSurfaces and the request targets are changed together so each session output
            // is also a request target.
            outputSurfaces.add(surface);
            requestBuilder.addTarget(surface);
        }
    }

    @Override
    public void setWhiteBalanceMode(int mode, int level) throws CameraAccessException {

        // Mode 8 is manual white balance at that level; every other mode is taken as an AWB mode,
        // with the AWB lock cleared first.
        if (mode == 8) {
            applyWhiteBalance(level);
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            requestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_FAST);

            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, mapWbMode(mode));
        }

        // Like every setter here, this needs a configured session; captureSession is null before
        // onConfigured and after stopPreview.
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    /**
     * Each setting is written only when its field passes its own check (currentZoom > 0,
     * wbMode >= 0, exposureCompensation != 0); otherwise the builder keeps its value.
     * Flash is always written.
     */
    public final void applyParameters(CameraState s) {

        // The positive-zoom guard also keeps updateCrop from dividing by zero.
        if (s.currentZoom > 0.0f)
            applyZoom(s);

        // A mode of 0 is not written, so the template's noise-reduction value stays in effect.
        if (s.noiseReductionMode > 0)
            requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                    mapNoiseReductionMode(s.noiseReductionMode));

        // restoreSettings stores 0 when the camera lists at least four antibanding modes and -1
        // otherwise; startCamera then replaces a non-negative value with the stream's choice.
        if (s.antibanding >= 0)
            requestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, mapAntibandingMode(s.antibanding));

        if (s.wbMode >= 0) {

            // mapWbMode turns setting 8 into 342, the value this method treats as manual white
            // balance at wbValue; every other result is written as the AWB mode.
            int mode = mapWbMode(s.wbMode);

            if (mode == 342)
                applyWhiteBalance(s.wbValue);
            else
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, mode);
        }

        if (s.focusMode >= 0) {

            // Focus distance is reset to 0 for every focus mode; only the AF_MODE_MANUAL case then
            // sets s.focusDistance.
            requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

            // Setting 0 and unknown settings map to 1 through the default branch of mapFocusMode.
            int mode = mapFocusMode(s.focusMode);

            if (mode == AF_MODE_INFINITY)
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            else if (mode == AF_MODE_MANUAL) { // manual focus distance
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, s.focusDistance);
            } else
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mode);
        }

        // A compensation of 0 is not written, so the template value is used.
        if (s.exposureCompensation != 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, s.exposureCompensation);
        }

        // flashSupported is copied from the state by startCamera before this call, so torch is
        // only requested on a camera that reports a flash unit.
        if (s.torch != 0 && flashSupported)
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        else
            requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);

        // The index was chosen by startCamera from this same characteristics list, so rereading
        // the list here yields the same range.
        if (s.fpsRangeIndex >= 0) {

            Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            Range<Integer> range = fpsRanges[s.fpsRangeIndex];
            fpsMin = range.getLower();
            fpsMax = range.getUpper();
            logInfo("AE FPS -> " + fpsMin + " - " + fpsMax);

            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
        }
    }

    @Override
    public void restoreSettings(CameraState dst, String key, SharedPreferences p) {
        dst.cameraIndex = this.id;

        super.restoreSettings(dst, key, p);

        dst.aeLock = p.getInt(key + "_el", 0);

        // This default is always overwritten below: a null or failed lookup gives false.
        dst.aeLockAvailable = true;
        Boolean ald = null;
        try {
            ald = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
        } catch (Exception e) {
        }
        dst.aeLockAvailable = ald != null && ald;


        // fall back to the older integer zoom setting
        dst.currentZoom = p.getFloat(key + "_zoomF", 0);
        if (dst.currentZoom == 0) {
            int zoom = p.getInt(key + "_zoom", 0);
            if (zoom > 0) {
                // calculate zoomF from zoom
                dst.currentZoom = 1.0f + zoom / 10.0f;
                logInfo("zoom (int) " + zoom + " => " + dst.currentZoom);
            } else {
                dst.currentZoom = 1.0f;
            }
        }

        dst.minZoom = 1.0f;

        Float maxZoomHw = null;
        try {
            Range<Float> zoomRange = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                zoomRange =  cameraCharacteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            if (zoomRange == null) {
                //compatible with old API
                maxZoomHw = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                dst.zoomRatioSupported = false;
            } else {
                maxZoomHw = zoomRange.getUpper();
                // The lower bound is rounded up to a tenth: 0.55 gives ceil(5.5) = 6, so 0.6, and
                // 1.0 stays 1.0.
                dst.minZoom = (float) (Math.ceil((zoomRange.getLower()) * 10)) / 10;
                dst.zoomRatioSupported = true;
            }

            dst.activeArray = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        } catch (Exception e) {
            dst.activeArray = null;
            maxZoomHw = null;
        }

        // Zoom is turned off (maxZoom and zoomRange 0) when there is no active array, no maximum,
        // or a maximum not above the minimum, such as 1.0 over 1.0; startCamera then clears the
        // zoom presets.
        if (dst.activeArray == null || maxZoomHw == null || !(maxZoomHw > dst.minZoom)) {
            dst.maxZoom = 0;
            dst.zoomRange = 0;
        } else {
            dst.maxZoom = maxZoomHw;
            dst.zoomRange = dst.maxZoom - dst.minZoom;
        }


        dst.exposureCompensation = p.getInt(key + "_ev", 0);
        // This lookup is outside any try block, so cameraCharacteristics must be set before this method
        // runs.
        Range<Integer> range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (range == null) {
            // With no compensation range all three values are 0, and startCamera then builds no EV
            // labels.
            dst.evMin = dst.evMax = dst.evRange = 0;
        } else {
            dst.evMin = range.getLower();
            dst.evMax = range.getUpper();
            dst.evRange = dst.evMax - dst.evMin;
        }

        Boolean fa = null;

        try {
            fa = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        } catch (Exception e) {
        }

        // A missing or failed flash lookup counts as no flash.
        dst.flashAvailable = (fa == null) ? false : fa;
        dst.torch = p.getInt(key + "_torch", 0);

        int[] awb = null;
        Float minFocusDistance = null;

        try {
            awb = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        } catch (Exception e) {
        }

        dst.wbLock = p.getInt(key + "_wb_lock", 0);
        // The default level is 50, which applyWhiteBalance turns into a red gain of about 1.677
        // and a blue gain of about 2.303.
        dst.wbValue = p.getInt(key + "_wb_value", 50);

        // white balance is only adjustable when more than auto or off is offered
        dst.wbMode = (awb == null || awb.length == 0
                || (awb.length == 1 && awb[0] == CameraMetadata.CONTROL_AWB_MODE_AUTO)
                || (awb.length == 1 && awb[0] == CameraMetadata.CONTROL_AWB_MODE_OFF)
        ) ? -1
                : p.getInt(key + "_wb", 0);

        int[] abs = null;
        try {
            abs = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        } catch (Exception e) {
        }
        // Antibanding needs at least four listed modes; 0 marks it supported, and startCamera then
        // swaps in the stream's value.
        dst.antibanding = (abs == null || abs.length < 4) ? -1 : 0;


        int[] nr = null;
        try {
            nr = cameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        } catch (Exception e) {
        }

        // Noise reduction needs at least three listed modes; as with antibanding, 0 marks support
        // and -1 disables it.
        dst.noiseReductionMode = (nr == null || nr.length < 3) ? -1 : 0;


        int[] afm = null;

        try {
            afm =  cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            minFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        } catch (Exception e) {
        }

        // In camera2 a minimum focus distance of 0 means a fixed-focus lens, so focus control is
        // disabled along with the case where no AF modes are listed.
        if (afm == null || afm.length == 0 || minFocusDistance == null || minFocusDistance == 0) {
            dst.focusMode = -1;
            dst.focusDistance = 0;
            dst.maxFocusValue = 0;
        } else {
            dst.focusMode = p.getInt(key + "_focusMode", 2);
            // The default distance is half the minimum focus distance: a minimum of 10.0 gives
            // 5.0, with maxFocusValue 10.0.
            dst.focusDistance = p.getFloat(key + "_focusDist", minFocusDistance / 2.0f);
            dst.maxFocusValue = minFocusDistance;
        }
    }

    @Override
    public void release()
    {
        close();

        captureSession = null;
        requestBuilder = null;
        running = false;

        for (Surface surface : outputSurfaces)
            surface.release();
        outputSurfaces.clear();
    }

    /**
     * Only writes the builder; setCrop submits the result, and applyParameters leaves submission
     * to the session start.
     */
    public final void applyZoom(final CameraState cs)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && cs.zoomRatioSupported) {
            // On Android 11+ use CONTROL_ZOOM_RATIO directly.
            float zoomRatio = cs.currentZoom;
            // Fall back to 1.0 if we are really close to 1.0 (e.g. 0.99 or 1.01).
            if (zoomRatio > 0.95f && zoomRatio < 1.05f) {
                zoomRatio = 1.0f;
            }
            requestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);
        } else {
            // The crop path reads cs.activeArray, so it needs the active array that
            // restoreSettings loads.
            updateCrop(cs);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
        }
    }

    @Override
    public void applyPreferences(final CameraState cs) throws CameraAccessException
    {
        if (cs.aeLock != 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        }

        if (cs.wbLock != 0 && cs.wbMode == 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        }

        // This path hands off to triggerAutoFocus, which resubmits the request itself.
        if (needsFocusTrigger(cs.focusMode)) {
            triggerAutoFocus();
            return;
        }

        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    @Override
    public void setAeLock(boolean aeLockEnabled) throws CameraAccessException {
        requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, aeLockEnabled);
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    @Override
    public void setFlashMode(boolean flash) throws CameraAccessException
    {
        // Torch keeps the light on for every repeating frame.
        requestBuilder.set(CaptureRequest.FLASH_MODE, flash ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    @Override
    public void setFocusDistance(float distance) throws CameraAccessException
    {
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);

        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    /**
     * Returns the same-aspect size nearest in width, then in height, or -1 if none has the aspect;
     * for a 1920x1080 request, 1280x720 qualifies and 1440x1080 does not.
     */
    public final int findClosestSizeIndex(Size[] sizes, int expectedWidth, int expectedHeight) {
        // sizes.length + 1 marks no match; any found index is below sizes.length, which the return
        // check uses.
        int bestIndex = sizes.length + 1;
        // Distances start at 1 << 19 (524288), so the first same-aspect size always becomes the
        // current best.
        int smallestW = 1 << 19, smallestH = 1 << 19;

        for(int i = 0; i < sizes.length; i++) {
            Size s = sizes[i];
            // The aspect test is integer math: 720 * 1920 / 1080 = 1280 equals the width of
            // 1280x720, while 1080 * 1920 / 1080 = 1920 differs from 1440.
            int ar = s.getHeight() * expectedWidth / expectedHeight;

            if(s.getWidth() != ar)
                continue;

            int dw = CryptoUtils.distance(s.getWidth(), expectedWidth);
            int dh = CryptoUtils.distance(s.getHeight(), expectedHeight);
            if(dw < smallestW || (dw == smallestW && dh < smallestH)) {
                bestIndex = i;
                smallestW = dw;
                smallestH = dh;
            }
        }
        return bestIndex <sizes.length ? bestIndex : -1;
    }

    @Override
    public void setFocus(int mode, float focusVal) throws CameraAccessException {
        int focusMode = mapFocusMode(mode);
        // These two codes (infinity, manual) become a fixed focus distance instead of autofocus,
        // which setFocusDistance sends.
        if(focusMode == AF_MODE_INFINITY) {
            setFocusDistance(0.0f);
            return;
        } else if (focusMode == AF_MODE_MANUAL) {
            setFocusDistance(focusVal);
            return;
        }

        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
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
     * Gains are linear in the level with both greens at 1.0: level 50 gives R about 1.677 and B
     * about 2.303, level 0 gives R 0.635 and B about 3.742; only the builder changes.
     */
    public void applyWhiteBalance(int whiteBalance) {
        // Formula: R: 0.0208333 * t + 0.6350000, B: -0.0287829 * t + 3.7420394
        RggbChannelVector v = new RggbChannelVector(
            0.0208333f * whiteBalance + 0.6350000f,
            1.0f,
            1.0f,
            -0.0287829f * whiteBalance + 3.7420394f
        );
        // AWB off plus transform-matrix correction makes the camera use these gains and the
        // identity transform instead of its own estimate.
        requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
        requestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
        requestBuilder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, colorSpaceTransform);
        requestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, v);
    }

    /**
     * One shared rectangle: updateCrop overwrites it and applyZoom writes it into the request.
     */
    public final Rect cropRect = new Rect();

    // Crops the active rect around its center, scaled down by the zoom ratio
    // zoom = 1.0 => whole active rect
    public void updateCrop(CameraState cropState) {
        float zoom = cropState.currentZoom;

        final int originX = cropState.activeArray.width() / 2;
        final int originY = cropState.activeArray.height() / 2;

        final int zoomX = (int)(cropState.activeArray.width() * 0.5f / zoom);
        final int zoomY = (int)(cropState.activeArray.height() * 0.5f / zoom);
        cropRect.set(
                originX - zoomX,
                originY - zoomY,
                originX + zoomX,
                originY + zoomY);
    }

    @Override
    public void setCrop(CameraState cropState) throws CameraAccessException {
        applyZoom(cropState);
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    @Override
    public void close() {
        stopPreview();
        if(cameraDevice != null) {
            try {
                cameraDevice.close();
                synchronized (cameraLock) {
                    cameraLock.wait(320);
                }
            } catch (Exception e) {
                logError("close failed");
                logError(e.toString());
            }

            cameraDevice = null;
        }
    }

    @Override
    public void stopPreview() {
        if (captureSession != null) {
            try {
                captureSession.close();
            } catch (Exception e) {
                logError("stop preview failed: " + e);
            }
            captureSession = null;
        }
        running = false;
    }

    /**
     * AF mode AUTO (index 0) focuses only when triggered.
     */
    public static boolean needsFocusTrigger(int focusMode) {
        return focusMode == 0;
    }

    /**
     * Frames stop but captureSession is kept, so startCamera still refuses to start until
     * stopPreview or release; a setter that calls setRepeatingRequest restarts frames without
     * changing running.
     */
    public void pause() {
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
                running = false;
                paused = true;
            } catch (Exception e) {
                logError("pause failed: " + e.toString());
            }
        }
    }

    @Override
    public void triggerAutoFocus() {
        try {
            Integer af = requestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER);
            if (af != null && af == CaptureRequest.CONTROL_AF_TRIGGER_IDLE) {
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
        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
    }

    // --- Helpers ---
    public static int mapWbMode(int setting) {
        switch (setting) {
            case 1: return 2;
            case 2: return 4;
            case 3: return 7;
            case 4: return 3;
            case 5: return 5;
            case 6: return 6;
            case 7: return 8;
            case 8: return 342;
            default: return 1;
        }
    }

    /**
     * Settings 1 to 3 each map one lower, and 0 or any other value gives 3.
     */
    public static int mapAntibandingMode(int mode) {
        switch (mode) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            default: return 3;
        }
    }

    /**
     * Settings 3 and 4 give the AF_MODE_INFINITY and AF_MODE_MANUAL markers; 0 and unknown
     * settings give 1.
     */
    public static int mapFocusMode(int mode) {
        switch (mode) {
            case 1: return 2;
            case 2: return 3;
            case 3: return AF_MODE_INFINITY;
            case 4: return AF_MODE_MANUAL;
            default:
                return 1;
        }
    }

    public static int mapNoiseReductionMode(int mode) {
        switch (mode) {
            case 1: return 0;
            case 3: return 2;
            // Mode 2 falls through to the default together with unknown values.
            default:
                return 1;
        }
    }

    /**
     * Both loggers share one tag, so all messages from this controller can be filtered together.
     */
    public static void logError(String str) {
        Log.e("DOBS-CAMERA2", str);
    }

    public static void logInfo(String str) {
        Log.i("DOBS-CAMERA2", str);
    }
}
