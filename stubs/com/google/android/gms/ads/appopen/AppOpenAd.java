// Stand-in for the Google Mobile Ads SDK: an app-open ad, loaded on the main looper, shown as a placeholder screen.
package com.google.android.gms.ads.appopen;

import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.StandInAds;

public class AppOpenAd extends FullScreenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}

    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        StandInAds.deliver(adUnitId, () -> callback.onAdLoaded(new AppOpenAd()), null, callback);
    }
}
