/*
 * Settings preference screen for the Settings activity. onAttach stores the host, so onCreate can
 * give its shared click listener to the action and toggle entries. onCreate then inflates the XML,
 * fills empty summaries, hides two entries and locks a fixed key list when ringerEnabled is false.
 * While resumed, it reacts to shared-preference changes by refreshing that entry's summary and
 * keeping vq2 enabled only while adv_video is unchecked.
 */
package com.telsavia.obsdroidcam;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Keys that onCreate disables and marks with a lock icon when ringerEnabled is false.
	 */
	public String[] preferenceKeys = new String[] 
			{"phone_name", "set_ringer", "save_cam_params", "bg_restarts", "audio_sample_rate", "audio_rate", "chnnnnlz"};
	/**
	 * Read once, in onCreate, so a change only affects the lock state if it is made before
	 * onCreate runs.
	 */
	public boolean ringerEnabled = true;
	public Settings settingsActivity;
    public CheckBoxPreference ringerPreference;
    public CheckBoxPreference bboo55Preference;
    public CheckBoxPreference bgStreamPreference;
    public Preference vq2Preference;
    public boolean dirty = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate, so settingsActivity is set by the time its listener is
		// wired below. A host that is not Settings throws ClassCastException here.
		settingsActivity = (Settings) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_layout);
		PreferenceScreen root = getPreferenceScreen();
		PreferenceScreen powerScreen = (PreferenceScreen) findPreference("power_screen");
		PreferenceScreen otherScreen = (PreferenceScreen) findPreference("other_prefs");
		
        CheckBoxPreference adv_video = (CheckBoxPreference) findPreference("adv_video");
        vq2Preference = findPreference("vq2");
        // vq2 is usable only while adv_video is unchecked. onSharedPreferenceChanged keeps this in
        // sync afterwards.
        vq2Preference.setEnabled(!adv_video.isChecked());

        bboo55Preference = (CheckBoxPreference) findPreference("bboo55");
        bboo55Preference.setOnPreferenceClickListener(settingsActivity.preferenceClickListener);

        ringerPreference = (CheckBoxPreference) findPreference("set_ringer");
        ringerPreference.setOnPreferenceClickListener(settingsActivity.preferenceClickListener);
        bgStreamPreference = (CheckBoxPreference) findPreference("bg_stream");
        bgStreamPreference.setOnPreferenceClickListener(settingsActivity.preferenceClickListener);
		
		Preference premiumPreference = findPreference("get_pro");
		premiumPreference.setOnPreferenceClickListener(settingsActivity.preferenceClickListener);
		Preference manageConsentPreference = findPreference("manage_consent");
		manageConsentPreference.setOnPreferenceClickListener(settingsActivity.preferenceClickListener);
		
		// With readAgain false, XML defaults are written only on the first run and never overwrite
		// saved values.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.settings_layout, false);
		updateSummaries(root);
		
		boolean ringerEnabled = this.ringerEnabled;
		
		// These two entries get their listener first and are then removed, so they are not shown
		// on the screen.
		root.removePreference(premiumPreference);
		otherScreen.removePreference(manageConsentPreference);
		
		// Locked options are disabled and marked with a lock icon
		for (String key : preferenceKeys) {
			Preference p = findPreference(key);
			p.setEnabled(ringerEnabled);
			if (!ringerEnabled) {
				p.setIcon(R.drawable.ic_lock_opt);
			}
		}
		
		Preference cameraProbeLink = findPreference("camera_probe_link");
		cameraProbeLink.setOnPreferenceClickListener(settingsActivity.preferenceClickListener);
		
		Preference audioTestPreference = findPreference("audio_test");
		audioTestPreference.setOnPreferenceClickListener(settingsActivity.preferenceClickListener);
		
		Preference resetPreference = findPreference("reset_app");
		resetPreference.setOnPreferenceClickListener(settingsActivity.preferenceClickListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so preference changes are handled only while
		// the fragment is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
	    if (preference instanceof PreferenceScreen) {
			// A nested PreferenceScreen opens its own dialog, whose list would otherwise miss the
			// adjustment that onViewCreated applies to the main view.
			Dialog dialog = ((PreferenceScreen) preference).getDialog();
			if (dialog != null) {
				ViewUtil.adjustView(dialog.findViewById(android.R.id.list));
			}
	    }
		
	    return super.onPreferenceTreeClick(preferenceScreen, preference);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The changed key may not be shown on this screen; updateSummary ignores the resulting
		// null.
		Preference pref = findPreference(key);
		updateSummary(pref);
		
		if (key.equals("adv_video")) {
			boolean enabled = !((CheckBoxPreference) pref).isChecked();
			vq2Preference.setEnabled(enabled);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtil.adjustView(view);
	}
	
	public void updateSummaries(Preference p) {
		// Walks groups recursively, so preferences inside nested screens and categories get
		// summaries too.
		if (p instanceof PreferenceGroup) {
			PreferenceGroup pGroup = (PreferenceGroup) p;
			for (int i = 0; i < pGroup.getPreferenceCount(); i++) {
				updateSummaries(pGroup.getPreference(i));
			}
		} else {
			// A non-empty summary from the XML is kept; only missing or empty ones are filled from
			// the current value.
			if (p.getSummary() != null && p.getSummary().length() != 0) {
				return;
			}
			
			updateSummary(p);
		}
	}
	
	public void updateSummary(Preference p) {
		if (p == null) {
			return;
		}
		
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			// ListPreference passes its summary through String.format with the entry, so a literal
			// % must be doubled. For example, an entry "50%" is stored as "50%%" and displays as
			// "50%".
			String format = listPref.getEntry().toString().replace("%", "%%");
			p.setSummary(format);
		} else if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			// Shows the current text, which is null until a value has been saved or defaulted.
			p.setSummary(editTextPref.getText());
		}
	}
}
