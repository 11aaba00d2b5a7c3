/*
 * Drives the AMap wrapper through MapHost, which places it in a fragment container of a
 * Robolectric activity and hands it the mission before its map exists. Each test then works only
 * through the wrapper's public calls, a MapStatus, simulated location fixes and touch events.
 * Results are read back from the wrapper's private overlay fields with drawn. Expected WGS-84
 * positions go through gcj before assertNear compares them, because AMap holds what it draws in
 * GCJ-02 while getMapCenter and the saved status read back in WGS-84. JUnit builds a new instance
 * for each test, so changes a test makes to here stay in that test.
 */
package com.valvalia.dronecapture.library.maputility.amap

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.location.LocationManager.NETWORK_PROVIDER
import android.view.MotionEvent
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.Polygon
import com.amap.api.maps2d.model.Polyline
import com.google.android.gms.maps.model.LatLng
import com.valvalia.dronecapture.library.maputility.InterceptedMapLayout
import com.valvalia.dronecapture.library.maputility.MapHost
import com.valvalia.dronecapture.library.maputility.MapStatus
import com.valvalia.dronecapture.library.maputility.MapWrapper
import com.valvalia.dronecapture.library.maputility.MapWrapper.MapType
import com.valvalia.dronecapture.library.maputility.assertNear
import com.valvalia.dronecapture.library.maputility.drawn
import com.valvalia.dronecapture.library.maputility.gcj
import com.valvalia.dronecapture.library.maputility.mission
import com.valvalia.dronecapture.library.maputility.region.RectTouchProcessor
import com.valvalia.dronecapture.library.mission.Mission
import com.valvalia.maputility.coordinate.GeoCoordinate2D
import com.valvalia.maputility.geometry.RectangularRegionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.LinkedList

/** The AMap 2D wrapper on the served map2d SDK; fixes come through the old location API's replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class AMapWrapperTest {
    /**
     * A new 100 m square at 31.2, 121.5 for each test instance; tests change its region and
     * finished waypoint count, and the host draws whatever it holds.
     */
    private val here = mission(31.2, 121.5)

    /**
     * setMapStatus runs inside the factory, before MapHost commits the fragment, so the status is
     * in place when the map comes up; tests keep the same status object to read what the wrapper
     * writes into it.
     */
    private fun host(status: MapStatus = MapStatus(), mission: Mission? = here) =
        MapHost(status, mission) { AMapWrapper().apply { setMapStatus(status) } }

    /**
     * The tolerance of 5e-5 degree is about 5.5 m of latitude, which leaves room for the
     * conversion back from GCJ-02.
     */
    private fun assertCentre(latitude: Double, longitude: Double, wrapper: MapWrapper) {
        // WGS-84 -> GCJ-02 -> WGS-84 is exact to about 2 m
        assertEquals(latitude, wrapper.getMapCenter()!!.latitude, 5e-5)
        assertEquals(longitude, wrapper.getMapCenter()!!.longitude, 5e-5)
    }

    /**
     * AMap's own LatLng type, which is not the Google LatLng imported above; the pair form lets
     * drawn points go straight into assertNear.
     */
    private val com.amap.api.maps2d.model.LatLng.pair get() = latitude to longitude
    /**
     * These overloads send the library coordinate type and Google LatLng, which the mission and
     * the route use, into the shared WGS-84 to GCJ-02 helper.
     */
    private fun gcj(p: GeoCoordinate2D) = gcj(p.latitude, p.longitude)
    private fun gcj(p: LatLng) = gcj(p.latitude, p.longitude)

    /**
     * With no map yet, every query must fail softly: the snapshot callback runs within the
     * snapshot call and receives null, projection and centre are null, both locate calls return
     * false, and locating a null region must not throw.
     */
    @Test
    fun `before its map exists the wrapper answers empty - a snapshot still calls back, with null`() {
        val wrapper = AMapWrapper()
        var called = false
        wrapper.snapshot(object : MapWrapper.SnapshotReadyCallback {
            override fun onSnapshotReady(bitmap: Bitmap?) { called = bitmap == null }
        })
        assertTrue(called)
        // The Elvis chain makes this pass only when both calls return null.
        assertEquals(null, wrapper.projectScreenLocation(Point(1, 1)) ?: wrapper.getMapCenter())
        // Because of short-circuit evaluation, locateUser is only reached after locate has
        // returned false, so the assertion needs both to be false.
        assertFalse(wrapper.locate(LatLng(31.2, 121.5), false) || wrapper.locateUser(false))
        wrapper.locateMyRegion(null, false)
    }

    /**
     * The camera saved in the status (31.3, 121.4, zoom 15) is where the map opens. Satellite
     * shows as HYBRID. A visible region shows that the mission handed over before the map existed
     * was drawn once the map came up.
     */
    @Test
    fun `the map comes up at the saved camera, in satellite, with the mission handed over before it`() {
        val status = MapStatus().apply { setMapTargetLat(31.3); setMapTargetLong(121.4); setMapCameraZoom(15f) }
        val host = host(status)
        assertCentre(31.3, 121.4, host.wrapper)
        assertEquals(MapType.HYBRID, host.wrapper.getMapType())
        assertTrue(host.wrapper.drawn<AMapRegionRect>("mRegion").isVisible)
    }

    /**
     * State goes in a round trip: the wrapper writes the camera and the fix into the status,
     * saveStates and loadStates carry them through the activity to a new MapStatus, and a second
     * host built from it opens at the same centre. MEDIUM is expected to be saved as zoom 14.
     */
    @Test
    fun `camera, zoom and my location are saved, and the next map comes up where this one was`() {
        val status = MapStatus()
        val host = host(status)
        host.fix(NETWORK_PROVIDER, 31.26, 121.46)
        host.wrapper.locate(LatLng(31.25, 121.45), MapWrapper.ZoomLevel.MEDIUM, false)
        // The main looper is drained before the save, so any work the camera move posted has run
        // by then.
        host.idle()
        status.saveStates(host.activity)
        val restored = MapStatus().apply { loadStates(host.activity) }
        assertEquals(31.25, restored.getMapTargetLat(), 5e-5)
        assertEquals(121.45, restored.getMapTargetLong(), 5e-5)
        assertEquals(14f, restored.getMapCameraZoom())
        assertEquals(31.26, restored.getMyLatitude(), 5e-5)
        assertEquals(121.46, restored.getMyLongitude(), 5e-5)
        assertCentre(31.25, 121.45, host(restored).wrapper)
    }

    /**
     * locateUser stays false until a fix arrives. After the network fix, the status holds it in
     * WGS-84 while AMap's own my-location dot holds the GCJ-02 point. Locating the drone at LARGE
     * must then leave zoom 17 in the status.
     */
    @Test
    fun `locate me waits for a fix, shows it and centres on it, and the drone is located at zoom 17`() {
        val status = MapStatus()
        val host = host(status)
        assertFalse(host.wrapper.locateUser(false))

        host.fix(NETWORK_PROVIDER, 31.26, 121.46)
        assertEquals(31.26, status.getMyLatitude(), 5e-5)
        val shown = host.wrapper.drawn<AMap>("mMap").myLocation
        assertNear(listOf(gcj(31.26, 121.46)), listOf(shown.latitude to shown.longitude))
        assertTrue(host.wrapper.locateUser(false))
        assertCentre(31.26, 121.46, host.wrapper)

        // This locate call returns true at once, but the camera change is only checked after idle
        // has drained the looper.
        assertTrue(host.wrapper.locate(LatLng(31.21, 121.51), MapWrapper.ZoomLevel.LARGE, false))
        host.idle()
        assertCentre(31.21, 121.51, host.wrapper)
        assertEquals(17f, status.getMapCameraZoom())
    }

    /**
     * The region is centred on its position and the status records zoom 17, the same level as
     * LARGE above.
     */
    @Test
    fun `locate region centres the region at zoom 17`() {
        val status = MapStatus()
        val host = host(status)
        host.wrapper.locateMyRegion(here.region, false)
        host.idle()
        assertCentre(31.2, 121.5, host.wrapper)
        assertEquals(17f, status.getMapCameraZoom())
    }

    /**
     * The test sets and reads back only these two types.
     */
    @Test
    fun `the map type toggles between normal and satellite`() {
        val wrapper = host().wrapper
        wrapper.setMapType(MapType.NORMAL)
        assertEquals(MapType.NORMAL, wrapper.getMapType())
        wrapper.setMapType(MapType.HYBRID)
        assertEquals(MapType.HYBRID, wrapper.getMapType())
    }

    /**
     * A list draws one polyline through all of its points. Each single point then adds a new
     * polyline from the previous last point to the new one. lines is the wrapper's own list, so
     * the clear call is seen through it.
     */
    @Test
    fun `the flight route is drawn from its first point, continued point by point, and cleared`() {
        val wrapper = host().wrapper
        val route = (0..3).map { LatLng(31.2 + it * 1e-4, 121.5) }
        wrapper.drawDronePath(route)
        val lines = wrapper.drawn<LinkedList<Polyline>>("mDronePathPolyline")
        assertNear(route.map { gcj(it) }, lines.single().points.map { it.pair })

        wrapper.drawDronePath(LatLng(31.2005, 121.5))
        assertNear(listOf(gcj(route.last()), gcj(31.2005, 121.5)), lines.last().points.map { it.pair })

        wrapper.clearDronePath()
        assertTrue(lines.isEmpty())
    }

    /**
     * The region is centred, so the view centre lies inside it. A 40 px eastward drag, with both
     * pixels projected by the map, must shift the region by exactly the geo difference of those
     * two pixels, and the redrawn polygon must match its moved vertices. The same drag dispatched
     * through the layout pans the map instead.
     */
    @Test
    fun `a drag on the region, projected by the map, moves it and the redraw follows - off the screen the map pans`() {
        val host = host()
        host.wrapper.locateMyRegion(here.region, false)
        val from = host.centre
        val to = Point(from.x + 40, from.y)
        val start = host.wrapper.projectScreenLocation(from)!!
        val end = host.wrapper.projectScreenLocation(to)!!
        val drag = listOf(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from.x.toFloat(), from.y.toFloat(), 0),
                MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, to.x.toFloat(), to.y.toFloat(), 0))
        val region = RectangularRegionData(here.region)
        val processor = RectTouchProcessor()
        // all stops at the first false, so every event of the drag has to be consumed by the
        // processor.
        assertTrue(drag.all { processor.processTouchEvent(it, host.wrapper, region) })
        assertEquals(31.2 + end.latitude - start.latitude, region.latitude, 1e-7)
        assertEquals(121.5 + end.longitude - start.longitude, region.longitude, 1e-7)
        // The moved copy goes back into the mission so that the redraw uses it.
        here.region = region
        host.wrapper.redrawMission(here)
        val drawn = host.wrapper.drawn<AMapRegionRect>("mRegion").drawn<Polygon>("mCentrePolygon")
        assertNear((0..3).map { gcj(region.getVertexAt(it)) }, drawn.points.map { it.pair })

        // the host is not the capture screen: the wrapper leaves the drag to the map, which pans
        val lift = MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, to.x.toFloat(), to.y.toFloat(), 0)
        (drag + lift).forEach { (host.wrapper.view!!.parent as InterceptedMapLayout).dispatchTouchEvent(it) }
        host.idle()
        // Content dragged 40 px east moves the centre 40 px west. start is the projected centre,
        // so the new centre should lie about one step of longitude west of it, within a fifth of a
        // step.
        val step = end.longitude - start.longitude
        assertEquals(start.longitude - step, host.wrapper.getMapCenter()!!.longitude, step / 5)
    }

    /**
     * The AMap snapshot is delivered only after the view has drawn a frame. The view is drawn here
     * into an offscreen ARGB_8888 bitmap, and the looper is drained so the callback can run. The
     * snapshot must have the view's size.
     */
    @Test
    fun `the snapshot is the map as its next frame draws it`() {
        val host = host()
        var shot: Bitmap? = null
        host.wrapper.snapshot(object : MapWrapper.SnapshotReadyCallback {
            override fun onSnapshotReady(bitmap: Bitmap?) { shot = bitmap }
        })
        val view = host.wrapper.view!!
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        host.idle()
        assertEquals(view.width to view.height, shot!!.width to shot!!.height)
    }

    @Test
    fun `region, corners, path with its done part dim, arrows, flying zone and drone are drawn in GCJ-02`() {
        // Set before the host is built, so the first draw already splits route 0 after two
        // finished waypoints.
        here.setNumOfFinishedWayPointsAt(0, 2)
        val wrapper = host().wrapper
        val region = wrapper.drawn<AMapRegionRect>("mRegion")
        val vertices = (0..3).map { gcj(here.region.getVertexAt(it)) }
        assertNear(vertices, region.drawn<Polygon>("mCentrePolygon").points.map { it.pair })
        assertNear(vertices, region.drawn<Array<Marker>>("mCornerMarkers").map { it.position.pair })

        val done = wrapper.drawn<Polyline>("mPathFinishedPolyline")
        val toDo = wrapper.drawn<Polyline>("mPathUnfinishedPolyline")
        assertNear(here.getFinishedPath(0).map { gcj(it) }, done.points.map { it.pair })
        assertNear(here.getUnfinishedPath(0).map { gcj(it) }, toDo.points.map { it.pair })
        // The finished part is white with alpha 0x64 (100 of 255); the unfinished part is opaque
        // white.
        assertEquals(Color.argb(0x64, 255, 255, 255) to Color.WHITE, done.color to toDo.color)
        val arrows = listOf("mPathStartMarker", "mPathEndMarker").map { wrapper.drawn<Marker>(it).position.pair }
        // The start and end arrows sit on the first and last points of the unfinished part, not of
        // the whole route.
        assertNear(listOf(here.getUnfinishedPath(0).first(), here.getUnfinishedPath(0).last()).map { gcj(it) }, arrows)
        // Only the flying zone's point count is checked here.
        assertEquals(8, wrapper.drawn<Polygon>("mFlyingZonePolygon").points.size)

        wrapper.setDroneLocation(31.21, 121.51, 90f)
        assertNear(listOf(gcj(31.21, 121.51)), listOf(wrapper.drawn<Marker>("mDroneMarker").position.pair))
    }
}
