/*
 * load answers inside the call, before it returns, while the SDK answers later; show never
 * displays anything, and loads counts every call.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the Google Mobile Ads SDK's app-open ad (not had here): a load gets no fill unless
 * a test's own call sets available; show() reports the ad dismissed at once.
 */
public class AppOpenAd {
    public static boolean available = false;
    public static int loads = 0;

    public abstract static class AppOpenAdLoadCallback {
        public abstract void onAdLoaded(AppOpenAd ad);

        public abstract void onAdFailedToLoad(LoadAdError error);
    }

    public boolean immersive, shown;
    public FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        loads++;
        if (available)
            callback.onAdLoaded(new AppOpenAd());
        else
            callback.onAdFailedToLoad(LoadAdError.noFill());
    }

    public void setImmersiveMode(boolean immersive) {
        this.immersive = immersive;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        shown = true;
        if (callback != null)
            callback.onAdDismissedFullScreenContent();
    }
}
