/*
 * Shares one location source across the app and fans out fixes to registered
 * CurrentLocationListener callbacks. getInstance creates the single instance and reads which
 * providers are on just once, preferring the network provider over GPS. New listeners get the last
 * known fix right away, and locationListener forwards later fixes. onResume and onPause start and
 * stop the system updates and rely on getInstance having set locationManager first.
 */
package com.ixvator.finddirection.helper

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

class LocationUpdater {

    private lateinit var locationManager: LocationManager

    /**
     * Set once in getLocation; onResume and addListener reuse these values and do not query the
     * providers again.
     */
    private var isGPSEnabled = false
    private var isNetworkEnabled = false

    private val listeners = ArrayList<CurrentLocationListener>()

    companion object {
        private const val MIN_TIME_BW_UPDATES = 1000L
        // Zero distance means updates are limited only by the 1000 ms interval, not by movement.
        private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 0F

        private var instance: LocationUpdater? = null

        // Only the context from the first call is used; later calls return the existing instance
        // unchanged.
        fun getInstance(context: Context): LocationUpdater {
            if (instance == null) {
                instance = LocationUpdater()
                // The list is still empty here, so getLocation's immediate fixes and failures
                // reach nobody; listeners get their first fix through addListener.
                instance!!.getLocation(context)
            }
            return instance!!
        }
    }

    /**
     * After adding, the cached fix or the failure goes to every registered listener, not only the
     * new one.
     */
    @SuppressLint("MissingPermission")
    fun addListener(listener: CurrentLocationListener) {
        listeners.add(listener)
        if (isNetworkEnabled) {
            val location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null) {
                for (listener in listeners) {
                    listener.onLocationDetected(location)
                }
            }
        } else if (isGPSEnabled) {
            val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (location != null) {
                for (listener in listeners) {
                    listener.onLocationDetected(location)
                }
            }
        } else {
            for (listener in listeners) {
                listener.onFailure()
            }
        }
    }

    /**
     * Listeners are not told to stop; removal only keeps them out of later loops.
     */
    fun removeListener(listener: CurrentLocationListener) {
        listeners.remove(listener)
    }

    @SuppressLint("MissingPermission")
    private fun getLocation(context: Context) {
        // Any exception, such as a missing permission, is printed and turned into onFailure calls.
        try {
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener)

                val location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

                if (location != null) {
                    for (listener in listeners) {
                        listener.onLocationDetected(location)
                    }
                }

            } else if (isGPSEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener)

                val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

                if (location != null) {
                    for (listener in listeners) {
                        listener.onLocationDetected(location)
                    }
                }
            } else {
                for (listener in listeners) {
                    listener.onFailure()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            for (listener in listeners) {
                listener.onFailure()
            }
        }
    }

    /**
     * A null fix becomes onFailure for every listener; provider status callbacks are ignored.
     */
    private val locationListener = object : LocationListener{
        override fun onLocationChanged(location: android.location.Location?) {
            if (location != null){
                for (listener in listeners){
                    listener.onLocationDetected(location)
                }
            }else{
                for (listener in listeners){
                    listener.onFailure()
                }
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onProviderDisabled(provider: String?) {
        }
    }

    /**
     * Re-registers the provider chosen at creation, so calls to onPause and onResume can
     * alternate.
     */
    @SuppressLint("MissingPermission")
    fun onResume() {
        if (isNetworkEnabled)
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener)
        else if (isGPSEnabled)
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener)
        else
            for (callback in listeners){
                callback.onFailure()
            }
    }

    /**
     * Calling this needs locationManager set, which getInstance guarantees by running getLocation
     * first.
     */
    fun onPause() {
        locationManager.removeUpdates(locationListener)
    }


    /**
     * Each callback gets either a fix or a failure notice, possibly many times over its
     * registration.
     */
    interface CurrentLocationListener {
        fun onFailure()

        fun onLocationDetected(location: android.location.Location)
    }
}
