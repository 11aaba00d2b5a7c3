/*
 * Draws a rectangular region on a Google map as a rotated, half-transparent green ground overlay
 * with a flat circle marker on each of the four corners. The overlay sits on the region's position
 * and is sized in metres from its width and height. The markers sit on the vertices returned by
 * getVertexAt. The first redraw adds these objects to the given map, and later calls move, rotate
 * and resize them in place. remove deletes them and resets the fields, so the next redraw creates
 * them again. A coordinate goes through the GCJ conversion only while the calibration setting is
 * on.
 */
package com.valvalia.dronecapture.library.maputility.googlemap

import android.graphics.Bitmap
import android.graphics.Color
import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.maputility.GeoUtility
import com.valvalia.dronecapture.library.setting.GeneralSetting
import com.valvalia.maputility.geometry.RectangularRegionData
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.valsalix.EvilTransform.WSGPointer

class GoogleRegionRect {
    private var mCentreOverlay: GroundOverlay? = null
    private var mCornerMarkers: Array<Marker?>? = null
    /**
     * A solid 64 by 64 tile at alpha 128. The overlay stretches it over the whole width-by-height
     * area, so its pixel size does not set the region's size.
     */
    private val mCentreBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply {
        for (i in 0..63) for (j in 0..63) setPixel(i, j, Color.argb(128, 0x33, 0xff, 0x33))
    }

    var isVisible: Boolean
    get() = mCentreOverlay?.isVisible ?: false
    set(visibility) {
        mCentreOverlay?.isVisible = visibility
        mCornerMarkers?.forEach { it?.isVisible = visibility }
    }

    fun redraw(map: GoogleMap, regionData: RectangularRegionData) {
        // The calibration setting is read here and again for each vertex. Turning it on or off
        // between redraws therefore shifts both the overlay centre and the markers.
        val latLng = GeoUtility.getLatLng(regionData.position).let {
            if (GeneralSetting.isCoordinateCalibrationEnabled) {
                it.toGCJ02()
            } else {
                it
            }
        }
        mCentreOverlay?.let {
            mCentreOverlay?.position = latLng
            mCentreOverlay?.bearing = regionData.bearingDeg.toFloat()
            mCentreOverlay?.setDimensions(regionData.width.toFloat(), regionData.height.toFloat())
        } ?: run {
            mCentreOverlay = map.addGroundOverlay(GroundOverlayOptions().apply {
                // Width and height are in metres. The ground overlay's default centre anchor puts
                // its middle on latLng.
                position(latLng, regionData.width.toFloat(), regionData.height.toFloat())
                bearing(regionData.bearingDeg.toFloat())
                image(BitmapDescriptorFactory.fromBitmap(mCentreBitmap))
            })
        }
        mCornerMarkers?.let {
            for (i in it.indices) {
                val vertexCoordinate = regionData.getVertexAt(i)
                val latLon = GeoUtility.getLatLng(vertexCoordinate).let {
                    if (GeneralSetting.isCoordinateCalibrationEnabled) {
                        it.toGCJ02()
                    } else {
                        it
                    }
                }
                it[i]?.position = latLon
                // These markers turn by the positive bearing. Because they are flat, they rotate
                // with the map surface.
                it[i]?.rotation = regionData.bearingDeg.toFloat()
            }
        } ?: run {
            mCornerMarkers = Array(4) {
                val vertexCoordinate = regionData.getVertexAt(it)
                val latLon = GeoUtility.getLatLng(vertexCoordinate).let {
                    if (GeneralSetting.isCoordinateCalibrationEnabled) {
                        it.toGCJ02()
                    } else {
                        it
                    }
                }
                map.addMarker(MarkerOptions().apply {
                    anchor(0.5f, 0.5f)
                    position(latLon)
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.region_vertex_circle_blue_12dp))
                    flat(true)
                    draggable(false)
                })
            }
        }
        // This runs after the objects are created or updated, so a nil region keeps everything
        // hidden.
        isVisible = !regionData.isNil
    }

    fun remove() {
        mCentreOverlay?.remove()
        mCentreOverlay = null
        mCornerMarkers?.forEach { it?.remove() }
        mCornerMarkers = null
    }


    private
    fun LatLng.toGCJ02() = toGCJ02(this.latitude, this.longitude)

    private
    fun toGCJ02(latitude: Double, longitude: Double): LatLng =
        WSGPointer(latitude, longitude).toGCJPointer().let {
            LatLng(it.latitude, it.longitude)
        }
}
