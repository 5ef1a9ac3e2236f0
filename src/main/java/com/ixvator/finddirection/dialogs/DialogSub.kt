/*
 * Shows a subscription screen that connects to Google Play Billing, loads subscription product
 * details and starts a purchase when the user taps an image. onCreate builds the BillingClient
 * with a purchase listener, starts the connection and then wires the views. Once setup succeeds,
 * querySkuDetailsAsync fills listSkuDetails, and the tap handler reads it by index. Purchase
 * results go from the listener to handleBill, which writes a status through ShareHelper, logs
 * analytics events and acknowledges new purchases.
 */
package com.ixvator.finddirection.dialogs

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixvator.finddirection.R
import com.ixvator.finddirection.activities.MainActivity
import com.ixvator.finddirection.helper.ShareHelper
import com.ixvator.finddirection.helper.SubHelper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.dialog_sub.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DialogSub : AppCompatActivity() {
    /**
     * Set in initView, so it is null until then; handleBill and the click handlers pass it to
     * ShareHelper.putEventFirebase.
     */
    var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Empty until billing setup succeeds, then replaced by a list that the product query fills
     * later; the tap handler reads index 0 or 1 from it.
     */
    private var listSkuDetails: List<SkuDetails> = ArrayList()
    /**
     * Assigned at the start of onCreate, before the listeners or views can use it.
     */
    private lateinit var billingClient: BillingClient


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sub)
        // The Billing Library requires enablePendingPurchases before build().
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(
                    billingResult: BillingResult,
                    purchases: List<Purchase>?
                ) {
                    // Response codes other than these three are ignored, and an OK result with
                    // null purchases does nothing; toSet drops duplicate purchases.
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            if (purchases != null) {
                                handleBill(billingClient, purchases.toSet())
                            }
                        }
                        BillingClient.BillingResponseCode.USER_CANCELED -> {
                            ShareHelper.putStringValue("STATUS", "NOT", this@DialogSub)
                        }
                        BillingClient.BillingResponseCode.ERROR -> {
                            ShareHelper.putStringValue("STATUS", "NOT", this@DialogSub)
                        }

                    }
                }
            }).build()
        // A freshly built client is not ready, so this starts the connection.
        if (!billingClient.isReady)
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Replaces the field with a list that is still empty here; it fills once
                        // the query callback runs.
                        listSkuDetails = querySkuDetailsAsync(SubHelper.SUBSRIPTION_SKUS)

                    }
                }

                // Opens MainActivity without finishing this screen.
                override fun onBillingServiceDisconnected() {
                    startActivity(Intent(this@DialogSub, MainActivity::class.java))
                }
            })


        initView()
    }

    private fun initView() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // ORs in the underline flag so the existing paint flags are kept.
        txtPolicyDialog.paintFlags = txtPolicyDialog.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        txtPolicyDialog.setOnClickListener {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        }
        imgTrialDialog.setOnClickListener {
            // When IS_FREE is false the first product is offered, otherwise the second; the event
            // name ends with TAG, for example "ClickFreeDSub".
            if (!ShareHelper.getBooleanValue("IS_FREE", this)) {
                ShareHelper.putEventFirebase(
                    firebaseAnalytics,
                    "ClickFree$TAG"
                )
                SubHelper.launchBillingFlow(billingClient, this, listSkuDetails[0])
            } else {
                ShareHelper.putEventFirebase(
                    firebaseAnalytics,
                    "ClickFreePaid$TAG"
                )
                SubHelper.launchBillingFlow(billingClient, this, listSkuDetails[1])
            }

        }
    }

    // The returned list is filled asynchronously once the query completes.
    private fun querySkuDetailsAsync(skuList: List<String>): List<SkuDetails> {
        // This local list shadows the field; the caller assigns it to the field.
        val listSkuDetails: MutableList<SkuDetails> = java.util.ArrayList()
        val params =
            SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build()
        // The callback runs later, after this function has already returned the list.
        billingClient.querySkuDetailsAsync(
            params
        ) { billingResult, skuDetailsList ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Process the result.
                if (skuDetailsList.isNotEmpty()) {

                    for (skuDetails in skuDetailsList) {
                        listSkuDetails.add(skuDetails)
                    }
                }

            }
        }
        return listSkuDetails
    }


    /**
     * Runs on the IO dispatcher under a new Job, so the work is not cancelled with the activity;
     * the launched Job is returned.
     */
    private fun handleBill(
        playStoreBillingClient: BillingClient,
        purchasesResult: Set<Purchase>
    ) = CoroutineScope(Job() + Dispatchers.IO).launch {

        val uniquePurchases = HashSet<Purchase>(purchasesResult.size)

        for (purchase in purchasesResult) {
            // Purchases in any state other than PURCHASED are skipped.
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // Closes the screen before the signature check, so it closes even for a
                    // purchase that then fails the check.
                    this@DialogSub.finish()
                    // A purchase with a bad signature gets no status change, no event and no
                    // acknowledgement.
                    if (!SubHelper.isSignatureValid(purchase)) {
                        continue
                    }
                    // KEY_FREE records STATUS "TRIAL" and sets IS_FREE. KEY_PAID records "PAID",
                    // and its event shows whether a trial came first. Any other SKU changes
                    // nothing here but is still acknowledged.
                    when (purchase.sku) {
                        SubHelper.KEY_FREE -> {
                            ShareHelper.putEventFirebase(
                                firebaseAnalytics,
                                "FreeSuccess$TAG"
                            )
                            ShareHelper.putStringValue("STATUS", "TRIAL", this@DialogSub)
                            ShareHelper.putBooleanValue("IS_FREE", true, this@DialogSub)


                        }
                        SubHelper.KEY_PAID -> {
                            if (!ShareHelper.getBooleanValue(
                                    "IS_FREE",
                                    this@DialogSub
                                )
                            ) {
                                ShareHelper.putEventFirebase(
                                    firebaseAnalytics,
                                    "PaidSuccess$TAG"
                                )
                            } else {
                                ShareHelper.putEventFirebase(
                                    firebaseAnalytics,
                                    "PaidTrial$TAG"
                                )
                            }
                            ShareHelper.putStringValue("STATUS", "PAID", this@DialogSub)


                        }
                    }

                    uniquePurchases.add(purchase)
                    // Only purchases not yet acknowledged are sent, and the acknowledgement result
                    // is ignored.
                    if (!purchase.isAcknowledged) {
                        val params =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        playStoreBillingClient.acknowledgePurchase(
                            params
                        ) { }
                    }

                }
            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing connection that onCreate opened.
        billingClient.endConnection()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Records STATUS "NOT" the same way a cancelled or failed purchase does.
        ShareHelper.putStringValue("STATUS", "NOT", this)
        finish()

    }

    /**
     * Suffix added to every analytics event name from this screen; it is set when the object is
     * built, so the handlers can use it.
     */
    val TAG = "DSub"
}
