/*
 * Captures 16-bit PCM audio from an Android AudioRecord on a background thread and passes it to a
 * consumer in fixed-size buffers through two bounded queues. init builds the recorder and fills
 * freeBuffers with four empty buffers. startRecording then starts the recorder and RecordThread,
 * which takes a free buffer, fills it completely and puts it in filledBuffers. The consumer takes
 * buffers with readBuffer and hands them back through returnBuffer. The static open method is a
 * probe that initialises and then releases a throwaway instance.
 */
package com.telsavia.obsdroidcam;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioCapture {
    public static int[] SUPPORTED_SOURCES = {
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
    };
    /**
     * Result codes of open; 0 means the requested configuration initialised.
     */
    public static int NO_AGC = 1, ERROR = 2;

    public AudioRecord recorder;
    public AutomaticGainControl agc;

    public boolean startRecording() {
        // Refuses to start when a thread already exists, when init has not produced a recorder, or
        // when the recorder is not stopped.
        if (recordThread != null || recorder == null || recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            CryptoUtils.logError("trying to double-start audio !");
            return false;
        }
        recordThread = new RecordThread();
        try {
            // The recorder is started before the thread because the thread's loop exits at once
            // unless the state is RECORDSTATE_RECORDING; on failure the thread is discarded so a
            // later start is still allowed.
            recorder.startRecording();
        } catch (Exception e) {
            CryptoUtils.logError(e.toString());
            recordThread = null;
            return false;
        }
        recordThread.start();
        if(agc != null) CryptoUtils.logInfo("AGC: "+agc.getEnabled());
        paused = false;
        return true;
    }

    public int getChannelCount() {
        return recorder.getChannelCount();
    }
    public int getSampleRate() {
        return recorder.getSampleRate();
    }

    /**
     * AGC availability is checked before any hardware is touched, and the finally block releases
     * the probe whether init succeeded or threw.
     */
    public static int open(int source, int sampleRate, int channelCount, boolean useAgc) {
        AudioCapture ac = new AudioCapture();

        CryptoUtils.logInfo(String.format("audio test: source %d %dHz %dch", source, sampleRate, channelCount));

        if(useAgc && !AutomaticGainControl.isAvailable())
            return NO_AGC;

        try {
            ac.init(source, sampleRate, channelCount, useAgc);
        } catch (Exception e) {
            CryptoUtils.logError(e.toString());
            return ERROR;
        } finally {
            ac.release();
        }
        return 0;
    }

    public void init(int source, int sampleRate, int channelCount, boolean useAgc) throws Exception {
        if(recorder != null) {
            CryptoUtils.logError("warning: audio recorder exists on init");
            release();
        }

        CryptoUtils.logInfo(String.format("audio: %dch %dHz source %d", channelCount, sampleRate, source));
        int[] chann_params = {
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.CHANNEL_IN_MONO,  // fallback
        };

        // Stereo is tried first and mono is the fallback, so a stereo request on a device that
        // rejects stereo ends up mono; getChannelCount then reports 1.
        for(int cc : chann_params) {
            // A mono request never tries the stereo layout
            if(channelCount == 1 && cc == AudioFormat.CHANNEL_IN_STEREO)
                continue;

            recorder = new AudioRecord(
                    source,
                    sampleRate,
                    cc,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioRecord.getMinBufferSize(sampleRate, cc, AudioFormat.ENCODING_PCM_16BIT) * 2
            );

            if(recorder.getState() == AudioRecord.STATE_INITIALIZED)
                break;

            // A rejected attempt is released before the next layout is tried.
            recorder.release();
        }

        if(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            release();
            throw new Exception("Audio recorder did not init");
        }

        // That is 2048 bytes, or 1024 16-bit samples, per channel; stereo gives 4096 bytes. At
        // 48000 Hz one buffer holds about 21 ms.
        final int buf_size = 2048 * getChannelCount();

        filledBuffers.clear();
        freeBuffers.clear();
        // Four buffers circulate between the two queues, and each queue has capacity four.
        freeBuffers.add(new byte[buf_size]);
        freeBuffers.add(new byte[buf_size]);
        freeBuffers.add(new byte[buf_size]);
        freeBuffers.add(new byte[buf_size]);
        // Same size as the capture buffers.
        zeroBuffer = new byte[buf_size];
        for(int i = 0; i < buf_size; ++i) zeroBuffer[i] = 0;

        // AGC is created whenever the platform has it but is enabled only when useAgc is true; a
        // failure here is logged and init still succeeds.
        if(AutomaticGainControl.isAvailable())
        {
            try {
                agc = AutomaticGainControl.create(recorder.getAudioSessionId());
                agc.setEnabled(useAgc);
            } catch(Exception e) {
                CryptoUtils.logError("AGC Failed");
                CryptoUtils.logError(e.toString());
            }
        }
    }

    public class RecordThread extends Thread {
        public RecordThread() {}

        @Override
        public void run() {
            CryptoUtils.logIgnored("audio record started: "+recorder.getRecordingState());
            byte [] capture_buf = null;
            int read_pos = 0, read;
            // The loop ends once stopRecording calls recorder.stop.
            while(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                if (capture_buf == null) {
                    // Wait for a free buffer, re-checking the recording state after each attempt
                    try {
                        // The timed poll lets the loop re-check the recording state at least every
                        // 64 ms. An interrupt from stopRecording throws here and ends the thread,
                        // and continue re-checks the state before the first read.
                        capture_buf = freeBuffers.poll(64, TimeUnit.MILLISECONDS);
                        continue;
                    } catch (Exception e) {
                        break;
                    }
                }

                // A read may return fewer bytes than asked; read_pos accumulates them so only
                // completely filled buffers are queued.
                read = recorder.read(capture_buf, read_pos, capture_buf.length - read_pos);

                if(read < 0) {
                    CryptoUtils.logError("ar read error: " + read);
                    break;
                }

                read_pos += read;
                if(read_pos == capture_buf.length) {
                    filledBuffers.offer(capture_buf);
                    capture_buf = null;
                    read_pos = 0;
                }
            }
            CryptoUtils.logIgnored("audio record end");
        }
    }

    /**
     * The interrupt wakes a pending poll, and join waits at most 50 ms before the recorder itself
     * is stopped.
     */
    public final void stopRecording() {
        if(recordThread != null) {
            try {
                recordThread.interrupt();
                recordThread.join(50);
            } catch (InterruptedException ignored) {}
            recordThread = null;
        }
        if(recorder != null) {
            try { recorder.stop(); }
            catch (Exception e) { CryptoUtils.logError(e.toString()); }
        }
    }

    public void stopCapture() {
        paused = false;
        stopRecording();
    }

    /**
     * Also true when the thread has died on its own, for example after a read error, while the
     * recorder still reports recording.
     */
    public boolean isIdle() {
        return recorder == null ||
                recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING ||
                recordThread == null || !recordThread.isAlive();
    }

    public RecordThread recordThread;
    public boolean paused = false;

    public final ArrayBlockingQueue<byte[]>
            freeBuffers = new ArrayBlockingQueue<>(4),
            filledBuffers = new ArrayBlockingQueue<>(4);

    public byte [] zeroBuffer;

    public void returnBuffer(byte[] buf) {
        freeBuffers.offer(buf);
    }

    /**
     * Returns null when paused is set (after a 100 ms pause) or when no buffer fills
     * within 16 ms. Throws IOException once capture is idle. Callers hand each non-null buffer
     * back through returnBuffer.
     */
    public byte[] readBuffer() throws IOException, InterruptedException {
        // The paused check comes before the idle check, so a paused capture returns null rather
        // than throwing.
        if(paused) {
            Thread.sleep(100);
            return null;
        }
        if(isIdle()) {
            throw new IOException();
        }
        // Returns null if no buffer fills within the timeout.
        return filledBuffers.poll(16, TimeUnit.MILLISECONDS);
    }

    /**
     * Accepts the same four sources listed in SUPPORTED_SOURCES.
     */
    public static boolean isSupportedSource(int value) {
        return value == MediaRecorder.AudioSource.VOICE_COMMUNICATION ||
                value == MediaRecorder.AudioSource.MIC ||
                value == MediaRecorder.AudioSource.CAMCORDER ||
                value == MediaRecorder.AudioSource.DEFAULT;
    }

    public void release() {
        // The thread and recording are stopped before the recorder is released; the queues are
        // then emptied, and init allocates new buffers.
        stopCapture();
        if(recorder != null) {
            recorder.release();
            recorder = null;
        }
        if(agc != null) {
            agc.release();
            agc = null;
        }
        filledBuffers.clear();
        freeBuffers.clear();
    }
}
