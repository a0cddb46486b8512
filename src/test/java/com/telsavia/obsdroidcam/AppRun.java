/*
 * Runs as a JUnit test only to drive the app by hand: each step prints its outcome instead of
 * asserting, and the loop keeps the main looper turning until the time runs out.
 */
package com.telsavia.obsdroidcam;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host, Robolectric (README): builds MainActivity, then runs the service
 * and its server for run.seconds on the app_port setting (run.port sets it), printing what
 * happens. The host gets a phone's part as the tests have it: the two test cameras, an AVC and
 * an AAC encoder, and the socket descriptors (ShadowSocketIo, in robolectric.properties). Not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Both must be in place before the activity or service starts, so that the camera list and
        // encoder checks see them.
        TestCameras.addCameras();
        TestCameras.addEncoders();
        if (System.getProperty("run.port") != null)
            Settings.putStringPref(ctx, "app_port", System.getProperty("run.port"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.isFinishing()
                ? "MainActivity closed: EmulatorDetector.isEmulator() is true here (the check stays in force)"
                : "MainActivity started");

        // startCommand passes flags 0 and start id 1, as a system start would.
        ServiceController<DroidcamService> service = Robolectric.buildService(DroidcamService.class,
                new Intent(ctx, DroidcamService.class)).create().startCommand(0, 1);
        DroidcamService s = service.get();
        // Replaces the service's handler so that every message posted to the main looper is
        // printed; what 5 prints the engine's error text, and any other message prints a snapshot
        // of its state.
        s.handler = new Handler(Looper.getMainLooper(), m -> {
            if (m.what == 5)
                System.out.println("error: " + s.engine.getErrorText());
            else
                System.out.println("state " + s.engine.state + ", tally " + s.server.tallyState
                        + ", zoom " + s.engine.getZoomRatio());
            return true;
        });
        System.out.println("DroidcamService started; server on port " + s.server.port
                + ", cameras: " + String.join(", ", s.camera.getCameraList()));
        // run.seconds defaults to 30 when unset.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 30);
        while (System.currentTimeMillis() < end) {
            // Nothing posted to the main looper runs unless it is idled, so the loop idles it
            // every 20 ms.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Destroying the service lets its server and engine shut down before the test ends.
        service.destroy();
        System.out.println("DroidcamService stopped");
    }
}
