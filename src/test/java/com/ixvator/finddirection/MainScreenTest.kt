/*
 * Robolectric tests that start at the launcher activity and follow it into MainActivity, then
 * check what the user would see. Each test begins from AppTestSupport.reset. Inputs go in through
 * shadows: location fixes through the LocationManager, orientation through tilt, addresses through
 * AnyGeocoder, and network, camera and permissions through their shadows. Results are read back
 * from views, the latest dialog or toast, and intents recorded as started. A few tests reach into
 * private fields by reflection where no public accessor exists.
 */
package com.ixvator.finddirection

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.TransitionDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixvator.finddirection.AppTestSupport.app
import com.ixvator.finddirection.AppTestSupport.follow
import com.ixvator.finddirection.AppTestSupport.idle
import com.ixvator.finddirection.AppTestSupport.launch
import com.ixvator.finddirection.AppTestSupport.tilt
import com.ixvator.finddirection.activities.CurrentLocationActivity
import com.ixvator.finddirection.compass.CompassFragment
import com.ixvator.finddirection.compass.CompassView
import com.ixvator.finddirection.dialogs.DialogSub
import com.ixvator.finddirection.fragments.SurfaceFragment
import com.ixvator.finddirection.helper.LocationUpdater
import com.ixvator.finddirection.helper.ShareHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Calendar

/**
 * Registers AnyGeocoder, so every Geocoder in these tests returns AnyGeocoder.answer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyGeocoder::class])
class MainScreenTest {
    /**
     * Looked up on each access, so it always refers to the current test's application.
     */
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Runs before every test, so singletons and shadow state from one test do not leak into the
     * next.
     */
    @Before
    fun setUp() = AppTestSupport.reset()

    /** MainActivity as SubActivity starts it: in a rate country on the first launch, with "123". */
    private fun startMain(status: String? = null): AppCompatActivity {
        // With SIM country "vn" and remote "rate" set to "vn", the launcher activity adds the
        // "123" extra, so MainActivity shows the rating dialog.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager).setSimCountryIso("vn")
        FirebaseRemoteConfig.getInstance().putServerValues(mapOf("rate" to "vn"))
        val sub = launch().get()
        // Written after the launcher activity has run but before MainActivity starts, so only
        // MainActivity and its fragments read this status.
        if (status != null) ShareHelper.putStringValue("STATUS", status, app)
        // The cast fails if the launcher activity started something other than an
        // AppCompatActivity.
        return follow(sub).get() as AppCompatActivity
    }

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        // Stamps the fix with the current elapsed-realtime clock.
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    private fun answerGeocoder(vararg lines: String) {
        // With no lines the geocoder returns no address. Otherwise it returns one US-locale
        // address whose lines are set in order from index 0.
        AnyGeocoder.answer = if (lines.isEmpty()) emptyList() else listOf(Address(java.util.Locale.US).apply {
            lines.forEachIndexed { i, line -> setAddressLine(i, line) }
        })
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun switchesFragmentsAndAsksForRating() {
        // A known fix reaches every listener when the new compass registers, the old one's too.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(21.0, 105.0))
        val main = startMain()
        // single throws if more than one fragment exists, so this also checks that replace leaves
        // exactly one.
        assertTrue(main.supportFragmentManager.fragments.single() is CompassFragment)
        main.findViewById<View>(R.id.btnLevel).performClick()
        // Lets the asynchronous fragment commit run.
        idle()
        assertTrue(main.supportFragmentManager.fragments.single() is SurfaceFragment)
        main.findViewById<View>(R.id.btnCompass).performClick()
        idle()
        assertTrue(main.supportFragmentManager.fragments.single() is CompassFragment)

        // Startup in the rating case makes the rating dialog the latest one shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ShareHelper.getBooleanValue("IS_RATE", app))
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store link is built from this app's package name.
        assertEquals("market://details?id=com.ixvator.finddirection", store.dataString)
    }

    @Test
    fun asksForLocationPermissionWhenMissing() {
        // Only fine location is denied, which is the one permission MainActivity checks.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val main = startMain()
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions
            .contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test
    fun compassShowsHeadingAndTurns() {
        val main = startMain()
        // After tilt(100.5), the shown degree drops the half.
        tilt(100.5)
        assertEquals("East", main.text(R.id.tvDirection))
        assertEquals("100°", main.text(R.id.tvDegree))
        // The target is the north pole on the user's longitude, so the image turns against the heading.
        assertEquals(-100.5f, main.findViewById<CompassView>(R.id.compassView).rotation, 0.5f)
        // CompassSensor reports 350.5° as about -9.5°, so this step checks that a negative azimuth
        // still maps to North.
        tilt(350.5)
        assertEquals("North", main.text(R.id.tvDirection))
        tilt(300.5)
        assertEquals("Northwest", main.text(R.id.tvDirection))

        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val background = shadowOf(main.findViewById<View>(R.id.rootView).background).createdFromResId
        // Hours 5 to 17 inclusive use the morning background, all others the night one.
        assertEquals(if (hour in 5..17) R.drawable.bg_morning else R.drawable.bg_night, background)
    }

    @Test
    fun locationFixShowsAddress() {
        val main = startMain()
        // The answer is set after start-up, so the fix below is the first to be geocoded with it.
        answerGeocoder("1 Main Street", "Springfield")
        shadowOf(locationManager).simulateLocation(fix(21.0, 105.0))
        idle()
        // Address lines are joined with newlines, and both text views show the same text.
        assertEquals("1 Main Street\nSpringfield", main.text(R.id.tvLocation))
        assertEquals("1 Main Street\nSpringfield", main.text(R.id.tvDirectionMin))
        answerGeocoder()
        // The same coordinates are sent again one second later with an empty answer. The views
        // must clear instead of keeping the old address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(locationManager).simulateLocation(fix(21.0, 105.0))
        idle()
        assertEquals("", main.text(R.id.tvLocation))
        assertEquals("", main.text(R.id.tvDirectionMin))
    }

    @Test
    fun mapFollowsFixAndHeading() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(21.5, 105.25))
        // A PAID status lets the map button open the map. Status NOT opens the paywall instead, as
        // the next test shows.
        val main = startMain("PAID")
        val mapView = main.findViewById<View>(R.id.mapView)
        // The rating dialog is kept so the test can tell whether the map button raised an alert.
        val ratingDialog = ShadowDialog.getLatestDialog()
        main.findViewById<View>(R.id.btnMap).performClick()
        // Advances the clock 500 ms so the delayed work of showing the map can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(mapView.isShown)
        assertSame("online with GPS on, no alert", ratingDialog, ShadowDialog.getLatestDialog())

        shadowOf(locationManager).simulateLocation(fix(-33.5, -70.25))
        idle()
        // -33.5 becomes S 33°30'0" and -70.25 becomes W 70°15'0", since a quarter degree is 15
        // minutes.
        assertEquals("S 33°30'0\"", main.text(R.id.tvDegreeLat))
        assertEquals("W 70°15'0\"", main.text(R.id.tvDegreeLong))
        // The map must exist once it is shown, so the !! fails the test if it is missing.
        val map = (main.supportFragmentManager.fragments.single() as CompassFragment).googleMap!!
        assertEquals(-33.5, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(18f, map.cameraPosition.zoom)
        val compassView = main.findViewById<CompassView>(R.id.compassView)
        // Read by reflection from CompassView.listeners. A second fix must not add a second rotate
        // listener.
        assertEquals("one rotate listener after two fixes", 1, ReflectionHelpers.getField<Collection<*>>(compassView, "listeners").size)
        tilt(45.5)
        // The camera bearing follows the compass azimuth.
        assertEquals(45.5f, map.cameraPosition.bearing, 0.5f)

        main.findViewById<View>(R.id.imgBackMap).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(mapView.isShown)
    }

    @Test
    fun mapButtonWithoutSubscriptionOrNetwork() {
        val unpaid = startMain("NOT")
        unpaid.findViewById<View>(R.id.btnMap).performClick()
        // A NOT status sends the map button to the DialogSub paywall.
        assertEquals(DialogSub::class.java.name, shadowOf(unpaid).nextStartedActivity.component!!.className)

        // A null active network makes MainActivity.isConnected return false.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val offline = startMain("PAID")
        offline.findViewById<View>(R.id.btnMap).performClick()
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(alert.isShowing)
        // The title is read from AppCompat's alert title view.
        assertEquals("Internet is not connected", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
    }

    @Test
    fun currentLocationShowsAddressAndCoordinates() {
        answerGeocoder("Hoan Kiem", "Ha Noi")
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(21.0, 105.5))
        val main = startMain()
        main.findViewById<View>(R.id.btnLocation).performClick()
        val screen = follow(main).get()
        assertEquals("Hoan Kiem\nHa Noi", screen.text(R.id.tvAddress))
        // The coordinates 21.0, 105.5 come from the last known fix, which the button passes to the
        // current-location screen.
        assertEquals("N 21°0'0\"\nE 105°30'0\"", screen.text(R.id.tvCoordinates))
    }

    @Test
    fun currentLocationWithoutFixWaitsForFirstFix() {
        answerGeocoder()
        // A null extra makes getParcelableExtra return null, so the screen waits for
        // LocationUpdater.
        val screen = org.robolectric.Robolectric.buildActivity(CurrentLocationActivity::class.java,
            Intent(app, CurrentLocationActivity::class.java).putExtra(CurrentLocationActivity.EXTRA_LOCATION, null as Location?))
            .setup().get()
        // Nothing is shown before the first fix.
        assertEquals("", screen.text(R.id.tvCoordinates))
        shadowOf(locationManager).simulateLocation(fix(10.0, 20.0))
        idle()
        assertEquals("N 10°0'0\"\nE 20°0'0\"", screen.text(R.id.tvCoordinates))
    }

    @Test
    fun flashlightTogglesTorch() {
        val camera = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Camera "0" with default characteristics is the one whose torch is toggled.
        shadowOf(camera).addCamera("0", org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val main = startMain()
        main.findViewById<View>(R.id.btnFlash).performClick()
        // Each tap flips the torch mode.
        assertTrue(shadowOf(camera).getTorchMode("0"))
        main.findViewById<View>(R.id.btnFlash).performClick()
        assertFalse(shadowOf(camera).getTorchMode("0"))

        // Once the flash feature is reported missing, the tap shows a toast instead of touching
        // the camera.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
        main.findViewById<View>(R.id.btnFlash).performClick()
        assertEquals(app.getString(R.string.flashlight_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun levelShowsPitchAndFadesAtLevel() {
        val main = startMain()
        main.findViewById<View>(R.id.btnLevel).performClick()
        idle()
        val start = main.findViewById<View>(R.id.imgStart)
        val transition = main.findViewById<View>(R.id.mainLayout).background as TransitionDrawable
        // A tilted reading first, then a level one (roll 90°), then tilted again.
        tilt(0.0, pitch = 10.0, roll = 59.5)
        assertEquals("30°", main.text(R.id.tvPitch))
        assertTrue(start.isShown)
        tilt(0.0, roll = 90.0)
        assertEquals("0°", main.text(R.id.tvPitch))
        assertFalse(start.isShown)
        assertFalse(main.findViewById<View>(R.id.imgEnd).isShown)
        // TransitionDrawable's private mTo is 255 after the transition runs forward and 0 after it
        // is reversed, so this shows the level reading faded the background.
        assertEquals(255, ReflectionHelpers.getField<Int>(transition, "mTo"))
        tilt(0.0, pitch = 10.0, roll = 59.5)
        assertTrue(start.isShown)
        assertEquals(0, ReflectionHelpers.getField<Int>(transition, "mTo"))
    }

    @Test
    fun locationUpdaterFailsWithoutProviders() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With both providers off, LocationUpdater has nothing to listen to.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        var failures = 0
        LocationUpdater.getInstance(app).addListener(object : LocationUpdater.CurrentLocationListener {
            override fun onFailure() { failures++ }
            override fun onLocationDetected(location: Location) = Unit
        })
        // The failure reaches the listener during addListener, exactly once.
        assertEquals(1, failures)
    }

    @Test
    fun addressTextPrecedence() {
        val address = Address(java.util.Locale.US).apply {
            latitude = -1.5
            longitude = 2.25
        }
        // With no place names, the text falls back to both coordinates separated by a space.
        assertEquals("S 1°30'0\" E 2°15'0\"", com.ixvator.finddirection.helper.Location.addressToString(address))
        address.locality = "Hue"
        address.adminArea = "TT"
        address.countryName = "VN"
        // Locality, admin area and country are joined with spaces.
        assertEquals("Hue TT VN", com.ixvator.finddirection.helper.Location.addressToString(address))
        address.thoroughfare = "Le Loi"
        // A thoroughfare takes the place of the locality.
        assertEquals("Le Loi TT VN", com.ixvator.finddirection.helper.Location.addressToString(address))
        address.setAddressLine(0, "only line")
        assertEquals("a single line does not win", "Le Loi TT VN", com.ixvator.finddirection.helper.Location.addressToString(address))
    }
}
