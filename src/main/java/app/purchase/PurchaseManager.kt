/*
 * Tracks whether the user holds the app's Google Play subscription and publishes the answer
 * through LiveData. initialize stores the context weakly, the scope and the subscription id, then
 * either builds and connects a BillingClient or re-queries purchases on the one it already has. A
 * successful connection queries product details, then purchases. The results reach handlePurchases
 * through either listener callback. An unacknowledged purchase's token goes to BackendUpdater, and
 * its onTokenReceived or onTokenMissing callback leads to the Play acknowledgement and the premium
 * flag. The initializing and checkingPurchases flags keep these steps from overlapping, and clear
 * tears the client down so the next initialize starts fresh.
 */
package app.purchase

import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import app.backend.BackendUpdater
import billing.acknowledgePurchase
import billing.querySkuDetails
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.seldefen.haitiradios.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * One instance serves as the billing client's purchases listener, the purchase-query callback and
 * BackendUpdater's token listener, so every asynchronous result comes back into this object's
 * shared state.
 */
class PurchaseManager : PurchasesResponseListener, PurchasesUpdatedListener, BackendUpdater.TokenListener {
    /**
     * Null means no answer yet. It is changed only through setPremium, which uses postValue so
     * background coroutines and billing callbacks can update it.
     */
    val premiumState = MutableLiveData<Boolean?>(null)
    /**
     * Goes true for about two seconds while perks are being removed, then false again. clearPerks
     * also reads it to avoid clearing twice.
     */
    val perksState = MutableLiveData<Boolean>(false)

    private var billingClient: BillingClient? = null
    private var scope: CoroutineScope? = null
    /**
     * Set by initialize and cleared when a purchase result arrives, when the service disconnects
     * or by clear. initialize only proceeds when both this and checkingPurchases are false.
     */
    private var initializing: Boolean = false
    /**
     * True while a purchase result is being processed. Each exit path of that processing,
     * including the token callbacks, resets it.
     */
    private var checkingPurchases: Boolean = false
    /**
     * Allows one automatic re-initialize after a disconnect. A successful setup resets it.
     */
    private var retried: Boolean = false
    private var retryTimer: CountDownTimer? = null
    /**
     * Set by an empty purchase list and reset by a non-empty one. The delayed clearPerks check
     * reads it ten seconds later.
     */
    private var noPurchasesDetected = false
    /**
     * Subscription product id, read once from resources in initialize. It stays empty until then.
     */
    private var skuType: String = ""
    /**
     * Filled by querySkuDetails. While it is empty, launchPurchaseFlow restarts setup instead of
     * showing the purchase screen.
     */
    private var skuDetailsList: MutableList<SkuDetails> = mutableListOf()
    /**
     * Weak so the singleton does not keep an activity alive. get() may return null once the
     * context is collected.
     */
    private var contextRef: WeakReference<Context?> = WeakReference(null)

    companion object {
        @Volatile
        private var INSTANCE: PurchaseManager? = null
        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from each creating one.
        fun getInstance(): PurchaseManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PurchaseManager().also { INSTANCE = it }
            }
        }
    }

    /**
     * Shared handler for both listener callbacks. A result that arrives while another is still
     * being processed is dropped.
     */
    private fun handlePurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A purchase result has arrived, so the token retry timer and the init-in-progress flag
        // are no longer needed.
        retryTimer?.cancel();
        initializing = false
        if (checkingPurchases) {
            Timber.d("Timber: InAppPurchasing: already checking purchases, returning")
            // Frees the flag after two seconds so a result that never finishes cannot block
            // initialize forever.
            Handler(Looper.getMainLooper()).postDelayed({ checkingPurchases = false }, 2000)
            return
        }
        checkingPurchases = true
        if (purchases == null) {
            Timber.d("Timber: InAppPurchasing: purchases are null, returning")
            checkingPurchases = false
            return
        } else if (purchases.isEmpty()) {
            noPurchasesDetected = true
            Timber.d("Timber: InAppPurchasing: no purchases detected")
            checkingPurchases = false
            try {
                // Remove the perks only if still no purchase has shown up after the delay
                Handler(Looper.getMainLooper()).postDelayed({
                    if (noPurchasesDetected) clearPerks()
                }, 10000)
            } catch (_: Exception) {}
            return
        }
        noPurchasesDetected = false

        Timber.d("Timber: InAppPurchasing: handling purchase response")
        // Zero is BillingResponseCode.OK.
        if (billingResult.responseCode != 0) {
            Timber.d("Timber: InAppPurchasing: error in billing response code: %s", billingResult.responseCode)
            checkingPurchases = false
            return
        }
        acknowledgePurchases(purchases)
    }

    /**
     * The client is stored before connecting, so a later initialize reuses it instead of building
     * another. Setup completes asynchronously in the listener below.
     */
    private suspend fun initBillingClient(coroutineScope: CoroutineScope, context: Context) {
        Timber.d("Timber: InAppPurchasing: initiating billing client")
        val newBillingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        billingClient = newBillingClient
        newBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                // Only an OK setup continues. It re-arms the retry and starts the details query,
                // which in turn starts the purchase query.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Timber.d("Timber: InAppPurchasing: billing client initiated")
                    retried = false
                    coroutineScope.launch {
                        withContext(Dispatchers.Default) {
                            querySkuDetails(newBillingClient)
                        }
                    }
                }
            }

            // Clearing initializing lets initialize get past its guard. After the first
            // disconnect, retried is true, so a second disconnect without a successful setup in
            // between does not retry. Because billingClient is still set, the retry re-queries
            // purchases on the existing client.
            override fun onBillingServiceDisconnected() {
                Timber.d("Timber: InAppPurchasing: billing client disconnected")
                initializing = false
                if (!retried) {
                    Timber.d("Timber: InAppPurchasing: retrying to initialize after failure")
                    initialize(context, coroutineScope)
                }
                Timber.d("Timber: InAppPurchasing: setting retried to true")
                retried = true
            }
        })
    }

    /**
     * Does not acknowledge with Play directly. It hands the token to BackendUpdater with this
     * object as listener, and the Play acknowledgement happens in acknowledgeToken once
     * onTokenReceived fires.
     */
    private fun acknowledgePurchase(context: Context, purchase: Purchase) {
        Timber.d("Timber: InAppPurchasing: scope was null, trying to acknowledge on main thread")
        BackendUpdater().insertPurchaseToken(scope, context, purchase.purchaseToken, this)
    }

    /**
     * Purchases are checked in order. A purchase that is not yet PURCHASED, is already
     * acknowledged or cannot be sent because the context is gone sets the outcome and ends the
     * method. Only a purchase sent to the backend moves on to the next one, and checkingPurchases
     * then stays true until a token callback clears it.
     */
    private fun acknowledgePurchases(purchases: List<Purchase>) {
        Timber.d("Timber: InAppPurchasing: billing reponse was OK, trying to acknowledge detected purchases: %s", purchases)
        for (purchase in purchases) {
            Timber.d("Timber: InAppPurchasing: trying to ack: %s", purchase)
            // Pending or otherwise incomplete purchases do not grant premium.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                Timber.d("Timber: InAppPurchasing: purchase status is not yet purchased")
                setPremium(false)
            } else {
                Timber.d("Timber: InAppPurchasing: purchase state is: %s", purchase.purchaseState)
                if (!purchase.isAcknowledged) {
                    Timber.d("Timber: InAppPurchasing: purchase not acknowledged")
                    val context = contextRef.get()
                    if (context != null) {
                        Timber.d("Timber: InAppPurchasing: context is not null")
                        acknowledgePurchase(context, purchase)
                        continue
                    }
                    Timber.d("Timber: InAppPurchasing: could not acknowledge purchase, context is null")
                } else {
                    // Already acknowledged means the subscription is active, so premium is granted
                    // without contacting the backend.
                    Timber.d("Timber: InAppPurchasing: purchase already acknowledged: %s", purchase.skus[0].toString())
                    setPremium(true)
                }
            }
            checkingPurchases = false
            return
        }
    }

    /**
     * The answer arrives in onQueryPurchasesResponse.
     */
    private fun queryPurchasesAsync(client: BillingClient) {
        Timber.d("Timber: InAppPurchasing: querying purchases async")
        client.queryPurchasesAsync("subs", this)
    }

    /**
     * Asks only for the single subscription id held in skuType. Purchases are queried only after
     * the details call returns.
     */
    private suspend fun querySkuDetails(client: BillingClient) {
        Timber.d("Timber: InAppPurchasing: querying sku details")

        val skuList = ArrayList<String>().apply {
            add(skuType)
        }
        val params = SkuDetailsParams.newBuilder().apply {
            setSkusList(skuList)
            setType("subs")
        }
        withContext(Dispatchers.Default) {
            val skuDetailsResult = client.querySkuDetails(params.build())
            skuDetailsResult.skuDetailsList?.forEach { skuDetailsList.add(it) }
            Timber.d("Timber: InAppPurchasing: Sku details queried: %s", skuDetailsResult.skuDetailsList.toString())
            Timber.d("Timber: InAppPurchasing: trying to query async purchase")
            queryPurchasesAsync(client)
        }
    }

    /**
     * perksState acts as a guard. A second call within the two-second pulse only logs, so premium
     * is revoked once per pulse.
     */
    private fun clearPerks() {
        if (perksState.value != true) {
            Timber.d("Timber: InAppPurchasing: no purchases detected!!! Removing premium perks")
            setPremium(false)
            perksState.postValue(true)

            try {
                Handler(Looper.getMainLooper()).postDelayed({
                    perksState.postValue(false)
                }, 2000)
            } catch (_: Exception) {
            }
        } else {
            Timber.d("Timber: InAppPurchasing: already clearing perks, not doing it again")
        }
    }

    /**
     * Needs the scope and client set up by initialize. Both early exits clear checkingPurchases so
     * a later initialize is not blocked.
     */
    private fun acknowledgeToken(token: String?) {
        val currentScope = scope
        val client = billingClient
        if (currentScope == null || client == null) {
            Timber.d("Timber: InAppPurchasing: cannot acknowledge, empty scope or billing client")
            checkingPurchases = false
            return
        } else if (token == null) {
            Timber.d("Timber: InAppPurchasing: no to token found to acknowledge")
            checkingPurchases = false
            return
        }
        Timber.d("Timber: InAppPurchasing: purchase not yet acknowledged, trying acknowledge token: %s", token)
        val acknowledgePurchaseParams = AcknowledgePurchaseParams
            .newBuilder()
            .setPurchaseToken(token)
        currentScope.launch {
            withContext(Dispatchers.Default) {
                val ackPurchaseResult = client.acknowledgePurchase(acknowledgePurchaseParams.build())
                Timber.d("Timber: InAppPurchasing: executed acknowledgement, response code is %s", ackPurchaseResult.responseCode)
                Timber.d("Timber: InAppPurchasing: enabling premium user as purchase is now acknowledged")
                // ITEM_ALREADY_OWNED counts as success just like OK. Any other code sets premium
                // to false.
                val isPremium = ackPurchaseResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ||
                        ackPurchaseResult.responseCode == BillingClient.BillingResponseCode.OK
                setPremium(isPremium)
                // The acknowledgement is done, so any pending token retry is stopped.
                retryTimer?.cancel()
                checkingPurchases = false
                // The toast needs a live context and the main thread, so it is skipped if the
                // context has been collected.
                val context = contextRef.get() ?: return@withContext
                if (isPremium) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            R.string.thanks_for_subscribing,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Posts only on a change. The comparison uses the value last applied on the main thread, not
     * values that are still queued.
     */
    private fun setPremium(isPremium: Boolean) {
        if (premiumState.value != isPremium) {
            Timber.d("Timber: InAppPurchasing: updating purchase state, was: %s, now updating to: %s", premiumState.value, isPremium)
            premiumState.postValue(isPremium)
        }
    }

    // EXPOSED FUNCTIONS
    fun launchPurchaseFlow(activity: Activity, coroutineScope: CoroutineScope): Boolean {
        // Without product details the flow cannot be built. It starts a new client setup, which
        // loads details, and returns false so the caller knows nothing was shown.
        if (skuDetailsList.isEmpty()) {
            Timber.d("Timber: InAppPurchasing: no sku details found, stopping purchase flow")
            coroutineScope.launch {
                withContext(Dispatchers.Default) {
                    initBillingClient(coroutineScope, activity);
                }
            }
            return false;
        }
        // The first entry is the default. When a second entry exists, it is passed to
        // setSkuDetails after the first.
        val skuDetails = skuDetailsList[0]
        val purchaseParamsBuilder = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
        if (skuDetailsList.size > 1) {
            val offerDetails = skuDetailsList[1]
            if (offerDetails != null) {
                purchaseParamsBuilder.setSkuDetails(offerDetails)
            }
        }
        // The launch response code is only logged. True means details were available, not that the
        // flow opened.
        val responseCode = billingClient?.launchBillingFlow(activity, purchaseParamsBuilder.build())
        Timber.d("Timber: InAppPurchasing: Done launching start purchase flow, reponse code is: %s", responseCode?.responseCode)
        return true
    }

    // CALLBACKS FROM THE PURCHASE LISTENERS
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        // Result of queryPurchasesAsync, started after setup or by initialize on an existing
        // client.
        Timber.d("Timber: InAppPurchasing: query purchase response")
        handlePurchases(billingResult, purchases)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Purchases may be null here, which handlePurchases treats as nothing to do.
        Timber.d("Timber: InAppPurchasing: purchases updated response")
        handlePurchases(billingResult, purchases)
    }

    override fun onTokenReceived(token: String) {
        // The backend accepted the token, so the purchase can now be acknowledged with Play.
        acknowledgeToken(token)
    }

    override fun onTokenMissing(token: String?) {
        // Premium is revoked right away while retries run.
        Timber.d("Timber: InAppPurchasing: token error")
        setPremium(false)

        // Created on the main looper because CountDownTimer posts its ticks through a handler on
        // the creating thread. It ticks every 5 s for 300 s, about 60 ticks, unless
        // handlePurchases or acknowledgeToken cancels it.
        Handler(Looper.getMainLooper()).post {
            retryTimer = object : CountDownTimer(300000, 5000) {
                override fun onFinish() {}

                override fun onTick(millisUntilFinished: Long) {
                    Timber.d("Timber: InAppPurchasing: token error encountered; retrying to acknowledge token: %s", token)
                    acknowledgeToken(null)
                }
            }
            retryTimer!!.start()
        }
    }

    /**
     * Context, skuType and scope are set before the coroutine starts because later callbacks read
     * them. If a client already exists, only purchases are re-queried.
     */
    fun initialize(context: Context, coroutineScope: CoroutineScope) {
        if (!initializing && !checkingPurchases) {
            contextRef = WeakReference(context);
            initializing = true
            Timber.d("Timber: InAppPurchasing: initializing")
            if (skuType.isEmpty()) {
                Timber.d("Timber: InAppPurchasing: setting sku type")
                skuType = context.getString(R.string.subscription_name)
            }
            Timber.d("Timber: InAppPurchasing: setting scope")
            scope = coroutineScope
            coroutineScope.launch {
                withContext(Dispatchers.Default) {
                    var client = billingClient;
                    if (client == null) {
                        initBillingClient(coroutineScope, context);
                    } else {
                        Timber.d("Timber: InAppPurchasing: trying to query async purchase")
                        queryPurchasesAsync(client)
                    }
                }
            }
        } else {
            Timber.d("Timber: InAppPurchasing: not initializing, already fetching or checking purchases")
        }
    }

    /**
     * Ends the connection and drops the client so the next initialize builds a new one.
     * premiumState, skuDetailsList, skuType and retried keep their values.
     */
    fun clear() {
        Timber.d("Timber: InAppPurchasing: clearing")
        contextRef.clear()
        billingClient?.endConnection()
        retryTimer?.cancel();
        billingClient = null
        initializing = false
        checkingPurchases = false
    }
}
