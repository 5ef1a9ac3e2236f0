/*
 * Hosts the compass and level screens in one container and swaps them by replacing the fragment
 * when a button is tapped. On a fresh start it requests location permission if fine location is
 * not granted. It then shows the compass and offers a rating dialog when started with the "123"
 * extra. After a recreation the fragment manager restores the fragment shown before. The companion
 * holds static helpers that take the calling activity: they check connectivity and location
 * providers and show an alert with a single OK button.
 */
package com.ixvator.finddirection.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.ixvator.finddirection.R
import com.ixvator.finddirection.compass.CompassFragment
import com.ixvator.finddirection.fragments.SurfaceFragment
import com.ixvator.finddirection.helper.ShareHelper

/**
 * Holds the compass (shown first) and the level, with a button to switch to each.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only fine location is checked, but the request asks for coarse location as well. A test
        // that denies only fine location therefore still sees the prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOCATION
            )
        }
        // A saved state means the activity is being recreated. Without this guard, a rotation
        // would replace the restored fragment with a new compass and show the rating dialog again.
        if (savedInstanceState == null) {
            showFragment(CompassFragment())
            // SubActivity adds "123" on the first launches in countries asked to rate the app.
            if (intent.getBooleanExtra("123", false)) {
                askForRating()
            }
        }
        // Every tap creates a new fragment instance, so returning to the compass starts it afresh
        // instead of reusing the earlier one.
        findViewById<View>(R.id.btnCompass).setOnClickListener { showFragment(CompassFragment()) }
        findViewById<View>(R.id.btnLevel).setOnClickListener { showFragment(SurfaceFragment()) }
    }

    private fun showFragment(fragment: Fragment) {
        // replace removes whatever the container holds, so exactly one fragment is shown. commit
        // is asynchronous and takes effect on a later pass of the main looper.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    private fun askForRating() {
        AlertDialog.Builder(this)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_yes) { _, _ ->
                ShareHelper.putBooleanValue("IS_RATE", true, this)
                // IS_RATE is stored as true before the store page for this package opens. The
                // negative button only closes the dialog and stores nothing.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            }
            .setNegativeButton(R.string.rate_no, null)
            .show()
    }

    companion object {
        /**
         * Request code passed with the permission prompt.
         */
        private const val REQUEST_LOCATION = 1

        fun isConnected(activity: Activity): Boolean {
            val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null active network counts as not connected.
            return manager.activeNetworkInfo?.isConnected == true
        }

        fun isLocationEnabled(activity: Activity): Boolean {
            val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Either provider being enabled is enough. A device with only network location enabled
            // returns true.
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

        /**
         * Shows an alert whose single OK button only dismisses it.
         */
        fun showAlertDialog(activity: Activity, title: String, message: String) {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
