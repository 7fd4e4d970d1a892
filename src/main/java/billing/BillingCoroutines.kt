/*
 * Turns two callback-based BillingClient calls into suspend functions. Each call creates a
 * CompletableDeferred, starts the async request with a listener that completes it, and suspends on
 * await until the listener fires. Cancelling the coroutine ends the wait, but if the listener
 * never fires, the caller stays suspended. The SKU query packs the billing result and its possibly
 * null list into one SkuDetailsResult.
 */
package billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlinx.coroutines.CompletableDeferred

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val deferred = CompletableDeferred<BillingResult>()
    acknowledgePurchase(params, AcknowledgePurchaseResponseListener { billingResult ->
        deferred.complete(billingResult)
    })
    return deferred.await()
}

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
    val deferred = CompletableDeferred<SkuDetailsResult>()
    querySkuDetailsAsync(params, SkuDetailsResponseListener { billingResult, skuDetailsList ->
        val skuDetailsResult = SkuDetailsResult(billingResult, skuDetailsList)
        deferred.complete(skuDetailsResult)
    })
    return deferred.await()
}
