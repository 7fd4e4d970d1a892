// Stand-in for the Play Billing library: a purchased subscription; only a test makes one (see BillingClient.testPurchase).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {}
    }

    private final String sku;
    private final String purchaseToken;
    volatile boolean acknowledged;

    public Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() { return purchaseToken; }

    /**
     * Always PURCHASED here; Play Billing also reports pending and unspecified states.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public boolean isAcknowledged() { return acknowledged; }

    public List<String> getSkus() { return Collections.singletonList(sku); }

    @Override
    public String toString() { return "Purchase(" + sku + ", acknowledged=" + acknowledged + ")"; }
}
