/*
 * Robolectric tests of the ad manager behind MainActivity: banner creation and sizing, the consent
 * flow when GDPR applies, and the rules for loading and showing app-open and rewarded ads. Most
 * tests build the activity through open() and then drive adManager directly, reading its fields
 * and the static counters and flags of the ad classes. ShadowEmulatorDetector stands in for
 * emulator detection so that the screen stays open under the host.
 */
package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.UserMessagingPlatform;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEmulatorDetector.class, instrumentedPackages = "com.telsavia.obsdroidcam")
public class AdsTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The availability flags are static, so a test that turns them on would leave ads loadable for
     * every later test unless they are reset here.
     */
    @After
    public void noAds() {
        AppOpenAd.available = false;
        RewardedAd.available = false;
    }

    MainActivity open() throws Exception {
        // the host's clock starts near 0; the app's time rules need a clock like a phone's
        ShadowSystemClock.advanceBy(1, TimeUnit.HOURS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ad setup finishes off the main thread; after initStarted, the short sleep and the idle
        // let the callbacks it posts run before a test looks at the banner.
        TestCameras.await(() -> a.adManager.initStarted);
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        return a;
    }

    static AdView banner(MainActivity a) {
        FrameLayout c = a.findViewById(R.id.ad_container);
        // Null when no banner has been added; otherwise the first child is taken to be the AdView.
        return c.getChildCount() == 0 ? null : (AdView) c.getChildAt(0);
    }

    @Test
    public void withoutGdprAdsStartAndShowTheBanner() throws Exception {
        MainActivity a = open();
        assertNotNull(a.adManager.adRequest);
        AdView banner = banner(a);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // no consent was asked, so none is passed on
        assertFalse(AppLovinPrivacySettings.hasUserConsent);
    }

    @Test
    public void consentIsAskedUntilTheConsentPreferencesAllowAds() throws Exception {
        // With GDPR marked as applying, no ad request may be built until the stored consent allows
        // ads.
        Settings.setIntPref(ctx, "IABTCF_gdprApplies", 1);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.ad_consent_msg),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        int forms = UserMessagingPlatform.formsShown;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing the positive button opens the consent form once and records manage_consent, but
        // it still builds no request and no banner.
        assertEquals(forms + 1, UserMessagingPlatform.formsShown);
        assertTrue(Settings.getBoolPref(ctx, "manage_consent", false));
        assertNull(a.adManager.adRequest);
        assertNull(banner(a));

        Settings.putStringPref(ctx, "IABTCF_PurposeConsents", "1111");
        // Returning to the activity makes it read the consent strings again; with purposes
        // granted, the request and the banner follow, and the consent is passed on to AppLovin.
        a.onActivityResult(1, 5, null);
        TestCameras.await(() -> a.adManager.adRequest != null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, banner(a).getVisibility());
        assertTrue(AppLovinPrivacySettings.hasUserConsent);

        // consent withdrawn in the privacy options
        Settings.putStringPref(ctx, "IABTCF_PurposeConsents", "");
        a.onActivityResult(1, 5, null);
        ShadowLooper.idleMainLooper();
        // The banner view is kept but hidden once consent is withdrawn.
        assertEquals(View.GONE, banner(a).getVisibility());
    }

    @Test
    public void bannerHidesAndIsRemadeAtANewWidth() throws Exception {
        MainActivity a = open();
        AdView first = banner(a);
        // Hiding keeps the same view; while a consent form is showing, a request to show it again
        // is ignored.
        a.adManager.setBannerVisible(false);
        assertEquals(View.GONE, first.getVisibility());
        a.adManager.consentFormShowing = true;
        a.adManager.setBannerVisible(true);
        assertEquals(View.GONE, first.getVisibility());
        a.adManager.consentFormShowing = false;
        a.adManager.setBannerVisible(true);
        assertSame(first, banner(a));

        // A width that no longer matches makes refreshBannerIfResized build a new banner in place
        // of the old one, so the container still holds exactly one child.
        a.adManager.bannerWidthPx = 1;
        a.adManager.refreshBannerIfResized();
        assertNotSame(first, banner(a));
        assertEquals(1, ((FrameLayout) a.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void appOpenLoadsFollowTheA0aoSetting() throws Exception {
        AppOpenAd.available = true;
        MainActivity a = open();
        // With a0ao unset, no app-open ad is loaded when the screen opens.
        int loads = AppOpenAd.loads;
        assertNull(a.adManager.appOpenAd);

        Settings.setIntPref(ctx, "a0ao", 1);
        a.adManager.loadAppOpenAd();
        assertEquals(loads + 1, AppOpenAd.loads);
        a.adManager.clearAppOpenAd();
        // The second load comes within a second of the first, so it is skipped even though the ad
        // was cleared.
        a.adManager.loadAppOpenAd();
        assertEquals(loads + 1, AppOpenAd.loads);

        Settings.setIntPref(ctx, "a0ao", 60);
        a.adManager.clearAppOpenAd();
        a.adManager.loadAppOpenAd();
        assertEquals(loads + 1, AppOpenAd.loads);
        // With a0ao at 60, a load only happens once the last load is more than 60 seconds old:
        // 61000 ms back lets it through.
        a.adManager.appOpenLoadTime = ShadowSystemClock.currentTimeMillis() - 61000;
        a.adManager.loadAppOpenAd();
        assertEquals(loads + 2, AppOpenAd.loads);
    }

    @Test
    public void aFreshAppOpenAdShowsOnLeavingThenTheScreenCloses() throws Exception {
        AppOpenAd.available = true;
        Settings.setIntPref(ctx, "a0ao", 1);
        MainActivity a = open();
        AppOpenAd ad = a.adManager.appOpenAd;
        // 10800678 ms is just over three hours after the load: the ad counts as stale, is not
        // shown, and is dropped.
        assertFalse(a.adManager.showAppOpenAdIfFresh(a.adManager.appOpenLoadTime + 10800678L));
        assertNull(a.adManager.appOpenAd);

        a.adManager.appOpenAd = ad;
        // Leaving with a fresh ad shows it first; the screen only finishes after the delayed
        // callbacks run.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(ad.shown);
        assertTrue(a.isFinishing());
    }

    @Test
    public void rewardedAdReportsReachTheScreen() throws Exception {
        RewardedAd.available = true;
        MainActivity a = open();
        assertNotNull(a.adManager.rewardedAd);
        a.adManager.setBannerVisible(false);
        // The banner is hidden while the rewarded ad shows; after the reward the toast appears,
        // the banner returns and another ad is loaded.
        assertTrue(a.adManager.showRewardedAd());
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.thanks_for_using), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, banner(a).getVisibility());
        assertNotNull(a.adManager.rewardedAd);

        RewardedAd.available = false;
        a.adManager.showRewardedAd();
        ShadowLooper.idleMainLooper();
        // With ads unavailable the reload fails, the reference is cleared, and the next show
        // reports false.
        assertNull(a.adManager.rewardedAd);
        assertFalse(a.adManager.showRewardedAd());
    }
}
