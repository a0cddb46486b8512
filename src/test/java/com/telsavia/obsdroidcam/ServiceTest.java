/*
 * Exercises DroidcamService over real loopback HTTP. start creates the service with fake cameras,
 * replaces its handler with one that copies each message into toActivity, and waits for both
 * camera and server. put sends a control and waits for a new message as the sign it was carried
 * out; tests then read the CameraState the engine reports and the capture-request builder the
 * camera holds. stop destroys the service and drains the engine.
 */
package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.telsavia.obsdroidcam.core.Camera2Controller;
import com.telsavia.obsdroidcam.core.CameraState;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    ServiceController<DroidcamService> controller;
    DroidcamService service;
    Camera2Controller camera;
    /**
     * Messages are copied with obtain because Android recycles the originals once they have been
     * handled.
     */
    final List<Message> toActivity = new ArrayList<>();
    int port;

    @Before
    public void start() throws Exception {
        TestCameras.addCameras();
        Context ctx = RuntimeEnvironment.getApplication();
        port = TestCameras.freePort();
        Settings.putStringPref(ctx, "app_port", Integer.toString(port));
        Settings.putStringPref(ctx, "phone_name", "Studio phone");
        controller = Robolectric.buildService(DroidcamService.class).create();
        service = controller.get();
        camera = (Camera2Controller) service.camera;
        // Swapping the handler diverts everything the service sends toward the activity into the
        // list.
        service.handler = new Handler(Looper.getMainLooper(), m -> toActivity.add(Message.obtain(m)));
        TestCameras.await(() -> camera.running && service.server.running);
        // the camera runs before the engine has sent its state: that report comes first
        shadowOf(service.engine.renderThread.getLooper()).idle();
        ShadowLooper.idleMainLooper();
        // Cleared so each test counts only messages its own requests caused.
        toActivity.clear();
    }

    @After
    public void stop() throws Exception {
        controller.destroy();
        TestCameras.drain(service.engine);
    }

    String get(String request) throws Exception {
        return TestCameras.request(port, request);
    }

    /** Sends a control and waits for the service to have carried it out. */
    void put(String request) throws Exception {
        // Any new message counts as done, whatever its kind, so a control that sends nothing makes
        // the wait time out.
        int before = toActivity.size();
        assertTrue(request, get(request).startsWith("HTTP/1.1 200 OK"));
        TestCameras.await(() -> toActivity.size() > before);
    }

    <T> T builder(CaptureRequest.Key<T> key) {
        // Reads the value last set on the camera's request builder, which is what a capture would
        // use.
        return camera.requestBuilder.get(key);
    }

    @Test
    public void pagesAndPhoneInfo() throws Exception {
        String r = get("GET /");
        // The root redirects to the remote page, which loads its script.
        assertTrue(r, r.startsWith("HTTP/1.1 302 Found") && r.contains("Location: /remote\n"));
        r = get("GET /remote");
        assertTrue(r, r.startsWith("HTTP/1.1 200 OK") && r.contains("<script src=\"/remote.js\"></script>"));
        assertTrue(get("GET /remote.js").contains("function put(path)"));
        assertTrue(get("GET /assets/strings.js").contains("\"camera\":\"Camera\""));
        assertTrue(get("GET /v1/phone/name").endsWith("\n\nStudio phone"));

        BatteryManager bm = (BatteryManager) service.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500);
        assertTrue(get("GET /v1/phone/battery_info").endsWith("{\"level\":77,\"current\":-500}"));
        assertTrue(get("GET /battery ").endsWith("\n\n77"));
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 0);
        // A capacity of 0 gives a reply that is only a newline.
        assertEquals("\n", get("GET /v1/phone/battery_level"));
    }

    @Test
    public void keptAliveConnectionTakesMoreRequests() throws Exception {
        try (java.net.Socket s = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(5000);
            java.io.InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            for (String path : new String[]{"/v1/phone/name", "/v1/phone/name"}) {
                s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes());
                String r = "";
                // Both requests share one socket, so the second reply can only arrive if the
                // server kept the connection open after the first.
                while (!r.endsWith("Studio phone"))
                    r += new String(buf, 0, in.read(buf));
                assertTrue(r, r.startsWith("HTTP/1.1 200 OK"));
            }
        }
    }

    @Test
    public void cameraListAndInfo() throws Exception {
        assertTrue(get("GET /v1/camera/camera_list").endsWith("\n\n0 - Back\n1 - Front\n"));
        String info = get("GET /v1/camera/info");
        assertTrue(info, info.contains("\"camera\":0") && info.contains("\"zoom_max\":8")
                && info.contains("\"ev_min\":-2") && info.contains("\"af_mode\":2") && info.contains("\"flash\":true"));
        service.server.legacyBlocked = true;
        // legacyBlocked gives 555; once restricted is also set, 550 wins.
        assertTrue(get("GET /v1/camera/info").startsWith("HTTP/1.1 555 Service Stopped"));
        service.server.restricted = true;
        assertTrue(get("GET /v1/camera/info").startsWith("HTTP/1.1 550 Restricted"));
    }

    @Test
    public void levelControlsReachTheCameraAndItsState() throws Exception {
        CameraState cs = service.engine.getCameraInfo();
        // With zoom_max 8, zoom_level 50 gives 1 + 0.5 × 7 = 4.5 in both the state and the
        // builder, while v3 zoom sets the ratio directly.
        put("PUT /v2/camera/zoom_level/50");
        assertEquals(4.5f, cs.currentZoom, 0.001f);
        assertEquals(4.5f, builder(CaptureRequest.CONTROL_ZOOM_RATIO), 0.001f);
        put("PUT /v3/camera/zoom/2.5");
        assertEquals(2.5f, builder(CaptureRequest.CONTROL_ZOOM_RATIO), 0.001f);

        // ev_level 100 maps to the top of the -2..+2 range; v3 ev takes the number itself.
        put("PUT /v2/camera/ev_level/100");
        assertEquals(2, (int) builder(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        put("PUT /v3/camera/ev/-1.0");
        assertEquals(-1, cs.exposureCompensation);

        put("PUT /v1/camera/wb_mode/5");
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, (int) builder(CaptureRequest.CONTROL_AWB_MODE));
        // A wb level moves to mode 8, turns AWB off and sets colour gains; 100 gives a red gain
        // near 2.718.
        put("PUT /v2/camera/wb_level/100");
        assertEquals(8, cs.wbMode);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_OFF, (int) builder(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(2.718f, builder(CaptureRequest.COLOR_CORRECTION_GAINS).getRed(), 0.001f);

        put("PUT /v1/camera/autofocus_mode/1");
        assertEquals(CaptureRequest.CONTROL_AF_MODE_MACRO, (int) builder(CaptureRequest.CONTROL_AF_MODE));
        // mf_level 50 turns AF off and sets focus distance 5; v3 mf sets the distance directly.
        put("PUT /v2/camera/mf_level/50");
        assertEquals(4, cs.focusMode);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) builder(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(5f, builder(CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);
        put("PUT /v3/camera/mf/2.0");
        assertEquals(2f, builder(CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);
    }

    @Test
    public void togglesReachTheCameraAndItsState() throws Exception {
        CameraState cs = service.engine.getCameraInfo();
        put("PUT /v1/camera/torch_toggle");
        assertEquals(1, cs.torch);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) builder(CaptureRequest.FLASH_MODE));
        put("PUT /v1/camera/wbl_toggle");
        assertTrue(builder(CaptureRequest.CONTROL_AWB_LOCK));
        put("PUT /v1/camera/el_toggle");
        assertTrue(builder(CaptureRequest.CONTROL_AE_LOCK));
        assertEquals(1, cs.aeLock);
        // Each toggle flips its state, so a second el_toggle turns the exposure lock off again.
        put("PUT /v1/camera/el_toggle");
        assertFalse(builder(CaptureRequest.CONTROL_AE_LOCK));
        put("PUT /v1/camera/mic_toggle");
        assertTrue(service.engine.muted);
    }

    @Test
    public void badValuesAreIgnoredOrClosed() throws Exception {
        CameraState cs = service.engine.getCameraInfo();
        float zoom = cs.currentZoom;
        // 200 is beyond the bar: the reply is 200 OK, yet the zoom stays where it was.
        assertTrue(get("PUT /v2/camera/zoom_level/200").startsWith("HTTP/1.1 200 OK"));
        // A non-numeric value gets only a newline back, and no message reaches the activity.
        assertEquals("\n", get("PUT /v1/camera/wb_mode/auto"));
        assertEquals("\n", get("PUT /v1/camera/active/x"));
        ShadowLooper.idleMainLooper();
        assertEquals(zoom, cs.currentZoom, 0f);
        assertEquals(0, cs.wbMode);
        assertTrue(toActivity.isEmpty());
    }

    @Test
    public void activeCameraSwitchesAndOpensIt() throws Exception {
        put("PUT /v1/camera/active/1");
        TestCameras.await(() -> camera.running && service.engine.getCameraInfo() != null);
        assertEquals(1, camera.id);
        // The second camera reports focus mode -1.
        assertEquals(-1, service.engine.getCameraInfo().focusMode);
        assertTrue(get("GET /v1/camera/info").contains("\"camera\":1"));
    }

    @Test
    public void tallyIsKeptAndShown() throws Exception {
        put("PUT /v1/tally/program");
        // program maps to 3 and posts message 32; an unknown word such as dark is answered OK but
        // leaves the state unchanged.
        assertEquals(3, service.server.tallyState);
        assertEquals(32, toActivity.get(0).what);
        assertTrue(get("PUT /v1/tally/dark").startsWith("HTTP/1.1 200 OK"));
        assertEquals(3, service.server.tallyState);
    }

    @Test
    public void stopEndsTheService() throws Exception {
        // Stop ends the service and also sets legacyBlocked, which turns later info requests into
        // 555.
        put("PUT /v1/stop");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(service.server.legacyBlocked);
    }

    @Test
    public void aServerThatCannotStartKeepsItsErrorOnceTheCameraOpens() throws Exception {
        controller.destroy();
        // 70000 is above the largest TCP port, so the server cannot start.
        Settings.putStringPref(service, "app_port", "70000");
        controller = Robolectric.buildService(DroidcamService.class).create();
        service = controller.get();
        // the server reports its error and stops
        TestCameras.await(() -> !service.server.isAlive());
        ShadowLooper.idleMainLooper();
        // the camera opens after the server's report, as coming back to the main screen opens it
        service.engine.startPreview(0);
        shadowOf(service.engine.renderThread.getLooper()).idle();
        TestCameras.await(() -> service.camera.running);
        // The server's error is still the engine's error text after the camera opens.
        assertEquals(service.getString(R.string.e_server_start), service.engine.getErrorText());
    }

    @Test
    public void legacyClientsAreToldToUpdate() throws Exception {
        get("GET /v1/video");
        TestCameras.await(() -> !toActivity.isEmpty());
        // A v1 video request posts message 5 with e_legacy_plugin; a v6 request gets e_legacy_app
        // instead, which the engine also keeps as its error text.
        assertEquals(5, toActivity.get(0).what);
        assertEquals(R.string.e_legacy_plugin, toActivity.get(0).arg1);
        get("GET /v6/video");
        TestCameras.await(() -> toActivity.size() > 1);
        assertEquals(R.string.e_legacy_app, toActivity.get(1).arg1);
        assertEquals(service.getString(R.string.e_legacy_app), service.engine.getErrorText());
    }
}
