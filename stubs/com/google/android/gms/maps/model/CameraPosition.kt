// Stand-in for Google Maps' camera model (see MapView.kt).
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

/**
 * Has no tilt, which the library's CameraPosition also carries.
 */
data class CameraPosition(val target: LatLng, val zoom: Float, val bearing: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        private var bearing = 0f
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun bearing(bearing: Float) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, bearing)
    }
}
