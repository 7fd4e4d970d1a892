// Stand-in for the Google Mobile Ads SDK: an ad request; it carries the network extras it was built with (nothing is fetched).
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    protected final Map<Class<?>, Bundle> extras = new HashMap<>();

    public Bundle getNetworkExtrasBundle(Class<?> adapter) { return extras.get(adapter); }

    public static class Builder {
        protected final Map<Class<?>, Bundle> extras = new HashMap<>();

        public AdRequest build() {
            AdRequest request = new AdRequest();
            request.extras.putAll(extras);
            return request;
        }
    }
}
