// Stand-in for Google's User Messaging Platform: the consent form, a dialog whose two answers both record consent as obtained.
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
                .setPositiveButton("Consent", (d, w) -> info.setStatus(ConsentInformation.ConsentStatus.OBTAINED))
                .setNegativeButton("Do not consent", (d, w) -> info.setStatus(ConsentInformation.ConsentStatus.OBTAINED))
                .setCancelable(false)
                .setOnDismissListener(d -> listener.onConsentFormDismissed(null))
                .show();
    }
}
