/*
 * Binds the activity to DroidcamService and hands the UI a single object through which it reads
 * and drives the camera engine that lives inside that service. bindDroidcam creates the analytics
 * clients, then starts and binds the service after a delay. onServiceConnected stores the service,
 * gives it the caller's Handler and this connection, and posts message 8 back to that Handler. The
 * camera forwarders check that the service reference is set and isBound is true before they touch
 * the service, and return a fixed default otherwise. unbind detaches the Handler and connection
 * from the service before releasing the binding.
 */
package com.telsavia.obsdroidcam;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.TextureView;

import com.telsavia.obsdroidcam.core.CameraParams;
import com.telsavia.obsdroidcam.core.StreamCore;
import com.telsavia.obsdroidcam.core.ZoomPresets;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class AdLoader implements ServiceConnection {
    /**
     * Null until onServiceConnected runs, and reset to null by onServiceDisconnected; unbind
     * leaves it set, so the isBound half of each guard is what blocks calls after unbinding.
     */
    public DroidcamService service = null;
    /**
     * Holds the result of bindService, which only says the bind request was accepted; the service
     * may still be null, which is why every guard checks both fields.
     */
    public boolean isBound = false;
    public FirebaseAnalytics analytics = null;
    public MixpanelAPI tracker = null;
    /**
     * The parent's Handler; it is passed on to the service and receives message 8 whenever a
     * connection is ready.
     */
    public Handler handler = null;

    public AdLoader(Handler parentHandler) {
        handler = parentHandler;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        // The cast works only for the in-process LocalBinder of DroidcamService; any other binder
        // would throw ClassCastException here.
        DroidcamService.LocalBinder lBinder = (DroidcamService.LocalBinder) binder;
        service = lBinder.getService();
        // Gives the service back-references to the UI's Handler and to this connection; unbind
        // clears both so the service cannot post to a detached UI.
        service.handler = handler;
        service.connection = this;
        // 8: service connected
        handler.sendEmptyMessage(8);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // isBound is left unchanged here, so forwarders return their defaults through the null
        // service until unbind or a new connection.
        service = null;
    }

    /**
     * Each forwarder below uses the same short-circuit guard, so the engine is never touched
     * before a connection exists, and unbound calls yield false, 0, -1, 4 or null, depending on
     * the method.
     */
    public boolean isEngineReady() {
        return service != null && isBound &&
                service.engine.params.initialized;
    }

    public String getPhoneName() {
        return service != null && isBound ?
                service.engine.getPhoneName() : "";
    }

    public boolean isServerRunning() {
        return service != null && isBound &&
                service.engine.isServerRunning();
    }

    public int zoomToProgress(float zoom) {
        return service != null && isBound ?
                service.engine.getZoomLevel(zoom) : 0;
    }

    public void setZoom(float value) {
        if (service != null && isBound)
            service.engine.setZoom(value, false);
    }

    public void setZoomRatio(float value) {
        if (service != null && isBound)
            service.engine.setZoom(value, true);
    }

    public void logBinding(boolean bound) {
        if (service != null && isBound)
            service.engine.logBinding(bound);
    }

    /**
     * The analytics clients are created even when intent is null, so logEvent and trackEvent work
     * without any binding. A repeat call while bound resends message 8, which gives the caller the
     * same signal as a fresh connection.
     */
    public void bindDroidcam(final Intent intent, final Context context) {
        if (tracker == null)
            tracker = MixpanelAPI.getInstance(context, "YOUR_TRACKER_TOKEN", false);

        if (analytics == null)
            analytics = FirebaseAnalytics.getInstance(context);

        if (intent == null)
            return;

        CryptoUtils.logIgnored("bind: isBound:" + isBound);
        if (isBound) {
            handler.sendEmptyMessage(8);
            return;
        }

        // Start and bind run 448 ms later on the Handler's thread, not in the calling frame.
        handler.postDelayed(() -> {
            try {
                // bindService is called with flags 0, without BIND_AUTO_CREATE, so the binding
                // alone would not create the service; startService creates it and keeps it running
                // after unbinding.
                context.startService(intent);
                isBound = context.bindService(intent, this, 0);
            } catch (Exception e) {
                CryptoUtils.logError("start/bind service failed:");
                CryptoUtils.logError(e.toString());
            }
        }, 448);
    }

    public void startPreview(int interval) {
        if (service != null && isBound)
            service.engine.startPreview(interval);
    }

    public int getWhiteBalanceMode() {
        return service != null && isBound ?
                service.engine.getWhiteBalanceMode() : 0;
    }

    public boolean isZoomRangeReady() {
        return service != null && isBound &&
                service.engine.isZoomRatioReady();
    }

    public String[] getSupportedZoomRatios() {
        // Returns null, not an empty array, when unbound. getErrorText, getCurrentZoom,
        // getCameraParams and getCameraNames do the same, so callers must check for null.
        return service != null && isBound ?
                service.engine.params.getSupportedZoomRatios() : null;
    }

    /**
     * Returns false when unbound; otherwise it returns whatever the engine reports for the new
     * level.
     */
    public boolean setWhiteBalanceProgress(int progress) {
        return service != null && isBound &&
                service.engine.setWhiteBalanceLevel(progress);
    }

    public boolean toggleHFlip() {
        return service != null && isBound &&
                service.engine.toggleMirrorH();
    }

    public boolean toggleWbLock() {
        return service != null && isBound &&
                service.engine.toggleWbLock();
    }

    public int getTorchState() {
        return service != null && isBound ?
                service.engine.getTorch() : 0;
    }

    public boolean isContextReady() {
        return isBound && service != null;
    }

    public int getTallyState() {
        // The unbound default here is -1, not 0. getFocusMode uses -1 too.
        return service != null && isBound ?
                service.engine.getTallyState() : -1;
    }

    /**
     * The ^= flips showGrid in place in the engine's shared params, and the assignment's value is
     * the new state: false becomes true and true is returned. When unbound, the flag is not
     * touched.
     */
    public boolean toggleGrid() {
        return service != null && isBound &&
                (service.engine.params.showGrid ^= true);
    }

    public boolean setFocusProgress(int progress) {
        return service != null && isBound &&
                service.engine.setFocusLevel(progress);
    }

    public boolean isRecordingReady() {
        return service != null && isBound &&
                service.engine.isRecordingReady();
    }

    public boolean hasTorch() {
        return service != null && isBound &&
                service.engine.hasTorch();
    }

    public void stopPreview() {
        if (service != null && isBound)
            service.engine.stopPreview();
    }

    public boolean toggleMute() {
        return service != null && isBound &&
                service.engine.toggleMute();
    }

    public boolean isMicOn() {
        return service != null && isBound &&
                service.engine.isMicOn();
    }

    public boolean isPreviewReady() {
        return service != null && isBound &&
                service.engine.isPreviewReady();
    }

    public String getErrorText() {
        return service != null && isBound ?
                service.engine.getErrorText() : null;
    }

    /**
     * The mute state is passed as an int and forwarded unchanged.
     */
    public void setMuted(int mute) {
        if (service != null && isBound)
            service.engine.setMuted(mute);
    }

    public void setPreviewEnabled(boolean enabled) {
        if (service != null && isBound)
            service.engine.setPreviewEnabled(enabled);
    }

    public StreamCore.ZoomValue getCurrentZoom() {
        return service != null && isBound ?
                service.engine.currentZoom : null;
    }

    public boolean setExposureProgress(int progress) {
        return service != null && isBound &&
                service.engine.setExposureLevel(progress);
    }

    public boolean toggleTorch() {
        return service != null && isBound &&
                service.engine.toggleTorch();
    }

    /**
     * Reads the id from the service's camera object; the unbound default 0 cannot be told apart
     * from a real camera id 0.
     */
    public int getCameraId() {
        return service != null && isBound ?
                service.camera.id : 0;
    }

    /**
     * Comes from the service's timestamp field, and 0 when unbound.
     */
    public long getStartTime() {
        return service != null && isBound ?
                service.timestamp : 0;
    }

    public void toggleVFlip() {
        if (service != null && isBound)
            service.engine.toggleMirrorV();
    }

    public CameraParams getCameraParams() {
        return service != null && isBound ?
                service.engine.params : null;
    }

    /**
     * The message is queued on the service's cameraHandler and handled later on that handler's
     * thread, so this returns before the camera acts on it.
     */
    public void sendMessageWithObject(int what, int a1, int a2, Object object) {
        if (isContextReady()) {
            service.cameraHandler.obtainMessage(what, a1, a2, object).sendToTarget();
        }
    }

    public void setCameraId(int id) {
        if (service != null && isBound)
            service.setCameraId(id);
    }

    /**
     * Depends only on bindDroidcam having run once, not on the binding state.
     */
    public void logEvent(String key, Bundle value) {
        if (analytics != null)
            analytics.logEvent(key, value);
    }

    public void trackEvent(String name, JSONObject properties) {
        if (tracker != null) {
            tracker.track(name, properties);
            // Flushing after every event sends it at once rather than waiting for the library's
            // batching.
            tracker.flush();
        }
    }

    public String[] getCameraNames() {
        return service != null && isBound ?
                service.engine.params.cameraNames : null;
    }

    public boolean setZoomProgress(int progress) {
        return service != null && isBound &&
                service.engine.setZoomLevel(progress);
    }

    /**
     * The back-references are cleared first and whether or not a binding exists. unbindService
     * runs only when isBound is set, because unbinding a connection that is not registered throws
     * IllegalArgumentException.
     */
    public void unbind(Context context) {
        if (service != null) {
            service.handler = null;
            service.connection = null;
        }

        if (isBound) {
            context.unbindService(this);
            isBound = false;
        }
    }

    public int getPreviewState() {
        return service != null && isBound ?
                service.engine.getPreviewState() : 0;
    }

    public int getPreviewFrames() {
        return service != null && isBound ?
                service.previewFrames : 0;
    }

    /**
     * The unbound default here is 4, unlike the 0 that getPreviewState returns.
     */
    public int getPreviewStateValue() {
        return service != null && isBound ?
                service.previewStateValue : 4;
    }

    /**
     * Preview is switched off before the surface is swapped, so the engine does not keep drawing
     * on the old surface during the change; re-enabling is left to the caller.
     */
    public void setPreviewSurface(TextureView surface) {
        if (service != null && isBound) {
            service.engine.setPreviewEnabled(false);
            service.engine.setPreviewSurface(surface);
        }
    }

    /**
     * Sends only a message code; sendMessageWithObject also carries two int arguments and an
     * object.
     */
    public void sendMessage(int message) {
        if (service != null && isBound)
            service.cameraHandler.sendEmptyMessage(message);
    }

    public void sendStatus() {
        if (service != null && isBound)
            service.engine.sendStatus();
    }

    public int getStreamCount() {
        return service != null && isBound ?
                service.engine.getStreamCount() : 0;
    }

    // The control strip's calls (CameraController): each forwards to the service's engine.

    public int getCameraApiLevel() {
        // The unbound default is 0.
        return service != null && isBound ?
                service.engine.getCameraApiLevel() : 0;
    }

    public void setFocusMode(int mode) {
        if (service != null && isBound)
            service.engine.setFocusMode(mode);
    }

    public void setWhiteBalanceMode(int mode) {
        if (service != null && isBound)
            service.engine.setWhiteBalanceMode(mode);
    }

    public void setAutoFocus(boolean trigger) {
        if (service != null && isBound)
            service.engine.setAutoFocus(trigger);
    }

    public boolean toggleExposureLock() {
        return service != null && isBound &&
                service.engine.toggleExposureLock();
    }

    public int getFocusProgress() {
        return service != null && isBound ?
                service.engine.getFocusProgress() : 0;
    }

    public int getZoomProgress() {
        return service != null && isBound ?
                service.engine.getZoomProgress() : 0;
    }

    public int getWhiteBalanceProgress() {
        return service != null && isBound ?
                service.engine.getWhiteBalanceProgress() : 0;
    }

    public int getExposureProgress() {
        return service != null && isBound ?
                service.engine.getExposureProgress() : 0;
    }

    public boolean isAeLockAvailable() {
        return service != null && isBound &&
                service.engine.isAeLockAvailable();
    }

    public boolean isExposureLocked() {
        return service != null && isBound &&
                service.engine.isExposureLocked();
    }

    public String getExposureLabel() {
        return service != null && isBound ?
                service.engine.getExposureLabel() : null;
    }

    public ZoomPresets getZoomPresets() {
        return service != null && isBound ?
                service.engine.getZoomPresets() : null;
    }

    public int getFocusMode() {
        return service != null && isBound ?
                service.engine.getFocusMode() : -1;
    }

    /**
     * Returns the engine's current zoom ratio; 0 when unbound, which is not a usable ratio, so
     * callers can use it to detect the unbound case.
     */
    public float getZoom() {
        return service != null && isBound ?
                service.engine.getZoomRatio() : 0;
    }

    public void applySetting(int type, String key, int value, Float floatValue) {
        if (service != null && isBound)
            service.engine.applySetting(type, key, value, floatValue);
    }

    public float getFocusDistance() {
        return service != null && isBound ?
                service.engine.getFocusDistance() : 0;
    }

    /**
     * Reads params.zoomReady directly, whereas isZoomRangeReady asks the engine through
     * isZoomRatioReady.
     */
    public boolean isZoomSupported() {
        return service != null && isBound &&
                service.engine.params.zoomReady;
    }

    public String[] getExposureInfo() {
        return service != null && isBound ?
                service.engine.getExposureInfo() : null;
    }

    public boolean isMicMuted() {
        return service != null && isBound &&
                service.engine.isMicMuted();
    }

    public boolean isWbLocked() {
        return service != null && isBound &&
                service.engine.isWbLocked();
    }

    /**
     * Returns the engine's int result for the new crop state, and 0 when unbound.
     */
    public int toggleCrop() {
        return service != null && isBound ?
                service.engine.toggleCrop() : 0;
    }

    public int getErrorStringId() {
        return service != null && isBound ?
                service.engine.errorStringId : 0;
    }

    /**
     * Goes to the service itself rather than to its engine, as setCameraId does.
     */
    public void setBackground(boolean background) {
        if (service != null && isBound)
            service.setBackground(background);
    }

    /**
     * Returns false when unbound, the same as when the engine reports that it is not active.
     */
    public boolean isActive() {
        return service != null && isBound &&
                service.engine.isActive();
    }
}
