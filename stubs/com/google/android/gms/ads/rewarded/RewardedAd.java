// Stand-in for the Google Mobile Ads SDK: a rewarded ad; the reward is granted when the placeholder screen runs to its end.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInAds;

public class RewardedAd extends FullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        StandInAds.deliver(adUnitId, () -> callback.onAdLoaded(new RewardedAd()), null, callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        show(activity, () -> listener.onUserEarnedReward(new RewardItem()));
    }
}
