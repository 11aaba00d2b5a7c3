package com.valvalia.dronecapture.library.maputility

import android.graphics.Bitmap
import android.graphics.Point

import com.valvalia.dronecapture.library.mission.Mission
import com.valvalia.maputility.coordinate.GeoCoordinate2D
import com.valvalia.maputility.geometry.RegionData
import com.google.android.gms.maps.model.LatLng

interface MapWrapper {
    fun getMapType(): MapType
    fun setMapType(type: MapType)

    /**
     * Locate my location.
     *
     * @return
     */
    fun locateUser(withAnimation: Boolean): Boolean
    fun locate(location: LatLng, withAnimation: Boolean): Boolean
    fun onLocationPermissionGranted()
    fun locate(location: LatLng, zoomLevel: ZoomLevel, withAnimation: Boolean): Boolean
    /**
     * Region may be null, so implementations must accept a call with no region.
     */
    fun locateMyRegion(region: RegionData?, withAnimation: Boolean)

    /**
     * Setting the position of the drone on map.
     *
     * @param latitude
     * @param longitude
     * @param rotation
     */
    fun setDroneLocation(latitude: Double, longitude: Double, rotation: Float)

    /**
     * Refresh the drone path currently displayed in map
     *
     * @param path
     */
    fun drawDronePath(path: List<LatLng>)

    /**
     * Refresh the drone path currently displayed in map
     *
     * @param current
     */
    fun drawDronePath(current: LatLng)

    /**
     * Clears the drone path on map completely
     */
    fun clearDronePath()
    /**
     * Bitmap is nullable, so receivers must handle a snapshot that produced no image.
     */
    interface SnapshotReadyCallback {
        fun onSnapshotReady(bitmap: Bitmap?)
    }

    fun snapshot(callback: SnapshotReadyCallback)

    /**
     * Redraw the mission according to the mission model given.
     *
     * @param mission
     */
    fun redrawMission(mission: Mission?)
    /**
     * Result is nullable; callers must handle a screen point that yields no coordinate.
     */
    fun projectScreenLocation(point: Point): GeoCoordinate2D?

    /**
     * get current map center
     */
    fun getMapCenter(): GeoCoordinate2D?

    enum class MapType {
        NORMAL, HYBRID, OTHER
    }

    enum class ZoomLevel {
        SMALL, MEDIUM, LARGE
    }
}
