package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform (not had here): what a consent form reports.
 */
public final class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
