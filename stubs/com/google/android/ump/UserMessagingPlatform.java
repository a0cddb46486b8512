package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the User Messaging Platform (not had here). It shows no form: a form is reported
 * dismissed at once, and consent stays as the IABTCF_* preferences have it.
 */
public final class UserMessagingPlatform {
    public static int formsShown = 0;

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        formsShown++;
        listener.onConsentFormDismissed(null);
    }

    /**
     * Counts a form and reports it dismissed with no error, even when consent is not required.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        formsShown++;
        listener.onConsentFormDismissed(null);
    }
}
