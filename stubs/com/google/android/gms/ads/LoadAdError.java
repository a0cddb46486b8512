/*
 * The constructor drops cause and responseInfo, which the SDK's LoadAdError keeps.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK (not had here): a failed load. NO_FILL is what every
 * load gets unless a test makes an ad available.
 */
public class LoadAdError extends AdError {
    public static final int NO_FILL = 3;

    public LoadAdError(int code, String message, String domain, AdError cause, Object responseInfo) {
        super(code, message, domain);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(NO_FILL, "No fill", "stand-in", null, null);
    }
}
