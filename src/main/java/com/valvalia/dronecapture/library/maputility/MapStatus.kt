/*
 * Holds the user's last location, the map camera target and the zoom in memory, and persists them
 * through PrefUtil. loadStates overwrites all five fields from preferences, and saveStates writes
 * them back. Coordinates are stored as Float, so a save-then-load round trip drops precision. The
 * 0,0 coordinate doubles as the marker for an unset location.
 */
package com.valvalia.dronecapture.library.maputility

import android.content.Context

import com.valvalia.dronecapture.library.util.PrefUtil
import com.valvalia.maputility.coordinate.Distance

/**
 * util class for map status
 * storing current my location and map scene position
 */
class MapStatus {
    private var myLatitude: Double = DEFAULT_NULL_LATITUDE
    private var myLongitude: Double = DEFAULT_NULL_LONGITUDE
    private var mapTargetLat: Double = DEFAULT_NULL_LATITUDE
    private var mapTargetLong: Double = DEFAULT_NULL_LONGITUDE
    private var mapCameraZoom: Float = 1f


    fun getMyLatitude(): Double {
        return myLatitude
    }

    fun setMyLatitude(myLatitude: Double) {
        this.myLatitude = myLatitude
    }

    fun getMyLongitude(): Double {
        return myLongitude
    }

    fun setMyLongitude(myLongitude: Double) {
        this.myLongitude = myLongitude
    }

    fun isMyLocationNull(): Boolean {
        // Any location whose Distance.between result from 0,0 is under 10 counts as unset, so a
        // fresh instance or an unsaved preference reports true. A real fix that close to 0,0 is
        // reported as unset too.
        return Distance.between(myLatitude, myLongitude, DEFAULT_NULL_LATITUDE, DEFAULT_NULL_LONGITUDE) < 10
    }

    fun getMapTargetLat(): Double {
        return mapTargetLat
    }

    fun setMapTargetLat(mapTargetLat: Double) {
        this.mapTargetLat = mapTargetLat
    }

    fun getMapTargetLong(): Double {
        return mapTargetLong
    }

    fun setMapTargetLong(mapTargetLong: Double) {
        this.mapTargetLong = mapTargetLong
    }

    fun getMapCameraZoom(): Float {
        return mapCameraZoom
    }

    fun setMapCameraZoom(mapCameraZoom: Float) {
        this.mapCameraZoom = mapCameraZoom
    }

    fun loadStates(context: Context) {
        myLatitude = PrefUtil.getInstance(context).getMyLatitude(DEFAULT_NULL_LATITUDE.toFloat()).toDouble()
        myLongitude = PrefUtil.getInstance(context).getMyLongitude(DEFAULT_NULL_LONGITUDE.toFloat()).toDouble()
        mapTargetLat = PrefUtil.getInstance(context).getMapCameraLatitude(DEFAULT_NULL_LATITUDE.toFloat()).toDouble()
        mapTargetLong = PrefUtil.getInstance(context).getMapCameraLongitude(DEFAULT_NULL_LONGITUDE.toFloat()).toDouble()
        // The current zoom is the fallback, so with nothing saved the zoom keeps its present
        // value, which is 1 on a fresh instance.
        mapCameraZoom = PrefUtil.getInstance(context).getMapCameraZoom(mapCameraZoom)
    }

    fun saveStates(context: Context) {
        // A Float keeps about seven significant digits, so a latitude such as 51.1234567 may come
        // back slightly changed on the next loadStates.
        PrefUtil.getInstance(context).saveMyLocation(myLatitude.toFloat(), myLongitude.toFloat())
        PrefUtil.getInstance(context).saveMapCameraPosition(mapTargetLat.toFloat(), mapTargetLong.toFloat(),
                mapCameraZoom)
    }

    companion object {
        private val DEFAULT_NULL_LATITUDE = 0.0
        private val DEFAULT_NULL_LONGITUDE = 0.0
    }
}
