/*
 * Only two of the SDK's callbacks exist here.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK (not had here): what a full-screen ad reports.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
