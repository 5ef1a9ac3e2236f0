/*
 * Shows a compass that points at latitude 90 along the user's longitude, a direction label built
 * from the sensor azimuth, the reverse-geocoded address and an optional map view that follows the
 * user and turns with the compass, plus a torch toggle. LocationUpdater pushes fixes to
 * compassLocationListener, which stores currentLocation, feeds CompassView, fills the address
 * labels and moves the map when it is visible. Once the map is ready, mapLocationListener locks
 * the map's controls and hooks the compass rotation to the map bearing. CompassSensor pushes the
 * azimuth to compassUpdateListener, which writes the direction and degree labels. Listeners are
 * added in onResume and removed in onPause, and each fragment lifecycle callback is passed on to
 * the MapView.
 */
package com.ixvator.finddirection.compass

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.ixvator.finddirection.R
import com.ixvator.finddirection.activities.CurrentLocationActivity
import com.ixvator.finddirection.activities.MainActivity
import com.ixvator.finddirection.dialogs.DialogSub
import com.ixvator.finddirection.helper.LocationUpdater
import com.ixvator.finddirection.helper.LocationUpdater.CurrentLocationListener
import com.ixvator.finddirection.helper.ShareHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

import java.util.Calendar

class CompassFragment : Fragment(), OnMapReadyCallback {
    /**
     * Last fix stored by compassLocationListener, null until the first one arrives;
     * updateMapCamera and animateMapCamera read it with !!, and btnLocation sends it as an extra
     * even while it is still null.
     */
    private var currentLocation: Location? = null
    /**
     * Set to true only after turnOnFlashLight finishes without an exception, and back to false
     * only after turnOffFlashLight does; it chooses the tap action and whether onDestroyView turns
     * the torch off.
     */
    private var flashOn = false
    /**
     * Assigned in onViewCreated only on API M and later, and the torch methods read it only on
     * those same versions.
     */
    private lateinit var newCamera: CameraManager
    /**
     * Holds the legacy camera opened by turnOnFlashLight so that turnOffFlashLight stops and
     * releases that same instance.
     */
    private lateinit var oldCamera: Camera
    private lateinit var geocoder: Geocoder
    /**
     * Null until onMapReady stores it; updateMapCamera and animateMapCamera skip the map call
     * while it is null.
     */
    var googleMap: GoogleMap? = null
    /**
     * Read from ShareHelper under "STATUS" on every onResume; the map button opens the map only
     * when this is non-null and not "NOT".
     */
    var payStatus: String? = null

    /**
     * Runs on every fix. The first geocoder result is written to both tvLocation and
     * tvDirectionMin, and an empty result list clears both labels.
     */
    private val compassLocationListener: CurrentLocationListener = object : CurrentLocationListener {
        override fun onLocationDetected(location: Location) {
            currentLocation = location
            requireView().findViewById<CompassView>(R.id.compassView)?.setUserLocation(location)
            // The compass target is the north pole at the user's longitude
            val targetLocation = Location(location)
            // Only the latitude changes; the longitude and other fields copied from the fix stay
            // as they are.
            targetLocation.latitude = 90.0
            requireView().findViewById<CompassView>(R.id.compassView)?.setObjectLocation(targetLocation)
            try {
                // At most one address is asked for. Any exception here is printed and skips only
                // the address labels, so the map step below still runs.
                val listAddress = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                if (listAddress.size > 0) {
                    requireView().findViewById<TextView>(R.id.tvLocation)?.text =
                        com.ixvator.finddirection.helper.Location.addressToString(
                            listAddress[0]
                        )
                    requireView().findViewById<TextView>(R.id.tvDirectionMin)?.text =
                        com.ixvator.finddirection.helper.Location.addressToString(
                            listAddress[0]
                        )
                } else {
                    requireView().findViewById<TextView>(R.id.tvLocation)?.text = ""
                    requireView().findViewById<TextView>(R.id.tvDirectionMin)?.text = ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The map camera and the lat/long labels change only while the map is visible; a
            // hidden map keeps its last position until the next fix arrives while it is shown.
            if (isMapShowed()) {
                updateMapCamera()
                requireView().findViewById<TextView>(R.id.tvDegreeLat).text =
                    com.ixvator.finddirection.helper.Location.convertLatitude(location.latitude)
                requireView().findViewById<TextView>(R.id.tvDegreeLong).text =
                    com.ixvator.finddirection.helper.Location.convertLongitude(location.longitude)
            }
        }

        override fun onFailure() = Unit
    }
    /**
     * Registered from onMapReady, and again from onResume once a map exists. On each fix it turns
     * off every control and gesture, so the map moves only through updateMapCamera and the rotate
     * listener, then it turns on the my-location layer.
     */
    private val mapLocationListener: CurrentLocationListener = object : CurrentLocationListener {
        override fun onLocationDetected(location: Location) {
            googleMap?.uiSettings?.isMyLocationButtonEnabled = false
            googleMap?.uiSettings?.isZoomControlsEnabled = false
            googleMap?.uiSettings?.isZoomGesturesEnabled = false
            googleMap?.uiSettings?.isScrollGesturesEnabled = false
            googleMap?.uiSettings?.isCompassEnabled = false
            googleMap?.uiSettings?.isIndoorLevelPickerEnabled = false
            googleMap?.uiSettings?.isMapToolbarEnabled = false
            googleMap?.uiSettings?.isRotateGesturesEnabled = false
            googleMap?.uiSettings?.isTiltGesturesEnabled = false
            googleMap?.isMyLocationEnabled = true
            updateMapCamera()
            // From here on, each compass rotation reaches animateMapCamera through
            // mapRotateListener.
            requireView().findViewById<CompassView>(R.id.compassView).addListener(mapRotateListener)
        }

        override fun onFailure() = Unit
    }
    // One listener for every fix, which CompassView holds only once.
    private val mapRotateListener = object : CompassView.RotateListener {
        // The compass rotation becomes the map bearing, so the map turns with the dial.
        override fun onStartRotate(degree: Float) = animateMapCamera(degree)
    }

    /**
     * Only the azimuth is used. A negative azimuth is moved into 0–360, so -45 becomes 315 and
     * shows northwest, while a positive value is left as it is.
     */
    private val compassUpdateListener =
        CompassSensor.CompassSensorListener { azimuth, _, _ ->
            val showDegree: Float = azimuth + if (azimuth < 0) 360 else 0
            // Bounds are checked in ascending order, so each label covers the range from the
            // previous bound up to its own; 100 gives east, 292 up to 338 gives northwest, and
            // from 338 upward it is north again.
            val direction = if (showDegree < 22 || showDegree >= 338) {
                R.string.north
            } else if (showDegree < 68) {
                R.string.northeast
            } else if (showDegree < 112) {
                R.string.east
            } else if (showDegree < 158) {
                R.string.southeast
            } else if (showDegree < 202) {
                R.string.south
            } else if (showDegree < 248) {
                R.string.southwest
            } else if (showDegree < 292) {
                R.string.west
            } else{
                R.string.northwest
            }
            requireView().findViewById<TextView>(R.id.tvDirection).text =
                context!!.getString(direction, showDegree.toInt())
            requireView().findViewById<TextView>(R.id.tvDegree).text =
                context!!.getString(R.string.degree, showDegree.toInt())
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frag_compass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The geocoder has to exist before initCompass registers compassLocationListener, which
        // uses it on every fix.
        geocoder = Geocoder(context!!)
        try {
            // A NullPointerException from initCompass is swallowed so that the map and button
            // setup below still runs; other exception types are not caught.
            initCompass()
        } catch (ignored: NullPointerException) {
        }
        // The MapView needs onCreate before anything else is called on it; getMapAsync later calls
        // onMapReady with the map.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.mapView).getMapAsync(this)
        // A null payStatus or "NOT" opens DialogSub; any other value toggles the map.
        requireView().findViewById<ImageView>(R.id.btnMap)
            .setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    if (payStatus != null) {
                        if (payStatus == "NOT") {
                            startActivity(
                                Intent(
                                    activity!!,
                                    DialogSub::class.java
                                )
                            )
                        } else {
                            toggleMapView()
                        }
                    } else {
                        startActivity(
                            Intent(
                                activity!!,
                                DialogSub::class.java
                            )
                        )
                    }
                }
            })
        requireView().findViewById<View>(R.id.btnLocation)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The extra is whatever fix is stored at the moment of the tap, or null if
                    // none has arrived yet.
                    val intent = Intent(context, CurrentLocationActivity::class.java)
                    intent.putExtra(CurrentLocationActivity.EXTRA_LOCATION, currentLocation)
                    startActivity(intent)
                }
            })
        // The CameraManager torch call is used only on M and later; older versions go through the
        // legacy Camera in the torch methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            newCamera = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        }
        requireView().findViewById<ImageView>(R.id.btnFlash)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The flash feature is checked on each tap; a device without it gets a toast
                    // and flashOn stays unchanged.
                    if (activity!!.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        if (flashOn) {
                            turnOffFlashLight()
                        } else {
                            turnOnFlashLight()
                        }
                    } else {
                        Toast.makeText(
                            context,
                            getString(R.string.flashlight_unavailable),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
        requireView().findViewById<ImageView>(R.id.imgBackMap)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) = toggleMapView()
            })
        // The background is chosen once, when the view is created, and does not change if the hour
        // passes a bound while the screen stays open.
        updateBackground()
    }

    /**
     * Hours 0–4 and 18–23 get the night image; 5 through 17 get the morning one, so 17:59 is
     * morning and 18:00 is night.
     */
    private fun updateBackground() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        requireView().findViewById<ConstraintLayout>(R.id.rootView).setBackgroundResource(
            if (5 > hour || 17 < hour) R.drawable.bg_night else R.drawable.bg_morning
        )
    }

    /**
     * Gives CompassView a fixed start position and a target at latitude 90 on the same longitude,
     * so it has values before the first real fix replaces both. The host context is cast to
     * AppCompatActivity to get the shared CompassSensor.
     */
    private fun initCompass() {
        val location = Location("")
        location.latitude = 21.034424
        location.longitude = 105.764093
        val targetLocation = Location("")
        targetLocation.latitude = 90.0
        targetLocation.longitude = 105.764093
        requireView().findViewById<CompassView>(R.id.compassView).initializeCompass(
            CompassSensor.getInstance(
                context as AppCompatActivity
            ), location, targetLocation, R.mipmap.compass
        )
        requireView().findViewById<CompassView>(R.id.compassView).scaleType =
            ImageView.ScaleType.CENTER
        LocationUpdater.getInstance(context!!).addListener(compassLocationListener)
    }

    /**
     * The connection and GPS alerts do not stop the toggle; the map is shown or hidden either way.
     * The MapView's visibility decides which way to go.
     */
    private fun toggleMapView() {
        if (!MainActivity.isConnected(activity!!)) {
            MainActivity.showAlertDialog(
                activity!!, "Internet is not connected",
                "Please connect internet and open app again to working correctly!"
            )
        }
        if (!MainActivity.isLocationEnabled(activity!!)) {
            MainActivity.showAlertDialog(
                activity!!, "GPS is off",
                "Please turn on  GPS Location and open app again to working correctly!"
            )
        }
        val tvLocation = requireView().findViewById<TextView>(R.id.tvLocation)
        val tvDirection = requireView().findViewById<TextView>(R.id.tvDirection)
        val tvDegree = requireView().findViewById<TextView>(R.id.tvDegree)
        // Visibility changes only when the 400 ms fade ends, so a tap during a fade still sees the
        // old state and takes the same branch again.
        if (requireView().findViewById<MapView>(R.id.mapView).visibility != View.VISIBLE) {
            requireView().findViewById<ConstraintLayout>(R.id.constrainBottom).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.banner).visibility = View.VISIBLE
            hideViews(tvLocation, tvDirection, tvDegree)
            // The MapView is resumed as it comes into view and paused below as it leaves, so it
            // renders only while shown.
            requireView().findViewById<MapView>(R.id.mapView).onResume()
            showViews(
                requireView().findViewById(R.id.overlayView),
                requireView().findViewById(R.id.mapView),
                requireView().findViewById(R.id.tvDegreeLat),
                requireView().findViewById(R.id.tvDegreeLong),
                requireView().findViewById(R.id.imgBackMap),
                requireView().findViewById(R.id.tvDirectionMin)
            )
            return
        }
        requireView().findViewById<ConstraintLayout>(R.id.constrainBottom).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.banner).visibility = View.GONE
        showViews(tvLocation, tvDirection, tvDegree)
        requireView().findViewById<MapView>(R.id.mapView).onPause()
        hideViews(
            requireView().findViewById(R.id.overlayView),
            requireView().findViewById(R.id.mapView),
            requireView().findViewById(R.id.tvDegreeLat),
            requireView().findViewById(R.id.tvDegreeLong),
            requireView().findViewById(R.id.imgBackMap),
            requireView().findViewById(R.id.tvDirectionMin)
        )
    }

    /**
     * The view is checked for null before reading its visibility; it counts as shown only once a
     * fade-in has finished.
     */
    private fun isMapShowed(): Boolean {
        return requireView().findViewById<MapView>(R.id.mapView) != null && requireView().findViewById<MapView>(
            R.id.mapView
        ).visibility == View.VISIBLE
    }

    /**
     * The map is stored before the listener is added, because mapLocationListener reads googleMap
     * on its first fix.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        LocationUpdater.getInstance(context!!).addListener(mapLocationListener)
    }

    /**
     * Jumps without animation to zoom 18 on the stored fix. It reads currentLocation with !!, so
     * it depends on compassLocationListener having stored a fix first.
     */
    fun updateMapCamera() {
        if (googleMap != null) {
            googleMap!!.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        currentLocation!!.latitude,
                        currentLocation!!.longitude
                    ), 18.0f
                )
            )
        }
    }

    /**
     * The position is built before the googleMap check, so currentLocation must be non-null even
     * while there is no map. The bearing is the compass degree and the zoom stays at 18, the same
     * as in updateMapCamera.
     */
    fun animateMapCamera(degree: Float) {
        val position = CameraPosition.Builder().target(
            LatLng(
                currentLocation!!.latitude,
                currentLocation!!.longitude
            )
        ).bearing(degree).zoom(18.0f).build()
        if (googleMap != null) {
            googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        }
    }

    /**
     * The MapView resumes only if it is visible. Both location listeners are added again, then
     * LocationUpdater restarts, the sensor listener is added, and payStatus is reloaded.
     */
    override fun onResume() {
        if (isMapShowed()) {
            requireView().findViewById<MapView>(R.id.mapView).onResume()
        }
        if (googleMap != null) {
            LocationUpdater.getInstance(context!!).addListener(mapLocationListener)
        }
        try {
            LocationUpdater.getInstance(context!!).addListener(compassLocationListener)
            // A NullPointerException from LocationUpdater is swallowed, and the rest of onResume
            // still runs.
            LocationUpdater.getInstance(context!!).onResume()
        } catch (ignored: NullPointerException) {
        }
        // Sensor updates reach the labels only between this call and the matching removal in
        // onPause.
        CompassSensor.getInstance(activity!! as AppCompatActivity).addListener(compassUpdateListener)
        payStatus = ShareHelper.getStringValue("STATUS", activity!!)
        super.onResume()
    }

    /**
     * Undoes onResume: it pauses a visible map, removes both location listeners and the sensor
     * listener, and pauses LocationUpdater.
     */
    override fun onPause() {
        if (isMapShowed()) {
            requireView().findViewById<MapView>(R.id.mapView).onPause()
        }
        LocationUpdater.getInstance(context!!).removeListener(compassLocationListener)
        LocationUpdater.getInstance(context!!).removeListener(mapLocationListener)
        LocationUpdater.getInstance(context!!).onPause()
        CompassSensor.getInstance(activity!! as AppCompatActivity)
            .removeListener(compassUpdateListener)
        super.onPause()
    }

    override fun onStop() {
        // The MapView lifecycle calls are passed on from the fragment so that the map starts,
        // stops, saves and trims its memory along with it.
        requireView().findViewById<MapView>(R.id.mapView).onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets the MapView store its own state in the fragment's bundle; it reads that state back
        // in onCreate in onViewCreated.
        requireView().findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
        super.onLowMemory()
    }

    override fun onStart() {
        requireView().findViewById<MapView>(R.id.mapView).onStart()
        super.onStart()
    }

    override fun onDestroyView() {
        // The MapView is destroyed together with the fragment's view, and the next onViewCreated
        // creates a new one.
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        // initCompass and onResume both add the compass listener and onPause removes one, so the
        // other goes with the view; a lit torch is turned off and the legacy camera released.
        LocationUpdater.getInstance(context!!).removeListener(compassLocationListener)
        if (flashOn) turnOffFlashLight()
        super.onDestroyView()
    }

    /**
     * On M and later, the torch is turned on for the first id in the camera list. Older versions
     * open the legacy camera, set torch mode and start a preview to light it. Any exception leaves
     * flashOn false.
     */
    private fun turnOnFlashLight() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                newCamera.setTorchMode(newCamera.getCameraIdList()[0], true)
            } else {
                try {
                    oldCamera = Camera.open()
                } catch (ignored: Exception) {
                }
                // If Camera.open threw, the exception was ignored; a failure while reading the
                // parameters is then caught by the outer catch and flashOn stays false.
                val parametersCamera = oldCamera.parameters
                parametersCamera.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                oldCamera.parameters = parametersCamera
                oldCamera.startPreview()
            }
            flashOn = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Mirrors turnOnFlashLight; on older versions the camera is released, so the next turn-on
     * opens it again.
     */
    private fun turnOffFlashLight() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                newCamera.setTorchMode(newCamera.getCameraIdList()[0], false)
            } else {
                oldCamera.stopPreview()
                oldCamera.release()
            }
            flashOn = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each view gets its own 400 ms fade to alpha 0; fillAfter keeps it transparent, and it
     * becomes GONE only when the animation ends, so it keeps its place in the layout during the
     * fade.
     */
    private fun hideViews(vararg views: View) {
        for (view in views) {
            val fadeout = AlphaAnimation(1.0f, 0.0f)
            fadeout.duration = 400
            fadeout.repeatCount = 0
            fadeout.fillAfter = true
            fadeout.fillBefore = true
            fadeout.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    view.visibility = View.GONE
                }
            })
            view.startAnimation(fadeout)
        }
    }

    /**
     * Each view fades from alpha 0 to 1 over 400 ms and is marked VISIBLE only when the animation
     * ends, which is also when isMapShowed starts to report true.
     */
    private fun showViews(vararg views: View) {
        for (view in views) {
            val fadeIn = AlphaAnimation(0.0f, 1.0f)
            fadeIn.duration = 400
            fadeIn.repeatCount = 0
            fadeIn.fillAfter = true
            fadeIn.fillBefore = true
            fadeIn.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    view.visibility = View.VISIBLE
                }
            })
            view.startAnimation(fadeIn)
        }
    }
}
