// Stand-in for Google's User Messaging Platform: the consent form, a dialog whose two answers both record consent as obtained,
// and the purpose consents (all given or none) under the IAB TCF key in the default preferences.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation info;

    ConsentForm(ConsentInformation info) { this.info = info; }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Privacy choices")
                .setMessage("Allow personalised ads and data processing?")
                .setPositiveButton("Consent", (d, w) -> answer(activity, "11111111111"))
                .setNegativeButton("Do not consent", (d, w) -> answer(activity, "00000000000"))
                .setCancelable(false)
                .setOnDismissListener(d -> listener.onConsentFormDismissed(null))
                .show();
    }

    /** Records the answer as the SDK does: consent obtained, and one digit per TCF purpose in the default preferences. */
    private void answer(Activity activity, String purposeConsents) {
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE)
                .edit().putString("IABTCF_PurposeConsents", purposeConsents).apply();
        info.setStatus(ConsentInformation.ConsentStatus.OBTAINED);
    }
}
