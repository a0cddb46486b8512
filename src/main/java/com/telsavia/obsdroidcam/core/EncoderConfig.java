/*
 * Builds encoder settings from the app's preferences. Most preferences store an index as a string,
 * and that index selects a value from a table in Settings, AudioCapture or VideoEncoder, while the
 * video size and codec come from the client's session.
 */
package com.telsavia.obsdroidcam.core;

import android.content.Context;

import com.telsavia.obsdroidcam.AudioCapture;
import com.telsavia.obsdroidcam.Settings;

/**
 * Encoder settings, taken from the app's settings.
 */
public abstract class EncoderConfig {
    public static class Audio {
        // kbps
        public int bitrate;
        public int audioSource;
        public int sampleRate;
        // channel count, 1 or 2
        public int channelCount;
        // automatic gain control
        public boolean useAgc;

        public static Audio fromSettings(Context context) {
            Audio a = new Audio();
            // Stored indexes are used without a range check, so one outside its table throws
            // ArrayIndexOutOfBoundsException. The default entries are source 0, sample rate 3 and
            // bitrate 2.
            a.audioSource = AudioCapture.SUPPORTED_SOURCES[Settings.getIntFromString(context, "audio_source", 0)];
            a.sampleRate = Settings.audioSampleRates[Settings.getIntFromString(context, "audio_sample_rate", 3)];
            // chnnnnlz stores one less than the channel count: 0 gives 1 channel and 1 gives 2.
            a.channelCount = Settings.getIntFromString(context, "chnnnnlz", 0) + 1;
            a.useAgc = Settings.getBoolPref(context, "audio_agc", false);
            a.bitrate = Settings.audioBitrates[Settings.getIntFromString(context, "audio_rate", 2)];
            return a;
        }
    }

    public static class Video {
        public String mime;
        public int width, height, fps;
        // kbps
        public int bitrate;
        // seconds between key frames
        public int iframeInterval = 1;

        /** The stream of a session: its size and codec, the bitrate for that width at the chosen quality. */
        public static Video fromSettings(Context context, StreamServer.EncoderSession session) {
            Video v = new Video();
            // codecId indexes CODEC_MIMES, and the size is the one the session asked for.
            v.mime = VideoEncoder.CODEC_MIMES[session.codecId];
            v.width = session.width;
            v.height = session.height;
            // The frame rate is always the first entry of Settings.frameRates, whatever is set.
            v.fps = Settings.frameRates[0];
            // getResolutionsFor(width) gives the bitrate table for that width, and the vq2 index
            // (default 1) picks the quality within it.
            v.bitrate = Settings.getResolutionsFor(session.width)[Settings.getIntFromString(context, "vq2", 1)];
            return v;
        }
    }
}
