/*
 * Draws a rectangular region on an AMap 2D map as a half-transparent filled polygon with a circle
 * marker on each of its four corners. The first redraw adds these objects to the map it is given.
 * Later calls only move the existing objects, so the map passed on those calls is not used. remove
 * deletes the objects and clears both fields, so the next redraw starts over. Each vertex passes
 * through WSGPointer.toGCJPointer before it reaches the map.
 */
package com.valvalia.dronecapture.library.maputility.amap

import android.graphics.Color
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.Polygon
import com.amap.api.maps2d.model.PolygonOptions
import com.valvalia.dronecapture.library.R
import com.valvalia.maputility.coordinate.GeoCoordinate2D
import com.valvalia.maputility.geometry.RectangularRegionData
import com.valsalix.EvilTransform.WSGPointer

class AMapRegionRect {
    private var mCentrePolygon: Polygon? = null
    /**
     * Null until the first redraw, then holds one marker per vertex, in the same index order as
     * getVertexAt.
     */
    private var mCornerMarkers: Array<Marker?>? = null

    var isVisible: Boolean
    get() = mCentrePolygon?.isVisible ?: false
    set(visibility) {
        mCentrePolygon?.isVisible = visibility
        mCornerMarkers?.forEach { it?.isVisible = visibility }
    }

    fun redraw(map: AMap, regionData: RectangularRegionData) {
        // corners
        val verticesLatLon = (0..3).mapTo(ArrayList<LatLng>(4)) {
            i -> g2aLatLng(regionData.getVertexAt(i))
        }
        // centre region
        mCentrePolygon?.let {
            mCentrePolygon?.points = verticesLatLon
        } ?: run {
            // The stroke is transparent, so only the fill shows, whatever the stroke width.
            val optBorder = PolygonOptions().fillColor(Color.argb(128, 0x33, 0xff, 0x33))
                .strokeColor(Color.TRANSPARENT).strokeWidth(4f)
            optBorder.addAll(verticesLatLon)
            mCentrePolygon = map.addPolygon(optBorder)
        }
        // markers
        mCornerMarkers?.let {
            for (i in 0..3) {
                it[i]!!.position = verticesLatLon[i]
                // Markers turn by the negated bearing, the same angle they are given when they are
                // created.
                it[i]!!.setRotateAngle(-regionData.bearingDeg.toFloat())
            }
        } ?: run {
            mCornerMarkers = Array(verticesLatLon.size) {
                map.addMarker(MarkerOptions().apply {
                    anchor(0.5f, 0.5f)
                    position(verticesLatLon[it])
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.region_vertex_circle_blue_12dp))
                    draggable(false)
                }).apply {
                    setRotateAngle(-regionData.bearingDeg.toFloat())
                }
            }
        }
        // This runs after the objects are created or updated, so a nil region leaves even newly
        // added objects hidden.
        isVisible = !regionData.isNil
    }

    fun remove() {
        mCentrePolygon?.remove()
        mCentrePolygon = null
        mCornerMarkers?.forEach { it?.remove() }
        mCornerMarkers = null
    }

    private
    fun g2aLatLng(coordinate: GeoCoordinate2D) = WSGPointer(coordinate.latitude, coordinate.longitude)
        .toGCJPointer()
        .let { LatLng(it.latitude, it.longitude) }
}
