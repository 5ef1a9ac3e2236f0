/*
 * Shows how far the device is from lying flat or standing upright, using orientation updates from
 * CompassSensor. While the fragment is resumed, sensorListener receives pitch and roll, writes a
 * degree value to tvPitch, and cross-fades the background when the value reaches exactly 0 or 90.
 * moveCircles then springs two circle images to positions mirrored about the layout centre.
 * onViewCreated must build the springs and the drawable reference before onResume registers the
 * listener, because the listener uses those lateinit fields.
 */
package com.ixvator.finddirection.fragments

import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.fragment.app.Fragment

import com.ixvator.finddirection.R
import com.ixvator.finddirection.compass.CompassSensor

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

class SurfaceFragment : Fragment() {

    private lateinit var startXAnimation : SpringAnimation
    private lateinit var startYAnimation : SpringAnimation
    private lateinit var endXAnimation : SpringAnimation
    private lateinit var endYAnimation : SpringAnimation
    /**
     * True while the background shows its level state; the transition runs only when this flips,
     * not on every sensor update.
     */
    private var stable : Boolean = false
    private lateinit var transition: TransitionDrawable

    /**
     * Registered only between onResume and onPause, so requireView() and the lateinit fields are
     * set whenever it fires.
     */
    private val sensorListener = object : CompassSensor.CompassSensorListener {
        override fun onSensorUpdate(azimuth: Float, pitch: Float, roll: Float) {

            // Beyond 45° of pitch only pitch counts, rounded up; otherwise the larger of pitch and
            // roll's distance from ±90 counts. Example: pitch 10, roll -85 gives max(10, 5) = 10;
            // pitch 60 gives 60.
            val value: Int = if (abs(pitch) > 45)
                ceil(abs(pitch.toDouble())).toInt()
            else
                max(abs(pitch), abs(90 - abs(roll))).toInt()
            requireView().findViewById<TextView>(R.id.tvPitch).text = context!!.getString(R.string.degree, value)

            // The value truncates to 0 only when both terms are below 1°, and 90 needs pitch above
            // 89°.
            if (value == 0 || value == 90) {
                if (!stable) {
                    // Fades forward over 300 ms and hides both circles; leaving the level state
                    // reverses the fade in 100 ms.
                    transition.startTransition(300)
                    requireView().findViewById<ImageView>(R.id.imgStart).visibility = View.INVISIBLE
                    requireView().findViewById<ImageView>(R.id.imgEnd).visibility = View.INVISIBLE
                    stable = true
                }
            } else {
                if (stable) {
                    transition.reverseTransition(100)
                    requireView().findViewById<ImageView>(R.id.imgStart).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.imgEnd).visibility = View.VISIBLE
                    stable = false
                }
            }
            moveCircles(pitch, roll)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_surface, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each spring starts with final position 0 and gets its real target only from
        // animateToFinalPosition in moveCircles.
        startXAnimation = SpringAnimation(requireView().findViewById<ImageView>(R.id.imgStart), DynamicAnimation.X, 0f)
        startYAnimation = SpringAnimation(requireView().findViewById<ImageView>(R.id.imgStart), DynamicAnimation.Y, 0f)
        endXAnimation = SpringAnimation(requireView().findViewById<ImageView>(R.id.imgEnd), DynamicAnimation.X, 0f)
        endYAnimation = SpringAnimation(requireView().findViewById<ImageView>(R.id.imgEnd), DynamicAnimation.Y, 0f)
        // The background of mainLayout must be a TransitionDrawable, or this cast throws.
        transition = requireView().findViewById<RelativeLayout>(R.id.mainLayout).background as TransitionDrawable
    }

    override fun onPause() {
        super.onPause()
        CompassSensor.getInstance(activity as AppCompatActivity).removeListener(sensorListener)
    }

    override fun onResume() {
        super.onResume()
        CompassSensor.getInstance(activity as AppCompatActivity).addListener(sensorListener)
    }

    /**
     * Both circles mirror each other about the layout centre and meet there at pitch 0 and roll
     * ±90. Example: a 1000×2000 layout (xCenter 500, yCenter 1000) with pitch 9 and roll 81 gives
     * a pitch offset of 200 and an x offset of 100, so the start circle goes to (400, 800) and the
     * end circle to (600, 1200), each less half the circle width.
     */
    private fun moveCircles(pitch: Float, roll: Float) {
        val circleWidth = requireView().findViewById<ImageView>(R.id.imgStart).width
        val xCenter = requireView().findViewById<RelativeLayout>(R.id.mainLayout).width / 2
        val yCenter = (requireView().findViewById<RelativeLayout>(R.id.mainLayout).height / 2).toFloat()

        // Pitch is truncated to an integer before scaling, so movement happens in whole-degree
        // steps; 45° moves a circle by the full half-height.
        val pitchOffset = (pitch.toInt() / 45f) * yCenter

        val startXCoordinate = xCenter.toFloat() - ((90 - abs(roll).toInt()) / 45f) * xCenter - (circleWidth / 2f)
        // X and Y set the top-left corner, so half the circle width is subtracted to centre the
        // circle on the target point.
        val startYCoordinate = yCenter - pitchOffset - (circleWidth / 2f)
        val endXCoordinate = xCenter.toFloat() + ((90 - abs(roll).toInt()) / 45f) * xCenter - (circleWidth / 2f)
        val endYCoordinate = yCenter + pitchOffset - (circleWidth / 2f)
        startXAnimation.animateToFinalPosition(startXCoordinate)
        startYAnimation.animateToFinalPosition(startYCoordinate)
        endXAnimation.animateToFinalPosition(endXCoordinate)
        endYAnimation.animateToFinalPosition(endYCoordinate)
    }
}
