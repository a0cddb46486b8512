/*
 * Runs MainActivity against a real DroidcamService created by Robolectric, with fake cameras and
 * encoders from TestCameras and ShadowEmulatorDetector standing in for emulator detection. start
 * stores a free port, creates the service, and registers its binder so the activity's bindService
 * reaches this very instance. It then waits for the camera to run, so every test begins with a
 * live preview. Tests click views and check both the engine fields they change and the labels or
 * icons the activity shows back; network tests talk to the service's stream server on the chosen
 * loopback port. stop destroys the activity, then the service, and drains the engine.
 */
package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.telsavia.obsdroidcam.core.StreamCore;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

/**
 * instrumentedPackages makes Robolectric instrument the app's own classes so the shadow can
 * replace them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEmulatorDetector.class, instrumentedPackages = "com.telsavia.obsdroidcam")
public class MainActivityTest {
    ServiceController<DroidcamService> service;
    ActivityController<MainActivity> activity;
    MainActivity a;
    /**
     * Kept in a field so stop can still drain it after the service is destroyed.
     */
    StreamCore engine;
    int port;

    @Before
    public void start() throws Exception {
        TestCameras.addCameras();
        TestCameras.addEncoders();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before anything starts, so the camera, audio and notification paths open without
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        // A fresh port per test, saved before the service is created so its server uses it.
        port = TestCameras.freePort();
        Settings.putStringPref(app, "app_port", Integer.toString(port));
        service = Robolectric.buildService(DroidcamService.class).create();
        Intent intent = new Intent(app, DroidcamService.class);
        // Robolectric does not bind services by itself; registering the binder returned by onBind
        // makes bindService connect the activity to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DroidcamService.class), service.get().onBind(intent));
        engine = service.get().engine;
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        a = activity.get();
        // Runs main-thread work posted during setup with delays of up to half a second.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The camera opens asynchronously, so the test polls until it runs, then idles once more
        // so the resulting state reaches the activity.
        TestCameras.await(() -> service.get().camera.running);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() throws Exception {
        // The activity goes first, the reverse of the order the two were created in.
        activity.destroy();
        service.destroy();
        TestCameras.drain(engine);
    }

    static int icon(ImageView v) {
        // Gives the resource id the drawable was created from, so icons compare against R.drawable
        // ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // Idling after the click lets messages the service posts back reach the views before the
        // assertions run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bindsTheServiceAndShowsItsCamera() {
        assertTrue(a.connection.isBound);
        assertSame(a.handler, service.get().handler);
        assertSame(a.previewView, engine.previewView);
        assertTrue(engine.previewEnabled);
        // a connection that has no service yet reads no state
        assertEquals(0, new AdLoader(a.handler).getPreviewState());
        assertEquals("1.0", a.controls.zoomButton.getText().toString());
        assertEquals("EV 0", a.controls.evButton.getText().toString());
        assertEquals("AF-C", a.controls.afButton.getText().toString());
        assertEquals("AWB", a.controls.wbButton.getText().toString());
        assertEquals(View.VISIBLE, a.controls.flashButton.getVisibility());
        assertEquals(View.VISIBLE, a.controls.awbLockButton.getVisibility());
        assertEquals(a.getString(R.string.connect_hint), ((TextView) a.statusLabel).getText().toString());
        // Only the port suffix is checked, since the address part depends on the machine's
        // network.
        assertTrue(((TextView) a.serverAddressView).getText().toString().endsWith(":" + port));
    }

    @Test
    public void togglesReachTheEngineAndShowItsAnswer() {
        click(R.id.camera_flash);
        // One click changes the engine and swaps the icon: with the torch on, the button shows
        // ic_flash_off.
        assertEquals(1, engine.getTorch());
        assertEquals(R.drawable.ic_flash_off, icon(a.controls.flashButton));
        click(R.id.mic_toggle);
        assertTrue(engine.muted);
        assertEquals(R.drawable.ic_no_mic_sm, icon(a.controls.micButton));
        click(R.id.awb_lock_button);
        assertTrue(engine.isWbLocked());
        assertEquals(a.getString(R.string.white_bal_lock), ShadowToast.getTextOfLatestToast());

        // The grid, crop, flip and settings buttons are only visible after the more toggle is
        // clicked.
        click(R.id.camera_more_toggle);
        for (View v : new View[]{a.controls.gridButton, a.controls.cropButton, a.controls.hFlipButton,
                a.controls.vFlipButton, a.controls.settingsButton})
            assertEquals(View.VISIBLE, v.getVisibility());
        click(R.id.grid_toggle);
        assertTrue(engine.params.showGrid);
        click(R.id.camera_hflip);
        click(R.id.camera_vflip);
        assertTrue(engine.mirrorH && engine.mirrorV);
        click(R.id.camera_crop);
        // One press of crop moves the fit mode to 1 and toasts its name.
        assertEquals("Fill", ShadowToast.getTextOfLatestToast());
        assertEquals(1, engine.fitMode);
    }

    @Test
    public void seekBarSetsTheValueOfItsMode() {
        click(R.id.ev_button);
        assertEquals(View.VISIBLE, a.findViewById(R.id.manual_adjust).getVisibility());
        a.controls.onProgressChanged(a.controls.seekBar, 75, true);
        // fromUser false is ignored, so exposure stays 0 even though the bar reads 100; only the
        // next, user-made change applies.
        a.controls.onProgressChanged(a.controls.seekBar, 100, false);
        assertEquals(0, engine.getCameraInfo().exposureCompensation);
        a.controls.onProgressChanged(a.controls.seekBar, 100, true);
        // On the EV bar, 100 gives the top value +2, matching ev_min -2 reported in ServiceTest.
        assertEquals("EV +2", a.controls.evButton.getText().toString());
        click(R.id.lock_button);
        assertTrue(engine.isExposureLocked());
        assertEquals(R.drawable.ic_lock_on, icon(a.controls.lockButton));
        click(R.id.ev_button);
        assertEquals(View.GONE, a.findViewById(R.id.manual_adjust).getVisibility());

        click(R.id.zoom_button);
        // Zoom 50 gives 4.5, the same as zoom_level 50 in ServiceTest with a maximum of 8: 1 + 0.5
        // × (8 − 1) = 4.5.
        a.controls.onProgressChanged(a.controls.seekBar, 50, true);
        assertEquals("4.5", a.controls.zoomButton.getText().toString());
        // The auto button resets whatever the bar currently controls; for zoom it goes back to 1.0
        // in both the engine and the label.
        click(R.id.auto_button);
        assertEquals(1.0f, engine.getZoomRatio(), 0);
        assertEquals("1.0", a.controls.zoomButton.getText().toString());
    }

    @Test
    public void focusAndWhiteBalancePickersAndTheAutoButton() {
        click(R.id.af_button);
        // Item 4 selects focus mode 4, which switches the bar into mode 2 so it sets focus
        // distance.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ShadowLooper.idleMainLooper();
        assertEquals(4, engine.getFocusMode());
        assertEquals(2, a.controls.mode);
        a.controls.onProgressChanged(a.controls.seekBar, 20, true);
        // 20 on the focus bar reads MF 2.0, the same scale on which mf_level 50 gives distance 5
        // in ServiceTest.
        assertEquals("MF 2.0", a.controls.afButton.getText().toString());
        click(R.id.auto_button);
        assertEquals(0, engine.getFocusMode());
        // Auto returns focus to mode 0, and the toast names it.
        assertEquals("Normal", ShadowToast.getTextOfLatestToast());

        click(R.id.wb_button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ShadowLooper.idleMainLooper();
        assertEquals(5, engine.getWhiteBalanceMode());
        assertEquals("Daylight", ShadowToast.getTextOfLatestToast());
        click(R.id.wb_button);
        // Item 8 is the white balance entry that the bar then sets, shown as WB followed by the
        // bar value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        ShadowLooper.idleMainLooper();
        a.controls.onProgressChanged(a.controls.seekBar, 60, true);
        assertEquals("WB 60", a.controls.wbButton.getText().toString());
        click(R.id.auto_button);
        assertEquals(0, engine.getWhiteBalanceMode());
        assertEquals("AWB", a.controls.wbButton.getText().toString());
    }

    @Test
    public void cameraPickerSwitchesOrCancels() throws Exception {
        click(R.id.camera_swap_button);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The fake setup has two cameras; cancelling the picker keeps camera 0.
        assertEquals(2, picker.getListView().getCount());
        picker.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(0, service.get().camera.id);
        click(R.id.camera_swap_button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Switching reopens the camera asynchronously, so the test waits for both a new state and
        // a running camera.
        TestCameras.await(() -> engine.getCameraInfo() != null && service.get().camera.running);
        assertEquals(1, service.get().camera.id);
        ShadowLooper.idleMainLooper();
        // The second camera's state hides the zoom and focus buttons.
        assertEquals(View.GONE, a.controls.zoomButton.getVisibility());
        assertEquals(View.GONE, a.controls.afButton.getVisibility());
    }

    @Test
    public void settingsButtonAndInfoMenuOpenTheirScreens() {
        click(R.id.camera_more_toggle);
        click(R.id.settings_button);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        // Opened from the button, the intent carries no telsavia:obsdroidcam:ctl1 extra.
        assertFalse(settings.hasExtra("telsavia:obsdroidcam:ctl1"));
        shadowOf(a).clickMenuItem(MainActivity.MENU_INFO);
        assertEquals(InfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anErrorGoesWhenTheCameraOpensAgain() throws Exception {
        try (Socket s = TestCameras.open(port, "GET /video")) {
            // A bare GET /video is an old-style request: the server closes without sending
            // anything, read as -1, and the activity shows the legacy-client error.
            assertEquals(-1, TestCameras.readIdling(s));
        }
        TestCameras.await(() -> a.errorView.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.e_legacy_client), a.errorView.getText().toString());
        // Choosing a camera reopens it, and the error is gone once it runs again.
        a.connection.setCameraId(1);
        TestCameras.await(() -> a.errorView.getVisibility() == View.GONE);
    }

    @Test
    public void tallyFromTheServerLightsUp() throws Exception {
        assertEquals(View.INVISIBLE, a.tallyView.getVisibility());
        // The tally is set over HTTP and only reaches the view through the service's handler, so
        // the test polls for it.
        assertTrue(TestCameras.request(port, "PUT /v1/tally/program").startsWith("HTTP/1.1 200 OK"));
        TestCameras.await(() -> a.tallyView.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_tally_program, icon(a.tallyView));
    }

    Socket streamClient() throws Exception {
        // Returns only once the engine is streaming and the camera runs, so callers start from an
        // active client.
        Socket s = TestCameras.open(port, "GET /v5/video/avc/1280x720");
        TestCameras.await(() -> engine.state == StreamCore.STATE_STREAMING && service.get().camera.running);
        return s;
    }

    @Test
    public void leavingWithoutAStreamStopsTheCameraAndComingBackOpensIt() throws Exception {
        // With no client, leaving the screen closes the camera and drops the renderer; resuming
        // reopens it in camera state, not streaming.
        activity.pause().stop();
        TestCameras.await(() -> !service.get().camera.running && engine.renderer == null);
        activity.restart().resume();
        TestCameras.await(() -> service.get().camera.running);
        assertEquals(StreamCore.STATE_CAMERA, engine.state);
    }

    @Test
    public void leavingWhileAClientStreamsFollowsBackgroundStreaming() throws Exception {
        ShadowService s = shadowOf(service.get());
        // With bg_stream on, a streaming client keeps the camera running after the activity stops,
        // and the service moves to the foreground with the streaming icon.
        Settings.putBoolPref(a, "bg_stream", true);
        try (Socket client = streamClient()) {
            activity.pause().stop();
            ShadowLooper.idleMainLooper();
            assertTrue(engine.isBusy() && service.get().camera.running);
            assertEquals(R.drawable.ic_stat_stream, s.getLastForegroundNotification().getSmallIcon().getResId());
        }
        // the client leaves while the screen is away: the camera stays closed until it comes back
        TestCameras.await(s::isForegroundStopped);
        assertTrue(engine.renderer == null && !service.get().camera.running);
        activity.restart().resume();
        TestCameras.await(() -> service.get().camera.running);

        // With bg_stream off, stopping the activity ends the stream: the client reads end of
        // stream and the camera closes.
        Settings.putBoolPref(a, "bg_stream", false);
        try (Socket client = streamClient()) {
            activity.pause().stop();
            assertEquals(-1, TestCameras.readIdling(client));
            TestCameras.await(() -> !engine.isBusy() && !service.get().camera.running);
        }
    }

    @Test
    public void silencesThePhoneWhileAClientStreams() throws Exception {
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Policy access lets the app change the interruption filter; with set_ringer on, streaming
        // switches it to NONE and the earlier PRIORITY returns once the client leaves.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        Settings.putBoolPref(a, "set_ringer", true);
        try (Socket client = streamClient()) {
            TestCameras.await(() -> nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE);
        }
        TestCameras.await(() -> !engine.isBusy());
        TestCameras.await(() -> nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY);
    }
}
