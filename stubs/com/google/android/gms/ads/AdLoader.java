// Stand-in for the Google Mobile Ads SDK: native ad loader; a load hands a placeholder NativeAd on, then calls onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) { this.builder = builder; }

    public void loadAd(AdRequest request) {
        Builder b = builder;
        StandInAds.deliver(b.adUnitId, () -> {
            if (b.nativeListener != null) b.nativeListener.onNativeAdLoaded(new NativeAd());
        }, b.listener, null);
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Options are ignored here; the SDK applies them to the native ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public AdLoader build() { return new AdLoader(this); }
    }
}
