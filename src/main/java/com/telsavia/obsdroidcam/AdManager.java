/*
 * Runs the consent flow and three kinds of Google Mobile Ads for one activity: an adaptive banner,
 * an app open ad and a rewarded ad. Results go back to the caller as messages posted to the
 * supplied Handler, with a code in what and a status in arg1, where -1 means failure. The
 * constructor starts a consent-info update, and initializeMobileAds does nothing until that
 * consent allows ad requests. No ad loads until MobileAds initialisation has finished and built
 * the shared adRequest, which isAdsUnavailable checks. Load callbacks store a ready app open or
 * rewarded ad in its field and show callbacks null it again, so a non-null field means an ad is
 * waiting to be shown.
 */
package com.telsavia.obsdroidcam;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.json.JSONObject;

public class AdManager {

    public static String bannerAdUnitId  = "YOUR_BANNER_AD_UNIT_ID";
    public static String appOpenAdUnitId = "YOUR_APP_OPEN_AD_UNIT_ID";
    public static String rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * Set by the first initializeMobileAds call even when consent is missing, so it alone does not
     * mean ads can load.
     */
    public boolean initStarted = false;
    /**
     * Guards against opening a second consent form and keeps banners and app open ads from loading
     * or showing while a form is up.
     */
    public boolean consentFormShowing = false;
    public ConsentInformation consentInfo;

    public AdView bannerView = null;
    public AppOpenAd appOpenAd = null;
    public RewardedAd rewardedAd = null;
    public AdRequest adRequest = null;
    public Bundle adExtras = null;
    /**
     * Wall-clock milliseconds of the last successful app open load; it is not reset when the ad is
     * cleared, so it also paces the next load.
     */
    public long appOpenLoadTime = 0L;

    public Activity activity;
    public Handler handler;
    public FrameLayout adContainer;

    /**
     * The consent update runs asynchronously and its success callback does nothing, so
     * canRequestAds may still be false right after construction.
     */
    public AdManager(final Activity activity, final Handler handler, final FrameLayout adContainer) {
        this.activity = activity;
        this.handler = handler;
        this.adContainer = adContainer;
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
        this.consentInfo = UserMessagingPlatform.getConsentInformation(activity);
        this.consentInfo.requestConsentInfoUpdate(activity, builder.build(), () -> {}, (e) -> {
                CryptoUtils.logError("consent info " + e.getErrorCode());
                CryptoUtils.logError(e.getMessage());});
    }

    public static RewardedAdLoadCallback getRewardedLoadCallback(AdManager manager) {
        return manager.rewardedLoadCallback;
    }

    /**
     * resultCode is echoed back as the message code when positive, with arg1 0 on success or -1 on
     * a form error; pass 0 or less to get no message.
     */
    public void showConsentForm(int resultCode) {
        if (this.consentFormShowing) return;
        ConsentForm.OnConsentFormDismissedListener consentListener = (e) -> {
            int respCode = 0;
            if (e != null) {
                CryptoUtils.logError("consent form " + e.getErrorCode());
                CryptoUtils.logError(e.getMessage());
                // Only the privacy-options request shows a toast, since that is the path where the
                // user asked for the form directly.
                if (resultCode == MainActivity.MSG_PRIVACY_OPTIONS) {
                    Toast.makeText(this.activity, R.string.e_not_available,
                            Toast.LENGTH_SHORT).show();
                }
                respCode = -1;
            }

            this.consentFormShowing = false;
            // Stores whether a privacy-options entry must be offered, read fresh after the form
            // closes because the form can change it.
            Settings.putBoolPref(this.activity, "manage_consent",
                    this.consentInfo.getPrivacyOptionsRequirementStatus()
                            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
            if (resultCode > 0) {
                handler.obtainMessage(resultCode, respCode, 0).sendToTarget();
            }
        };
        // With consent already obtained the privacy-options form is shown; otherwise the consent
        // form is loaded only if UMP says one is available.
        if (this.consentInfo != null
                && this.consentInfo.getConsentStatus()
                == ConsentInformation.ConsentStatus.OBTAINED) {
            this.consentFormShowing = true;
            UserMessagingPlatform.showPrivacyOptionsForm(this.activity, consentListener);
        } else if (this.consentInfo != null
                && this.consentInfo.isConsentFormAvailable()) {
            this.consentFormShowing = true;
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(this.activity,
                    consentListener);
        } else {
            // With no form to show, the listener is called at once with a synthetic error, so the
            // caller still gets its message with arg1 -1.
            consentListener.onConsentFormDismissed(new FormError(
                    FormError.ErrorCode.INTERNAL_ERROR, "consent form not available"));
        }
    }

    /**
     * bannerWidthPx is the width used when the current banner was sized, so a rotation or layout
     * change that alters the container width makes this drop the view and build a new banner at
     * the new width.
     */
    public void refreshBannerIfResized() {
        // container width changed: recreate the banner with a new size
        if (bannerView != null && bannerView.getVisibility() == View.VISIBLE
                && this.bannerWidthPx != this.adContainer.getWidth()) {
            this.adContainer.removeView(bannerView);
            this.bannerView = null;
            setBannerVisible(true);
        }
    }

    public void setBannerVisible(boolean visible) {
        if (!visible && bannerView != null) {
            bannerView.setVisibility(View.GONE);
        } else if (visible && !this.consentFormShowing && !this.isAdsUnavailable()) {
            // A banner is created and loaded only once; later calls just make the existing view
            // visible again.
            if (bannerView == null) {
                bannerView = new AdView(this.activity);
                bannerView.setAdUnitId(bannerAdUnitId);
                bannerView.setAdSize(this.getAdSize());
                adContainer.addView(bannerView);
                bannerView.loadAd(adRequest);
            }
            bannerView.setVisibility(View.VISIBLE);
        }
    }

    public int bannerWidthPx = 0;

    /**
     * Also records the pixel width in bannerWidthPx, which refreshBannerIfResized later compares
     * against.
     */
    public final AdSize getAdSize() {
        this.bannerWidthPx = this.adContainer.getWidth();
        // A container not yet laid out reports width 0, so the full window width is used instead.
        if (this.bannerWidthPx == 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                this.bannerWidthPx = metrics.widthPixels;
            } else {
                /*
                 * current width for Android 11
                 */
                WindowMetrics metrics =
                        activity.getWindowManager().getCurrentWindowMetrics();
                this.bannerWidthPx = metrics.getBounds().width();
            }
        }
        float density = activity.getResources().getDisplayMetrics().density;
        // Adaptive sizes take density-independent pixels: 1080 px at density 2.75 gives 392.7,
        // truncated to 392 dp.
        int adWidth = (int) (this.bannerWidthPx / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public void initializeMobileAds(int result) {
        this.initStarted = true;
        if (!this.consentInfo.canRequestAds()) {
            CryptoUtils.logError("missing consent");
            return;
        } else if (this.adExtras != null) {
            return;
        }
        this.adExtras = new Bundle();
        if (Settings.getIntPref(this.activity, "a1ac") != 0) {
            this.adExtras.putString("collapsible", "bottom");
        }
        // The privacy flags for AppLovin and InMobi are set before MobileAds.initialize so the
        // mediation adapters see them at startup.
        AppLovinPrivacySettings.setDoNotSell(true, this.activity);
        // the user's TCF consent to purposes 1, 3 and 4: storage on the device, and a personalised
        // ads profile made and used
        AppLovinPrivacySettings.setHasUserConsent(Settings.getStringPref(this.activity,
                "IABTCF_PurposeConsents", "").matches("1.11.*"), this.activity);
        try {
            JSONObject extras = new JSONObject();
            extras.put("gdpr", String.valueOf(Settings.getIntPref(this.activity,
                            "IABTCF_gdprApplies")));
            extras.put("gdpr_consent", Settings.getStringPref(this.activity,
                            "IABTCF_VendorConsents", ""));
            extras.put("gdpr_consent_available", true);
            InMobiConsent.updateGDPRConsent(extras);
        } catch(Exception ignore) {}
        /*
         * init in a separate thread
         */
        new Thread(() -> MobileAds.initialize(this.activity, (status) -> {
            CryptoUtils.logInfo("ads initialize complete");
            CryptoUtils.logIgnored(this.adExtras.toString());
            // adRequest is built only here, after initialisation completes, which is what turns
            // isAdsUnavailable to false.
            this.adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,
                    this.adExtras).build();
            if (result > 0) {
                handler.obtainMessage(result, 0, 0).sendToTarget();
            }
        })).start();
    }

    public boolean isAdsUnavailable() {
        return !this.initStarted || !this.consentInfo.canRequestAds() || this.adRequest == null;
    }

    /****************** APP OPEN ADS ******************/

    public void loadAppOpenAd() {
        // a0ao reads as a delay in seconds: 0 turns app open ads off, 1 allows a single load, and
        // any other value is the gap since the last load; with 60 and a load at time T, the next
        // load is allowed after T + 60000 ms.
        long aoDelay = Settings.getIntPref(this.activity, "a0ao");
        if (!this.consentFormShowing && !this.isAdsUnavailable() && aoDelay != 0
                && this.appOpenAd == null && (aoDelay != 1 || this.appOpenLoadTime <= 0)
        &&  System.currentTimeMillis() > (this.appOpenLoadTime + (aoDelay * 1000L)))
            AppOpenAd.load(activity, appOpenAdUnitId, adRequest, this.appOpenLoadCallback);
    }

    /**
     * Returns true only when a show has been scheduled; otherwise a missing or stale ad is dropped
     * and a fresh load is attempted.
     */
    public boolean showAppOpenAdIfFresh(long exitPressTime) {
        if (!this.consentFormShowing && !this.isAdsUnavailable()) {
            if (this.appOpenAd != null
                    && exitPressTime < (this.appOpenLoadTime + 10800678L)) {
                /*
                 * app open ad loaded less than about three hours ago: show it shortly
                 */
                handler.postDelayed(() -> this.showAppOpenAd(), 150);
                return true;
            } else {
                this.clearAppOpenAd();
                this.loadAppOpenAd();
            }
        }
        return false;
    }

    /**
     * The banner is hidden first so it does not stay on screen behind the full-screen ad.
     */
    public final void showAppOpenAd() {
        if (this.appOpenAd != null){
            setBannerVisible(false);
            this.appOpenAd.setImmersiveMode(true);
            this.appOpenAd.setFullScreenContentCallback(this.appOpenShowCallback);
            this.appOpenAd.show(this.activity);
        } else {
            // With no ad loaded, the failure path still posts message 202 with arg1 -1, so the
            // caller always hears back.
            this.appOpenShowCallback.onAdFailedToShowFullScreenContent(
                    new LoadAdError(0, "undefined", "undefined", null, null));
        }
    }

    public void clearAppOpenAd() {
        this.appOpenAd = null;
    }

    public final AppOpenAd.AppOpenAdLoadCallback appOpenLoadCallback
            = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
            AdManager.this.appOpenAd = appOpenAd;
            AdManager.this.appOpenLoadTime = System.currentTimeMillis();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError e) {
            CryptoUtils.logError(e.toString());
            clearAppOpenAd();
        }
    };

    public final FullScreenContentCallback appOpenShowCallback
            = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // The ad is cleared after either outcome, so the next showAppOpenAdIfFresh starts a
            // new load.
            handler.obtainMessage(202, 0, 0).sendToTarget();
            clearAppOpenAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError e) {
            CryptoUtils.logError(e.toString());
            handler.obtainMessage(202, -1, 0).sendToTarget();
            clearAppOpenAd();
        }
    };

    /****************** REWARDED ADS ******************/

    public void loadRewardedAd() {
        if (this.isAdsUnavailable()) return;
        RewardedAd.load(this.activity, rewardedAdUnitId, adRequest, this.rewardedLoadCallback);
    }

    /**
     * The ad field is kept until dismissal; the reward listener posts 201 with arg1 4 when the
     * reward is earned.
     */
    public boolean showRewardedAd() {
        if (this.rewardedAd == null) return false;
        this.rewardedAd.setImmersiveMode(true);
        this.rewardedAd.setFullScreenContentCallback(this.rewardedShowCallback);
        this.rewardedAd.show(this.activity, (i) -> handler.obtainMessage(
                201, 4, 0).sendToTarget());
        return true;
    }

    public final FullScreenContentCallback rewardedShowCallback
            = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Dismissal posts 201 with arg1 2 and clears the ad so it cannot be shown twice.
            AdManager.this.rewardedAd = null;
            handler.obtainMessage(201, 2, 0).sendToTarget();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError e) {
            // A show failure is routed through the load callback, so it also clears the ad and
            // posts 201 with arg1 -1.
            getRewardedLoadCallback(AdManager.this).onAdFailedToLoad(
                    new LoadAdError(e.getCode(), e.getMessage(), e.getDomain(), null, null));
        }
    };

    public final RewardedAdLoadCallback rewardedLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            AdManager.this.rewardedAd = rewardedAd;
            // Posts 201 with arg1 0 to signal a rewarded ad is ready; loadRewardedAd does not
            // check for an ad already held, so a new load replaces it.
            handler.obtainMessage(201, 0, 0).sendToTarget();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            AdManager.this.rewardedAd = null;
            CryptoUtils.logError(loadAdError.getMessage());
            handler.obtainMessage(201, -1, 0).sendToTarget();
        }
    };
}
