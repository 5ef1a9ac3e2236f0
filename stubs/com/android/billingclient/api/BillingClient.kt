// Stand-in for the Play Billing client (SkuDetails-era API): there is no Play Store here, so the
// store answers unpaid. Only a test's own call to setOwnedSkus puts purchases in the store.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val mainHandler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
    }

    object SkuType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        mainHandler.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        val details = params.skus.map { SkuDetails(it, params.type) }
        mainHandler.post { responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /**
     * No purchase sheet opens, unlike the library: an SKU the store does not own is answered
     * USER_CANCELED and an owned one OK, both posted to the main looper.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = owned[params.skuDetails.sku]
        mainHandler.post {
            if (purchase == null) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        owned.values.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        responseListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    /**
     * skuType is ignored and every owned purchase is returned, whereas the library returns only
     * purchases of the asked type.
     */
    fun queryPurchasesAsync(skuType: String, responseListener: PurchasesResponseListener) {
        val purchases = owned.values.toList()
        mainHandler.post { responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases) }
    }

    companion object {
        private val owned = LinkedHashMap<String, Purchase>()

        fun newBuilder(context: Context) = Builder()

        /** Test-only: the store then holds a purchased, unacknowledged subscription for each SKU. */
        fun setOwnedSkus(vararg skus: String): List<Purchase> {
            owned.clear()
            skus.forEach { owned[it] = Purchase(it) }
            return owned.values.toList()
        }
    }
}
