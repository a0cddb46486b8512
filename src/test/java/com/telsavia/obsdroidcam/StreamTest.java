/*
 * Robolectric tests of DroidcamService's stream engine over real loopback sockets. start registers
 * the test cameras and encoders, stores a free port as app_port before the service is created, and
 * waits until the camera and the server both run; stop destroys the service and drains the engine.
 * Audio packets are read as an 8-byte timestamp, a 4-byte size and the payload. The video tests
 * follow the engine's state, its busy flag and the camera's preview size as clients connect and
 * leave.
 */
package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.telsavia.obsdroidcam.core.AudioEncoder;
import com.telsavia.obsdroidcam.core.EncoderConfig;
import com.telsavia.obsdroidcam.core.StreamCore;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    ServiceController<DroidcamService> controller;
    DroidcamService service;
    int port;

    @Before
    public void start() throws Exception {
        TestCameras.addCameras();
        TestCameras.addEncoders();
        Context ctx = RuntimeEnvironment.getApplication();
        port = TestCameras.freePort();
        // The port goes into settings before create, and every test then connects to it.
        Settings.putStringPref(ctx, "app_port", Integer.toString(port));
        controller = Robolectric.buildService(DroidcamService.class).create();
        service = controller.get();
        TestCameras.await(() -> service.camera.running && service.server.running);
    }

    @After
    public void stop() throws Exception {
        controller.destroy();
        TestCameras.drain(service.engine);
    }

    @Test
    public void audioClientGetsTimedPacketsOfItsPcm() throws Exception {
        // the AAC encoder passes each 2048-byte block of 16-bit PCM through
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read fills its part with 0, 1, 2 and so on, so byte 7 of a 2048-byte packet is
            // 7 when the reads line up with the packets.
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++)
                    audioData[offsetInBytes + i] = (byte) i;
                return sizeInBytes;
            }
        });
        try (Socket s = TestCameras.open(port, "GET /v2/audio")) {
            TestCameras.await(() -> service.engine.audioEncoder != null);
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Timestamps are in microseconds; at 44100 Hz the expected step is 1024 × 1000000 /
            // 44100 = 23219 µs after integer division.
            int rate = service.engine.audioEncoder.capture.getSampleRate();
            long lastPts = -1;
            for (int i = 0; i < 3; i++) {
                long pts = in.readLong();
                int size = in.readInt();
                assertEquals(2048, size);
                byte[] payload = new byte[size];
                in.readFully(payload);
                assertEquals((byte) 7, payload[7]);
                // each packet is 1024 samples later than the one before
                if (i > 0)
                    assertEquals(1024 * 1000000L / rate, pts - lastPts);
                lastPts = pts;
            }
            // The encoder is still in place after three packets while the client stays connected.
            assertNotNull(service.engine.audioEncoder);
        }
    }

    @Test
    public void audioWithoutAClientIsEncodedWithoutErrors() throws Exception {
        List<Integer> messages = new ArrayList<>();
        AudioEncoder a = new AudioEncoder();
        a.prepare(EncoderConfig.Audio.fromSettings(RuntimeEnvironment.getApplication()));
        // With null in place of a client, the encoder runs with no output; anything it posts to
        // the main-looper handler lands in messages, which must stay empty.
        assertEquals(1, a.start(null, new Handler(Looper.getMainLooper(), m -> messages.add(m.what)), 0));
        // Once more than 200000 µs of audio has been encoded, the idle delivers any posted
        // messages before the check.
        TestCameras.await(() -> a.lastPtsUs > 200000);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), messages);
        a.release();
    }

    @Test
    public void videoSessionOpensTheCameraAtItsSizeAndEndsWithTheClient() throws Exception {
        StreamCore core = service.engine;
        try (Socket s = TestCameras.open(port, "GET /v5/video/avc/1920x1080/client/710.0")) {
            // The session's size, 1920x1080, replaces the camera's earlier preview size while the
            // state turns to streaming.
            TestCameras.await(() -> core.state == StreamCore.STATE_STREAMING && service.camera.running
                    && service.camera.previewWidth == 1920);
            assertEquals(1080, service.camera.previewHeight);
            assertTrue(core.isBusy());
            // the client stays quiet past the server's 5 s read timeout: its session goes on
            Thread.sleep(5500);
            // Both the main looper and the render thread's looper are idled, so any timeout
            // handling they queued has run before busy is checked again.
            ShadowLooper.idleMainLooper();
            shadowOf(core.renderThread.getLooper()).idle();
            assertTrue(core.isBusy());

            // While busy, a legacy /video request gets a 200 reply saying the camera is in use,
            // and a second v5 client is closed without data, so read gives -1.
            String busy = TestCameras.request(port, "GET /video");
            assertTrue(busy, busy.startsWith("HTTP/1.1 200 OK") && busy.contains("in use by another client"));
            try (Socket second = TestCameras.open(port, "GET /v5/video/avc/1280x720")) {
                assertEquals(-1, TestCameras.readIdling(second));
            }
        }
        // the session's camera runs before the engine has set its state
        TestCameras.await(() -> !core.isBusy() && service.camera.running && service.camera.previewWidth == 1280
                && core.state == StreamCore.STATE_CAMERA);
    }

    @Test
    public void sessionAtASizeTheCameraLacksEndsWithItsError() throws Exception {
        StreamCore core = service.engine;
        // 2560x1440 is larger than any size the back camera offers, so the connection closes, the
        // error is e_camera_size, and the camera runs again at 1280 wide.
        try (Socket s = TestCameras.open(port, "GET /v5/video/avc/2560x1440")) {
            assertEquals(-1, TestCameras.readIdling(s));
        }
        TestCameras.await(() -> core.errorStringId == R.string.e_camera_size && service.camera.running);
        assertFalse(core.isBusy());
        assertEquals(1280, service.camera.previewWidth);
        assertEquals(StreamCore.STATE_ERROR, core.state);
    }

    @Test
    public void sessionsTheServerRefuses() throws Exception {
        // Both requests get an ordinary 200 reply instead of a stream. MJPG at 2560x1440 closes
        // with an error text, and plain /video closes with e_legacy_client, which leaves the
        // engine idle.
        assertTrue(TestCameras.request(port, "GET /v5/video/avc/1920x400").startsWith("HTTP/1.1 200 OK"));
        assertTrue(TestCameras.request(port, "GET /v5/video/hevc/1920x1080").startsWith("HTTP/1.1 200 OK"));
        try (Socket s = TestCameras.open(port, "GET /video/2560x1440")) {
            assertEquals(-1, TestCameras.readIdling(s));
        }
        TestCameras.await(() -> service.engine.errorText != null);
        assertEquals("MJPG video is limited to 1080p", service.engine.errorText);
        try (Socket s = TestCameras.open(port, "GET /video")) {
            assertEquals(-1, TestCameras.readIdling(s));
        }
        TestCameras.await(() -> service.engine.errorStringId == R.string.e_legacy_client);
        assertFalse(service.engine.isBusy());
    }
}
