/*
 * Sets up fake hardware and a client for the service tests. addCameras and addEncoders run before
 * the service is built, so the service finds back camera "0" with three output sizes, front camera
 * "1" with one, and the AVC and AAC encoders. The socket helpers talk to the server over loopback.
 * await and readIdling idle the main looper between short waits, because main-looper work in these
 * tests runs only when the test idles it.
 */
package com.telsavia.obsdroidcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Range;
import android.util.Size;
import com.telsavia.obsdroidcam.core.StreamCore;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Test cameras (Robolectric's camera shadows) and a loopback client for the service's server. */
public class TestCameras {
    /** A back camera with every control, and a plain front camera. */
    @SuppressWarnings("unchecked")
    public static void addCameras() {
        Context ctx = RuntimeEnvironment.getApplication();
        CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics b = shadowOf(back);
        b.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        b.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0, 1});
        // The largest PRIVATE output is 1920x1080, so a 2560x1440 request finds no matching size.
        b.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1080)).build());
        // Exposure compensation -2..2, zoom 1x to 8x, a 4000x3000 active array, flash, and target
        // fps ranges 15-30 and 30-30 complete the back camera.
        b.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        b.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        b.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1.0f, 8.0f));
        b.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        b.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        b.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1, 2, 3, 5});
        b.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[]{0, 1, 2, 3});
        b.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, new int[]{0, 1, 2});
        b.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 2, 3});
        b.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        b.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadowOf(cm).addCamera("0", back);

        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics f = shadowOf(front);
        f.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        f.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0, 1});
        // The front camera lists only 1280x720 and none of the back camera's control keys.
        f.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
        shadowOf(cm).addCamera("1", front);
    }

    /**
     * An AVC encoder in the codec list, fed through its input surface, and an AAC encoder that
     * passes each block of PCM through.
     */
    public static void addEncoders() {
        // Input and output buffers are 4096 bytes each, and the codec copies each input buffer
        // into the output unchanged, so the audio client receives its own PCM.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
        // Only COLOR_FormatSurface is listed, which matches surface input; the format declares
        // 1920x1080.
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
    }

    public static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket closes before the method
        // returns, so the service can bind that number itself.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Idles the main looper until done holds, for at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 passes of idling plus a 10 ms sleep take about 10 s in all. The condition is
        // tested once more after the loop, so a success on the last pass still counts.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /**
     * After its service is destroyed: waits for the engine's render thread to end and hands its
     * last reports to the main looper, so that they do not reach the next test's.
     */
    public static void drain(StreamCore engine) throws InterruptedException {
        // join returns after 10 s even if the thread is still alive; the idle then delivers
        // whatever the thread posted.
        engine.renderThread.join(10000);
        ShadowLooper.idleMainLooper();
    }

    /** Reads one byte (-1 at the end) while the main looper runs, for at most 10 s. */
    public static int readIdling(Socket s) throws Exception {
        // A 10 ms timeout makes each read hand control back so the main looper can be idled. 1000
        // tries give about 10 s, and the socket keeps this timeout afterwards.
        s.setSoTimeout(10);
        for (int i = 0; i < 1000; i++) {
            try {
                return s.getInputStream().read();
            } catch (java.net.SocketTimeoutException e) {
                ShadowLooper.idleMainLooper();
            }
        }
        throw new AssertionError("timed out");
    }

    /** A client's connection that has sent its request line; it stays open. */
    public static Socket open(int port, String requestLine) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        // Reads time out after 5 s. The request has no headers, only the request line and the
        // blank line that ends the head.
        s.setSoTimeout(5000);
        s.getOutputStream().write((requestLine + " HTTP/1.1\r\n\r\n").getBytes());
        return s;
    }

    /** One request on its own connection; the status line, headers and body as read. */
    public static String request(int port, String requestLine) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            // Unlike open, this request sends a Host header, and the connection closes once the
            // answer has been read.
            out.write((requestLine + " HTTP/1.1\r\nHost: phone\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            int length = -1;
            String line;
            // The head ends at the first empty line or at the end of the stream. Only a header
            // that starts exactly with "Content-Length: " (16 characters) sets the body length;
            // without one, no body is read.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                sb.append(line).append('\n');
                if (line.startsWith("Content-Length: "))
                    length = Integer.parseInt(line.substring(16));
            }
            // The empty line keeps head and body apart in the returned text.
            sb.append('\n');
            if (length > 0) {
                char[] body = new char[length];
                int n = 0;
                // Reads until length characters have arrived or the stream ends; a short body
                // returns only what was read.
                while (n < length) {
                    int r = in.read(body, n, length - n);
                    if (r < 0) break;
                    n += r;
                }
                sb.append(body, 0, n);
            }
            return sb.toString();
        }
    }
}
