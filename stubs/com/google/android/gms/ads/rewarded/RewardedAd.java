package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the Google Mobile Ads SDK's rewarded ad (not had here): a load gets no fill unless
 * a test's own call sets available; show() grants the reward and reports the ad dismissed.
 */
public class RewardedAd {
    public static boolean available = false;

    public interface OnUserEarnedRewardListener {
        void onUserEarnedReward(Object reward);
    }

    public boolean immersive;
    public FullScreenContentCallback callback;

    /**
     * Answers at once, with no network request, and fills only when available is set.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        if (available)
            callback.onAdLoaded(new RewardedAd());
        else
            callback.onAdFailedToLoad(LoadAdError.noFill());
    }

    public void setImmersiveMode(boolean immersive) {
        this.immersive = immersive;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Grants the reward at once, passing a String rather than the SDK's RewardItem.
        listener.onUserEarnedReward("reward");
        if (callback != null)
            callback.onAdDismissedFullScreenContent();
    }
}
