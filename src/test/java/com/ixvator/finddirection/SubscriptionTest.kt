/*
 * Drives the app's launch, paywall and subscription dialog under Robolectric and checks where each
 * step sends the user and what it stores. Each test starts from AppTestSupport.reset(). It then
 * sets what the store owns with BillingClient.setOwnedSkus, the Remote Config values with
 * putServerValues, or the SIM country, before it launches and clicks views. Billing callbacks are
 * posted to the main looper, so a click is followed by idle(), and by waitFor where an
 * acknowledgement must land, before the STATUS string and other ShareHelper keys are read.
 * Analytics events are read back from the log, where FirebaseAnalytics writes each event name.
 */
package com.ixvator.finddirection

import android.content.Context
import android.graphics.Paint
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixvator.finddirection.AppTestSupport.app
import com.ixvator.finddirection.AppTestSupport.follow
import com.ixvator.finddirection.AppTestSupport.idle
import com.ixvator.finddirection.AppTestSupport.launch
import com.ixvator.finddirection.AppTestSupport.waitFor
import com.ixvator.finddirection.activities.MainActivity
import com.ixvator.finddirection.activities.SubActivity
import com.ixvator.finddirection.dialogs.DialogSub
import com.ixvator.finddirection.helper.ShareHelper
import com.ixvator.finddirection.helper.SubHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    @Before
    fun setUp() = AppTestSupport.reset()

    /**
     * The tests treat STATUS as the subscription state; the values they expect are PAID, TRIAL and
     * NOT.
     */
    private fun status() = ShareHelper.getStringValue("STATUS", app)

    /**
     * Each message is an event name only, in logged order with duplicates kept, so contains()
     * checks that an event fired at least once.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /**
     * Sets the SIM country ISO that rateCountryOpensMainActivity matches against the Remote Config
     * rate list.
     */
    private fun setCountry(country: String) =
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimCountryIso(country)

    /** The README's start command: the launcher shows the paywall. */
    @Test
    fun launcherShowsPaywall() {
        val activity = launch().get()
        assertTrue(activity is SubActivity)
        val trial = activity.findViewById<View>(R.id.imgTrialMain)
        assertNotNull("activity_main_sub is shown", trial)
        assertTrue(trial.isShown)
        // One launch is expected to leave COUNT_SUCCESS at 1; rateCountryOpensMainActivity sets it
        // to 3 to act as a later launch.
        assertEquals(1, ShareHelper.getIntValue("COUNT_SUCCESS", app, 0))
        println("Started ${activity.javaClass.simpleName}, showing " + listOf(R.id.imgTrialMain, R.id.imgPurchaseMain)
            .joinToString { activity.resources.getResourceEntryName(it) })
    }

    @Test
    fun rateCountryOpensMainActivity() {
        // Country vn is in the rate list fr,vn. The first launch therefore skips the paywall,
        // starts MainActivity with extra 123 true, finishes itself and sets STATUS to PAID.
        setCountry("vn")
        FirebaseRemoteConfig.getInstance().putServerValues(mapOf("rate" to "fr,vn"))
        val first = launch().get()
        val intent = shadowOf(first).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("123", false))
        assertTrue(first.isFinishing)
        assertEquals("PAID", status())

        // With COUNT_SUCCESS at 3, the launch is still expected to go to MainActivity, but without
        // the 123 extra.
        ShareHelper.putIntValue("COUNT_SUCCESS", 3, app)
        val later = shadowOf(launch().get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, later.component!!.className)
        assertFalse(later.hasExtra("123"))
    }

    @Test
    fun paywallOffersSecondChanceThenLeaves() {
        val activity = launch().get()
        // The store owns nothing, so the flow is answered USER_CANCELED and STATUS becomes NOT.
        // idle() runs that posted answer before the asserts.
        activity.findViewById<View>(R.id.imgTrialMain).performClick()
        idle()
        assertEquals("a cancelled flow", "NOT", status())
        assertTrue(events().contains("ClickFreeMSub"))

        val cancel = activity.findViewById<View>(R.id.imgCancel)
        assertFalse(cancel.isShown)
        // The cancel button is expected to stay hidden until 8 seconds of main-looper time pass;
        // idleFor advances that clock without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertTrue(cancel.isShown)
        // The first cancel hides ctMainSub, shows a second offer with imgTrialMain2 and an
        // underlined link, and starts nothing. Only the second cancel leaves for MainActivity.
        cancel.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ctMainSub).visibility)
        assertTrue(activity.findViewById<View>(R.id.imgTrialMain2).isShown)
        val link = activity.findViewById<TextView>(R.id.txtLink)
        assertTrue(link.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        assertNull(shadowOf(activity).nextStartedActivity)
        cancel.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOpensMainActivity() {
        val activity = launch().get()
        activity.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("NOT", status())
    }

    @Test
    fun purchasesSetStatusAndAreAcknowledged() {
        val activity = launch().get()
        // setOwnedSkus replaces the store's contents, so single() yields the one trial purchase
        // whose flag the test then watches.
        val trial = BillingClient.setOwnedSkus(SubHelper.KEY_FREE).single()
        activity.findViewById<View>(R.id.imgTrialMain).performClick()
        idle()
        // The acknowledgement follows the posted purchase callback, so waitFor polls until the
        // volatile flag flips.
        waitFor { trial.isAcknowledged }
        assertTrue(trial.isAcknowledged)
        assertEquals("TRIAL", status())
        assertTrue(ShareHelper.getBooleanValue("IS_FREE", app))
        assertTrue(events().contains("FreeSuccessMSub"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Once IS_FREE is set, the trial button sells the paid subscription.
        val paid = BillingClient.setOwnedSkus(SubHelper.KEY_PAID).single()
        // This is a fresh launch with IS_FREE already true, so the same button is expected to buy
        // KEY_PAID.
        val again = launch().get()
        again.findViewById<View>(R.id.imgTrialMain).performClick()
        idle()
        waitFor { paid.isAcknowledged }
        assertEquals("PAID", status())
    }

    @Test
    fun ownedSubscriptionIsRestored() {
        // No click is made: owning KEY_PAID before launch is enough for STATUS to read PAID.
        BillingClient.setOwnedSkus(SubHelper.KEY_PAID)
        launch()
        assertEquals("PAID", status())
    }

    /** Leaving the paywall sets STATUS NOT, so the map button opens the dialog. */
    @Test
    fun dialogSubFromMapButton() {
        // Back from the paywall leads to MainActivity, which follow() returns; with STATUS NOT,
        // the map button opens DialogSub.
        val main = follow(launch().get().also { it.onBackPressed() }).get()
        main.findViewById<View>(R.id.btnMap).performClick()
        val dialog = follow(main).get()
        assertTrue(dialog is DialogSub)

        // STATUS is set to TRIAL first, so that the cancelled flow visibly resets it to NOT.
        ShareHelper.putStringValue("STATUS", "TRIAL", app)
        dialog.findViewById<View>(R.id.imgTrialDialog).performClick()
        idle()
        assertEquals("a cancelled flow", "NOT", status())

        // The owned trial completes the flow and closes the dialog, yet the purchase is left
        // unacknowledged.
        val purchase = BillingClient.setOwnedSkus(SubHelper.KEY_FREE).single()
        dialog.findViewById<View>(R.id.imgTrialDialog).performClick()
        idle()
        waitFor { dialog.isFinishing }
        assertTrue(dialog.isFinishing)
        assertEquals("no signature verifies, so STATUS stays", "NOT", status())
        assertFalse(purchase.isAcknowledged)

        // Each map click opens a new dialog; its underlined policy link starts MainActivity.
        val second = follow(main.also { it.findViewById<View>(R.id.btnMap).performClick() }).get()
        val policy = second.findViewById<TextView>(R.id.txtPolicyDialog)
        assertTrue(policy.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        policy.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)

        // Back from the dialog is expected to reset a TRIAL STATUS to NOT and finish the dialog.
        ShareHelper.putStringValue("STATUS", "TRIAL", app)
        val third = follow(main.also { it.findViewById<View>(R.id.btnMap).performClick() }).get()
        third.onBackPressed()
        assertEquals("NOT", status())
        assertTrue(third.isFinishing)
    }
}
