/*
 * Checks the byte layout of the two packet writers and the video size rules of StreamServer.
 * written() has a writer put one payload into a temp file and returns the file's bytes, closing
 * the writer first when asked. videoSizeBounds feeds sizes to applyVideoSize for each codec and
 * client version, then counts the messages the server posts to its handler.
 */
package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.telsavia.obsdroidcam.core.StreamServer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FramingTest {
    static byte[] written(FrameWriter w, long pts, byte[] payload, boolean close) throws Exception {
        File f = File.createTempFile("frames", ".bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            ByteBuffer data = ByteBuffer.allocateDirect(payload.length + 3);
            // Three filler bytes sit before the payload and the position is left at 3, so a writer
            // that ignored the buffer's position would write them too.
            data.put(new byte[3]).put(payload).position(3);
            w.write(out.getFD(), data, pts, payload.length);
            if (close)
                w.close(out.getFD());
        }
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void timestampedPacketsHaveABigEndianPtsAndSize() throws Exception {
        byte[] b = written(new TimestampedFrameWriter("AAC"), 0x0102030405060708L, new byte[]{9, 8, 7}, true);
        // An 8-byte big-endian pts, a 4-byte big-endian size of 3, then the payload; for this
        // writer, close adds nothing.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 3, 9, 8, 7}, b);
        b = written(new TimestampedFrameWriter("AAC"), -1, new byte[]{5}, false);
        // A pts of -1 is written as eight 0xFF bytes.
        assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 1, 5}, b);
    }

    @Test
    public void legacyPacketsHaveALittleEndianSizeAndAMarker() throws Exception {
        byte[] b = written(new LegacyPacketWriter(3, 300, 2), 0, new byte[]{4, 2}, true);
        // The size 2 comes first as 4 little-endian bytes, then the payload; after it, 300 appears
        // big-endian as 1, 44 (1*256+44) and 2 as 0, 2.
        assertArrayEquals(new byte[]{2, 0, 0, 0, 4, 2, 1, 44, 0, 2, 50, (byte) 0xF5, (byte) 0xE8, (byte) 0xB5, (byte) 0xD0}, b);
        assertEquals(33, new LegacyPacketWriter(1, 0, 0).packetType);
        assertEquals("JPEG-LEGACY", new LegacyPacketWriter(2, 0, 0).name);
    }

    @Test
    public void videoSizeBounds() {
        List<Message> posted = new ArrayList<>();
        StreamServer server = new StreamServer();
        server.context = RuntimeEnvironment.getApplication();
        server.handler = new Handler(Looper.getMainLooper(), m -> posted.add(Message.obtain(m)));
        StreamServer.EncoderSession s = new StreamServer.EncoderSession();
        s.socket = new java.net.Socket();
        s.codecId = 1;
        s.clientVersion = 100;
        // For AVC, 640x480 and 3840x2160 are both inside the bounds; one pixel past either edge,
        // or a size that does not parse, fails.
        assertTrue(server.applyVideoSize(s, "640x480"));
        assertTrue(server.applyVideoSize(s, "3840x2160"));
        for (String wxh : new String[]{"639x480", "640x479", "3841x2160", "3840x2161", "1280x", "axb", "1280", null})
            assertFalse(wxh, server.applyVideoSize(s, wxh));
        s.codecId = 2;
        assertTrue(server.applyVideoSize(s, "1920x1080"));
        // MJPG stops at 1080p: 1920x1080 passes and 1920x1440 fails.
        assertFalse(server.applyVideoSize(s, "1920x1440"));
        s.codecId = 3;
        assertTrue(server.applyVideoSize(s, "1920x1080"));
        s.clientVersion = 600;
        // HEVC is accepted for a client at version 100 but not at 600.
        assertFalse(server.applyVideoSize(s, "1920x1080"));
        s.codecId = -1;
        assertFalse(server.applyVideoSize(s, "1920x1080"));
        s.codecId = 1;
        server.legacyBlocked = true;
        // A codec id of -1, or a server with legacyBlocked set, refuses any size.
        assertFalse(server.applyVideoSize(s, "1920x1080"));

        ShadowLooper.idleMainLooper();
        // Only some of the failures post a message; the fourth one is the MJPG limit, sent as an
        // error with its text.
        assertEquals(5, posted.size());
        assertEquals(11, posted.get(0).what);
        assertEquals(5, posted.get(3).what);
        assertEquals("MJPG video is limited to 1080p", posted.get(3).obj);
    }
}
