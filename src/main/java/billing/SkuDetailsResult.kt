package billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails

/**
 * Holds the result of a SkuDetails query, used to turn
 * SkuDetailsResponseListener into a suspend call.
 */

data class SkuDetailsResult(
    val billingResult: BillingResult,
    val skuDetailsList: List<SkuDetails>?
)
