/*
 * Only the last JSONObject passed is kept.
 */
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

/**
 * Stand-in for the InMobi mediation adapter's consent call (not had here): keeps the consent the
 * app hands over.
 */
public final class InMobiConsent {
    public static JSONObject consent;

    public static void updateGDPRConsent(JSONObject value) {
        consent = value;
    }
}
