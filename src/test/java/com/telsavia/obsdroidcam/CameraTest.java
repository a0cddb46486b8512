/*
 * Tests the camera engine against the two test cameras added before each test: the sizes a start
 * accepts, saving and restoring per-camera settings, the size and frame-rate choice, a camera
 * without controls, and the preview renderer's lock. engine() builds a StreamCore whose handler
 * gathers the arg1 of every what 5 message into errors. open() starts a camera and waits first on
 * the render thread, then on the session state, so that the assertions see a settled engine.
 */
package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import com.telsavia.obsdroidcam.core.Camera2Controller;
import com.telsavia.obsdroidcam.core.CameraState;
import com.telsavia.obsdroidcam.core.StreamCore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, so it only holds errors once the looper has been idled.
     */
    final List<Integer> errors = new ArrayList<>();

    @Before
    public void cameras() {
        TestCameras.addCameras();
    }

    StreamCore engine() {
        return new StreamCore(ctx, new Handler(Looper.getMainLooper(), m -> {
            if (m.what == 5)
                errors.add(m.arg1);
            return true;
        }));
    }

    /** Starts the camera and waits for its session, or for the error. */
    static void open(StreamCore core, int width, int height) throws Exception {
        core.startCamera(width, height, null);
        CountDownLatch done = new CountDownLatch(1);
        // Handler messages run in order, so when this runnable runs, whatever was queued on the
        // render thread before it has run too.
        core.renderHandler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        TestCameras.await(() -> core.controller.running || core.state == StreamCore.STATE_ERROR);
        // Posts the error messages to the main looper so they reach errors.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsOnlyAtASizeTheCameraOffers() throws Exception {
        StreamCore core = engine();
        open(core, 800, 600);
        // 800x600 is not offered by the test camera, so the start fails with e_camera_size and the
        // controller does not run.
        assertEquals(List.of(R.string.e_camera_size), errors);
        assertFalse(core.controller.running);
        open(core, 1920, 1080);
        assertTrue(core.controller.running);
        assertEquals(1920, core.controller.previewWidth);
        Camera2Controller c = (Camera2Controller) core.controller;
        // A 15 to 30 fps range is chosen when no fixed rate is asked for.
        assertEquals(new Range<>(15, 30), c.requestBuilder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertArrayEquals(new String[]{"-2", "-1", "0", "+1", "+2"}, c.evLabels);
        assertArrayEquals(new String[]{"1.0", "2.0"}, c.zoomLabels);
        core.release();
    }

    @Test
    public void savedSettingsComeBackOnlyWithTheUpdateTime() throws Exception {
        Settings.putBoolPref(ctx, "save_cam_params", true);
        StreamCore core = engine();
        open(core, 1280, 720);
        assertTrue(core.setZoom(3f, true));
        assertTrue(core.setExposure(1));
        // With save_cam_params set, a change is written at once under the camera's key.
        assertEquals(3f, PreferenceManager.getDefaultSharedPreferences(ctx).getFloat("camera1_0_zoomF", 0), 0);

        // Without an update time the saved key is not read; a new engine starts from defaults.
        core.release();
        core = engine();
        open(core, 1280, 720);
        assertEquals(1f, core.getCameraInfo().currentZoom, 0);
        core.release();

        // Once an update time is set, the saved key is read on start, and the restored values
        // reach both CameraState and the capture request.
        Settings.setUpdateTime(ctx, 1);
        core = engine();
        open(core, 1280, 720);
        CameraState cs = core.getCameraInfo();
        assertEquals(3f, cs.currentZoom, 0);
        assertEquals(1, cs.exposureCompensation);
        Camera2Controller c = (Camera2Controller) core.controller;
        assertEquals(1, (int) c.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        core.release();
    }

    @Test
    public void sizeAndFrameRateChoice() {
        Camera2Controller c = new Camera2Controller(ctx);
        Size[] sizes = {new Size(640, 480), new Size(1280, 720), new Size(1920, 1080), new Size(1440, 1080)};
        // The choice keeps the aspect ratio: 2560x1440 falls back to 1920x1080 at 16:9, 1600x1200
        // to 1440x1080 at 4:3, and 1000x1000 finds no square size, so -1.
        assertEquals(1, c.findClosestSizeIndex(sizes, 1280, 720));
        assertEquals(2, c.findClosestSizeIndex(sizes, 2560, 1440));
        assertEquals(3, c.findClosestSizeIndex(sizes, 1600, 1200));
        assertEquals(-1, c.findClosestSizeIndex(sizes, 1000, 1000));

        Range[] ranges = {new Range<>(15, 30), new Range<>(30, 30), new Range<>(7, 60), new Range<>(24, 24)};
        // With constant fps required, 30 takes the fixed 30..30 range and 25 the nearest fixed
        // range, 24..24; with it not required, 50 takes 7..60, the range that contains it.
        assertEquals(1, c.findBestFpsRangeIndex(ranges, 30, true));
        assertEquals(3, c.findBestFpsRangeIndex(ranges, 25, true));
        assertEquals(2, c.findBestFpsRangeIndex(ranges, 50, false));
        // A variable range never passes when constant fps is required, so a list of only that
        // range gives -1.
        assertEquals(-1, c.findBestFpsRangeIndex(new Range[]{new Range<>(15, 30)}, 30, true));
    }

    @Test
    public void cameraWithoutControlsOffersNone() throws Exception {
        StreamCore core = engine();
        // Test camera 1 has no focus, white balance, zoom or exposure controls; its id must be set
        // before the start.
        core.controller.id = 1;
        open(core, 1280, 720);
        CameraState cs = core.getCameraInfo();
        assertEquals(-1, cs.focusMode);
        assertEquals(-1, cs.wbMode);
        assertEquals(0, cs.maxZoom, 0);
        assertNull(core.getExposureInfo());
        assertNull(core.getZoomPresets());
        assertFalse(core.setZoom(2f, true));
        assertFalse(core.setFocusMode(1));
        assertFalse(core.toggleTorch());
        core.release();
    }

    @Test
    public void previewDrawingAndItsSurfaceShareTheRenderLock() throws Exception {
        PreviewGlRenderer gl = new PreviewGlRenderer();
        assertTrue(gl.initEgl(null, null));
        gl.createPreviewSurface(new SurfaceTexture(0));
        gl.renderLock.acquire();
        // another thread draws: this draw is skipped, and the surface waits to go
        assertFalse(gl.tryMakeCurrent());
        Thread release = new Thread(gl::releasePreviewSurface);
        release.start();
        release.join(100);
        // Releasing the surface blocks on the same lock, so after 100 ms the thread is still
        // waiting.
        assertTrue(release.isAlive());
        gl.renderLock.release();
        release.join(1000);
        assertFalse(release.isAlive());
        // The release takes the lock and hands it back, leaving exactly one permit.
        assertEquals(1, gl.renderLock.availablePermits());
    }

    @Test
    public void diagnosticFallbackTextKeepsTheFrameListener() throws Exception {
        PreviewGlRenderer gl = new PreviewGlRenderer();
        assertTrue(gl.initEgl(null, null));
        PreviewRenderer r = new PreviewRenderer(gl);
        // The fallback text is drawn without frames from a camera, but the listener passed in must
        // stay attached.
        r.initSurfaces(st -> { }, "fallback", null, true, 0, 0, 64, 64);
        // The private field that holds SurfaceTexture's frame listener handler is read by
        // reflection; a non-null value means a listener is still registered.
        java.lang.reflect.Field h = SurfaceTexture.class.getDeclaredField("mOnFrameAvailableHandler");
        h.setAccessible(true);
        assertNotNull(h.get(r.getSurfaceTexture()));
    }
}
