/*
 * A process-wide singleton that turns raw accelerometer and magnetometer events into azimuth,
 * pitch and roll in degrees and hands them to its listeners. The first addListener registers both
 * sensors at UI rate, and removing the last listener unregisters them, so the hardware is listened
 * to only while someone is subscribed. Each event replaces the stored copy for its own sensor. An
 * orientation is computed and sent only after both sensors have reported at least once.
 */
package com.ixvator.finddirection.compass

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.appcompat.app.AppCompatActivity

/**
 * One process-wide reading of the accelerometer and magnetic field, turned into azimuth, pitch
 * and roll in degrees and fanned out to listeners. The sensors are listened to while it has any.
 */
class CompassSensor private constructor(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Kept in order of addition. addListener refuses duplicates, so each listener is called once
     * per reading.
     */
    private val listeners = ArrayList<CompassSensorListener>()
    /**
     * Null until the first event of each type. The values are kept after unregistering, so a new
     * registration reuses the old reading until fresh events arrive.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    fun addListener(listener: CompassSensorListener) {
        // Checked before the listener is added, so registration happens on the transition from
        // none to one. A missing sensor is skipped, and its value then stays null, so no reading
        // is ever sent.
        if (listeners.isEmpty()) {
            for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
                sensorManager.getDefaultSensor(type)?.let {
                    sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                }
            }
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: CompassSensorListener) {
        listeners.remove(listener)
        // Also runs when the removed listener was not in the list, so any removal that leaves the
        // list empty unregisters.
        if (listeners.isEmpty()) {
            sensorManager.unregisterListener(this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // Copies are stored because the values array belongs to the event.
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
        }
        val rotation = FloatArray(9)
        // getRotationMatrix returns false when the two vectors cannot form a rotation, for example
        // with near-zero gravity in free fall. Such events are dropped.
        if (gravity == null || geomagnetic == null ||
            !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)
        ) {
            return
        }
        // getOrientation fills the given array with radians and returns it. Azimuth lies in -π..π,
        // so a heading of 350° reaches listeners as about -10°.
        val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
        val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
        val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
        val roll = Math.toDegrees(orientation[2].toDouble()).toFloat()
        // The loop iterates over a copy, so a listener may remove itself during the callback.
        for (listener in listeners.toList()) {
            listener.onSensorUpdate(azimuth, pitch, roll)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    fun interface CompassSensorListener {
        fun onSensorUpdate(azimuth: Float, pitch: Float, roll: Float)
    }

    companion object {
        private var instance: CompassSensor? = null

        /**
         * Stores the application context rather than the activity, so the singleton does not hold
         * an activity.
         */
        fun getInstance(activity: AppCompatActivity): CompassSensor {
            if (instance == null) {
                instance = CompassSensor(activity.applicationContext)
            }
            return instance!!
        }
    }
}
