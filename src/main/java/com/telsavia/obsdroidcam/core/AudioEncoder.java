/*
 * Encodes captured PCM audio to AAC with MediaCodec and writes the packets to a socket, or to
 * /dev/null when there is no socket. prepare() creates and configures the codec, initializes the
 * capture and builds a fresh EncoderThread. start() begins recording and launches that thread,
 * stop() ends recording, and release() tears down the capture, thread, codec and socket. The
 * thread alternates between draining encoded output to the TimestampedFrameWriter and feeding one
 * captured block per pass into the codec. Both sides share lastPtsUs as a running presentation
 * clock, and the loop runs only while state is STATE_ENCODING.
 */
package com.telsavia.obsdroidcam.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.telsavia.obsdroidcam.AudioCapture;
import com.telsavia.obsdroidcam.TimestampedFrameWriter;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.Buffer;
import java.util.Locale;

import static com.telsavia.obsdroidcam.CryptoUtils.logError;
import static com.telsavia.obsdroidcam.CryptoUtils.logIgnored;
import static com.telsavia.obsdroidcam.CryptoUtils.logInfo;

public class AudioEncoder extends VideoEncoder {

    public final AudioCapture capture = new AudioCapture();
    public EncoderThread encoderThread = null;

    public MediaCodec encoder;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Running presentation clock in microseconds: the input side stamps each queued block with it,
     * and the output side only ever moves it forward, never back.
     */
    public long lastPtsUs = 0L;

    /**
     * Returns 1 after launching the encoder thread, or 0 without touching handler, socket or the
     * clock when recording fails to start or the capture reports idle.
     */
    public int start(Socket sockConn, Handler mainHandler, long startPts) {

        if (capture.startRecording() && !capture.isIdle()) {
            this.handler = mainHandler;
            this.socket = sockConn;
            // A zero or negative start timestamp resets the clock to 0; a positive one continues
            // from that value.
            lastPtsUs = (startPts <= 0) ? 0 : startPts;
            // A Thread can start only once, so prepare() must run before each start().
            encoderThread.start();
            return 1;
        }
        return 0;
    }

    @Override
    public void release() {

        // Setting the state first makes the encoder loop's while-condition fail on its next pass,
        // so the thread can leave on its own.
        state = STATE_STOPPED;
        capture.release();

        if (encoderThread != null) {

            // Liveness is read before the interrupt and the short 64 ms join, so this records
            // whether the thread was still working when teardown began.
            boolean isRunning = encoderThread.isAlive();
            encoderThread.interrupt();
            try {
                encoderThread.join(64);
            }
            catch (Exception e) {}
            encoderThread = null;

            // A thread that was alive may not have reached its own stop and release of the codec,
            // so they are attempted here; failures are only logged.
            if (isRunning) {
                logError("warn [audio] did not stop clean");
                try { encoder.stop();    } catch (Exception e) { logError(e.toString()); }
                try { encoder.release(); } catch (Exception e) { logError(e.toString()); }
            }
        }
        super.release();
        if (socket != null) {
            StreamServer.closeSocketAsync(socket);
            socket = null;
        }
    }

    /**
     * Must complete before start(). A failed configure releases the codec and nulls the field
     * before rethrowing, and state becomes STATE_READY only on full success.
     */
    public void prepare(EncoderConfig.Audio config) throws Exception {

        int kbps = config.bitrate;

        logInfo(String.format(Locale.US, "audio: %d kbps", kbps));

        try {
            encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        }
        catch (Exception e) {
            throw new Exception("audio encoder create failed", e);
        }

        // The format below reads the sample rate and channel count back from the capture after
        // this call, so the encoder is set up for what the capture reports.
        capture.init(config.audioSource, config.sampleRate, config.channelCount, config.useAgc);

        MediaFormat mf = new MediaFormat();
        mf.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        mf.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mf.setInteger(MediaFormat.KEY_SAMPLE_RATE, capture.getSampleRate());
        mf.setInteger(MediaFormat.KEY_CHANNEL_COUNT, capture.getChannelCount());

        // Converts kilobits to bits per second, e.g. 128 kbps gives 128000.
        mf.setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000);
        mf.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

        try {
            encoder.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch (Exception e) {
            encoder.release();
            encoder = null;
            throw new Exception("error configuring audio encoder", e);
        }

        writer = new TimestampedFrameWriter("AAC");

        encoderThread = new EncoderThread();
        logIgnored("audio encoder ready");
        state = STATE_READY;
    }

    @Override
    public void stop() {
        // Only recording stops; the encoder thread keeps running until the capture signals an end
        // or release() is called.
        capture.stopRecording();
    }

    /**
     * Owns the codec's working life: it starts the codec, runs the drain-and-feed loop, then stops
     * and releases the codec and closes its descriptors.
     */
    public class EncoderThread extends Thread {
        @Override
        public void run() {

            FileDescriptor fd = null;
            ParcelFileDescriptor writePFD = null;
            FileOutputStream outputStream = null;

            try {
                // With a socket, packets go to the socket's own descriptor; without one they are
                // encoded into /dev/null and discarded.
                if (null != socket) {
                    writePFD = ParcelFileDescriptor.fromSocket(socket);
                    fd = writePFD.getFileDescriptor();
                    inputStream = socket.getInputStream();
                } else {
                    outputStream = new FileOutputStream("/dev/null");
                    fd = outputStream.getFD();
                    inputStream = null;
                }

            } catch (Exception e) {
                logError("error getting write fd (audio)");
                logError(e.toString());
                // If the output descriptor cannot be obtained, the codec is released without being
                // started, and the thread exits after sending message 4.
                handler.sendEmptyMessage(4);
                try { encoder.release(); } catch (Exception ignored) { }
                if (writePFD != null) {
                    try { writePFD.close(); } catch (Exception ignored) { }
                }
                return;
            }

            // If start fails, state is not set to STATE_ENCODING, so the loop is skipped and the
            // thread goes straight to cleanup.
            try {
                encoder.start();
                state = STATE_ENCODING;
            }
            catch (Exception e) {
                logError("audio encoder failed to start:");
                logError(e.toString());
            }

            logIgnored("audio stream starting");

            int inputBufferIndex = -1;

            while (state == STATE_ENCODING) {

                int outputBufferIndex;
                try {
                    // A zero timeout makes this non-blocking, so a pass with no output ready falls
                    // through to feeding input.
                    outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
                } catch (Exception e) {
                    logError("audio encoder: failed to get buffer info");
                    logError(e.toString());
                    break;
                }

                if (outputBufferIndex >= 0) {

                    try {
                        buffer = encoder.getOutputBuffer(outputBufferIndex);
                    } catch (Exception e) {
                        logError("audio encoder: failed to get buffer");
                        logError(e.toString());
                        break;
                    }

                    long packetPTS;
                    // Codec-config packets carry no timestamp and are written with -1 to mark
                    // them.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        packetPTS = -1;
                    } else {
                        packetPTS = bufferInfo.presentationTimeUs;
                        // Moves the clock up only when encoder output is ahead of it. This keeps
                        // later input timestamps from falling behind output already sent.
                        long diffPTS = packetPTS - lastPtsUs;
                        if (diffPTS > 0) {
                            lastPtsUs += diffPTS;
                        }
                    }
                    try {
                        // A failed write sends message 2 but does not end the loop; the buffer is
                        // still released below.
                        writer.write(fd, buffer, packetPTS, bufferInfo.size);
                        if (socket != null)
                            socket.getOutputStream().flush();
                    } catch (Exception e) {
                        logError("write error (audio):");
                        logError(e.toString());
                        handler.sendEmptyMessage(2);
                    }

                    try {
                        encoder.releaseOutputBuffer(outputBufferIndex, /*render*/false);
                    } catch (Exception ignored) { }

                    // End of stream reaches the output only after the input side queued the EOS
                    // flag. It sends message 2 now and message 4 after 400 ms.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        logIgnored("Audio EOS");
                        handler.sendEmptyMessage(2);
                        handler.sendEmptyMessageDelayed(4, 400);
                        break;
                    }
                    continue;
                }

                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;

                // A held input index is reused across passes until a block is actually queued into
                // it.
                if (inputBufferIndex < 0) {
                    try {
                        inputBufferIndex = encoder.dequeueInputBuffer(0);
                    } catch (Exception e) {
                        logError(e.toString());
                        break;
                    }
                    if (inputBufferIndex < 0) continue;
                }

                byte[] ar;
                try {
                    ar = AudioEncoder.this.capture.readBuffer();
                }
                catch (IOException ioe) {
                    logError("audio recorder failed (read) -- ending stream");
                    try {
                        // A read failure queues an empty end-of-stream buffer at the current
                        // clock, so the encoder can flush and report EOS on the output side.
                        encoder.queueInputBuffer(inputBufferIndex, 0, 0,
                                lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    catch (Exception e) {
                        break;
                    }
                    try {
                        Thread.sleep(4);
                    }
                    catch (Exception e) {}
                    // keep draining the encoder until it reports end of stream
                    inputBufferIndex = -1;
                    continue;
                }
                catch (InterruptedException ie) {
                    break;
                }
                catch (Exception e) {
                    logError("null ar mHandler");
                    logError(e.toString());
                    break;
                }

                // No captured block is ready yet; the held input index is kept for the next pass.
                if (ar == null) {
                    Thread.yield();
                    continue;
                }

                try {
                    AudioEncoder.this.buffer = encoder.getInputBuffer(inputBufferIndex);
                } catch (Exception e) {
                    logError("audio encoder: failed to get input buffer");
                    logError(e.toString());
                    AudioEncoder.this.buffer = null;
                }

                // The captured block is handed back to the capture before leaving, so it is not
                // lost.
                if (null == AudioEncoder.this.buffer) {
                    logError("got a null input buffer (audio encoder)");
                    AudioEncoder.this.capture.returnBuffer(ar);
                    break;
                }

                ((Buffer) AudioEncoder.this.buffer).clear();
                // When muted, the capture's zero buffer replaces the samples, but the queued
                // length and the clock step below still come from the captured block.
                AudioEncoder.this.buffer.put(AudioEncoder.this.muted ? AudioEncoder.this.capture.zeroBuffer : ar);
                AudioEncoder.this.capture.returnBuffer(ar);

                try {
                    // The clock step is in 16-bit samples: 4096 bytes at 48000 Hz stereo gives
                    // 4096 * 500000 / 96000 = 21333 µs. That matches 1024 frames lasting about
                    // 21.3 ms.
                    encoder.queueInputBuffer(inputBufferIndex, 0, ar.length,
                            lastPtsUs, 0);
                    // the next block starts where this one's 16-bit samples end
                    lastPtsUs += ar.length * 500000L / (capture.getSampleRate() * capture.getChannelCount());
                } catch (Exception e) {
                    logError(e.toString());
                }

                // the input buffer is used up whether or not queueing succeeded
                inputBufferIndex = -1;
            }

            logIgnored("audio encoder stopping");

            try {
                encoder.stop();
            }
            catch (Exception e) { logError(e.toString()); }

            try {
                encoder.release();
            }
            catch (Exception e) { logError(e.toString()); }

            logIgnored("audio encoder end");

            if (writePFD != null) {
                try { writePFD.close(); } catch (Exception ignored) { }
            }
            if (null != outputStream) {
                try { outputStream.close(); } catch (Exception ignored) { }
            }
            logIgnored("audio stream end");
        }
    }

}
