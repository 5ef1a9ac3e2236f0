/*
 * Google Play Billing helpers for the two subscription products. A purchase flow is launched from
 * SkuDetails the caller already holds, and its outcome arrives through the client's purchases
 * listener, not here. queryPurchasesAsync restores owned subscriptions into ShareHelper's STATUS
 * and IS_FREE values. isSignatureValid checks a purchase's JSON against its signature. The billing
 * client must be connected before these calls.
 */
package com.ixvator.finddirection.helper

import android.app.Activity
import android.content.Context
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * The two subscriptions and the billing calls the paywalls share.
 */
class SubHelper {
    companion object {
        /**
         * Play product ids. queryPurchasesAsync matches purchases against them exactly.
         */
        const val KEY_FREE = "find_direction_free_trial"
        const val KEY_PAID = "find_direction_premium"

        // Index 0 is the free trial, index 1 the paid subscription.
        val SUBSRIPTION_SKUS = listOf(KEY_FREE, KEY_PAID)

        // The app's base64 Play public key. It is not in the code, so no signature verifies.
        private const val BASE_64_ENCODED_PUBLIC_KEY = ""

        fun launchBillingFlow(billingClient: BillingClient, activity: Activity, skuDetails: SkuDetails) {
            // The flow buys the product described by skuDetails. The result is not returned from
            // this call.
            val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            billingClient.launchBillingFlow(activity, params)
        }

        /** Restores the subscriptions already owned into STATUS (and IS_FREE for the trial). */
        fun queryPurchasesAsync(context: Context, billingClient: BillingClient) {
            // The callback runs asynchronously. Any response other than OK leaves the stored
            // values untouched.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
                for (purchase in purchases) {
                    // Pending purchases are skipped until they complete.
                    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
                    // When both products are owned, the purchase later in the list decides STATUS.
                    // Other product ids are ignored.
                    when (purchase.sku) {
                        KEY_FREE -> {
                            ShareHelper.putStringValue("STATUS", "TRIAL", context)
                            ShareHelper.putBooleanValue("IS_FREE", true, context)
                        }
                        KEY_PAID -> ShareHelper.putStringValue("STATUS", "PAID", context)
                    }
                }
            }
        }

        /** Verifies the purchase's JSON against its signature (SHA1withRSA) with the Play key. */
        fun isSignatureValid(purchase: Purchase): Boolean {
            return try {
                // Parses the base64 X.509 SubjectPublicKeyInfo as an RSA public key.
                val key = KeyFactory.getInstance("RSA")
                    .generatePublic(X509EncodedKeySpec(Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT)))
                val signature = Signature.getInstance("SHA1withRSA")
                signature.initVerify(key)
                // The signature covers the exact originalJson bytes, so a purchase whose JSON text
                // was altered fails verification.
                signature.update(purchase.originalJson.toByteArray())
                // The purchase's signature is base64 and is decoded before it is checked.
                signature.verify(Base64.decode(purchase.signature, Base64.DEFAULT))
            } catch (e: Exception) {
                // An empty or malformed key or signature verifies nothing.
                false
            }
        }
    }
}
