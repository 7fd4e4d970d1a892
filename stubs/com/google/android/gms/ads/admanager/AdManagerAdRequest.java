// Stand-in for the Google Mobile Ads SDK: Ad Manager request; network extras are accepted and unused (nothing is fetched).
package com.google.android.gms.ads.admanager;

import android.os.Bundle;
import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {
    public static class Builder extends AdRequest.Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) { return this; }

        @Override
        public AdManagerAdRequest build() { return new AdManagerAdRequest(); }
    }
}
