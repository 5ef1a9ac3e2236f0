/*
 * Robolectric helpers shared by the screen tests. reset clears the app's singletons by reflection
 * and puts the shadowed services into a known state: both motion sensors present, location
 * permission granted, network provider on, empty remote config and an empty geocoder answer.
 * launch and follow drive activities through their full lifecycle as the launcher and
 * startActivity would. tilt synthesizes a sensor pair for a chosen orientation, and waitFor polls
 * for work on other threads. Each helper ends by idling the main looper, so posted work has run
 * before assertions.
 */
package com.ixvator.finddirection

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.hardware.SensorManager
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixvator.finddirection.compass.CompassSensor
import com.ixvator.finddirection.helper.LocationUpdater
import com.ixvator.finddirection.helper.RemoteFirebaseHelpers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import kotlin.math.cos
import kotlin.math.sin

/** Shared set-up: the app's process-wide singletons start afresh in each test, as in a new process. */
object AppTestSupport {
    /**
     * The Robolectric application of the current test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun reset() {
        for (owner in listOf(LocationUpdater::class.java, CompassSensor::class.java, RemoteFirebaseHelpers::class.java)) {
            // The name must match each companion's instance property, which Kotlin stores as a
            // static field on the outer class. Renaming that property makes this call throw.
            ReflectionHelpers.setStaticField(owner, "instance", null)
        }
        // Called with no SKUs at all.
        BillingClient.setOwnedSkus()
        // By default no address comes back, so address views stay empty unless a test sets an
        // answer.
        AnyGeocoder.answer = emptyList()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        FirebaseRemoteConfig.getInstance().putServerValues(emptyMap())
        // Granting both permissions keeps MainActivity from prompting. Tests deny one to see the
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Without these sensors getDefaultSensor returns null, and CompassSensor would register
        // nothing.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
    }

    /**
     * Runs every task already due on the main looper. Delayed tasks need idleFor to advance the
     * clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the activity that the manifest names as the launcher, as the home screen does. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): ActivityController<Activity> {
        // Null when the manifest names no launcher activity, and then the !! throws.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(type, intent).setup().also { idle() }
    }

    /** Starts the activity the given one started last, with the intent it was given. */
    @Suppress("UNCHECKED_CAST")
    fun follow(from: Activity): ActivityController<Activity> {
        // Reading nextStartedActivity removes the intent from the recorded list, so each started
        // activity can be followed once.
        val intent: Intent = shadowOf(from).nextStartedActivity
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { idle() }
    }

    /** Sends one accelerometer and one magnetic reading for the given heading, pitch and roll. */
    fun tilt(azimuth: Double, pitch: Double = 0.0, roll: Double = 0.0) {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val p = Math.toRadians(pitch)
        val r = Math.toRadians(roll)
        val a = Math.toRadians(azimuth)
        // The gravity vector in device axes. Lying flat (p = r = 0) gives (0, 0, 1), and a roll of
        // 90° gives (-1, 0, 0).
        val gravity = floatArrayOf((-sin(r) * cos(p)).toFloat(), (-sin(p)).toFloat(), (cos(r) * cos(p)).toFloat())
        // Horizontal strength 30 and a downward 40. The horizontal part is (-sin a, cos a). For
        // example, a = 90 gives (-30, 0, -40): north lies toward the device's left edge, so its
        // top faces east and the azimuth reads 90°.
        val magnetic = floatArrayOf((-30 * sin(a)).toFloat(), (30 * cos(a)).toFloat(), -40f)
        // The accelerometer event goes first, so the magnetic event completes a fresh pair and its
        // orientation uses both new values. The accelerometer event alone pairs with the previous
        // magnetic value.
        for ((type, values) in listOf(Sensor.TYPE_ACCELEROMETER to gravity, Sensor.TYPE_MAGNETIC_FIELD to magnetic)) {
            val event = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type)).setValues(values)
                .setTimestamp(1).build()
            shadowOf(sensors).sendSensorEventToListeners(event)
        }
        idle()
    }

    /** Waits for the app's billing coroutine, which runs off the main thread. */
    fun waitFor(condition: () -> Boolean) {
        // Gives up after five seconds without failing. The caller's next assertion then reports
        // the problem.
        val deadline = System.currentTimeMillis() + 5000
        // Only the test thread sleeps, and the main looper is idled once afterwards. The condition
        // must therefore be met by background work alone.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        idle()
    }
}

/** Gives every Geocoder the test's answer (Robolectric's own shadow answers per instance). */
@Implements(Geocoder::class)
class AnyGeocoder {
    /**
     * Replaces getFromLocation on every Geocoder instance. It returns the shared answer and
     * ignores the coordinates and maxResults.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = answer

    companion object {
        /**
         * Static, so a test can set it before any activity creates its Geocoder. reset empties it.
         */
        var answer: List<Address> = emptyList()
    }
}
