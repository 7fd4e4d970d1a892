// Stand-in for the Google Mobile Ads SDK: shared parts (main-thread delivery, fill switch, placeholder view); nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class StandInAds {
    /** Test hook: when true every load answers "no fill". */
    public static volatile boolean noFill = false;

    private StandInAds() {}

    static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Must be called on the main UI thread.");
    }

    /** Posts a load result on the main looper: failure for a blank unit id or when noFill is set. */
    public static void deliver(String adUnitId, Runnable loaded, AdListener listener, AdLoadCallback<?> callback) {
        requireMainThread();
        boolean fill = adUnitId != null && !adUnitId.trim().isEmpty() && !noFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                loaded.run();
                if (listener != null) listener.onAdLoaded();
            } else {
                LoadAdError error = new LoadAdError(3, "No fill.");
                if (listener != null) listener.onAdFailedToLoad(error);
                if (callback != null) callback.onAdFailedToLoad(error);
            }
        });
    }

    static TextView placeholder(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.rgb(255, 236, 179));
        return view;
    }
}
