package com.telsavia.obsdroidcam;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the event-tracking SDK (project token, track, flush), which cannot be had here:
 * keeps tracked events until flush, which hands them to the log; nothing leaves the phone.
 */
public final class Tracker {
    public final String token;
    public final List<String> pending = new ArrayList<>();
    public final List<String> flushed = new ArrayList<>();

    private Tracker(String token) {
        this.token = token;
    }

    public static Tracker getInstance(Context context, String token, boolean trackAutomaticEvents) {
        return new Tracker(token);
    }

    public void track(String name, JSONObject properties) {
        pending.add(name + " " + properties);
    }

    public void flush() {
        for (String event : pending)
            CryptoUtils.logIgnored("track", event);
        flushed.addAll(pending);
        pending.clear();
    }
}
