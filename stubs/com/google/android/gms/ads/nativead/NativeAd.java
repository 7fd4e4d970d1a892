// Stand-in for the Google Mobile Ads SDK: a native ad with a placeholder headline, call to action and icon.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class NativeAd {
    public String getHeadline() { return "Sponsored station"; }

    public String getCallToAction() { return "Open"; }

    public Image getIcon() { return new Image(); }

    public void destroy() {}

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public static class Image {
        public Drawable getDrawable() { return new ColorDrawable(Color.rgb(255, 160, 0)); }
    }
}
