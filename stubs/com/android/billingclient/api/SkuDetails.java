// Stand-in for the Play Billing library: details of a subscription SKU.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) { this.sku = sku; }

    @Override
    public String toString() { return "SkuDetails(" + sku + ")"; }
}
