/*
 * Hosts a Google map inside a MapFragment and implements MapWrapper on top of it. It moves the
 * camera and reports the map center and screen projections. It draws a mission's region, planned
 * path and flying-zone shading, the drone's marker and trail, and the user's position with an
 * accuracy circle. Almost every drawing or camera method does nothing until onMapReady stores
 * mMap; redrawMission instead parks its mission for onMapReady to draw. When
 * GeneralSetting.isCoordinateCalibrationEnabled is on, coordinates passed to the map go through
 * toGCJ02, and those returned by getMapCenter and projectScreenLocation go back through toWGS84.
 * Stored state such as mPreviousDroneLocation and the user position in MapStatus stays
 * unconverted. Lifecycle callbacks connect a GoogleApiClient and start fused location updates that
 * feed onLocationChanged, and camera moves are saved into MapStatus so onMapReady can restore the
 * last view.
 */
package com.valvalia.dronecapture.library.maputility.googlemap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.valvalia.dronecapture.library.MapActivity
import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.maputility.GeoUtility
import com.valvalia.dronecapture.library.maputility.InterceptedMapLayout
import com.valvalia.dronecapture.library.maputility.MapStatus
import com.valvalia.dronecapture.library.maputility.MapWrapper
import com.valvalia.dronecapture.library.maputility.MapWrapper.MapType
import com.valvalia.dronecapture.library.mission.Mission
import com.valvalia.dronecapture.library.setting.GeneralSetting
import com.valvalia.maputility.coordinate.Distance
import com.valvalia.maputility.coordinate.GeoCoordinate2D
import com.valvalia.maputility.geometry.PolygonalRegionData
import com.valvalia.maputility.geometry.RegionData
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.valsalix.EvilTransform.GCJPointer
import com.valsalix.EvilTransform.WSGPointer

import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedList

import kotlin.math.atan2

/**
 * Acts at once as the fragment, its touch interceptor, map-ready callback, camera listener and
 * fused-location listener, so all of these callbacks share the fields below.
 */
class GoogleMapsWrapper : MapWrapper, MapFragment(), View.OnTouchListener,
        OnMapReadyCallback, OnCameraChangeListener, LocationListener {

    private val TAG = javaClass.name
    /**
     * Built once in onAttach, connected in onStart and disconnected in onStop; the location calls
     * below only run while it is connected.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Configured in onAttach before any updates are requested with it.
     */
    private var mLocationRequest: LocationRequest = LocationRequest()
    /**
     * Created by onLocationChanged on the first fix that arrives while the map exists; later fixes
     * only move it and mUserAccuracyCircle.
     */
    private var mUserMarker: Marker? = null
    private var mUserAccuracyCircle: Circle? = null
    /**
     * The MapFragment's own map view, kept so getView returns it rather than the
     * InterceptedMapLayout wrapper that onCreateView gives the framework.
     */
    private var mOriginalView: View? = null
    /**
     * Null until onMapReady; most methods test it and silently do nothing while it is null.
     */
    private var mMap: GoogleMap? = null
    private var mMapStatus: MapStatus? = null
    /**
     * Latest mission passed to redrawMission before the map existed; onMapReady draws it and then
     * clears it.
     */
    private var mMissionToDrawWhenMapReady: Mission? = null
    private var mRegion: GoogleRegionRect? = null
    private var mFlyingZonePolygon: Polygon? = null
    private var mPathFinishedPolyline: Polyline? = null
    private var mPathUnfinishedPolyline: Polyline? = null
    private var mPathStartMarker: Marker? = null
    private var mPathEndMarker: Marker? = null
    /**
     * Last accepted drone position, kept unconverted; new trail segments start from here.
     */
    private var mPreviousDroneLocation: LatLng? = null
    private var mDroneMarker: Marker? = null
    /**
     * Every trail polyline added by either drawDronePath overload, kept so clearDronePath can
     * remove them all.
     */
    private var mDronePathPolyline = LinkedList<Polyline>()

    override fun getView(): View? {
        return mOriginalView
    }

    /**
     * Google map types other than normal and hybrid, and a map that is not ready yet, all report
     * OTHER.
     */
    override fun getMapType(): MapType {
        return mMap?.mapType?.let {
            return@let when (it) {
                GoogleMap.MAP_TYPE_NORMAL -> MapType.NORMAL
                GoogleMap.MAP_TYPE_HYBRID -> MapType.HYBRID
                else -> MapType.OTHER
            }
        } ?: MapType.OTHER
    }

    /**
     * OTHER leaves the map unchanged, and nothing happens before onMapReady.
     */
    override fun setMapType(type: MapType) {
        when (type) {
            MapType.NORMAL -> mMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
            MapType.HYBRID -> mMap?.mapType = GoogleMap.MAP_TYPE_HYBRID
            else -> {
            }
        }
    }

    fun setMapStatus(mapStatus: MapStatus) {
        this.mMapStatus = mapStatus
    }

    /**
     * Returns null before the map is ready; the camera target is in the map's own frame, so it is
     * converted back with toWGS84 when calibration is on.
     */
    override fun getMapCenter(): GeoCoordinate2D? {
        return mMap?.cameraPosition?.target?.let {
            val wgs84: LatLng = if (GeneralSetting.isCoordinateCalibrationEnabled) toWGS84(it) else it
            return@let GeoUtility.getGeoCoordinate(wgs84)
        }
    }

    /**
     * Same conversion as getMapCenter, applied to the coordinate under a screen pixel; null before
     * the map is ready.
     */
    override fun projectScreenLocation(point: Point): GeoCoordinate2D? {
        return mMap?.projection?.fromScreenLocation(point)?.let {
            val wgs84: LatLng = if (GeneralSetting.isCoordinateCalibrationEnabled) toWGS84(it) else it
            return@let GeoUtility.getGeoCoordinate(wgs84)
        }
    }

    /**
     * Returns false when the map is not ready or the level has no entry in sZoomLevelConverter;
     * for example, MEDIUM centres on the target at zoom 14.
     */
    override fun locate(location: LatLng, zoomLevel: MapWrapper.ZoomLevel, withAnimation: Boolean): Boolean {
        val target: LatLng = if (GeneralSetting.isCoordinateCalibrationEnabled) toGCJ02(location) else location
        return sZoomLevelConverter[zoomLevel]?.let { zoom ->
            return@let mMap?.let {
                val update = CameraUpdateFactory.newLatLngZoom(target, zoom)
                if (withAnimation) it.animateCamera(update) else it.moveCamera(update)
                return@let true
            } ?: false
        } ?: false
    }

    /**
     * Keeps the current zoom and only recentres; returns false before onMapReady.
     */
    override fun locate(location: LatLng, withAnimation: Boolean): Boolean {
        val target: LatLng = if (GeneralSetting.isCoordinateCalibrationEnabled) toGCJ02(location) else location
        val update = CameraUpdateFactory.newLatLng(target)
        return mMap?.let {
            if (withAnimation) it.animateCamera(update) else it.moveCamera(update)
            return@let true
        } ?: false
    }

    /**
     * Only polygonal regions move the camera; any other RegionData makes the fold chain null, so
     * nothing happens.
     */
    override fun locateMyRegion(region: RegionData?, withAnimation: Boolean) {
        if (region == null || region.isNil) {
            return
        }
        mMap?.let { map ->
            (region as? PolygonalRegionData)?.unmodifiableVertices?.fold(LatLngBounds.Builder()) { builder, v ->
                val latLng = GeoUtility.getLatLng(v)
                builder.include(if (GeneralSetting.isCoordinateCalibrationEnabled) toGCJ02(latLng) else latLng)
            }?.build()?.let { bounds ->
                val latitudeSpan = (bounds.northeast.latitude - bounds.center.latitude) * 3.5
                val longitudeSpan = (bounds.northeast.longitude - bounds.center.longitude) * 3.5
                val northeast = LatLng(bounds.center.latitude + latitudeSpan, bounds.center.longitude + longitudeSpan)
                val southwest = LatLng(bounds.center.latitude - latitudeSpan, bounds.center.longitude - longitudeSpan)
                // Zero padding, since the margin around the region is already built into the
                // enlarged bounds.
                val update = CameraUpdateFactory.newLatLngBounds(LatLngBounds(southwest, northeast), 0)
                if (withAnimation) {
                    map.animateCamera(update)
                } else {
                    map.moveCamera(update)
                }
            }
        }
    }

    /**
     * Fails when MapStatus is missing, holds no user position, or the map is not ready. The stored
     * position is raw and is converted here before zooming to the LARGE level (17).
     */
    override fun locateUser(withAnimation: Boolean): Boolean {
        return mMapStatus?.let { status ->
            if (status.isMyLocationNull()) {
                return@let false
            } else {
                val userLocation: LatLng = LatLng(status.getMyLatitude(), status.getMyLongitude()).let {
                    if (GeneralSetting.isCoordinateCalibrationEnabled) toGCJ02(it) else it
                }
                // This return leaves locateUser directly with the inner true or false.
                return sZoomLevelConverter[MapWrapper.ZoomLevel.LARGE]?.let { zoom ->
                    return@let mMap?.let { map ->
                        val update = CameraUpdateFactory.newLatLngZoom(userLocation, zoom)
                        if (withAnimation) {
                            map.animateCamera(update)
                        } else {
                            map.moveCamera(update)
                        }
                        return@let true
                    } ?: false
                } ?: false
            }
        } ?: false
    }

    /**
     * Calls back with null immediately when the map is not ready; otherwise calls back with the
     * bitmap the map produces asynchronously.
     */
    override fun snapshot(callback: MapWrapper.SnapshotReadyCallback) {
        mMap?.let {
            it.snapshot({ bitmap ->
                callback.onSnapshotReady(bitmap)
            })
        } ?: callback.onSnapshotReady(null)
    }

    // ---------------------- Draw Mission ----------------------

    override fun redrawMission(mission: Mission?) {
        // Before the map exists only the latest mission is remembered; an earlier pending one is
        // overwritten, even by null.
        if (mMap == null) {
            mMissionToDrawWhenMapReady = mission
            return
        }
        drawRegion(mission)
        drawPath(mission)
        drawFlyingZoneBoundary(mission)
    }

    /**
     * A null mission removes the region shape. Otherwise the single GoogleRegionRect is reused,
     * redrawn and hidden while the region is nil.
     */
    fun drawRegion(mission: Mission?) {
        mMap?.let { map ->
            if (null == mission) {
                mRegion?.remove()
                mRegion = null
            } else {
                if (mRegion == null) mRegion = GoogleRegionRect()
                val regionData = mission.region
                mRegion?.redraw(map, regionData)
                mRegion?.isVisible = !regionData.isNil
            }
        }
    }

    /**
     * Polylines are rebuilt on every call, while the start and end arrow markers are created once
     * and afterwards only moved, rotated and shown again.
     */
    fun drawPath(mission: Mission?) {
        mMap?.let { map ->
            hidePath()
            // This return leaves drawPath itself, so a null mission only clears the old path.
            if (mission == null) {
                return
            }
            val selectedPathId = mission.selectedPathId
            // Get finished & unfinished polyline
            val finished: List<LatLng> = mission.getFinishedPath(selectedPathId).let {
                // map produces new converted lists for drawing; the mission's own paths are not
                // altered.
                return@let if (GeneralSetting.isCoordinateCalibrationEnabled) it.map { toGCJ02(it) } else it
            }
            val unfinished: List<LatLng> = mission.getUnfinishedPath(selectedPathId).let {
                return@let if (GeneralSetting.isCoordinateCalibrationEnabled) it.map { toGCJ02(it) } else it
            }
            // Draw path
            mPathFinishedPolyline = map.addPolyline(PolylineOptions().apply {
                // Finished legs are white at alpha 100 of 255, so they look faded next to the
                // opaque unfinished legs.
                color(Color.argb(100, 255, 255, 255))
                width(5f)
                addAll(finished)
            })
            mPathUnfinishedPolyline = map.addPolyline(PolylineOptions().apply {
                color(Color.WHITE)
                width(5f)
                addAll(unfinished)
            })
            // An arrow needs a direction from two points, so with fewer than two unfinished points
            // both markers stay hidden by hidePath.
            if (unfinished.size < 2) {
                return
            }
            val first: LatLng = unfinished.get(0)
            val second: LatLng = unfinished.get(1)
            val last: LatLng = unfinished.get(unfinished.size - 1)
            val secondToLast: LatLng = unfinished.get(unfinished.size - 2)
            // Draw start & end point
            @Suppress("NAME_SHADOWING")
            mPathStartMarker = mPathStartMarker?.let {
                it.position = first
                // The first leg's angle is negated before use as marker rotation; a new marker is
                // anchored at x 0, putting the arrow's left edge on the first point.
                it.rotation = -GeoUtility.vector(first, second).angleDeg().toFloat()
                it.isVisible = true
                return@let it
            } ?: map.addMarker(MarkerOptions()
                    .position(first)
                    .flat(true)
                    .anchor(0f, 0.48f)
                    .rotation(-GeoUtility.vector(first, second).angleDeg().toFloat())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrow_white_24dp))
            )
            // The end arrow follows the last leg, from secondToLast to last, and its anchor at x
            // 0.9 puts the arrow's right side on the final point.
            @Suppress("NAME_SHADOWING")
            mPathEndMarker = mPathEndMarker?.let {
                it.position = last
                it.rotation = -GeoUtility.vector(secondToLast, last).angleDeg().toFloat()
                it.isVisible = true
                return@let it
            } ?: map.addMarker(MarkerOptions()
                    .position(last)
                    .flat(true)
                    .anchor(0.9f, 0.52f)
                    .rotation(-GeoUtility.vector(secondToLast, last).angleDeg().toFloat())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrow_white_24dp))
            )
        }
    }

    /**
     * Polylines are removed outright, but the markers are only hidden so drawPath can reuse them.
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
     * Shades the area outside the mission region but inside the ring formed by paths 1 to 4;
     * mission.paths must provide indices 1 to 4, each with at least two points.
     */
    @Synchronized
    fun drawFlyingZoneBoundary(mission: Mission?) {
        mMap?.let { map ->
            mFlyingZonePolygon?.remove()
            mFlyingZonePolygon = null
            if (mission == null) {
                return
            }
            val region = mission.region
            val center = region.position
            // Outer boundary: the first two points of paths 1..4, ordered by their angle
            // around the region center; the region itself is cut out as a hole.
            val corners = ArrayList<LatLng>(12)
            // Each of paths 1 to 4 contributes its first two points, giving eight corners.
            for (i in 1..4) {
                val side = mission.paths[i]
                corners.add(side[0])
                corners.add(side[1])
            }
            val boundaryPoints = ArrayList<LatLng>(8)
            val boundaryPointsPolarAngles = ArrayList<Double>(8)
            for (latLng in corners) {
                // Polar angle in radians, from -π to π, around the region position, computed on
                // raw coordinates.
                val angle = atan2(latLng.latitude - center.latitude, latLng.longitude - center.longitude)

                // Insertion sort in descending angle order: each point goes before the first
                // stored angle that is not greater than its own. Angles 0.5, 2.0 and -1.0 inserted
                // in that order end as 2.0, 0.5, -1.0, and an equal angle puts the newer point
                // first.
                var index = 0
                while (index < boundaryPointsPolarAngles.size && angle < boundaryPointsPolarAngles[index]) {
                    ++index
                }
                // Sorting uses raw coordinates; only the point stored for drawing is converted.
                val inserted = if (GeneralSetting.isCoordinateCalibrationEnabled) toGCJ02(latLng) else latLng
                boundaryPoints.add(index, inserted)
                boundaryPointsPolarAngles.add(index, angle)
            }
            // Half-transparent grey fill with no outline.
            val options = PolygonOptions()
                    .addAll(boundaryPoints)
                    .fillColor(Color.argb(128, 192, 192, 192))
                    .strokeColor(0)
                    .strokeWidth(0f)
            // The region's vertices become a hole, so the region itself stays unshaded inside the
            // outer ring.
            mission.region.unmodifiableVertices.map { v ->
                return@map GeoUtility.getLatLng(v).let {
                    return@let if (GeneralSetting.isCoordinateCalibrationEnabled) toGCJ02(it) else it
                }
            }.let { mapLatLng ->
                options.addHole(mapLatLng)
                mFlyingZonePolygon = map.addPolygon(options)
            }
        }
    }

    // ---------------------- Draw Drone ----------------------

    override fun setDroneLocation(latitude: Double, longitude: Double, rotation: Float) {
        // Positions within 10 of (0, 0), as measured by Distance.between, are ignored, so a
        // position at or near the origin never moves the marker.
        mMap?.let { map ->
            if (Distance.between(latitude, longitude, 0.0, 0.0) > 10) {
                val latLng = LatLng(latitude, longitude).let {
                    if (GeneralSetting.isCoordinateCalibrationEnabled) toGCJ02(it) else it
                }
                // The marker is created on the first accepted position and only moved and rotated
                // after that.
                mDroneMarker?.let {
                    it.position = latLng
                    it.rotation = rotation
                } ?: run {
                    mDroneMarker = map.addMarker(MarkerOptions()
                            .anchor(0.5f, 0.5f)
                            .position(latLng)
                            .flat(true)
                            .rotation(rotation)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drone_navigation))
                    )
                }
            }
        }
    }

    /**
     * Draw drone path using google map polyline.
     */
    @Synchronized
    override fun drawDronePath(current: LatLng) {
        // Points near (0, 0) or (-1, -1) are rejected before anything is recorded.
        mMap?.let { map ->
            if ((Distance.between(current.latitude, current.longitude, 0.0, 0.0) < 1.0) ||
                    (Distance.between(current.latitude, current.longitude, -1.0, -1.0) < 1.0)) {
                return
            }
            // The first accepted point only seeds mPreviousDroneLocation. Each later point draws a
            // two-point segment from it, but only when it is more than 1 away by
            // GeoUtility.distance.
            mPreviousDroneLocation?.let {
                val distance = GeoUtility.distance(it, current)
                if (distance > 1) {
                    val options = PolylineOptions()
                            .width(5f)
                            .zIndex(999f)
                            .color(Color.BLUE)
                    // Both ends are converted at draw time, because mPreviousDroneLocation is
                    // stored unconverted.
                    val polyline = map.addPolyline(
                            if (GeneralSetting.isCoordinateCalibrationEnabled) {
                                options.add(toGCJ02(it), toGCJ02(current))
                            } else {
                                options.add(it, current)
                            }
                    )
                    mDronePathPolyline.add(polyline)
                    // The anchor advances only when a segment is drawn, so small steps add up.
                    // With A stored, B at 0.6 from A draws nothing; C at 1.2 from A then draws A
                    // to C.
                    mPreviousDroneLocation = current
                }
            } ?: run {
                mPreviousDroneLocation = current
            }
        }
    }

    /**
     * Draw drone path using google map polyline.
     */
    @Synchronized
    override fun drawDronePath(path: List<LatLng>) {
        // An empty list changes nothing, not even mPreviousDroneLocation.
        mMap?.let { map ->
            if (path.isEmpty()) {
                return
            }

            // Resetting makes the first valid point of the list the start of modifiedPath.
            // Afterwards mPreviousDroneLocation holds the last kept point, so later single-point
            // calls continue the line from there.
            mPreviousDroneLocation = null

            // Holds converted points for drawing, while mPreviousDroneLocation keeps the raw kept
            // point.
            val modifiedPath = ArrayList<LatLng>()
            for (current in path) {
                // Uses the same origin and (-1, -1) filter as the single-point overload, but thins
                // at a spacing above 3 instead of 1. With kept point A, a point 2 from A is
                // dropped and a following point 3.5 from A is kept.
                if ((Distance.between(current.latitude, current.longitude, 0.0, 0.0) > 1.0) &&
                        (Distance.between(current.latitude, current.longitude, -1.0, -1.0) > 1.0)){
                    mPreviousDroneLocation?.let {
                        if (GeoUtility.distance(it, current) > 3) {
                            modifiedPath.add(if (GeneralSetting.isCoordinateCalibrationEnabled) toGCJ02(current) else current)
                            mPreviousDroneLocation = current
                        }
                    } ?: run {
                       modifiedPath.add(if (GeneralSetting.isCoordinateCalibrationEnabled) toGCJ02(current) else current)
                       mPreviousDroneLocation = current
                    }
                }
            }

            // The whole thinned list becomes one polyline, tracked in mDronePathPolyline like the
            // single segments.
            val polyline = map.addPolyline(PolylineOptions()
                    .addAll(modifiedPath)
                    .width(5f)
                    .zIndex(999f)
                    .color(Color.BLUE))
            mDronePathPolyline.add(polyline)
        }
    }

    /**
     * Polylines are removed from the map only when the map exists, but the list is emptied in
     * every case. mPreviousDroneLocation is left as is, so the next single-point call still
     * continues from it.
     */
    @Synchronized
    override fun clearDronePath() {
        mMap?.let {
            for (polyline in mDronePathPolyline) {
                polyline.remove()
            }
        }
        mDronePathPolyline.clear()
    }

    // ---------------------- Map & Basic Map Lifecycle ----------------------

    companion object {
        /**
         * Camera zoom for each ZoomLevel; a level missing here makes the locate overloads and
         * locateUser return false.
         */
        private val sZoomLevelConverter = mapOf(
                MapWrapper.ZoomLevel.SMALL to 2.0f,
                MapWrapper.ZoomLevel.MEDIUM to 14.0f,
                MapWrapper.ZoomLevel.LARGE to 17.0f)
    }

    /**
     * Wraps the fragment's map view in InterceptedMapLayout with this class as the touch
     * interceptor, then requests the map, which arrives in onMapReady.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mOriginalView = super.onCreateView(inflater, container, savedInstanceState)
        return InterceptedMapLayout(activity).also {
            it.addView(mOriginalView)
            it.setInterceptTouchListener(this)
            getMapAsync(this)
        }
    }

    /**
     * The client is built only once across attaches, and its onConnected callback starts location
     * updates; a suspended connection reconnects immediately.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                        override fun onConnected(bundle: Bundle?) {
                            startLocationUpdates()
                        }

                        override fun onConnectionSuspended(i: Int) {
                            mGoogleApiClient?.connect()
                        }
                    })
                    .addOnConnectionFailedListener { connectionResult -> Log.d(TAG, "GoogleApiClient connection failed: ConnectionResult.getErrorCode() = " + connectionResult.errorCode) }
                    .build()
        }

        // Values are in milliseconds: updates roughly every 10 s, never faster than every 5 s.
        mLocationRequest.interval = 10000
        mLocationRequest.fastestInterval = 5000
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * connect() is asynchronous, so the startLocationUpdates call here does nothing unless the
     * client is already connected; onConnected covers the usual case.
     */
    override fun onStart() {
        mGoogleApiClient?.connect()

        startLocationUpdates()

        super.onStart()
    }

    /**
     * Updates are removed before disconnecting, because stopLocationUpdates only acts while the
     * client is connected.
     */
    override fun onStop() {
        stopLocationUpdates()

        mGoogleApiClient?.disconnect()

        super.onStop()
    }

    /**
     * Restores the last camera target and zoom saved in MapStatus by onCameraChange. These are in
     * the map's own frame, so no conversion is applied.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        initMapUi(googleMap)
        googleMap.setOnCameraChangeListener(this)
        mMapStatus?.let {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.getMapTargetLat(), it.getMapTargetLong()), it.getMapCameraZoom()))
        }
        // Draws any mission parked by redrawMission; a null value only runs the clearing branches.
        redrawMission(mMissionToDrawWhenMapReady)
        mMissionToDrawWhenMapReady = null
    }

    /**
     * Starts in hybrid mode, so getMapType reports HYBRID until setMapType changes it.
     */
    private fun initMapUi(map: GoogleMap) {
        map.mapType = GoogleMap.MAP_TYPE_HYBRID
        map.isIndoorEnabled = false
        with(map.uiSettings) {
            isMapToolbarEnabled = false
            isMyLocationButtonEnabled = false
            isCompassEnabled = false
            isRotateGesturesEnabled = true
            isScrollGesturesEnabled = true
            isZoomControlsEnabled = false
            isZoomGesturesEnabled = true
            isTiltGesturesEnabled = true
            isIndoorLevelPickerEnabled = false
        }
    }

    /**
     * Returns true only when MapActivity.processTouchEvent claims the event. It returns false
     * before the map is ready, outside a MapActivity, or when processTouchEvent declines.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (mMap != null && activity is MapActivity) {
            if ((activity as MapActivity).processTouchEvent(motionEvent)) {
                return true
            }
        }
        return false
    }

    // ---------------------- LocationListener ----------------------

    override fun onLocationPermissionGranted() {
        // Retries startLocationUpdates, which does nothing until a location permission has been
        // granted.
        startLocationUpdates()
    }

    /**
     * Either coarse or fine permission is enough; with neither, or with a client that is not
     * connected, nothing happens.
     */
    private fun startLocationUpdates() {
        val coarseLocationCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fineLocationCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        if (coarseLocationCheck == PackageManager.PERMISSION_GRANTED || fineLocationCheck == PackageManager.PERMISSION_GRANTED) {
            if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected) {
                // The last known fix is shown at once before periodic updates begin;
                // getLastLocation can return null, which onLocationChanged ignores.
                onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient))
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
            }
        }
    }

    fun stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
        }
    }

    @Synchronized
    override fun onLocationChanged(location: Location?) {
        // Stores the raw fix in MapStatus for locateUser, then places the user marker and accuracy
        // circle at the converted position.
        location?.let {
            Log.d(TAG, "Location Changed at: " + DateFormat.getTimeInstance().format(Date()))

            mMapStatus?.let { status -> status.setMyLatitude(it.latitude) }
            mMapStatus?.let { status -> status.setMyLongitude(it.longitude) }
            val latLng = if (GeneralSetting.isCoordinateCalibrationEnabled)
                toGCJ02(it.latitude, it.longitude)
            else
                LatLng(it.latitude, it.longitude)
            // If the map is not ready the marker stays null and is created on a later fix.
            if (mUserMarker == null)
                mMap?.let { map -> mUserMarker = map.addMarker(MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                        .anchor(0.5f, 0.5f)
                        .flat(true)
                        .draggable(false)) }
            else
                mUserMarker!!.position = latLng

            // The circle radius follows the fix's accuracy, so an accuracy of 15 m draws a 15 m
            // radius.
            if (mUserAccuracyCircle == null)
                mMap?.let { map -> mUserAccuracyCircle = map.addCircle(CircleOptions()
                        .center(latLng)
                        .radius(it.accuracy.toDouble()) // in meters
                        .fillColor(Color.argb(40, 0, 149, 203))
                        .strokeColor(Color.argb(128, 0, 128, 255))
                        .strokeWidth(1f)) }
            else {
                mUserAccuracyCircle!!.center = latLng
                mUserAccuracyCircle!!.radius = it.accuracy.toDouble()
            }
        }
    }

    // ---------------------- OnCameraChangeListener ----------------------

    override fun onCameraChange(cameraPosition: CameraPosition) {
        // The target is stored exactly as the camera reports it, in the map's frame, for
        // onMapReady to restore.
        mMapStatus?.setMapTargetLat(cameraPosition.target.latitude)
        mMapStatus?.setMapTargetLong(cameraPosition.target.longitude)
        mMapStatus?.setMapCameraZoom(cameraPosition.zoom)
    }

    // ---------------------- Coordinate System Transformation ----------------------

    private fun toGCJ02(latitude: Double, longitude: Double): LatLng {
        // Converts through WSGPointer.toGCJPointer; the return inside let leaves toGCJ02 with the
        // new LatLng.
        WSGPointer(latitude, longitude)
                .toGCJPointer()
                .let {
                    return LatLng(it.latitude, it.longitude)
                }
    }

    private fun toGCJ02(wgs84: LatLng): LatLng {
        return toGCJ02(wgs84.latitude, wgs84.longitude)
    }

    /**
     * Inverse helper used when reading camera positions back: it converts through
     * GCJPointer.toWSGPointer and returns a LatLng.
     */
    private fun toWGS84(latitude: Double, longitude: Double): LatLng {
        GCJPointer(latitude, longitude)
                .toWSGPointer()
                .let {
                    return LatLng(it.latitude, it.longitude)
                }
    }

    private fun toWGS84(gcj02: LatLng): LatLng {
        return toWGS84(gcj02.latitude, gcj02.longitude)
    }
}
