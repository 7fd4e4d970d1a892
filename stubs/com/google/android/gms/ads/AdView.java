// Stand-in for the Google Mobile Ads SDK: a banner view; a load shows a placeholder banner after the listener's onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) { super(context); }

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public String getAdUnitId() { return adUnitId; }

    /** A view inflated from a layout has no unit id set in code; it loads as a filled unit. */
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        StandInAds.deliver(adUnitId == null ? "layout" : adUnitId, () -> {
            removeAllViews();
            int height = adSize == null ? ViewGroup.LayoutParams.MATCH_PARENT : adSize.getHeightInPixels(getContext());
            addView(StandInAds.placeholder(getContext(), "Ad"), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }, adListener, null);
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
    }
}
