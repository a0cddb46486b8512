/*
 * Backs the app's settings screen. It hosts a SettingsFragment, sends preference clicks through a
 * single listener that opens system settings screens with request codes 0, 1 and 2, and then
 * re-syncs the matching checkbox in onActivityResult from the real system state. It also holds
 * static lookup tables and static helpers that read and write the default SharedPreferences.
 * canShowAds, hasAllPurposes, checkConsent and hasConsentFlag evaluate IAB TCF consent strings.
 * Instance state such as prefs, powerManager and packageName is set up in onCreate or on first
 * use, and the listener and result handler both depend on it.
 */
package com.telsavia.obsdroidcam;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Map;
import java.util.TreeMap;

public class Settings extends Activity {
    public static int[] bitrates = {1000, 1500, 2000, 2500, 3000, 4000, 5000, 8000, 10000, 12000, 16000, 20000, 24000, 32000};
    public static int[] frameRates = {30, 60};
    public static int[] sampleRates = {1, 2, 3, 4, 5, 8, 10};
    public static int[] jpegQualities = {90, 85, 80, 75, 70, 60, 50};
    public static int[] sourceIds = {2, 1, 0, 0};
    public static int[] levels = {5, 3, 1, 0};
    /**
     * Maps a width key to four Integers, kept sorted by width so that getResolutionsFor can use
     * floorEntry and ceilingEntry. It is filled through an anonymous TreeMap subclass initializer.
     */
    public static final TreeMap<Integer, Integer[]> resolutionMap = new TreeMap<Integer, Integer[]>() {
        {
            put(640, new Integer[]{1000, 1600, 1800, 2000});
            put(960, new Integer[]{1600, 1800, 2000, 2400});
            put(1024, new Integer[]{1800, 2000, 2400, 3200});
            put(1280, new Integer[]{3000, 4000, 6000, 8000});
            put(1920, new Integer[]{4000, 6000, 8000, 12000});
            put(2560, new Integer[]{8000, 12000, 14000, 16000});
            put(3840, new Integer[]{14000, 16000, 20000, 24000});
        }
    };
    public static int[] audioBitrates = {64, 96, 128, 160, 192};
    /**
     * showAudioTestResult indexes this array with the stored audio_sample_rate value. Its default
     * index 3 selects 44100.
     */
    public static int[] audioSampleRates = {8000, 16000, 32000, 44100, 48000};
    public static int[] timeouts = {0, 45000, 60000, 90000, 120000, 180000, 300000};
    public static int[] delays = {0, 5, 8, 10, 15, 20, 25, 30, 40, 50};
    // per-camera preference keys, after "camera1_" and the camera's index
    public static final String[] KEYS = {"_el", "_zoomF", "_zoom", "_ev", "_torch", "_wb_lock", "_wb_value", "_wb", "_focusMode", "_focusDist"};
    public static int defaultMode = 1;
    public static int altMode = 2;
    /**
     * Assigned to this in onCreate. The listener reaches the activity through it, so a click
     * handled before onCreate would hit null.
     */
    public Settings settingsActivity;
    /**
     * Created in onCreate. onActivityResult null-checks it, and its checkbox fields, before
     * touching them.
     */
    public SettingsFragment prefs;
    public String packageName;
    /**
     * Fetched lazily from the system service by both the click listener and onActivityResult,
     * whichever needs it first.
     */
    public PowerManager powerManager = null;
    public final CallStateHelper callStateHelper = new CallStateHelper();
    public final DialogHelper dialogHelper = new DialogHelper(this);
    /**
     * Makes the direct exemption request happen at most once per activity instance. Later clicks
     * on the same preference open the general battery optimization list instead.
     */
    public boolean batteryRequested = false;
    /**
     * Dispatches clicks by preference key. It returns false only for a null preference or key, and
     * true otherwise, including for keys it does not recognise.
     */
    public Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference == null) {
                return false;
            }
            String key = preference.getKey();
            if (key == null) {
                return false;
            }
            if (key.equals("get_pro")) {
                // Ends the screen with result code 8, which the starting activity receives in its
                // onActivityResult.
                Settings.this.settingsActivity.setResult(8);
                Settings.this.settingsActivity.finish();
            } else if (key.equals("camera_probe_link")) {
                InfoActivity.openUrl(Settings.this.settingsActivity, "https://play.google.com/store/apps/details?id=com.airbeat.device.inspector");
            } else if (key.equals("audio_test")) {
                Settings.this.showAudioTestResult();
            } else if (key.equals("bg_stream")) {
                // Opens this app's details page only when the option was just turned on and
                // notification permission is still missing. The result arrives under request code
                // 2.
                if (Settings.this.prefs.bgStreamPreference.isChecked() && BaseActivity.needsNotificationPermission(Settings.this.settingsActivity)) {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", Settings.this.packageName, null));
                    try {
                        Settings.this.settingsActivity.startActivityForResult(intent, 2);
                    } catch (Exception e) {
                        Toast.makeText(Settings.this.settingsActivity, R.string.e_phone_settings, Toast.LENGTH_LONG).show();
                        // If no activity can handle the intent, the option is switched back off so
                        // it does not claim a state it cannot get.
                        Settings.this.prefs.bgStreamPreference.setChecked(false);
                    }
                }
            } else if (key.equals("bboo55")) {
                if (Settings.this.powerManager == null) {
                    Settings.this.powerManager = (PowerManager) Settings.this.getSystemService(Context.POWER_SERVICE);
                }
                if (Settings.this.powerManager != null) {
                    Intent intent = new Intent();
                    // Asks for the exemption directly only on the first click, and only if the app
                    // is not already exempt. Otherwise the generic settings list is opened.
                    if (!Settings.this.batteryRequested && !Settings.this.powerManager.isIgnoringBatteryOptimizations(Settings.this.packageName)) {
                        intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        intent.setData(Uri.parse("package:" + Settings.this.packageName));
                        Settings.this.batteryRequested = true;
                    } else {
                        intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    }
                    try {
                        Settings.this.settingsActivity.startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        Toast.makeText(Settings.this.settingsActivity, R.string.e_phone_settings, Toast.LENGTH_LONG).show();
                        // On failure, the checkbox is reset from the actual exemption state
                        // instead of being forced off.
                        Settings.this.prefs.bboo55Preference.setChecked(Settings.this.powerManager.isIgnoringBatteryOptimizations(Settings.this.packageName));
                    }
                }
            } else if (key.equals("set_ringer")) {
                if (Settings.this.prefs.ringerPreference.isChecked()) {
                    // Access is already granted, so the checkbox stays on and no settings screen
                    // is opened.
                    if (Settings.this.callStateHelper.isPolicyAccessGranted(Settings.this.settingsActivity)) {
                        return true;
                    }
                    if (Settings.this.callStateHelper.notificationManager == null) {
                        CryptoUtils.logError("error getting NotificationManager service");
                        Toast.makeText(Settings.this.settingsActivity, R.string.e_phone_settings, Toast.LENGTH_SHORT).show();
                        Settings.this.prefs.ringerPreference.setChecked(false);
                        return true;
                    }
                    try {
                        Settings.this.settingsActivity.startActivityForResult(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"), 0);
                    } catch (Exception e) {
                        Toast.makeText(Settings.this.settingsActivity, R.string.e_phone_settings, Toast.LENGTH_LONG).show();
                        Settings.this.prefs.ringerPreference.setChecked(false);
                    }
                }
            } else if (key.equals("reset_app")) {
                // The callback acts only when i is 1. A true return from clearApplicationUserData
                // needs no further handling here. A false return or a missing service falls
                // through to the failure dialog.
                Settings.this.dialogHelper.showConfirmDialog(R.string.app_name, R.string.are_u_sure, i -> {
                    if (i == 1) {
                        ActivityManager activityManager = (ActivityManager) Settings.this.getSystemService(Context.ACTIVITY_SERVICE);
                        if (activityManager != null && activityManager.clearApplicationUserData()) {
                            return;
                        }
                        CryptoUtils.logError("error clearing application data");
                        Settings.this.dialogHelper.showInfoDialog(R.string.test_fail, 0, "it didnt work :(", null);
                    }
                });
            } else if (key.equals("manage_consent")) {
                // Finishes with result code 5 for the caller to act on.
                Settings.this.settingsActivity.setResult(5);
                Settings.this.settingsActivity.finish();
            }
            return true;
        }
    };

    public static boolean isAdbEnabled(Context context) {
        return getGlobalSetting(context, "adb_enabled") == 1;
    }

    /**
     * These writes go through apply, so they are queued asynchronously and a read straight after
     * sees the in-memory values.
     */
    static public void resetDefaults(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("bg_restarts", false);
        edit.putBoolean("set_ringer", false);
        edit.putBoolean("fps_boost", false);
        edit.putBoolean("save_cam_params", false);
        edit.putLong("update_time", 0L);
        edit.putLong("a_time", 0L);
        edit.apply();
    }

    /**
     * Picks the entry whose key is nearest to the width. An exact key gives the same entry from
     * floor and ceiling. Below 640 only the ceiling exists and above 3840 only the floor, so those
     * ends clamp to the first and last rows.
     */
    public static Integer[] getResolutionsFor(int width) {
        Map.Entry<Integer, Integer[]> floorEntry = resolutionMap.floorEntry(width);
        Map.Entry<Integer, Integer[]> ceilingEntry = resolutionMap.ceilingEntry(width);
        if (floorEntry != null && ceilingEntry != null) {
            // The comparison below is strict, so equal distances choose the ceiling entry.
            int floorDistance = CryptoUtils.distance(width, floorEntry.getKey().intValue());
            int ceilingDistance = CryptoUtils.distance(width, ceilingEntry.getKey().intValue());
            // Logs the width, both neighbouring keys and the key the next line will choose, using
            // the same test.
            CryptoUtils.logIgnored("width", Integer.valueOf(width), "lo=" + floorEntry.getKey(), "hi=" + ceilingEntry.getKey(), "return", Integer.valueOf(floorDistance < ceilingDistance ? floorEntry.getKey().intValue() : ceilingEntry.getKey().intValue()));
            return floorDistance < ceilingDistance ? floorEntry.getValue() : ceilingEntry.getValue();
        } else if (ceilingEntry != null) {
            return ceilingEntry.getValue();
        } else {
            if (floorEntry != null) {
                return floorEntry.getValue();
            }
            return resolutionMap.get(1280);
        }
    }

    /**
     * Missing keys give 0. A key stored with a non-int type makes SharedPreferences.getInt throw
     * ClassCastException, which is not caught here.
     */
    public static int getIntPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    /**
     * Missing keys read as "", which fails to parse and returns the default. A value stored
     * under the key with another type also lands in the catch.
     */
    public static int getIntFromString(Context context, String key, int defaultValue) {
        try {
            // Preferences read here are stored as strings, so the value is parsed. For example,
            // "3" gives 3, while "abc" or "" gives defaultValue.
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, ""));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Sets update_time together with both flags. This undoes the zeroed update_time and false
     * save_cam_params that resetDefaults writes.
     */
    public static void setUpdateTime(Context context, long time) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong("update_time", time);
        edit.putBoolean("iiiL", true);
        edit.putBoolean("save_cam_params", true);
        edit.apply();
    }

    /**
     * Returns true when IABTCF_gdprApplies is 0 or absent. Otherwise every listed purpose must
     * pass, plus the vendor flag at position 755. With personalized the consent purposes are 1, 3
     * and 4, else only 1.
     */
    public static boolean canShowAds(Context context, boolean personalized) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultSharedPreferences.getInt("IABTCF_gdprApplies", 0) == 0) {
            return true;
        }
        // Missing strings read as "". hasConsentFlag is false for every position on an empty
        // string, so when GDPR applies and nothing is stored, the result is false.
        String vendorInterests = defaultSharedPreferences.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeInterests = defaultSharedPreferences.getString("IABTCF_PurposeLegitimateInterests", "");
        String vendorConsents = defaultSharedPreferences.getString("IABTCF_VendorConsents", "");
        String purposeConsents = defaultSharedPreferences.getString("IABTCF_PurposeConsents", "");
        int[] personalizedPurposes = {1, 3, 4};
        boolean vendorInterest = hasConsentFlag(vendorInterests, 755);
        boolean vendorConsent = hasConsentFlag(vendorConsents, 755);
        // Example: with personalized true, purposeConsents "1011" and a '1' at position 755 of
        // VendorConsents, purposes 1, 3 and 4 all read '1' and the first check passes. Purposes 2,
        // 7, 9 and 10 must still each pass through interest or consent.
        return hasAllPurposes(personalized ? personalizedPurposes : new int[]{1}, purposeConsents, vendorConsent)
                && checkConsent(new int[]{2, 7, 9, 10}, purposeConsents, purposeInterests, vendorConsent, vendorInterest);
    }

    /**
     * Stops at the first purpose lacking its flag. The result is false whenever vendorConsent is
     * false, even if all flags are set. An empty list returns vendorConsent.
     */
    public static boolean hasAllPurposes(int[] purposes, String consents, boolean vendorConsent) {
        // Example: purposes {1, 3, 4} against "1110". Positions 1 and 3 are '1', position 4 is
        // '0', so the loop stops at i = 2 and the method returns false.
        int i = 0;
        while (i < purposes.length && hasConsentFlag(consents, purposes[i])) {
            i++;
        }
        return i == purposes.length && vendorConsent;
    }

    // Each purpose needs either a legitimate interest or a consent, together with the matching vendor flag
    public static boolean checkConsent(int[] purposes, String consents, String interests, boolean vendorConsent, boolean vendorInterest) {
        int i = 0;
        // Example: for purpose 7 with interests "0000001" and vendorInterest true, the interest
        // branch passes even if consents has '0' there. If vendorInterest were false, it would
        // need a '1' at position 7 of consents together with vendorConsent.
        while (i < purposes.length && ((hasConsentFlag(interests, purposes[i]) && vendorInterest) || (hasConsentFlag(consents, purposes[i]) && vendorConsent))) {
            i++;
        }
        return i == purposes.length;
    }

    // Checks the 1-based position of a TCF bit string
    public static boolean hasConsentFlag(String bits, int position) {
        // A position beyond the string's length gives false rather than an exception. Position 0
        // passes the length test and then throws in charAt(-1), so positions must start at 1. A
        // null string throws.
        return bits.length() >= position && bits.charAt(position - 1) == '1';
    }

    public static boolean isDevelopmentEnabled(Context context) {
        return getGlobalSetting(context, "development_settings_enabled") == 1;
    }

    public static boolean isTestingEnabled(Context context) {
        // Requires both global settings to equal 1. If either is unset, it reads as 0 and the
        // result is false.
        return isDevelopmentEnabled(context) && isAdbEnabled(context);
    }

    public static int getGlobalSetting(Context context, String name) {
        // Reads from Settings.Global and returns 0 when the setting does not exist.
        return android.provider.Settings.Global.getInt(context.getContentResolver(), name, 0);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        // An empty stored value is treated like a missing one and gives the default.
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    /**
     * Like the other put helpers below, this writes with apply, so the write to disk is
     * asynchronous.
     */
    public static void putStringPref(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putLongPref(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getLongPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0L);
    }

    public static void putBoolPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setIntPref(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolPref(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Each request code matches one branch of the click listener. resultCode is ignored, and each
     * checkbox is re-derived from the real system state after returning from settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            if (this.prefs == null || this.prefs.ringerPreference == null) {
                return;
            }
            // Reflects whether policy access was actually granted, so a user who backs out without
            // granting sees the checkbox turn off.
            this.prefs.ringerPreference.setChecked(this.callStateHelper.isPolicyAccessGranted(this));
        } else if (requestCode == 1) {
            if (this.prefs == null || this.prefs.bboo55Preference == null) {
                return;
            }
            if (this.powerManager == null) {
                this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            }
            if (this.powerManager == null) {
                return;
            }
            this.prefs.bboo55Preference.setChecked(this.powerManager.isIgnoringBatteryOptimizations(this.packageName));
        } else if (requestCode == 2) {
            if (this.prefs == null || this.prefs.bgStreamPreference == null) {
                return;
            }
            // Checked only when notification permission is no longer needed.
            this.prefs.bgStreamPreference.setChecked(!BaseActivity.needsNotificationPermission(this));
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.settingsActivity = this;
        this.packageName = getPackageName();
        this.prefs = new SettingsFragment();
        // Only the presence of the extra matters; its value is never read.
        this.prefs.ringerEnabled = getIntent().hasExtra("telsavia:obsdroidcam:ctl1");
        // Seeds the fragment's dirty flag from the stored manage_consent boolean, which is false
        // when absent.
        this.prefs.dirty = getBoolPref(this, "manage_consent", false);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        try {
            // Puts the fragment in the content root. A failed commit is only logged.
            getFragmentManager().beginTransaction().replace(android.R.id.content, this.prefs).commit();
        } catch (Exception e) {
            CryptoUtils.logError("error! " + e.toString());
        }
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the action bar's home/up item is handled here, and it closes the screen. Other
        // items go to the superclass.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    public void showAudioTestResult() {
        // Opens capture with the stored audio source index (default 0), the sample rate from
        // audioSampleRates (default index 3, giving 44100), the stored chnnnnlz value plus one (so
        // the default 0 passes 1), and the audio_agc flag. A stored index outside either array
        // throws ArrayIndexOutOfBoundsException.
        int open = AudioCapture.open(AudioCapture.SUPPORTED_SOURCES[getIntFromString(this.settingsActivity, "audio_source", 0)], audioSampleRates[getIntFromString(this.settingsActivity, "audio_sample_rate", 3)], getIntFromString(this.settingsActivity, "chnnnnlz", 0) + 1, getBoolPref(this.settingsActivity, "audio_agc", false));
        StringBuilder sb = new StringBuilder();
        // A result of 0 counts as a pass. Any other value fails, and only AudioCapture.NO_AGC gets
        // the AGC hint instead of the generic suggestion.
        if (open == 0) {
            sb.append(this.settingsActivity.getString(R.string.test_pass));
        } else {
            sb.append(this.settingsActivity.getString(R.string.test_fail));
            sb.append(" - ");
            if (open == AudioCapture.NO_AGC) {
                sb.append(this.settingsActivity.getString(R.string.audio_agc));
            } else {
                sb.append(this.settingsActivity.getString(R.string.try_other_inputs));
            }
        }
        this.dialogHelper.showInfoDialog(R.string.app_name, 0, sb.toString(), null);
    }
}
