// Stand-in for the Google Mobile Ads SDK: callbacks of a full-screen ad (shown, dismissed, failed to show).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
