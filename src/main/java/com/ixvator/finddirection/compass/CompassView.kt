/*
 * An image view that rotates with each CompassSensor reading so it points from userLocation toward
 * objectLocation. initializeCompass sets both locations and the image and subscribes to the
 * sensor. Detaching from the window unsubscribes, so initializeCompass must run again before the
 * view turns after reattaching. After each rotation the RotateListeners receive the raw azimuth.
 */
package com.ixvator.finddirection.compass

import android.content.Context
import android.location.Location
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * The compass image: on each sensor reading it turns to point from the user's location toward
 * the object location, and tells its listeners the heading.
 */
class CompassView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var userLocation: Location? = null
    private var objectLocation: Location? = null
    /**
     * A set, so adding the same listener twice still gives one callback.
     */
    private val listeners = LinkedHashSet<RotateListener>()
    private var sensor: CompassSensor? = null

    private val sensorListener = CompassSensor.CompassSensorListener { azimuth, _, _ ->
        val bearing = objectLocation?.let { userLocation?.bearingTo(it) } ?: 0f
        rotation = bearing - azimuth
        for (listener in listeners.toList()) {
            // Listeners receive the azimuth, not the rotation just applied.
            listener.onStartRotate(azimuth)
        }
    }

    fun initializeCompass(sensor: CompassSensor, userLocation: Location, objectLocation: Location, drawableRes: Int) {
        this.userLocation = userLocation
        this.objectLocation = objectLocation
        setImageResource(drawableRes)
        this.sensor = sensor
        // CompassSensor ignores a listener it already has, so calling this twice with the same
        // sensor subscribes once.
        sensor.addListener(sensorListener)
    }

    override fun onDetachedFromWindow() {
        sensor?.removeListener(sensorListener)
        super.onDetachedFromWindow()
    }

    fun setUserLocation(location: Location) {
        // Used from the next sensor reading on. The image does not turn until then.
        userLocation = location
    }

    fun setObjectLocation(location: Location) {
        objectLocation = location
    }

    fun addListener(listener: RotateListener) {
        listeners.add(listener)
    }

    interface RotateListener {
        fun onStartRotate(degree: Float)
    }
}
