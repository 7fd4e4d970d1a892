// Stand-in for the Google Mobile Ads SDK: Ad Manager request; it carries the network extras it was built with (nothing is fetched).
package com.google.android.gms.ads.admanager;

import android.os.Bundle;
import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {
    public static class Builder extends AdRequest.Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            this.extras.put(adapter, extras);
            return this;
        }

        @Override
        public AdManagerAdRequest build() {
            AdManagerAdRequest request = new AdManagerAdRequest();
            request.extras.putAll(extras);
            return request;
        }
    }
}
