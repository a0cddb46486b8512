package com.telsavia.obsdroidcam.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;

import com.telsavia.obsdroidcam.CryptoUtils;
import com.telsavia.obsdroidcam.PreviewGlRenderer;
import com.telsavia.obsdroidcam.PreviewRenderer;
import com.telsavia.obsdroidcam.R;
import com.telsavia.obsdroidcam.Settings;

import config.StreamConfig;

/**
 * The service's camera engine: the camera and its per-camera state, the GL path that draws each
 * camera frame to the phone's preview and to the stream's encoder, and the controls that the web
 * remote, the stream client and the phone's control strip use. Reports go to handler (the
 * service): 5 an error (arg1 string id), 32 a state change.
 */
public class StreamCore implements SurfaceTexture.OnFrameAvailableListener {
    public static final int STATE_OFF = 0, STATE_CAMERA = 1, STATE_STREAMING = 2, STATE_ERROR = 3;
    public static final int DEFAULT_WIDTH = 1280, DEFAULT_HEIGHT = 720;

    public static class ZoomValue {
        public final float ratio;

        public ZoomValue(float ratio) {
            this.ratio = ratio;
        }
    }

    public final Context context;
    public final Handler handler;
    public final CameraBase controller;
    public final StreamConfig config = new StreamConfig();
    public final CameraParams params = new CameraParams();
    // the mDNS responder, used on API 34+ (StreamServer)
    public final MdnsResponder mdns = new MdnsResponder();
    public StreamServer server;

    public volatile int state = STATE_OFF;
    // the last error: its string id and text
    public int errorStringId = 0;
    public String errorText = null;
    public ZoomValue currentZoom = null;
    public int frames = 0;

    public volatile boolean muted = false, mirrorH = false, mirrorV = false, previewEnabled = false;
    public TextureView previewView;

    // the GL path, all on renderThread
    public final HandlerThread renderThread = new HandlerThread("render");
    public final Handler renderHandler;
    public PreviewGlRenderer glHelper;
    public PreviewRenderer renderer;
    public int width = DEFAULT_WIDTH, height = DEFAULT_HEIGHT;
    public Surface encoderSurface;
    // the preview fills the view (1, cropping) or fits in it (0)
    public int fitMode = 0;

    // the client's streams
    public MediaVideoEncoder videoEncoder;
    public AudioEncoder audioEncoder;

    public StreamCore(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        controller = new Camera2Controller(context);
        controller.handler = handler;
        controller.startCameraHandler();
        controller.loadCameraNames();
        params.cameraNames = controller.getCameraList();
        config.cameraInfos = new CameraState[params.cameraNames.length];
        for (int i = 0; i < config.cameraInfos.length; i++)
            config.cameraInfos[i] = new CameraState();
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        params.initialized = true;
    }

    /* === camera and GL path === */

    /**
     * Opens the camera at width x height and draws its frames to encoderSurface (the stream's
     * encoder input, or null for none) and to the preview. Runs on the render thread.
     */
    public void startCamera(int width, int height, Surface encoderSurface) {
        renderHandler.post(() -> openCamera(width, height, encoderSurface));
    }

    /** Opens the camera again, as it runs: after a change of camera. */
    public void restartCamera() {
        startCamera(width, height, encoderSurface);
    }

    public void stopCamera() {
        renderHandler.post(this::closeCamera);
    }

    public void openCamera(int width, int height, Surface encoderSurface) {
        closeCamera();
        this.width = width;
        this.height = height;
        this.encoderSurface = encoderSurface;
        config.width = width;
        config.height = height;
        config.fps = Settings.frameRates[0];
        config.updateTime = Settings.getLongPref(context, "update_time");
        config.saveParams = Settings.getBoolPref(context, "save_cam_params", false);
        int rc = controller.startCamera(config);
        if (rc != 0 && videoEncoder != null) {
            // a stream at a size the camera lacks ends as a failed encoder start ends
            stopStream(true);
            renderHandler.post(() -> reportError(rc));
            return;
        } else if (rc != 0) {
            reportError(rc);
            return;
        }
        glHelper = new PreviewGlRenderer();
        glHelper.fitMode = fitMode;
        renderer = new PreviewRenderer(glHelper);
        try {
            if (!glHelper.initEgl(null, encoderSurface))
                throw new Exception("EGL init failed");
            glHelper.makeCurrent();
            renderer.initSurfaces(this, "", null, false, 0, 0, width, height);
            renderer.setupGl();
            glHelper.computePreviewViewport(width, height, width, height);
            updatePreviewSurface();
            controller.startPreview(renderer.getSurfaceTexture());
        } catch (Exception e) {
            CryptoUtils.logError("camera start: " + e);
            reportError(R.string.e_camera_start);
            return;
        }
        state = isBusy() ? STATE_STREAMING : STATE_CAMERA;
        // the camera's and the clients' errors go; the server's failure stays
        errorStringId = server == null ? 0 : server.errorStringId;
        errorText = errorStringId == 0 ? null : context.getString(errorStringId);
        updateZoomPresets();
        applyWhenRunning(64);
        sendStatus();
    }

    public void closeCamera() {
        if (renderer == null)
            return;
        controller.release();
        renderer.release();
        glHelper.destroy();
        renderer = null;
        glHelper = null;
        state = STATE_OFF;
    }

    /**
     * The per-camera locks and a pending autofocus need a running session: waits for it.
     */
    public void applyWhenRunning(int tries) {
        controller.cameraHandler.postDelayed(() -> {
            CameraState cs = getCameraInfo();
            if (cs == null)
                return;
            if (!controller.running) {
                if (tries > 0)
                    applyWhenRunning(tries - 1);
                return;
            }
            try {
                controller.applyPreferences(cs);
            } catch (Exception e) {
                CryptoUtils.logError("apply preferences: " + e);
            }
        }, 32);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        PreviewRenderer r = renderer;
        if (r == null)
            return;
        r.drawPreview(!previewEnabled, mirrorH, mirrorV, false, params.showGrid, false);
        frames++;
    }

    /** Points the GL path's preview output at the preview view while the preview is enabled. */
    public void updatePreviewSurface() {
        if (glHelper == null)
            return;
        TextureView view = previewView;
        if (previewEnabled && view != null && view.getSurfaceTexture() != null) {
            glHelper.createPreviewSurface(view.getSurfaceTexture());
            glHelper.computeViewport(width, height, view.getWidth(), view.getHeight());
        } else {
            glHelper.releasePreviewSurface();
        }
    }

    public void setPreviewSurface(TextureView surface) {
        previewView = surface;
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
        renderHandler.post(this::updatePreviewSurface);
    }

    /** Starts the camera at the default size after delayMs, unless it runs. */
    public void startPreview(int delayMs) {
        renderHandler.postDelayed(() -> {
            if (renderer == null)
                openCamera(DEFAULT_WIDTH, DEFAULT_HEIGHT, null);
        }, delayMs);
    }

    public void stopPreview() {
        stopCamera();
    }

    /** Ends the streams and the camera, then the engine's threads. */
    public void release() {
        stopStream(false);
        renderHandler.post(controller::stopCameraHandler);
        renderThread.quitSafely();
    }

    public void reportError(int stringId) {
        errorStringId = stringId;
        errorText = context.getString(stringId);
        state = STATE_ERROR;
        handler.obtainMessage(5, stringId, 0).sendToTarget();
    }

    public void sendStatus() {
        handler.sendEmptyMessage(32);
    }

    /* === streams === */

    /**
     * A video client (StreamServer's message 11): the camera reopens at its size, drawing into
     * the encoder, which streams to the client's socket. A second client while one streams is
     * closed; MJPG has no encoder here.
     */
    public void startStream(StreamServer.EncoderSession session) {
        if (isBusy()) {
            StreamServer.closeSocketAsync(session.socket);
            return;
        }
        if (session.codecId == 2) {
            reportError(R.string.e_legacy_client);
            StreamServer.closeSocketAsync(session.socket);
            return;
        }
        MediaVideoEncoder v = new MediaVideoEncoder();
        try {
            v.prepare(EncoderConfig.Video.fromSettings(context, session));
        } catch (Exception e) {
            CryptoUtils.logError("video encoder: " + e);
            reportError(R.string.e_encoder_init);
            StreamServer.closeSocketAsync(session.socket);
            return;
        }
        videoEncoder = v;
        state = STATE_STREAMING;
        startCamera(session.width, session.height, v.inputSurface);
        v.start(session.socket, handler);
    }

    /** An audio client (StreamServer's message 10): AAC from the microphone to its socket. */
    public void startAudio(java.net.Socket socket) {
        AudioEncoder old = audioEncoder;
        if (old != null)
            old.release();
        AudioEncoder a = new AudioEncoder();
        try {
            a.prepare(EncoderConfig.Audio.fromSettings(context));
        } catch (Exception e) {
            CryptoUtils.logError("audio: " + e);
            a.release();
            audioEncoder = null;
            reportError(R.string.e_audio_config);
            StreamServer.closeSocketAsync(socket);
            return;
        }
        a.muted = muted;
        if (a.start(socket, handler, 0) == 0) {
            a.socket = socket;
            a.release();
            audioEncoder = null;
            reportError(R.string.e_mic_capture);
            return;
        }
        audioEncoder = a;
    }

    /**
     * Ends the client's streams: the camera stops drawing into the encoder before it goes. With
     * reopen the camera comes back for the preview.
     */
    public void stopStream(boolean reopen) {
        renderHandler.post(() -> {
            MediaVideoEncoder v = videoEncoder;
            if (v != null) {
                closeCamera();
                videoEncoder = null;
                v.stop();
                v.release();
            }
            AudioEncoder a = audioEncoder;
            audioEncoder = null;
            if (a != null)
                a.release();
            if (reopen && renderer == null)
                openCamera(DEFAULT_WIDTH, DEFAULT_HEIGHT, null);
            else if (!reopen)
                closeCamera();
            sendStatus();
        });
    }

    /* === state === */

    /** The active camera's state, or null before its camera started. */
    public CameraState getCameraInfo() {
        int id = controller.id;
        if (id < 0 || id >= config.cameraInfos.length || config.cameraInfos[id].cameraIndex != id)
            return null;
        return config.cameraInfos[id];
    }

    public boolean isBusy() {
        return videoEncoder != null;
    }

    public boolean isActive() {
        return isBusy();
    }

    public int getPreviewState() {
        return state;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getPhoneName() {
        return server == null ? "" : server.serviceName;
    }

    public boolean isServerRunning() {
        return server != null && server.running;
    }

    public void logBinding(boolean bound) {
        CryptoUtils.logInfo("ui bound: " + bound);
    }

    /** The camera API level: 2 for Camera2. */
    public int getCameraApiLevel() {
        return 2;
    }

    /** The tally state (1 idle, 2 preview, 3 program), 0 before the first. */
    public int getTallyState() {
        return server == null ? 0 : server.tallyState;
    }

    /** Clients streaming: 1 with a video stream. */
    public int getStreamCount() {
        return isBusy() ? 1 : 0;
    }

    public void updateZoomPresets() {
        CameraState cs = getCameraInfo();
        params.zoomReady = cs != null && cs.maxZoom > 0;
        params.zoomLabels = controller.zoomLabels;
        if (cs != null)
            currentZoom = new ZoomValue(cs.currentZoom);
    }

    public ZoomPresets getZoomPresets() {
        return controller.hasZoomPresets ? new ZoomPresets(controller.zoomRatios, controller.zoomLabels) : null;
    }

    public String[] getExposureInfo() {
        return getCameraInfo() == null ? null : controller.evLabels;
    }

    /* === saved per-camera values === */

    public void save(String key, float value) {
        if (!Settings.getBoolPref(context, "save_cam_params", false))
            return;
        android.content.SharedPreferences.Editor e = android.preference.PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        String name = "camera1_" + controller.id + key;
        if (key.equals(Settings.KEYS[1]) || key.equals(Settings.KEYS[9]))
            e.putFloat(name, value);
        else
            e.putInt(name, (int) value);
        e.apply();
    }

    /**
     * Sets the per-camera value named by key (one of Settings.KEYS) to value, or to f for
     * type 1 (a float).
     */
    public void applySetting(int type, String key, int value, Float f) {
        float v = type == 1 && f != null ? f : value;
        if (key.equals(Settings.KEYS[1]))
            setZoom(v, true);
    }

    /* === controls === */

    interface Control {
        void apply(CameraState cs) throws CameraAccessException;
    }

    /** Runs a control on the active camera; false when no camera runs or it fails. */
    public boolean control(Control c) {
        CameraState cs = getCameraInfo();
        if (cs == null || !controller.running)
            return false;
        try {
            c.apply(cs);
        } catch (Exception e) {
            CryptoUtils.logError("camera control: " + e);
            return false;
        }
        return true;
    }

    /** Zoom: a ratio, or with ratio false a level 0-100 of the zoom range. */
    public boolean setZoom(float value, boolean ratio) {
        return control(cs -> {
            if (cs.maxZoom <= 0)
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "no zoom");
            float z = ratio ? value : cs.minZoom + cs.zoomRange * value / 100f;
            cs.currentZoom = Math.max(cs.minZoom, Math.min(cs.maxZoom, z));
            controller.setCrop(cs);
            currentZoom = new ZoomValue(cs.currentZoom);
            save(Settings.KEYS[1], cs.currentZoom);
        });
    }

    /** The seek-bar level 0-100 of a zoom ratio. */
    public int getZoomLevel(float zoom) {
        CameraState cs = getCameraInfo();
        if (cs == null || cs.zoomRange <= 0)
            return 0;
        return Math.round((zoom - cs.minZoom) * 100 / cs.zoomRange);
    }

    public boolean isZoomRatioReady() {
        CameraState cs = getCameraInfo();
        return cs != null && cs.zoomRatioSupported;
    }

    /** The zoom ratio in use. */
    public float getZoomRatio() {
        CameraState cs = getCameraInfo();
        return cs == null ? 1.0f : cs.currentZoom;
    }

    public int getZoomProgress() {
        return getZoomLevel(getZoomRatio());
    }

    /** Zoom from a seek-bar level. */
    public boolean setZoomLevel(int progress) {
        return setZoom(progress, false);
    }

    /** Exposure compensation, in steps. */
    public boolean setExposure(int ev) {
        return control(cs -> {
            if (cs.evRange == 0)
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "no exposure control");
            cs.exposureCompensation = Math.max(cs.evMin, Math.min(cs.evMax, ev));
            controller.setExposureCompensation(cs.exposureCompensation);
            save(Settings.KEYS[3], cs.exposureCompensation);
        });
    }

    /** Exposure from a seek-bar level. */
    public boolean setExposureLevel(int progress) {
        CameraState cs = getCameraInfo();
        return cs != null && setExposure(cs.evMin + Math.round(cs.evRange * progress / 100f));
    }

    public int getExposureProgress() {
        CameraState cs = getCameraInfo();
        return cs == null || cs.evRange == 0 ? 0 : (cs.exposureCompensation - cs.evMin) * 100 / cs.evRange;
    }

    /** The exposure step in use as its label ("+1"). */
    public String getExposureLabel() {
        CameraState cs = getCameraInfo();
        String[] labels = controller.evLabels;
        if (cs == null || labels == null)
            return null;
        int i = cs.exposureCompensation - cs.evMin;
        return i >= 0 && i < labels.length ? labels[i] : null;
    }

    /** White balance mode: the index in the picker (0 auto, 8 manual at the level). */
    public boolean setWhiteBalanceMode(int mode) {
        return control(cs -> {
            if (cs.wbMode < 0)
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "no white balance");
            cs.wbMode = mode;
            controller.setWhiteBalanceMode(mode, cs.wbValue);
            save(Settings.KEYS[7], mode);
        });
    }

    public int getWhiteBalanceMode() {
        CameraState cs = getCameraInfo();
        return cs == null ? -1 : cs.wbMode;
    }

    /** Manual white balance level 0-100. */
    public boolean setWhiteBalanceLevel(int level) {
        return control(cs -> {
            if (cs.wbMode < 0)
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "no white balance");
            cs.wbValue = level;
            cs.wbMode = 8;
            controller.setWhiteBalance(level);
            save(Settings.KEYS[6], level);
            save(Settings.KEYS[7], 8);
        });
    }

    public int getWhiteBalanceProgress() {
        CameraState cs = getCameraInfo();
        return cs == null ? 0 : cs.wbValue;
    }

    /** Focus mode: the index in the picker (0 auto, 1 macro, 2 continuous, 3 infinity, 4 manual). */
    public boolean setFocusMode(int mode) {
        return control(cs -> {
            if (cs.focusMode < 0)
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "no focus control");
            cs.focusMode = mode;
            controller.setFocus(mode, cs.focusDistance);
            save(Settings.KEYS[8], mode);
        });
    }

    public void setAutoFocus(boolean trigger) {
        if (setFocusMode(0) && trigger)
            controller.triggerAutoFocus();
    }

    public void triggerAutoFocus() {
        if (getCameraInfo() != null && controller.running)
            controller.triggerAutoFocus();
    }

    /** The focus mode in use, -1 without focus control. */
    public int getFocusMode() {
        CameraState cs = getCameraInfo();
        return cs == null ? -1 : cs.focusMode;
    }

    /** Manual focus distance, in diopters (0 is infinity). */
    public boolean setFocusDistance(float distance) {
        return control(cs -> {
            if (cs.focusMode < 0)
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "no focus control");
            cs.focusMode = 4;
            cs.focusDistance = Math.max(0, Math.min(cs.maxFocusValue, distance));
            controller.setFocusDistance(cs.focusDistance);
            save(Settings.KEYS[8], 4);
            save(Settings.KEYS[9], cs.focusDistance);
        });
    }

    /** Manual focus from a seek-bar level. */
    public boolean setFocusLevel(int progress) {
        CameraState cs = getCameraInfo();
        return cs != null && setFocusDistance(cs.maxFocusValue * progress / 100f);
    }

    public float getFocusDistance() {
        CameraState cs = getCameraInfo();
        return cs == null ? 0 : cs.focusDistance;
    }

    public int getFocusProgress() {
        CameraState cs = getCameraInfo();
        return cs == null || cs.maxFocusValue <= 0 ? 0 : Math.round(cs.focusDistance * 100 / cs.maxFocusValue);
    }

    /** Torch on or off; returns the new state. */
    public boolean toggleTorch() {
        CameraState cs = getCameraInfo();
        if (cs == null || !cs.flashAvailable)
            return false;
        int torch = cs.torch == 0 ? 1 : 0;
        if (control(s -> controller.setFlashMode(torch != 0))) {
            cs.torch = torch;
            save(Settings.KEYS[4], torch);
        }
        return cs.torch != 0;
    }

    /** The camera has a torch. */
    public boolean hasTorch() {
        CameraState cs = getCameraInfo();
        return cs != null && cs.flashAvailable;
    }

    public int getTorch() {
        CameraState cs = getCameraInfo();
        return cs == null ? 0 : cs.torch;
    }

    /** Auto white balance lock; returns the new state. */
    public boolean toggleWbLock() {
        CameraState cs = getCameraInfo();
        if (cs == null || cs.wbMode < 0)
            return false;
        int lock = cs.wbLock == 0 ? 1 : 0;
        if (control(s -> controller.setAutoWhiteBalanceLock(lock != 0))) {
            cs.wbLock = lock;
            save(Settings.KEYS[5], lock);
        }
        return cs.wbLock != 0;
    }

    public boolean isWbLocked() {
        CameraState cs = getCameraInfo();
        return cs != null && cs.wbLock != 0;
    }

    /** Exposure lock; returns the new state. */
    public boolean toggleExposureLock() {
        CameraState cs = getCameraInfo();
        if (cs == null || !cs.aeLockAvailable)
            return false;
        int lock = cs.aeLock == 0 ? 1 : 0;
        if (control(s -> controller.setAeLock(lock != 0))) {
            cs.aeLock = lock;
            save(Settings.KEYS[0], lock);
        }
        return cs.aeLock != 0;
    }

    public boolean isAeLockAvailable() {
        CameraState cs = getCameraInfo();
        return cs != null && cs.aeLockAvailable;
    }

    public boolean isExposureLocked() {
        CameraState cs = getCameraInfo();
        return cs != null && cs.aeLock != 0;
    }

    /** Microphone mute; returns the new state. */
    public boolean toggleMute() {
        setMuted(muted ? 0 : 1);
        return muted;
    }

    public void setMuted(int mute) {
        muted = mute != 0;
        AudioEncoder a = audioEncoder;
        if (a != null)
            a.muted = muted;
        sendStatus();
    }

    public boolean isMicMuted() {
        return muted;
    }

    /** The app may record audio. */
    public boolean isRecordingReady() {
        return context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public boolean isMicOn() {
        return isRecordingReady() && !muted;
    }

    /** Mirrors the picture left to right; returns the new state. */
    public boolean toggleMirrorH() {
        mirrorH = !mirrorH;
        return mirrorH;
    }

    /** Mirrors the picture top to bottom. */
    public void toggleMirrorV() {
        mirrorV = !mirrorV;
    }

    /** The preview can be mirrored: the camera's picture is drawn. */
    public boolean isPreviewReady() {
        return renderer != null;
    }

    /** Fills the preview (cropping) or fits it; returns the label of the new mode. */
    public int toggleCrop() {
        fitMode = fitMode == 0 ? 1 : 0;
        renderHandler.post(() -> {
            if (glHelper != null) {
                glHelper.fitMode = fitMode;
                updatePreviewSurface();
            }
        });
        return fitMode == 1 ? R.string.scale_fill : R.string.scale_fit;
    }
}
