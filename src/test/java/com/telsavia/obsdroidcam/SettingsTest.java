package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;

import android.preference.ListPreference;
import android.preference.Preference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void opensWithSummaries() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListPreference rate = (ListPreference) s.prefs.findPreference("audio_sample_rate");
        assertEquals("44100 Hz", rate.getSummary().toString());
        Preference p = s.prefs.findPreference("phone_name");
        assertFalse(p.isEnabled());
    }
}
