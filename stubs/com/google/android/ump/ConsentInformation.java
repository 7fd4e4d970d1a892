// Stand-in for Google's User Messaging Platform: consent state, kept in the app's preferences; consent is
// required only where the device locale's country is in the EEA, the UK or Switzerland.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {}
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final List<String> EUROPE = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS",
            "LI", "NO", "GB", "CH");
    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        String country = activity.getResources().getConfiguration().getLocales().get(0).getCountry();
        int status = EUROPE.contains(country) ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        if (getConsentStatus() != ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED) setStatus(status);
        new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() { return prefs.getInt("status", ConsentStatus.UNKNOWN); }

    public boolean isConsentFormAvailable() { return getConsentStatus() != ConsentStatus.NOT_REQUIRED; }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
    }

    void setStatus(int status) { prefs.edit().putInt("status", status).apply(); }
}
