/*
 * Wraps a 2D AMap map fragment behind the MapWrapper interface, converting coordinates sent to the
 * map with WSGPointer.toGCJPointer and values read back with GCJPointer.toWSGPointer. onCreateView
 * wraps the map view in an InterceptedMapLayout, registers this object as location source, camera
 * listener and click listener, restores the camera from MapStatus and draws any mission queued
 * before the map existed. redrawMission passes one Mission to drawRegion, drawPath and
 * drawFlyingZoneBoundary, and each of these removes or hides its previous overlays before adding
 * new ones. The drone marker and the drone trail polylines are kept apart and updated by
 * setDroneLocation and drawDronePath. Camera moves and location fixes are copied into the shared
 * MapStatus.
 */
package com.valvalia.dronecapture.library.maputility.amap

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.location.LocationManagerProxy
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.LocationSource
import com.amap.api.maps2d.LocationSource.OnLocationChangedListener
import com.amap.api.maps2d.MapFragment
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.MyLocationStyle
import com.amap.api.maps2d.model.Polygon
import com.amap.api.maps2d.model.PolygonOptions
import com.amap.api.maps2d.model.Polyline
import com.amap.api.maps2d.model.PolylineOptions
import com.valvalia.dronecapture.library.MapActivity
import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.maputility.GeoUtility
import com.valvalia.dronecapture.library.maputility.InterceptedMapLayout
import com.valvalia.dronecapture.library.maputility.MapStatus
import com.valvalia.dronecapture.library.maputility.MapWrapper
import com.valvalia.dronecapture.library.maputility.MapWrapper.MapType
import com.valvalia.dronecapture.library.mission.Mission
import com.valvalia.maputility.coordinate.Distance
import com.valvalia.maputility.coordinate.GeoCoordinate2D
import com.valvalia.maputility.geometry.RegionData
import com.google.android.gms.maps.model.LatLng
import com.valsalix.EvilTransform.GCJPointer
import com.valsalix.EvilTransform.WSGPointer

import java.util.Collections
import java.util.EnumMap
import java.util.LinkedList

class AMapWrapper : MapFragment(), MapWrapper, android.view.View.OnTouchListener, AMap.OnCameraChangeListener, LocationSource, AMap.OnMapClickListener {

    /**
     * Set once in onCreateView. Every drawing and camera method returns early or reports failure
     * while it is null.
     */
    private var mMap: AMap? = null
    /**
     * The view built by MapFragment before it is wrapped; getView returns this view.
     */
    private var mOriginalView: View? = null
    private var mDroneMarker: Marker? = null
    /**
     * The two path polylines are removed and recreated on each drawPath. The start and end arrow
     * markers are kept and only moved, shown or hidden.
     */
    private var mPathFinishedPolyline: Polyline? = null
    private var mPathUnfinishedPolyline: Polyline? = null
    private var mPathStartMarker: Marker? = null
    private var mPathEndMarker: Marker? = null
    private var mFlyingZonePolygon: Polygon? = null
    private var mRegion: AMapRegionRect? = null

    /**
     * Shared camera and user-position state. It must be set through setMapStatus before
     * onCreateView for the camera to be restored from it.
     */
    private var mMapStatus: MapStatus? = null
    /**
     * Last successful fix in AMap's own coordinates. locateUser uses it directly, without
     * conversion.
     */
    private var mMyLocation: com.amap.api.location.AMapLocation? = null
    /**
     * Non-null only between activate and deactivate. While it exists, activate does not register a
     * second listener.
     */
    private var mAMapLocationManager: LocationManagerProxy? = null
    private var mAMapLocationListener: AMapLocationListener? = null
    private var mLocChangeListener: OnLocationChangedListener? = null

    /**
     * Satellite imagery is reported as HYBRID. Any other AMap type, or no map yet, gives OTHER.
     */
    override fun getMapType(): MapType {
        return if (mMap != null) {
            when (mMap!!.mapType) {
                AMap.MAP_TYPE_SATELLITE -> MapType.HYBRID
                AMap.MAP_TYPE_NORMAL -> MapType.NORMAL
                else -> MapType.OTHER
            }
        } else {
            MapType.OTHER
        }
    }

    /**
     * Only NORMAL and HYBRID change the map. Other values, and calls made while the map is
     * missing, are ignored.
     */
    override fun setMapType(mapType: MapType) {
        if (mMap != null) {
            when (mapType) {
                MapType.NORMAL -> mMap!!.mapType = AMap.MAP_TYPE_NORMAL
                MapType.HYBRID -> mMap!!.mapType = AMap.MAP_TYPE_SATELLITE
                else -> {
                }
            }
        }
    }

    /**
     * Returns the camera target converted back through GCJPointer.toWSGPointer, or null before the
     * map exists.
     */
    override fun getMapCenter(): GeoCoordinate2D? {
        if (mMap != null) {
            val position = mMap!!.cameraPosition
            val target = position.target
            return target.a2g()
        }
        return null
    }

    /**
     * The map is read only after super.onCreateView has built the view. Touches reach onTouch
     * through the InterceptedMapLayout wrapper. The camera restore passes the stored target
     * through g2aLatLng, because onCameraChange stores it already converted back. A mission queued
     * by redrawMission while mMap was null is drawn here and then dropped.
     */
    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mOriginalView = super.onCreateView(layoutInflater, container, savedInstanceState)

        val interceptedView = InterceptedMapLayout(activity)
        interceptedView.addView(mOriginalView)
        interceptedView.setInterceptTouchListener(this)

        val map = this.map
        mMap = this.map
        if (map != null) {
            initMapUi(map)
            map.setLocationSource(this)
            map.setOnCameraChangeListener(this)
            // Enabling the location layer lets AMap call activate on the location source set just
            // above.
            map.isMyLocationEnabled = true
            map.setOnMapClickListener(this)

            if (mMapStatus != null) {
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(g2aLatLng(mMapStatus!!.getMapTargetLat(), mMapStatus!!.getMapTargetLong()), mMapStatus!!.getMapCameraZoom())
                map.moveCamera(cameraUpdate)
            }

            if (mMissionToDrawWhenMapReady != null) {
                redrawMission(mMissionToDrawWhenMapReady!!)
                mMissionToDrawWhenMapReady = null
            }
        }

        return interceptedView
    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {

    }

    /**
     * Starts in satellite mode, which getMapType reports as HYBRID. Scroll and zoom gestures and
     * the scale bar stay on; the other controls are hidden.
     */
    private fun initMapUi(map: AMap) {
        map.mapType = AMap.MAP_TYPE_SATELLITE
        map.isTrafficEnabled = false

        val uiSettings = map.uiSettings
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.isCompassEnabled = false
        uiSettings.isScrollGesturesEnabled = true
        uiSettings.isZoomControlsEnabled = false
        uiSettings.isZoomGesturesEnabled = true
        uiSettings.isScaleControlsEnabled = true

        // reset user location icon
        val userLocationStyle = MyLocationStyle()
        userLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
        map.setMyLocationStyle(userLocationStyle)
    }

    /**
     * Mission handed to redrawMission before the map existed. onCreateView draws it and then
     * clears this field.
     */
    private var mMissionToDrawWhenMapReady: Mission? = null

    /**
     * A null mission removes the region overlay. Otherwise one AMapRegionRect is reused: it is
     * redrawn from mission.region and made visible.
     */
    fun drawRegion(mission: Mission?) {
        if (mMap == null) return

        if (mission == null) {
            mRegion?.remove()
            mRegion = null
            return
        }

        val regionData = mission.region

        if (mRegion == null) {
            mRegion = AMapRegionRect()
        }
        mRegion?.redraw(mMap!!, regionData)
        mRegion?.isVisible = true
    }

    /**
     * Returns the inner map view, not the InterceptedMapLayout that onCreateView returned.
     */
    override fun getView(): View? {
        return mOriginalView
    }

    /**
     * Stops location updates on pause. deactivate clears mAMapLocationManager, so the next
     * activate call builds a new manager.
     */
    override fun onPause() {
        super.onPause()
        deactivate()
    }

    fun setMapStatus(mapStatus: MapStatus) {
        mMapStatus = mapStatus
    }

    /**
     * Registers one listener with LocationManagerProxy on the "lbs" provider, passing 5 * 1000L
     * and 10f to requestLocationData. A later call while the manager exists only replaces
     * mLocChangeListener. Fixes with a non-zero error code are dropped. A good fix is stored as
     * mMyLocation in AMap coordinates, written to MapStatus after conversion through
     * GCJPointer.toWSGPointer, and passed on to AMap's listener.
     */
    override fun activate(onLocationChangedListener: OnLocationChangedListener) {
        mLocChangeListener = onLocationChangedListener
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(activity)
            mAMapLocationListener = object : AMapLocationListener {
                override fun onLocationChanged(aLoc: com.amap.api.location.AMapLocation?) {
                    if (mLocChangeListener != null && aLoc != null) {
                        val aMapException = aLoc.aMapException
                        if (aMapException.errorCode == 0) {
                            //取出经纬度
                            val latlng = a2gLatLng(aLoc.latitude, aLoc.longitude)

                            mMapStatus?.setMyLatitude(latlng.latitude)
                            mMapStatus?.setMyLongitude(latlng.longitude)
                            mMyLocation = aLoc
                            mLocChangeListener?.onLocationChanged(aLoc)// 显示系统小蓝点
                        }
                    }
                }

                // The plain Android location callbacks are part of the interface but do nothing;
                // only the AMapLocation overload acts.
                override fun onLocationChanged(location: Location) {}
                override fun onProviderDisabled(provider: String) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
            }

            mAMapLocationManager?.requestLocationData(
                    "lbs", 5 * 1000L, 10f, mAMapLocationListener)
        }
    }

    /**
     * Clears the AMap listener first, so a late fix is not forwarded, then unregisters and
     * destroys the manager. A second call does nothing beyond clearing mLocChangeListener again.
     */
    override fun deactivate() {
        mLocChangeListener = null
        mAMapLocationManager?.removeUpdates(mAMapLocationListener)
        mAMapLocationManager?.destroy()
        mAMapLocationManager = null
    }

    /**
     * Keeps MapStatus in step with every camera move. It stores the target converted back through
     * GCJPointer.toWSGPointer, together with the unconverted zoom.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        val gll = a2gLatLng(cameraPosition.target)
        mMapStatus?.setMapTargetLat(gll.latitude)
        mMapStatus?.setMapTargetLong(gll.longitude)
        mMapStatus?.setMapCameraZoom(cameraPosition.zoom)
    }

    /**
     * Offers each intercepted touch to the hosting MapActivity first. Returns true only when its
     * processTouchEvent reports the event handled. Returns false when the map is missing or the
     * host is another activity.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (mMap == null) return false

        if (activity is MapActivity) {
            if ((activity as MapActivity).processTouchEvent(motionEvent)) {
                return true
            }
        }
        return false
    }

    /**
     * Moves the camera without changing zoom; the animation lasts 1000 ms. Returns false only when
     * the map does not exist.
     */
    override fun locate(location: LatLng, withAnimation: Boolean): Boolean {
        if (mMap != null) {
            val cameraUpdate = CameraUpdateFactory.newLatLng(g2aLatLng(location))
            if (withAnimation) {
                mMap!!.animateCamera(cameraUpdate, 1000, null)
            } else {
                mMap!!.moveCamera(cameraUpdate)
            }
            return true
        }
        return false
    }

    /**
     * sZoomLevelConverter turns the ZoomLevel into an AMap zoom; for example, MEDIUM becomes 14.
     * Returns false when the map is missing or the level has no entry.
     */
    override fun locate(location: LatLng, zoomLevel: MapWrapper.ZoomLevel, withAnimation: Boolean): Boolean {
        if (mMap != null) {
            val level = sZoomLevelConverter[zoomLevel]
            if (level != null) {
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(g2aLatLng(location), level)
                if (withAnimation) {
                    mMap!!.animateCamera(cameraUpdate, 1000, null)
                } else {
                    mMap!!.moveCamera(cameraUpdate)
                }
                return true
            }
        }
        return false
    }

    /**
     * Centers on region.position at the LARGE zoom of 17. Nothing happens for a null or nil
     * region, or before the map exists.
     */
    override fun locateMyRegion(region: RegionData?, withAnimation: Boolean) {
        if (mMap != null && region != null && !region.isNil) {
            val level = sZoomLevelConverter[MapWrapper.ZoomLevel.LARGE]
            if (level != null) {
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(g2aLatLng(region.position), level)
                if (withAnimation) {
                    mMap!!.animateCamera(cameraUpdate, 1000, null)
                } else {
                    mMap!!.moveCamera(cameraUpdate)
                }
            }
        }
    }

    /**
     * mMyLocation is already in AMap coordinates, so it is used without g2aLatLng. Returns false
     * until a first successful fix has arrived.
     */
    override fun locateUser(withAnimation: Boolean): Boolean {
        if (mMap != null) {
            val level = sZoomLevelConverter[MapWrapper.ZoomLevel.LARGE]
            if (level != null && mMyLocation != null) {
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(com.amap.api.maps2d.model.LatLng(mMyLocation!!.latitude, mMyLocation!!.longitude), level)
                if (withAnimation) {
                    mMap!!.animateCamera(cameraUpdate, 1000, null)
                } else {
                    mMap!!.moveCamera(cameraUpdate)
                }
                return true
            }
        }
        return false
    }

    /**
     * Turns on the location layer once either coarse or fine location is granted, and keeps AMap's
     * own location button hidden.
     */
    override fun onLocationPermissionGranted() {
        if (mMap != null) {
            val coarseLocationCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
            val fineLocationCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            if (coarseLocationCheck == PackageManager.PERMISSION_GRANTED || fineLocationCheck == PackageManager.PERMISSION_GRANTED) {
                mMap!!.isMyLocationEnabled = true
                mMap!!.uiSettings.isMyLocationButtonEnabled = false
            }
        }
    }

    /**
     * Clears the old path overlays first. It then draws the selected path's finished part in
     * semi-transparent white (alpha 0x64 of 255) and the unfinished part in solid white, both at
     * width 5.
     */
    fun drawPath(mission: Mission?) {
        if (mMap == null) return
        hidePath()
        if (mission == null) return

        val selectedPathId = mission.selectedPathId
        val finished = mission.getFinishedPath(selectedPathId)
        val unfinished = mission.getUnfinishedPath(selectedPathId)

        val finishedOptions = PolylineOptions()
        finishedOptions.color(Color.argb(0x64, 255, 255, 255))
        finishedOptions.width(5f)
        for (position in finished) {
            finishedOptions.add(g2aLatLng(position))
        }
        mPathFinishedPolyline = mMap!!.addPolyline(finishedOptions)

        val unfinishedOptions = PolylineOptions()
        unfinishedOptions.color(Color.WHITE)
        unfinishedOptions.width(5f)
        for (position in unfinished) {
            unfinishedOptions.add(g2aLatLng(position))
        }
        mPathUnfinishedPolyline = mMap!!.addPolyline(unfinishedOptions)

        // An arrow needs two points to take a direction. With fewer points, the markers stay
        // hidden by hidePath.
        if (unfinished.size < 2) return

        run {
            val startLatLng = unfinished[0]
            val secondToStart = unfinished[1]
            val endLatLng = unfinished[unfinished.size - 1]
            val backwardFromEndLatLng = unfinished[unfinished.size - 2]

            // Each arrow's direction comes from the first or last segment of the unfinished path.
            // The angle is negated here and again in setRotateAngle, so the marker rotation equals
            // the segment's angleDeg. For example, angleDeg 30 gives startDeg -30 and a rotation
            // of 30.
            val startDeg = -GeoUtility.vector(startLatLng, secondToStart).angleDeg()
            val endDeg = -GeoUtility.vector(backwardFromEndLatLng, endLatLng).angleDeg()
            if (mPathStartMarker == null) {
                // Markers are created on first use and afterwards only moved and shown. The start
                // arrow is anchored at the icon's left edge and the end arrow near its right edge.
                mPathStartMarker = mMap!!.addMarker(
                        MarkerOptions()
                                .position(g2aLatLng(startLatLng))
                                .anchor(0f, 0.48f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrow_white_24dp)))
            } else {
                mPathStartMarker!!.position = g2aLatLng(startLatLng)
                mPathStartMarker!!.isVisible = true
            }
            mPathStartMarker?.setRotateAngle((-startDeg).toFloat())

            if (mPathEndMarker == null) {
                mPathEndMarker = mMap!!.addMarker(
                        MarkerOptions()
                                .position(g2aLatLng(endLatLng))
                                .anchor(0.9f, 0.52f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrow_white_24dp)))
            } else {
                mPathEndMarker!!.position = g2aLatLng(endLatLng)
                mPathEndMarker!!.isVisible = true
            }
            mPathEndMarker?.setRotateAngle((-endDeg).toFloat())
        }
    }

    /**
     * Replaces the flying-zone polygon with one built from the first two points of mission.paths 1
     * through 4, giving eight corners. The method is synchronized on this wrapper instance.
     */
    @Synchronized
    fun drawFlyingZoneBoundary(mission: Mission?) {
        if (mMap == null) return
        if (mFlyingZonePolygon != null) {
            mFlyingZonePolygon!!.remove()
        }
        mFlyingZonePolygon = null
        if (mission == null) {
            return
        }

        val boundaryPoints = ArrayList<com.amap.api.maps2d.model.LatLng>(8)
        val boundaryPointsPolarAngles = ArrayList<Double>(8)
        val regionCenter = mission.region.position
        val corners = ArrayList<LatLng>(12).apply {
            for (side in mission.paths.slice(1..4)) {
                add(side[0])
                add(side[1])
            }
        }
        // keep the corners ordered by descending polar angle around the region center
        for (corner in corners) {
            // atan2 takes the latitude difference as y and the longitude difference as x, in raw
            // degrees, giving angles in (-π, π].
            val angle = Math.atan2(corner.latitude - regionCenter.latitude, corner.longitude - regionCenter.longitude)

            // Insertion sort: skip past larger angles and insert before the first angle that is
            // not larger. Angles arriving as 1.0, -0.5, 2.0 end as [2.0, 1.0, -0.5]. A tie puts
            // the new corner before the earlier one.
            var index = 0
            while (index < boundaryPointsPolarAngles.size &&
                    angle < boundaryPointsPolarAngles[index]) {
                index++
            }
            // Both lists get the same index, so each angle stays next to its converted corner.
            boundaryPointsPolarAngles.add(index, angle)
            boundaryPoints.add(index, corner.g2aLatLng())
        }

        // Filled with half-transparent grey (alpha 0x80) and drawn with no outline.
        mFlyingZonePolygon = mMap!!.addPolygon(PolygonOptions()
                .addAll(boundaryPoints)
                .fillColor(Color.argb(0x80, 0xC0, 0xC0, 0xC0))
                .strokeColor(Color.TRANSPARENT)
                .strokeWidth(0f))
    }

    /**
     * Before the map exists, the mission is only queued for onCreateView, and the three draw calls
     * return at once. A null mission clears the region, the path and the flying zone.
     */
    override fun redrawMission(selected: Mission?) {
        if (mMap == null) {
            mMissionToDrawWhenMapReady = selected
        }
        drawRegion(selected)
        drawPath(selected)
        drawFlyingZoneBoundary(selected)
    }

    /**
     * Polylines are removed and forgotten, but the arrow markers are only hidden so that drawPath
     * can reuse them.
     */
    fun hidePath() {
        mPathFinishedPolyline?.remove()
        mPathFinishedPolyline = null
        mPathUnfinishedPolyline?.remove()
        mPathUnfinishedPolyline = null
        mPathStartMarker?.isVisible = false
        mPathEndMarker?.isVisible = false
    }

    /**
     * Last point accepted into the drone trail, in the coordinates callers pass in. Both
     * drawDronePath overloads share it.
     */
    private var mPreviousDroneLocation: LatLng? = null

    /**
     * Positions within 10 of (0, 0), as measured by Distance.between, are ignored entirely, so
     * neither the marker nor its rotation changes. The marker is created at the first accepted
     * position, moved afterwards, and rotated by the negated rotation.
     */
    override fun setDroneLocation(lat: Double, lng: Double, rotation: Float) {
        if (mMap != null) {
            if (Distance.between(lat, lng, 0.0, 0.0) > 10.0) {
                if (mDroneMarker == null) {
                    mDroneMarker = mMap!!.addMarker(MarkerOptions()
                            .anchor(0.5f, 0.5f)
                            .position(g2aLatLng(lat, lng))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drone_navigation)))
                } else {
                    mDroneMarker?.position = g2aLatLng(lat, lng)
                }
                mDroneMarker?.setRotateAngle(-rotation)
            }
        }
    }

    /**
     * Every trail polyline drawn so far, kept so that clearDronePath can remove them.
     */
    private val mDronePathPolyline: LinkedList<Polyline> = LinkedList()

    /**
     * Points within 1.0 of (0, 0) or (-1, -1) by Distance.between are dropped. The first accepted
     * point only becomes mPreviousDroneLocation. After that, each point more than 1.0 from it by
     * GeoUtility.distance adds a two-point segment and becomes the new previous point. Closer
     * points do not move the previous point, so small steps add up: with steps of 0.6, the second
     * step, 1.2 from the anchor, draws the segment.
     */
    @Synchronized
    override fun drawDronePath(current: LatLng) {
        if (mMap != null) {
            if (Distance.between(current.latitude, current.longitude, 0.0, 0.0) < 1.0 ||
                    Distance.between(current.latitude, current.longitude, -1.0, -1.0) < 1.0) {
                return
            }

            if (mPreviousDroneLocation != null &&
                    GeoUtility.distance(mPreviousDroneLocation!!, current) > 1.0) {
                // zIndex 999 places the trail above overlays added with a lower z-index.
                val newLine = mMap!!.addPolyline(PolylineOptions()
                        .add(mPreviousDroneLocation!!.g2aLatLng(), current.g2aLatLng())
                        .width(5f)
                        .zIndex(999f)
                        .color(Color.BLUE))
                mDronePathPolyline.add(newLine)
                mPreviousDroneLocation = current
            } else if (mPreviousDroneLocation == null) {
                mPreviousDroneLocation = current
            }
        }
    }

    /**
     * Builds one polyline from a whole list, skipping the same invalid points. The first valid
     * point is always kept; each later point is kept only when it is more than 3.0 from the last
     * kept point. Points at 0, 2, 4 and 8 along a line keep 0, 4 and 8. An empty list returns
     * before mPreviousDroneLocation is reset.
     */
    override fun drawDronePath(path: List<LatLng>) {
        if (mMap != null) {
            if (path.isEmpty()) {
                return
            }
            // Resetting here makes the first valid point of this list start the trail. Afterwards
            // mPreviousDroneLocation is the last kept point, so later single-point calls continue
            // from it.
            mPreviousDroneLocation = null
            val aLatLngList = LinkedList<com.amap.api.maps2d.model.LatLng>()
            for (location in path) {
                if (Distance.between(location.latitude, location.longitude, 0.0, 0.0) > 1.0 &&
                        Distance.between(location.latitude, location.longitude, -1.0, -1.0) > 1.0) {
                    if (mPreviousDroneLocation == null) {
                        aLatLngList.addLast(location.g2aLatLng())
                        mPreviousDroneLocation = location
                        continue
                    } else {
                        if (GeoUtility.distance(mPreviousDroneLocation!!, location) > 3.0) {
                            aLatLngList.addLast(location.g2aLatLng())
                            mPreviousDroneLocation = location
                        }
                    }
                }
            }
            val newLine = mMap!!.addPolyline(PolylineOptions()
                    .addAll(aLatLngList)
                    .width(5f)
                    .zIndex(999f)
                    .color(Color.BLUE))
            mDronePathPolyline.add(newLine)
        }
    }

    /**
     * Overlays are removed only when the map exists, but the list is cleared in every case.
     */
    override fun clearDronePath() {
        if (mMap != null) {
            for (pathLine in mDronePathPolyline) {
                pathLine.remove()
            }
        }
        mDronePathPolyline.clear()
    }

    /**
     * The callback receives null at once when there is no map. Otherwise it gets whatever bitmap
     * AMap delivers, which may be null.
     */
    override fun snapshot(callback: MapWrapper.SnapshotReadyCallback) {
        if (mMap != null) {
            mMap!!.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                override fun onMapScreenShot(bitmap: Bitmap?) {
                    callback.onSnapshotReady(bitmap)
                }
            })
        } else {
            callback.onSnapshotReady(null)
        }
    }

    /**
     * Maps a screen pixel to AMap coordinates through the projection, then converts the result
     * back through GCJPointer.toWSGPointer. Returns null before the map exists.
     */
    override fun projectScreenLocation(point: Point): GeoCoordinate2D? {
        if (mMap != null) {
            return mMap!!.projection.fromScreenLocation(point).a2g()
        }
        return null
    }

    override fun onMapClick(latLng: com.amap.api.maps2d.model.LatLng) {

    }

    companion object {

        /**
         * Three fixed zoom levels, SMALL 2, MEDIUM 14 and LARGE 17, held in a read-only view of an
         * EnumMap.
         */
        private val sZoomLevelConverter: Map<MapWrapper.ZoomLevel, Float>

        init {
            val entries = EnumMap<MapWrapper.ZoomLevel, Float>(MapWrapper.ZoomLevel::class.java)
            entries[MapWrapper.ZoomLevel.SMALL] = 2f
            entries[MapWrapper.ZoomLevel.MEDIUM] = 14f
            entries[MapWrapper.ZoomLevel.LARGE] = 17f
            sZoomLevelConverter = Collections.unmodifiableMap(entries)
        }

        /**
         * Converts a caller's coordinate into the map's coordinates through
         * WSGPointer.toGCJPointer. Every position sent to AMap in this file goes through one of
         * these overloads.
         */
        private fun g2aLatLng(latitude: Double, longitude: Double): com.amap.api.maps2d.model.LatLng {
            val aLatLng = WSGPointer(latitude, longitude).toGCJPointer()
            return com.amap.api.maps2d.model.LatLng(aLatLng.latitude, aLatLng.longitude)
        }

        private fun g2aLatLng(latLng: LatLng): com.amap.api.maps2d.model.LatLng {
            return g2aLatLng(latLng.latitude, latLng.longitude)
        }

        private fun g2aLatLng(coordinate: GeoCoordinate2D): com.amap.api.maps2d.model.LatLng {
            return g2aLatLng(coordinate.latitude, coordinate.longitude)
        }

        /**
         * Converts in the reverse direction, through GCJPointer.toWSGPointer, for values read back
         * from AMap such as camera targets and location fixes.
         */
        private fun a2gLatLng(latitude: Double, longitude: Double): LatLng {
            val gLatLng = GCJPointer(latitude, longitude).toWSGPointer()
            return LatLng(gLatLng.latitude, gLatLng.longitude)
        }

        private fun a2gLatLng(latLng: com.amap.api.maps2d.model.LatLng): LatLng {
            return a2gLatLng(latLng.latitude, latLng.longitude)
        }

        private fun a2g(latitude: Double, longitude: Double): GeoCoordinate2D {
            val coor = GCJPointer(latitude, longitude).toWSGPointer()
            return GeoCoordinate2D(coor.latitude, coor.longitude)
        }

        /**
         * JvmName gives this extension its own JVM name; otherwise it would have the same JVM
         * signature as g2aLatLng(LatLng).
         */
        @JvmName("g2aLatLngOf")
        private fun LatLng.g2aLatLng(): com.amap.api.maps2d.model.LatLng {
            return g2aLatLng(this.latitude, this.longitude)
        }

        private fun com.amap.api.maps2d.model.LatLng.a2g(): GeoCoordinate2D {
            return a2g(this.latitude, this.longitude)
        }

    }

}
