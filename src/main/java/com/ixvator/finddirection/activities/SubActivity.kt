/*
 * Runs a subscription paywall: on creation it may forward users whose device country is listed in
 * remote config straight to MainActivity, then connects to Play Billing, loads subscription
 * product details and lays out the purchase screen. Buttons launch the billing flow with the first
 * or second loaded product, chosen by the stored IS_FREE flag. Purchase results come back through
 * the billing listener to handleBill, which logs analytics events, stores a STATUS string and
 * acknowledges purchases. State that outlives the screen is kept through ShareHelper keys: STATUS,
 * IS_FREE, IS_RATE and COUNT_SUCCESS. The layout is inflated only after billing setup succeeds, so
 * every findViewById call depends on that callback having run.
 */
package com.ixvator.finddirection.activities

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.ixvator.finddirection.R
import com.ixvator.finddirection.helper.RemoteFirebaseHelpers
import com.ixvator.finddirection.helper.ShareHelper
import com.ixvator.finddirection.helper.SubHelper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SubActivity : AppCompatActivity() {

    /**
     * Built in onCreate and ended in onDestroy; every !! use elsewhere assumes onCreate has
     * already assigned it.
     */
    private var billingClient: BillingClient? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Product details filled asynchronously by querySkuDetailsAsync; index 0 is launched as the
     * free offer and index 1 as the paid offer.
     */
    private var listSkuDetails: List<SkuDetails> = ArrayList()
    val TAG="MSub"
    /**
     * Counts presses of the cancel button: at 0 the second layout is shown, at any other value the
     * screen is left for MainActivity.
     */
    var countFail = 0
    /**
     * Number of launches of this screen, persisted under COUNT_SUCCESS.
     */
    internal var launchCount = 0
    internal var countryRate=""
    /**
     * Set by showMainSub2; handleBill reads it to choose the event names that end in "2".
     */
    var isShowSubMain2 = false
    /**
     * At construction countryRate is empty, so "".split(",") gives [""] and dropLastWhile removes
     * it, leaving an empty array until onCreate recomputes it.
     */
    internal var countryCheck = countryRate.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Comma-separated country codes read from the remote config key "rate".
        countryRate = RemoteFirebaseHelpers.getInstance().config.getString("rate")
        // Trailing empty entries are dropped, so "us,fr," becomes ["us","fr"]; an empty entry in
        // the middle would be kept.
        countryCheck = countryRate.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
        launchCount = ShareHelper.getIntValue("COUNT_SUCCESS", this, 0)
        // Incremented and stored before the country check, so every launch counts, whether or not
        // the country matches.
        launchCount++
        ShareHelper.putIntValue("COUNT_SUCCESS", launchCount, this)
        // For a matching code, launches 1 to 3 open MainActivity with the "123" extra unless
        // IS_RATE is set, and later launches open it without the extra. For example, a stored
        // count of 3 becomes 4 and takes the else branch. STATUS becomes PAID on any match, even
        // when IS_RATE keeps this screen open.
        for (data in countryCheck) {
            if (getDeviceCountryCode(this) == data) {
                if (launchCount <= 3) {
                    if (!ShareHelper.getBooleanValue("IS_RATE", this)) {
                        startActivity(Intent(this, MainActivity::class.java).putExtra("123", true))
                        // finish() does not return from onCreate, so the billing client below is
                        // still built and connected after a redirect.
                        finish()
                    }
                } else {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
                ShareHelper.putStringValue("STATUS", "PAID", this)
            }
        }
        // The listener receives results of billing flows launched from this screen.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(
                object : PurchasesUpdatedListener {
                    override fun onPurchasesUpdated(
                        billingResult: BillingResult,
                        list: List<Purchase>?
                    ) {
                        when (billingResult.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                // An OK result with a null list does nothing; otherwise the
                                // purchases go to handleBill as a set.
                                list?.let { handleBill(billingClient!!, it.toSet()) }
                            }
                            // Only cancel and generic error store STATUS as NOT; other response
                            // codes leave it unchanged.
                            BillingClient.BillingResponseCode.USER_CANCELED,
                            BillingClient.BillingResponseCode.ERROR -> {
                                ShareHelper.putStringValue(
                                    "STATUS",
                                    "NOT",
                                    this@SubActivity
                                )
                            }
                        }
                    }

                }).build()
        if (!billingClient!!.isReady) {
            billingClient!!.startConnection(object :
                BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    // Opens MainActivity without finishing this activity.
                    startActivity(Intent(this@SubActivity, MainActivity::class.java))
                }

                // Only an OK setup starts the product query, asks SubHelper for existing purchases
                // and inflates the layout; on any other code no layout is set.
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        listSkuDetails = querySkuDetailsAsync(SubHelper.SUBSRIPTION_SKUS)
                        SubHelper.queryPurchasesAsync(
                            this@SubActivity,
                            billingClient!!
                        )
                        initView()
                    }
                }
            })
        }
    }

    private fun initView() {
        // Must precede every findViewById call in this class, since the views come from this
        // layout.
        setContentView(R.layout.activity_main_sub)
        // The close button is shown and wired only after 8000 ms, so it cannot be pressed during
        // the first eight seconds.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                findViewById<AppCompatImageView>(R.id.imgCancel).visibility =
                    View.VISIBLE
                findViewById<AppCompatImageView>(R.id.imgCancel).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(view: View?) {
                            // The first press switches to the second layout and the second press
                            // opens MainActivity; both presses store STATUS as NOT.
                            if (countFail == 0) {
                                countFail = 1
                                showMainSub2()

                            } else {
                                startActivity(
                                    Intent(
                                        this@SubActivity,
                                        MainActivity::class.java
                                    )
                                )
                                finish()
                            }
                            ShareHelper.putStringValue("STATUS", "NOT", this@SubActivity)
                        }
                    })
            }

        }, 8000)
        // Before IS_FREE is set the free offer at index 0 is launched; afterwards the paid offer
        // at index 1 is launched.
        findViewById<ImageView>(R.id.imgTrialMain).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    if (!ShareHelper.getBooleanValue("IS_FREE", this@SubActivity)) {
                        ShareHelper.putEventFirebase(firebaseAnalytics,"ClickFree"+TAG)
                        SubHelper.launchBillingFlow(
                            billingClient!!,
                            this@SubActivity,
                            listSkuDetails.get(0)
                        )
                    } else {
                        ShareHelper.putEventFirebase(firebaseAnalytics,"ClickFreePaid"+TAG)
                        SubHelper.launchBillingFlow(
                            billingClient!!,
                            this@SubActivity,
                            listSkuDetails.get(1)
                        )
                    }
                }
            })
        // Always launches the paid offer at index 1; the event is logged after the flow is
        // started.
        findViewById<ImageView>(R.id.imgPurchaseMain).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    SubHelper.launchBillingFlow(
                        billingClient!!,
                        this@SubActivity,
                        listSkuDetails.get(1)
                    )
                    ShareHelper.putEventFirebase(firebaseAnalytics,"ClickPaid"+TAG)
                }

            })
        }
    /**
     * Swaps the two containers inside the same content view, so both must exist in
     * activity_main_sub.
     */
    fun showMainSub2() {
        isShowSubMain2 = true
        findViewById<ConstraintLayout>(R.id.ctMainSub).visibility =
            View.GONE
        findViewById<ConstraintLayout>(R.id.ctMainSub2).visibility =
            View.VISIBLE
        // OR-ing keeps the existing paint flags and adds only the underline.
        findViewById<AppCompatTextView>(R.id.txtLink).paintFlags =
            findViewById<AppCompatTextView>(R.id.txtLink).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        findViewById<AppCompatTextView>(R.id.txtLink).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // finish() only schedules destruction, so the startActivity call after it still
                // runs.
                finish()
                startActivity(Intent(this@SubActivity, MainActivity::class.java))
            }
        })
        // Same product choice as the first trial button, with event names ending in "2".
        findViewById<ImageView>(R.id.imgTrialMain2).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    if (!ShareHelper.getBooleanValue("IS_FREE", this@SubActivity)) {
                        ShareHelper.putEventFirebase(firebaseAnalytics,"ClickFree2"+TAG)
                        SubHelper.launchBillingFlow(
                            billingClient!!,
                            this@SubActivity,
                            listSkuDetails.get(0)
                        )
                    } else {
                        ShareHelper.putEventFirebase(firebaseAnalytics,"ClickFreePaid2"+TAG)
                        SubHelper.launchBillingFlow(
                            billingClient!!,
                            this@SubActivity,
                            listSkuDetails.get(1)
                        )
                    }
                }
            })
    }

    /**
     * Returns the list at once and fills it later when the response arrives, so callers see an
     * empty list until then. A non-OK or empty response leaves it empty for good.
     */
    private fun querySkuDetailsAsync(skuList: List<String>): List<SkuDetails> {
        val listAllSubResult = ArrayList<SkuDetails>()
        // Specify a list of product IDs to be returned.
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
            .build()
        billingClient!!.querySkuDetailsAsync(
            skuDetailsParams,
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: List<SkuDetails>
                ) {
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK)
                        return

                    if (skuDetailsList.isEmpty())
                        return
                    for (details in skuDetailsList) {
                        listAllSubResult.add(details)
                    }
                }
            })
        return listAllSubResult
    }

    /**
     * Runs on an IO coroutine. Each purchase in the PURCHASED state opens MainActivity, finishes
     * this screen, records events and status by SKU, and is acknowledged if needed; purchases in
     * other states are skipped entirely, including acknowledgement.
     */
    private fun handleBill(
        playStoreBillingClient: BillingClient,
        purchasesResult: Set<Purchase>
    ) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            // Collects purchases whose signature SubHelper accepts; the set stays local to this
            // coroutine.
            val uniquePurchases = HashSet<Purchase>(purchasesResult.size)
            for (purchase in purchasesResult) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    startActivity(Intent(this@SubActivity, MainActivity::class.java))
                    finish()
                    when (purchase.sku) {
                        // A free purchase stores STATUS as TRIAL and sets IS_FREE, so later trial
                        // taps launch index 1 instead of index 0.
                        SubHelper.KEY_FREE -> {
                            if(isShowSubMain2) {
                                ShareHelper.putEventFirebase(
                                    firebaseAnalytics,
                                    "Free2Success" + TAG
                                )
                            }else{
                                ShareHelper.putEventFirebase(
                                    firebaseAnalytics,
                                    "FreeSuccess" + TAG
                                )
                            }
                            ShareHelper.putStringValue("STATUS","TRIAL",this@SubActivity)
                            ShareHelper.putBooleanValue("IS_FREE", true,this@SubActivity)
                        }
                        // Chooses one of four event names by which layout was shown and whether
                        // IS_FREE was already set, then stores STATUS as PAID. A SKU matching
                        // neither key changes no status but is still acknowledged below.
                        SubHelper.KEY_PAID -> {
                            if (isShowSubMain2) {
                                if (!ShareHelper.getBooleanValue(
                                        "IS_FREE",
                                        this@SubActivity
                                    )
                                ) {
                                    ShareHelper.putEventFirebase(
                                        firebaseAnalytics,
                                        "PaidSuccess2" + TAG
                                    )
                                } else {
                                    ShareHelper.putEventFirebase(
                                        firebaseAnalytics,
                                        "PaidTrial2" + TAG
                                    )
                                }
                            } else {
                                if (!ShareHelper.getBooleanValue(
                                        "IS_FREE",
                                        this@SubActivity
                                    )
                                ) {
                                    ShareHelper.putEventFirebase(
                                        firebaseAnalytics,
                                        "PaidSuccess" + TAG
                                    )
                                } else {
                                    ShareHelper.putEventFirebase(
                                        firebaseAnalytics,
                                        "PaidTrial" + TAG
                                    )
                                }
                            }
                            ShareHelper.putStringValue("STATUS","PAID",this@SubActivity)
                        }
                    }
                    if (SubHelper.isSignatureValid(purchase)) {
                        uniquePurchases.add(purchase)
                    }
                    // Acknowledges only purchases not yet acknowledged; the empty listener ignores
                    // the result.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                        playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), AcknowledgePurchaseResponseListener {})
                    }
                }
            }
        }

    /**
     * Returns a lowercase two-letter code from the SIM, then the network, then the configured
     * locale, or an empty string if none yields two characters.
     */
    private fun getDeviceCountryCode(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var countryCode: String? = null

        // query first getSimCountryIso()
        if (tm != null) {
            // The SIM country is used only when it has exactly two characters.
            if (tm.getSimCountryIso() != null && tm.getSimCountryIso().length == 2) // SIM country code is available
                countryCode = tm.getSimCountryIso().toLowerCase()
            else if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) // device is not CDMA
            {
                // query second getNetworkCountryIso()
                if (tm.networkCountryIso != null && tm.networkCountryIso.length == 2) // network country code is available
                    // The network country is consulted only when the SIM gave nothing and the
                    // phone type is not CDMA.
                    countryCode = tm.networkCountryIso.toLowerCase()
            }
        }

        // if network country not available, get country code from Locale class
        if (countryCode == null) {
            // API 24 and later read the first locale in the configuration's list; older versions
            // use the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                countryCode = context.getResources().getConfiguration().getLocales().get(0).country
            } else {
                countryCode =
                    context.getResources().getConfiguration().locale.country
            }
            // A locale country of any length other than two becomes the empty string.
            if (countryCode != null && countryCode.length == 2) countryCode = countryCode.toLowerCase() else countryCode =
                ""
        }

        // finally return country code
        return countryCode
    }

    override fun onDestroy() {
        super.onDestroy()
        // Relies on onCreate having assigned billingClient before destruction.
        billingClient!!.endConnection()
    }

    /**
     * Back finishes this screen, opens MainActivity and stores STATUS as NOT.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        startActivity(Intent(this, MainActivity::class.java))
        ShareHelper.putStringValue("STATUS","NOT",this)
    }

}
