/*
 * Manages user consent and the loading and display of banner, app-open and rewarded ads for one
 * activity. The constructor starts a consent info update. initializeAds then sets privacy signals
 * for the mediated networks and starts the ads SDK, whose completion callback builds the shared
 * AdRequest. isNotReady keeps every ad path blocked until that request exists and consent allows
 * ads, and a consent form that is open blocks the banner and app-open paths as well. Loaded
 * full-screen ads stay in fields until shown. Outcomes reach the activity as handler messages: 201
 * for rewarded events, 202 when an app-open ad ends, and a caller-chosen code for initialization
 * and consent.
 */
package com.telsavia.obsdroidcam;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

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
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.json.JSONObject;

public class AdsManager {
    public Activity activity;
    public Handler handler;
    public FrameLayout container;

    /**
     * Filled once in the constructor. It is later queried for canRequestAds, consent status and
     * the privacy options requirement, so every ad path depends on it.
     */
    public ConsentInfo consentInfo;
    /**
     * True from when a form is shown until its dismiss listener runs. Banner display and app-open
     * loading and showing all return early while it is set.
     */
    public boolean consentFormShowing = false;

    public AdView bannerView = null;
    public AppOpenAd appOpenAd = null;
    public RewardedAd rewardedAd = null;

    public AdRequest adRequest = null;
    public Bundle adExtras = null;

    /**
     * Wall-clock ms of the last successful app-open load. Zero means none has loaded yet, which
     * loadAppOpenAd checks when the stored pref is 1.
     */
    public long appOpenLoadTime = 0L;

    public static String bannerAdUnitId = "BANNER_AD_UNIT_ID";
    public static String appOpenAdUnitId = "APP_OPEN_AD_UNIT_ID";
    public static String rewardedAdUnitId = "REWARDED_AD_UNIT_ID";

    public AdsManager(Activity activity, Handler handler, FrameLayout container) {
        this.activity  = activity;
        this.handler = handler;
        this.container = container;

        // The update's callbacks only log. Later code reads canRequestAds at use time rather than
        // waiting for this request to succeed.
        ConsentRequestParams paramsBuilder = new ConsentRequestParams.Builder().build();
        consentInfo = ConsentPlatform.getConsentInfo(activity);
        consentInfo.requestConsentInfoUpdate(activity, paramsBuilder,
                () -> {
                    // The consent information state was updated.
                },
                formError -> {
                    // Consent gathering failed.
                    AppLog.error("consent info " + formError.getErrorCode());
                    AppLog.error(formError.getMessage());
                });
    }

    public boolean isAdsEnabled() {
        return true;
    }

    /**
     * Set before the consent check, so it turns true even when initialization returns early.
     * isNotReady still waits for adRequest in that case.
     */
    public boolean initRequested = false;
    public void initializeAds(int msgnext) {
        initRequested = true;
        if (!consentInfo.canRequestAds()) {
            AppLog.error("missing consent");
            Toast.makeText(activity, R.string.e_internal, Toast.LENGTH_SHORT).show();
            return;
        }

        // adExtras doubles as a run-once guard: once built, repeat calls return without
        // reinitializing the SDK or sending msgnext again.
        if(adExtras != null)
            return;

        // The AppLovin consent check below uses String.matches, which must cover the whole string:
        // "1011..." passes, while "1101..." fails at the third position.
        adExtras = new Bundle();

        if(Settings.getInt(activity, "a1ac") != 0) {
            adExtras.putString("collapsible", "bottom");
        }

        // AppLovin privacy settings
        AppLovinPrivacySettings.setDoNotSell(true, activity);
        // the user's TCF consent to purposes 1, 3 and 4: storage on the device, and a personalised
        // ads profile made and used
        AppLovinPrivacySettings.setHasUserConsent(
                Settings.getString(activity, "IABTCF_PurposeConsents", "").matches("1.11.*"), activity);

        // inmobi privacy settings
        try {
            // Builds the InMobi GDPR object from stored IAB TCF values. Any exception is
            // swallowed, so SDK initialization goes ahead without it.
            JSONObject consent = new JSONObject();
            consent.put("gdpr", String.valueOf(Settings.getInt(activity, "IABTCF_gdprApplies")));
            consent.put("gdpr_consent",
                    Settings.getString(activity, "IABTCF_VendorConsents", ""));
            consent.put("gdpr_consent_available", true);
            InMobiConsent.updateGDPRConsent(consent);
        } catch (Exception ignore) {}

        // This callback is the only place adRequest is built, so ads stay blocked until the SDK
        // finishes. A positive msgnext then tells the activity that initialization is done.
        MobileAds.initialize(activity, initializationStatus -> {
            AppLog.info("ads initialize complete");
            AppLog.debug(adExtras.toString());

            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, adExtras).build();

            if(msgnext > 0) {
                handler.obtainMessage(msgnext, 0, 0).sendToTarget();
            }
        });

    }

    public void loadAppOpenAd() {
        // A pref of 0 disables loading and 1 allows one load per manager. Larger values are a
        // minimum gap in seconds: with 60 and a load at time T, the next load is allowed only
        // after T + 60000 ms. A held ad also skips loading.
        long appOpenPref = Settings.getInt(activity, "a0ao");
        if (consentFormShowing || isNotReady() || appOpenPref == 0L || appOpenAd != null) return;

        if(appOpenPref == 1L && appOpenLoadTime > 0L) return;
        if(System.currentTimeMillis() > appOpenLoadTime + appOpenPref*1000L) {
            AppOpenAd.load(activity, appOpenAdUnitId, adRequest, appOpenLoadCallback);
        }
    }

    /**
     * Both outcomes post message 202, with arg1 0 when dismissed and -1 when failed. Both drop the
     * ad, so the next show request triggers a fresh load.
     */
    public FullScreenContentCallback appOpenCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    handler.obtainMessage(202, 0, 0).sendToTarget();
                    clearAppOpenAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    AppLog.error(adError.toString());
                    handler.obtainMessage(202, -1, 0).sendToTarget();
                    clearAppOpenAd();
                }
            };

    /**
     * Success stores the ad and stamps the load time, which both the interval check in
     * loadAppOpenAd and the freshness check in showAppOpenAdIfFresh read.
     */
    public AppOpenAd.AppOpenAdLoadCallback appOpenLoadCallback =
            new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd openAd) {
                    appOpenAd = openAd;
                    appOpenLoadTime = System.currentTimeMillis();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    AppLog.error(loadAdError.toString());
                    clearAppOpenAd();
                }
            };

    public int adWidth = 0;
    public final AdSize getBannerAdSize() {
        // Keeps the width it sized for, so refreshBannerIfResized can detect a change. The
        // container reports 0 before layout, hence the fallback to the window width.
        adWidth = container.getWidth();
        if (adWidth == 0) {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                adWidth = displayMetrics.widthPixels;
            }else{
                Rect screenBounds = activity.getWindowManager()
                        .getCurrentWindowMetrics()
                        .getBounds();

                adWidth =  screenBounds.width();
            }
        }

        // Converts px to dp by truncation: 1080 px at density 2.75 gives 392 dp.
        float density = activity.getResources().getDisplayMetrics().density;
        int adWidthDp = (int)(adWidth/density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidthDp);
    }

    public void refreshBannerIfResized() {
        if(bannerView != null && bannerView.getVisibility() == View.VISIBLE) {
            // Rebuilds rather than resizes: removing the view and nulling bannerView makes
            // setBannerVisible create and load a new AdView at the new width.
            if(adWidth != container.getWidth()) {
                container.removeView(bannerView);
                bannerView = null;
                setBannerVisible(true);
            }
        }
    }

    public void loadRewardedAd() {
        if (isNotReady()) return;
        RewardedAd.load(activity, rewardedAdUnitId, adRequest, rewardedLoadCallback);
    }

    /**
     * Reports on message 201 with arg1 0 when loaded and -1 on failure. The dismiss callback uses
     * 2 and onUserEarnedReward uses 4 on the same message.
     */
    public RewardedAdLoadCallback rewardedLoadCallback =
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    rewardedAd = ad;
                    handler.obtainMessage(201, 0, 0).sendToTarget();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    rewardedAd = null;
                    AppLog.error(adError.getMessage());
                    handler.obtainMessage(201, -1, 0).sendToTarget();
                }
            };

    public FullScreenContentCallback rewardedCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    rewardedAd = null;
                    handler.obtainMessage(201, 2, 0).sendToTarget();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A show failure reuses the load-failure path, so the ad is cleared and the
                    // activity gets the same 201/-1 message as for a failed load.
                    rewardedLoadCallback.onAdFailedToLoad(
                            new LoadAdError(adError.getCode(),
                                    adError.getMessage(), adError.getDomain(), null, null));
                }
            };

    public boolean isNotReady() {
        // Ready only when all three hold: init was requested, consent allows ads, and the SDK
        // callback has built adRequest.
        return !initRequested || !consentInfo.canRequestAds() || adRequest == null;
    }

    public void showConsentForm(int msgnext) {
        // avoid displaying this again if already showing
        if(consentFormShowing) return;

        // Runs on every exit, including the synchronous unavailable-form case below. It clears the
        // showing flag, stores whether a privacy options entry point is required, and posts
        // msgnext with arg1 0 or -1.
        ConsentForm.OnDismissedListener onConsentFormDismissedListener = (FormError formError) -> {
            int status = 0;
            if (formError != null) {
                AppLog.error("consent form " + formError.getErrorCode());
                AppLog.error(formError.getMessage());
                status = -1;

                // code 1 cannot recover
                int errmsg = formError.getErrorCode() == 1 ? R.string.e_internal : R.string.e_not_available;
                // Only the message-200 caller gets a toast on error; other callers see just the -1
                // status.
                if( msgnext == 200) {
                    Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
                }
            }

            consentFormShowing = false;
            boolean manage_consent = consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInfo.PrivacyOptionsRequirementStatus.REQUIRED;
            Settings.putBoolean(activity,"manage_consent", manage_consent);
            if(msgnext > 0) {
                handler.obtainMessage(msgnext, status, 0).sendToTarget();
            }
        };

        // consent already obtained (status 3): show the privacy options form, otherwise the consent form
        if(consentInfo != null && consentInfo.getConsentStatus() == 3) {
            consentFormShowing = true;
            ConsentPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
        } else {
            if(consentInfo != null && consentInfo.isConsentFormAvailable()) {
                consentFormShowing = true;
                ConsentPlatform.loadAndShowConsentFormIfRequired(activity, onConsentFormDismissedListener);
            } else {
                // Error code 1 makes the listener pick the e_internal message.
                FormError failed = new FormError(1, "consent form not available");
                onConsentFormDismissedListener.onDismissed(failed);
            }
        }
    }

    public void clearAppOpenAd() {
        appOpenAd = null;
    }

    public boolean showAppOpenAdIfFresh(long minfresh) {
        if (consentFormShowing || isNotReady()) {
            return false;
        }

        // Shows only if minfresh is before the load time plus a fixed ms offset. For example,
        // loaded at 1,000,000 with minfresh 5,000,000 gives 5,000,000 < 11,800,678, so it shows.
        // Otherwise the ad is dropped and a reload is attempted, still subject to loadAppOpenAd's
        // limits.
        if (appOpenAd != null && minfresh < appOpenLoadTime + 10800678L ) {
            // Returns true at once and shows after 150 ms. showAppOpenAdNow rechecks for null
            // because the ad may be cleared in between.
            handler.postDelayed(this::showAppOpenAdNow, 150L);
            return true;
        } else {
            clearAppOpenAd();
            loadAppOpenAd();
            return false;
        }
    }

    public final void showAppOpenAdNow() {
        if(appOpenAd != null) {
            // The banner is hidden before the full-screen ad, and nothing in this class shows it
            // again after dismissal.
            setBannerVisible(false);
            appOpenAd.setFullScreenContentCallback(appOpenCallback);
            appOpenAd.show(activity);
        } else {
            // A missing ad is still reported through the failure callback, so the activity
            // receives 202 with -1.
            appOpenCallback.onAdFailedToShowFullScreenContent(
                    new LoadAdError(0, "undefined", "undefined", null, null));
        }
    }

    public void setBannerVisible(boolean visible) {
        // Hiding skips the readiness checks and keeps the view for later reuse.
        if(!visible) {
            if(bannerView != null)
                bannerView.setVisibility(View.GONE);
            return;
        }

        if(consentFormShowing || isNotReady()) {
            return;
        }
        // The AdView is created and loaded once. Later calls only unhide it without sending a new
        // request.
        if(bannerView == null) {
            bannerView = new AdView(activity);
            bannerView.setAdUnitId(bannerAdUnitId);
            bannerView.setAdSize(getBannerAdSize());
            container.addView(bannerView);
            bannerView.loadAd(adRequest);
        }

        bannerView.setVisibility(View.VISIBLE);
    }

    public void onUserEarnedReward(RewardItem rewardItem) {
        // arg1 4 marks an earned reward on the shared 201 message.
        handler.obtainMessage(201, 4, 0).sendToTarget();
    }
}
