package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stand-in for the User Messaging Platform's consent information (not had here). It answers
 * from the IABTCF_* preferences, which the real platform writes: consent is not required when
 * IABTCF_gdprApplies is 0 or absent, obtained once IABTCF_PurposeConsents is set, else required.
 */
public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0, NOT_REQUIRED = 1, REQUIRED = 2, OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        // Reports success at once, ignoring its arguments and contacting no server, unlike UMP.
        success.onConsentInfoUpdateSuccess();
    }

    private boolean gdprApplies() {
        return prefs.getInt("IABTCF_gdprApplies", 0) != 0;
    }

    public int getConsentStatus() {
        if (!gdprApplies())
            return ConsentStatus.NOT_REQUIRED;
        return prefs.getString("IABTCF_PurposeConsents", "").isEmpty() ? ConsentStatus.REQUIRED : ConsentStatus.OBTAINED;
    }

    public boolean canRequestAds() {
        return getConsentStatus() != ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return gdprApplies();
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return gdprApplies() ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
