// Stand-in for the Google Mobile Ads SDK: banner sizes in dp (smart 50 dp high; anchored adaptive from the width).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A width of 0 or less gives a size of height 0. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, width <= 0 ? 0 : Math.max(50, Math.min(90, width * 15 / 100)));
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
