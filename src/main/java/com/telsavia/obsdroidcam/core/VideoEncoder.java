/*
 * Holds the state shared by stream encoders and the static helpers that turn a video request into
 * a codec id. codecIdOf reads the request, checks the device through hasEncoder, and returns an id
 * that codecName maps back to its name. Subclasses reach the handler, socket, writer and buffer
 * through public fields and must implement stop(). state and muted are volatile, so a change made
 * on one thread is seen on the others.
 */
package com.telsavia.obsdroidcam.core;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;

import com.telsavia.obsdroidcam.FrameWriter;

import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * An encoder that streams one codec's packets to a client socket through a FrameWriter.
 * Failures go to handler: 2 when the client is gone, 4 when the encoder fails.
 */
public abstract class VideoEncoder {
    public static final int STATE_STOPPED = 0, STATE_READY = 1, STATE_ENCODING = 2;
    // codec ids: 1 AVC, 2 MJPG, 3 HEVC; the names are also the request's key for the size
    public static final String[] CODEC_NAMES = {"", "avc", "mjpg", "hevc"};
    /**
     * Indexed by codec id; an empty MIME, as for MJPG, means no encoder check is made for that
     * codec.
     */
    public static final String[] CODEC_MIMES = {"", "video/avc", "", "video/hevc"};

    public Handler handler;
    public Socket socket;
    public InputStream inputStream;
    public volatile int state = STATE_STOPPED;
    public FrameWriter writer;
    public ByteBuffer buffer;
    public volatile boolean muted = false;

    /**
     * The codec a video request names ("/avc/", "/mjpg/", "/hevc/"; AVC when it names none), or -1
     * when the phone has no encoder for it.
     */
    public static int codecIdOf(String request) {
        // Trace: "/hevc/" sets id 3 and then needs a video/hevc encoder, while "/mjpg/" returns 2
        // with no check. A request that names several codecs keeps the highest index matched.
        int id = 1;
        for (int i = 1; i < CODEC_NAMES.length; i++)
            if (request.contains("/" + CODEC_NAMES[i] + "/"))
                id = i;
        if (!CODEC_MIMES[id].isEmpty() && !hasEncoder(CODEC_MIMES[id]))
            return -1;
        return id;
    }

    public static String codecName(int id) {
        // Ids 0 and -1, and any id past the table, give the empty name.
        return id > 0 && id < CODEC_NAMES.length ? CODEC_NAMES[id] : "";
    }

    public static boolean hasEncoder(String mime) {
        // Only REGULAR_CODECS are scanned, decoders are skipped, and the MIME match ignores case.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder())
                continue;
            for (String type : info.getSupportedTypes())
                if (type.equalsIgnoreCase(mime))
                    return true;
        }
        return false;
    }

    /**
     * Stops feeding the encoder; release() ends the stream.
     */
    public abstract void stop();

    public void release() {
        // Only the state changes here; subclasses that hold more must do their own cleanup.
        state = STATE_STOPPED;
    }
}
