/*
 * Shows one location's address and its coordinates in two text views. The location comes from the
 * EXTRA_LOCATION extra in onCreate. When that extra is absent, onResume registers with the
 * LocationUpdater singleton, and the first fix it delivers fills the screen. After the location
 * field is set, later fixes are ignored and onResume stops registering. onPause always unregisters
 * and pauses the updater.
 */
package com.ixvator.finddirection.activities

import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ixvator.finddirection.R
import com.ixvator.finddirection.helper.LocationUpdater

/**
 * Shows the address and coordinates of the location the compass passed on, or of the first fix
 * when it had none yet.
 */
class CurrentLocationActivity : AppCompatActivity() {
    /**
     * Set only by showLocation. Non-null means a location is on screen and no further fixes are
     * wanted.
     */
    private var location: Location? = null

    private val locationListener = object : LocationUpdater.CurrentLocationListener {
        override fun onLocationDetected(location: Location) {
            // Only the first fix is shown. Fixes that arrive before onPause unregisters are
            // dropped.
            if (this@CurrentLocationActivity.location == null) {
                showLocation(location)
            }
        }

        // A failed lookup leaves the views as they were, empty if nothing was shown.
        override fun onFailure() = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_current_location)
        intent.getParcelableExtra<Location>(EXTRA_LOCATION)?.let { showLocation(it) }
    }

    override fun onResume() {
        super.onResume()
        // Skipped once a location is shown, so a screen opened with an extra never starts location
        // updates.
        if (location == null) {
            LocationUpdater.getInstance(this).addListener(locationListener)
            LocationUpdater.getInstance(this).onResume()
        }
    }

    override fun onPause() {
        // Runs on every pause, even when onResume added nothing.
        LocationUpdater.getInstance(this).removeListener(locationListener)
        LocationUpdater.getInstance(this).onPause()
        super.onPause()
    }

    private fun showLocation(location: Location) {
        this.location = location
        // Any geocoder exception becomes null, so the address line is left empty instead of the
        // activity failing.
        val addresses = try {
            Geocoder(this).getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: Exception) {
            null
        }
        findViewById<TextView>(R.id.tvAddress).text =
            if (addresses.isNullOrEmpty()) "" else com.ixvator.finddirection.helper.Location.addressToString(addresses[0])
        // Two lines, latitude first. For example, 21.0, 105.5 becomes N 21°0'0" over E 105°30'0".
        findViewById<TextView>(R.id.tvCoordinates).text =
            com.ixvator.finddirection.helper.Location.convertLatitude(location.latitude) + "\n" +
                    com.ixvator.finddirection.helper.Location.convertLongitude(location.longitude)
    }

    companion object {
        const val EXTRA_LOCATION = "extra_location"
    }
}
