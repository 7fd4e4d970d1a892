// Stand-in for Google's User Messaging Platform: entry points; the form loads on the main looper when it is available.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure) {
        ConsentInformation info = getConsentInformation(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (info.isConsentFormAvailable()) success.onConsentFormLoadSuccess(new ConsentForm(info));
            else failure.onConsentFormLoadFailure(new FormError("No form available."));
        });
    }
}
