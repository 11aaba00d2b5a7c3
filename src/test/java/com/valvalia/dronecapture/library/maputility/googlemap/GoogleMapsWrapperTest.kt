/*
 * Runs the same scenarios as the AMap test against the Google Maps wrapper and its region drawing.
 * Google Play services reports as unavailable here, yet the map still comes up and draws. With
 * coordinate calibration off, positions are drawn exactly as given and compared with plain
 * equality. With it on, they are drawn in GCJ-02 and read back in WGS-84. Here the user's fix is a
 * marker with an accuracy circle, the region centre is a ground overlay, and touches reach the map
 * view itself. The calibration switch is a global setting, so it is turned off after every test.
 */
package com.valvalia.dronecapture.library.maputility.googlemap

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.location.LocationManager.GPS_PROVIDER
import android.view.MotionEvent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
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
import com.valvalia.dronecapture.library.setting.GeneralSetting
import com.valvalia.maputility.coordinate.GeoCoordinate2D
import com.valvalia.maputility.geometry.RectangularRegionData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.LinkedList

/** The Google Maps wrapper on the stand-in of Play services' maps and location (stubs/runtime). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class GoogleMapsWrapperTest {
    /**
     * A new mission for each test instance, because some tests change its region or its finished
     * waypoints.
     */
    private val here = mission(31.2, 121.5)

    /**
     * setMapStatus runs before MapHost commits the fragment, and the same status object is kept so
     * tests can read what the wrapper writes into it.
     */
    private fun host(status: MapStatus = MapStatus(), mission: Mission? = here) =
        MapHost(status, mission) { GoogleMapsWrapper().apply { setMapStatus(status) } }

    /**
     * No conversion takes place with calibration off, so the default tolerance of 1e-5 degree in
     * assertNear is enough.
     */
    private fun assertCentre(latitude: Double, longitude: Double, wrapper: MapWrapper) =
        assertNear(listOf(latitude to longitude), listOf(wrapper.getMapCenter()!!.let { it.latitude to it.longitude }))

    private val LatLng.pair get() = latitude to longitude
    private val GeoCoordinate2D.pair get() = latitude to longitude

    /**
     * GeneralSetting's flag outlives a test. Resetting it after every test, failed ones included,
     * keeps one test's GCJ-02 drawing out of the next.
     */
    @After
    fun calibrationOff() {
        GeneralSetting.isCoordinateCalibrationEnabled = false
    }

    /**
     * The same soft failures as the AMap wrapper before a map exists: a synchronous null snapshot,
     * null projection and centre, false from both locate calls, and no throw on a null region.
     */
    @Test
    fun `before its map exists the wrapper answers empty - a snapshot still calls back, with null`() {
        val wrapper = GoogleMapsWrapper()
        var called = false
        wrapper.snapshot(object : MapWrapper.SnapshotReadyCallback {
            override fun onSnapshotReady(bitmap: Bitmap?) { called = bitmap == null }
        })
        assertTrue(called)
        assertEquals(null, wrapper.projectScreenLocation(Point(1, 1)) ?: wrapper.getMapCenter())
        assertFalse(wrapper.locate(LatLng(31.2, 121.5), false) || wrapper.locateUser(false))
        wrapper.locateMyRegion(null, false)
    }

    /**
     * The availability check must report something other than SUCCESS, and the map must still take
     * the saved camera and draw the mission.
     */
    @Test
    fun `Play services is missing here, yet the map comes up at the saved camera, in hybrid, with the mission`() {
        val status = MapStatus().apply { setMapTargetLat(31.3); setMapTargetLong(121.4); setMapCameraZoom(15f) }
        val host = host(status)
        assertNotEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(host.activity))
        assertCentre(31.3, 121.4, host.wrapper)
        assertEquals(MapType.HYBRID, host.wrapper.getMapType())
        assertTrue(host.wrapper.drawn<GoogleRegionRect>("mRegion").isVisible)
    }

    /**
     * Unlike the AMap test, the save follows the locate call with no idle step, so the camera
     * change has to reach the status at once. MEDIUM is saved as zoom 14 here as well.
     */
    @Test
    fun `camera, zoom and my location are saved, and the next map comes up where this one was`() {
        val status = MapStatus()
        val host = host(status)
        host.fix(GPS_PROVIDER, 31.26, 121.46)
        host.wrapper.locate(LatLng(31.25, 121.45), MapWrapper.ZoomLevel.MEDIUM, false)
        status.saveStates(host.activity)
        val restored = MapStatus().apply { loadStates(host.activity) }
        assertNear(listOf(31.25 to 121.45, 31.26 to 121.46), listOf(restored.getMapTargetLat() to restored.getMapTargetLong(),
                restored.getMyLatitude() to restored.getMyLongitude()))
        assertEquals(14f, restored.getMapCameraZoom())
        assertCentre(31.25, 121.45, host(restored).wrapper)
    }

    /**
     * The fix is stored and drawn with no conversion, so exact equality holds. The accuracy of 12
     * m becomes the circle radius. A locate at LARGE with the last argument true must still centre
     * at once and store zoom 17.
     */
    @Test
    fun `locate me waits for a fix, marks it with its accuracy and centres on it, and the drone is located at zoom 17`() {
        val status = MapStatus()
        val host = host(status)
        assertFalse(host.wrapper.locateUser(false))

        host.fix(GPS_PROVIDER, 31.26, 121.46, accuracy = 12f)
        assertEquals(31.26 to 121.46, status.getMyLatitude() to status.getMyLongitude())
        assertEquals(31.26 to 121.46, host.wrapper.drawn<Marker>("mUserMarker").position.pair)
        assertEquals(12.0, host.wrapper.drawn<Circle>("mUserAccuracyCircle").radius, 0.0)
        assertTrue(host.wrapper.locateUser(false))
        assertCentre(31.26, 121.46, host.wrapper)

        assertTrue(host.wrapper.locate(LatLng(31.21, 121.51), MapWrapper.ZoomLevel.LARGE, true))
        assertCentre(31.21, 121.51, host.wrapper)
        assertEquals(17f, status.getMapCameraZoom())
    }

    /**
     * Doubling the integer centre gives the bottom-right pixel, or one short of it when a side is
     * odd. With north up, every vertex must lie south of the top-left projection and north of the
     * bottom-right one, and between them in longitude, which puts the whole square on screen.
     */
    @Test
    fun `locate region frames the region in the middle of the view`() {
        val host = host()
        host.wrapper.locateMyRegion(here.region, false)
        assertCentre(31.2, 121.5, host.wrapper)
        val topLeft = host.wrapper.projectScreenLocation(Point(0, 0))!!
        val bottomRight = host.wrapper.projectScreenLocation(Point(2 * host.centre.x, 2 * host.centre.y))!!
        for (v in here.region.unmodifiableVertices) {
            assertTrue(v.latitude < topLeft.latitude && v.latitude > bottomRight.latitude)
            assertTrue(v.longitude > topLeft.longitude && v.longitude < bottomRight.longitude)
        }
    }

    /**
     * The test sets and reads back only these two types.
     */
    @Test
    fun `the map type toggles between normal and hybrid`() {
        val wrapper = host().wrapper
        wrapper.setMapType(MapType.NORMAL)
        assertEquals(MapType.NORMAL, wrapper.getMapType())
        wrapper.setMapType(MapType.HYBRID)
        assertEquals(MapType.HYBRID, wrapper.getMapType())
    }

    /**
     * A list gives one polyline, and each later point adds a two-point polyline from the previous
     * end. The points are compared for equality, since nothing is converted.
     */
    @Test
    fun `the flight route is drawn from its first point, continued point by point, and cleared`() {
        val wrapper = host().wrapper
        val route = (0..3).map { LatLng(31.2 + it * 1e-4, 121.5) }
        wrapper.drawDronePath(route)
        val lines = wrapper.drawn<LinkedList<Polyline>>("mDronePathPolyline")
        assertEquals(route, lines.single().points)

        wrapper.drawDronePath(LatLng(31.2005, 121.5))
        assertEquals(listOf(route.last(), LatLng(31.2005, 121.5)), lines.last().points)

        wrapper.clearDronePath()
        assertTrue(lines.isEmpty())
    }

    /**
     * A touch listener on the map view records the actions that reach it through
     * InterceptedMapLayout. The same DOWN and MOVE events are fed to the processor, which must
     * consume each one. The moved region's ground overlay must then sit at the region's new
     * position.
     */
    @Test
    fun `a drag on the region, projected by the map, moves it and the redraw follows - off the screen the map gets it`() {
        val host = host()
        host.wrapper.locateMyRegion(here.region, false)
        val reachedMap = mutableListOf<Int>()
        host.wrapper.view!!.setOnTouchListener { _, e -> reachedMap += e.actionMasked; true }
        val from = host.centre
        val to = Point(from.x + 40, from.y)
        val start = host.wrapper.projectScreenLocation(from)!!
        val end = host.wrapper.projectScreenLocation(to)!!
        val region = RectangularRegionData(here.region)
        val processor = RectTouchProcessor()
        for (e in listOf(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from.x.toFloat(), from.y.toFloat(), 0),
                MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, to.x.toFloat(), to.y.toFloat(), 0))) {
            (host.wrapper.view!!.parent as InterceptedMapLayout).dispatchTouchEvent(e)
            assertTrue(processor.processTouchEvent(e, host.wrapper, region))
        }
        // the host is not the capture screen, so the wrapper lets the map have the touches
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE), reachedMap)

        // This makes sure the 40 px drag spans a real distance, so the position checks below
        // cannot pass with a zero shift.
        assertTrue(end.longitude - start.longitude > 1e-4)
        assertEquals(31.2 + end.latitude - start.latitude, region.latitude, 1e-7)
        assertEquals(121.5 + end.longitude - start.longitude, region.longitude, 1e-7)
        here.region = region
        host.wrapper.redrawMission(here)
        val drawn = host.wrapper.drawn<GoogleRegionRect>("mRegion").drawn<GroundOverlay>("mCentreOverlay")
        assertEquals(region.position.pair, drawn.position.pair)
    }

    /**
     * Unlike the AMap test, no explicit draw is needed; idle alone lets the callback deliver a
     * bitmap of the view's size.
     */
    @Test
    fun `the snapshot is the map view as drawn`() {
        val host = host()
        var shot: Bitmap? = null
        host.wrapper.snapshot(object : MapWrapper.SnapshotReadyCallback {
            override fun onSnapshotReady(bitmap: Bitmap?) { shot = bitmap }
        })
        host.idle()
        assertEquals(host.wrapper.view!!.width to host.wrapper.view!!.height, shot!!.width to shot!!.height)
    }

    @Test
    fun `region, corners, path with its done part dim, arrows, flying zone around the region and drone are drawn`() {
        // Set before the host is built, so the first draw splits route 0 after two finished
        // waypoints.
        here.setNumOfFinishedWayPointsAt(0, 2)
        val wrapper = host().wrapper
        val region = wrapper.drawn<GoogleRegionRect>("mRegion")
        assertEquals(here.region.position.pair, region.drawn<GroundOverlay>("mCentreOverlay").position.pair)
        val vertices = here.region.unmodifiableVertices.map { it.pair }
        assertEquals(vertices, region.drawn<Array<Marker>>("mCornerMarkers").map { it.position.pair })

        val done = wrapper.drawn<Polyline>("mPathFinishedPolyline")
        val toDo = wrapper.drawn<Polyline>("mPathUnfinishedPolyline")
        assertEquals(here.getFinishedPath(0) to here.getUnfinishedPath(0), done.points to toDo.points)
        assertEquals(Color.argb(100, 255, 255, 255) to Color.WHITE, done.color to toDo.color)
        val arrows = listOf("mPathStartMarker", "mPathEndMarker").map { wrapper.drawn<Marker>(it).position }
        assertEquals(listOf(here.getUnfinishedPath(0).first(), here.getUnfinishedPath(0).last()), arrows)
        val zone = wrapper.drawn<Polygon>("mFlyingZonePolygon")
        assertEquals(8, zone.points.size)
        // The flying zone has 8 outer points and a single hole whose points are exactly the
        // region's vertices, so the zone surrounds the region rather than covering it.
        assertEquals(vertices, zone.holes.single().map { it.pair })

        wrapper.setDroneLocation(31.21, 121.51, 90f)
        val drone = wrapper.drawn<Marker>("mDroneMarker")
        // The drone marker takes both the position and the heading of 90 degrees unchanged.
        assertEquals((31.21 to 121.51) to 90f, drone.position.pair to drone.rotation)
    }

    @Test
    fun `with calibration on, the map draws in GCJ-02 and reads back in WGS-84`() {
        // Switched on before the host is built, so the first draw is already calibrated;
        // calibrationOff resets it afterwards.
        GeneralSetting.isCoordinateCalibrationEnabled = true
        val wrapper = host().wrapper
        val region = wrapper.drawn<GoogleRegionRect>("mRegion")
        assertNear(listOf(gcj(31.2, 121.5)), listOf(region.drawn<GroundOverlay>("mCentreOverlay").position.pair))
        assertNear(here.region.unmodifiableVertices.map { gcj(it.latitude, it.longitude) },
                region.drawn<Array<Marker>>("mCornerMarkers").map { it.position.pair })
        assertNear(here.getUnfinishedPath(0).map { gcj(it.latitude, it.longitude) },
                wrapper.drawn<Polyline>("mPathUnfinishedPolyline").points.map { it.pair })

        wrapper.locate(LatLng(31.21, 121.51), MapWrapper.ZoomLevel.LARGE, false)
        // GCJ-02 -> WGS-84 is exact to about 2 m
        assertNear(listOf(31.21 to 121.51), listOf(wrapper.getMapCenter()!!.pair), 5e-5)
    }
}
