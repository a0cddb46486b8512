/*
 * Robolectric tests of the Settings activity: open builds it, click or setChecked acts on a
 * preference, and the checks read shadows such as the latest dialog, the next activity started for
 * a result, or cleared user data. Whether preferences can be used depends only on an intent extra
 * given at launch. For system permissions, a test calls onActivityResult, changes the shadowed
 * service, then calls it again, which shows that the checkbox follows the system state and not the
 * user's tick.
 */
package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * setup() runs create, start and resume, and the idle then runs any work posted during
     * start-up; with unlocked false the extra is simply left out.
     */
    static Settings open(boolean unlocked) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class);
        if (unlocked)
            intent.putExtra("telsavia:obsdroidcam:ctl1", true);
        Settings s = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return s;
    }

    static void click(Settings s, String key) {
        // Calls the activity's listener directly with the preference found by key, then idles the
        // main looper so anything the listener posts has run before the checks.
        s.preferenceClickListener.onPreferenceClick(s.prefs.findPreference(key));
        ShadowLooper.idleMainLooper();
    }

    static String dialogText() {
        // Reads the message view of the most recent dialog; if no dialog has been shown yet,
        // getLatestAlertDialog gives null and this fails with a NullPointerException.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void lockedWithoutExtraWithSummaries() {
        // Without the extra, every listed preference is disabled and has an icon, and the two keys
        // checked for null are left out; summaries still show values, here 44100 Hz.
        Settings s = open(false);
        ListPreference rate = (ListPreference) s.prefs.findPreference("audio_sample_rate");
        assertEquals("44100 Hz", rate.getSummary().toString());
        assertNull(s.prefs.findPreference("get_pro"));
        assertNull(s.prefs.findPreference("manage_consent"));
        for (String key : s.prefs.preferenceKeys) {
            Preference p = s.prefs.findPreference(key);
            assertFalse(key, p.isEnabled());
            assertNotNull(key, p.getIcon());
        }
    }

    @Test
    public void unlockedWithExtraAndVq2FollowsAdvVideo() {
        // With the extra, every listed preference is enabled and has no icon.
        Settings s = open(true);
        for (String key : s.prefs.preferenceKeys) {
            assertTrue(key, s.prefs.findPreference(key).isEnabled());
            assertNull(key, s.prefs.findPreference(key).getIcon());
        }
        CheckBoxPreference adv = (CheckBoxPreference) s.prefs.findPreference("adv_video");
        assertTrue(s.prefs.vq2Preference.isEnabled());
        // setChecked alone, with no click, switches vq2, so the link follows the checkbox value:
        // checked disables vq2 and unchecked enables it again.
        adv.setChecked(true);
        assertFalse(s.prefs.vq2Preference.isEnabled());
        adv.setChecked(false);
        assertTrue(s.prefs.vq2Preference.isEnabled());
    }

    @Test
    public void audioTestPassesOrNamesMissingGainControl() {
        Settings s = open(true);
        // The test passes with default settings; with audio_agc on, it fails and names the gain
        // control, because the shadow lists no AGC effect until one is registered below.
        click(s, "audio_test");
        assertEquals("Test passed", dialogText());

        Settings.putBoolPref(s, "audio_agc", true);
        click(s, "audio_test");
        assertEquals("Test failed - Automatic gain control", dialogText());

        AudioEffect.Descriptor agc = new AudioEffect.Descriptor();
        agc.type = AudioEffect.EFFECT_TYPE_AGC;
        agc.uuid = UUID.randomUUID();
        ShadowAudioEffect.addEffect(agc);
        click(s, "audio_test");
        assertEquals("Test passed", dialogText());
    }

    @Test
    public void resetAppAsksThenClearsData() {
        Settings s = open(true);
        click(s, "reset_app");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ActivityManager am = (ActivityManager) s.getSystemService(Context.ACTIVITY_SERVICE);
        // Data stays untouched while the confirmation dialog is only showing; only the positive
        // button clears it.
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    @Test
    public void batteryOptimizationAsksOnceThenOpensListAndResyncs() {
        Settings s = open(true);
        // The first click asks to exempt this package and names it in a package: URI; the second
        // click opens the general list instead.
        click(s, "bboo55");
        Intent first = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", first.getAction());
        assertEquals("package:com.telsavia.obsdroidcam", first.getDataString());
        click(s, "bboo55");
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
                shadowOf(s).getNextStartedActivityForResult().intent.getAction());

        PowerManager pm = (PowerManager) s.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations("com.telsavia.obsdroidcam", true);
        // After request code 1, the activity reads the exemption back from PowerManager, so the
        // checkbox now shows what the shadow reports.
        s.onActivityResult(1, 0, null);
        assertTrue(s.prefs.bboo55Preference.isChecked());
    }

    @Test
    public void ringerNeedsPolicyAccess() {
        Settings s = open(true);
        s.prefs.ringerPreference.setChecked(true);
        // Without notification policy access, the click opens the access screen and the result
        // unticks the box; once access is granted, no screen opens and the tick stays.
        click(s, "set_ringer");
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS",
                shadowOf(s).getNextStartedActivityForResult().intent.getAction());
        s.onActivityResult(0, 0, null);
        assertFalse(s.prefs.ringerPreference.isChecked());

        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        s.prefs.ringerPreference.setChecked(true);
        click(s, "set_ringer");
        assertNull(shadowOf(s).getNextStartedActivityForResult());
        s.onActivityResult(0, 0, null);
        assertTrue(s.prefs.ringerPreference.isChecked());
    }

    @Test
    public void backgroundStreamNeedsNotificationPermission() {
        Settings s = open(true);
        s.prefs.bgStreamPreference.setChecked(true);
        // Without POST_NOTIFICATIONS, the click opens the app's details screen and a result with
        // code 2 unticks the box; once the permission is granted, the same result ticks it.
        click(s, "bg_stream");
        Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", i.getAction());
        s.onActivityResult(2, 0, null);
        assertFalse(s.prefs.bgStreamPreference.isChecked());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        s.onActivityResult(2, 0, null);
        assertTrue(s.prefs.bgStreamPreference.isChecked());
    }

    @Test
    public void stringIdsKeepTheirValues() throws Exception {
        // Every R.string field needs a field of the same name and value in StringIds; a missing
        // name throws NoSuchFieldException and fails the test.
        for (java.lang.reflect.Field f : R.string.class.getFields())
            assertEquals(f.getName(), StringIds.class.getField(f.getName()).getInt(null), f.getInt(null));
    }
}
