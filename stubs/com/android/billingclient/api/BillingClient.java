// Stand-in for the Play Billing library: connects at once and answers unpaid (no purchases; the purchase flow
// answers USER_CANCELED). Only a test sets a purchase, through testPurchase. Callbacks come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {}
    }

    /** Test hook: the purchase the store holds; null (the default) means unpaid. */
    public static volatile Purchase testPurchase;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static List<Purchase> purchases() {
        Purchase p = testPurchase;
        return p == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(p));
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Empty here; Play Billing ends its connection to the store service.
     */
    public void endConnection() {}

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> details = new ArrayList<>();
        // Every requested SKU gets details here, known or not; Play Billing returns only what the
        // store holds.
        for (String sku : params.skus) details.add(new SkuDetails(sku));
        post(() -> l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
        post(() -> l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases()));
    }

    /** The flow "opens" (OK); the store then answers with the test purchase, or USER_CANCELED without one. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = purchases();
        post(() -> listener.onPurchasesUpdated(new BillingResult(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK),
                bought.isEmpty() ? null : bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        Purchase p = testPurchase;
        boolean known = p != null && p.getPurchaseToken().equals(params.purchaseToken);
        if (known) p.acknowledged = true;
        post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(known ? BillingResponseCode.OK : BillingResponseCode.DEVELOPER_ERROR)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() { return this; }

        /**
         * Builds without a listener or enablePendingPurchases; Play Billing throws
         * IllegalArgumentException for either.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }
}
