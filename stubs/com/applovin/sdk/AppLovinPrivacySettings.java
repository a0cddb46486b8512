/*
 * Both setters ignore the Context; the values only land in the public fields.
 */
package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for the AppLovin SDK's privacy settings (an ad network, not had here): keeps what the
 * app sets.
 */
public final class AppLovinPrivacySettings {
    public static boolean doNotSell, hasUserConsent;

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
    }
}
