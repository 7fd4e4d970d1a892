// Stand-in for the Google Mobile Ads SDK: base of the full-screen formats; shows a placeholder screen over the activity
// a moment after show(), that closes on a tap or after AD_MILLIS (a rewarded ad grants its reward only when it runs to the end).
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    public static final long AD_MILLIS = 5000;
    static final long OPEN_MILLIS = 300;
    private FullScreenContentCallback callback;

    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) { show(activity, null); }

    /** As the SDK's ad activity does, the ad's screen comes up a moment after show(). */
    protected void show(Activity activity, Runnable onCompleted) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> present(activity, onCompleted), OPEN_MILLIS);
    }

    private void present(Activity activity, Runnable onCompleted) {
        FullScreenContentCallback cb = callback;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        android.view.View screen = StandInAds.placeholder(activity, "Advertisement");
        screen.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(screen);
        dialog.setOnDismissListener(d -> { if (cb != null) cb.onAdDismissedFullScreenContent(); });
        try {
            dialog.show();
        } catch (RuntimeException e) {
            if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(0, e.toString()));
            return;
        }
        if (cb != null) cb.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!dialog.isShowing()) return;
            if (onCompleted != null) onCompleted.run();
            dialog.dismiss();
        }, AD_MILLIS);
    }
}
