// Stand-in for the Google Mobile Ads SDK: an Ad Manager interstitial, loaded on the main looper, shown as a placeholder screen.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.StandInAds;

public class AdManagerInterstitialAd extends FullScreenAd {
    public static void load(Context context, String adUnitId, AdManagerAdRequest request, AdManagerInterstitialAdLoadCallback callback) {
        StandInAds.deliver(adUnitId, () -> callback.onAdLoaded(new AdManagerInterstitialAd()), null, callback);
    }
}
