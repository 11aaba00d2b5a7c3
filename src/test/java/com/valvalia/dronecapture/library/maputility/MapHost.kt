package com.valvalia.dronecapture.library.maputility

import android.app.Fragment
import android.graphics.Point
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.valvalia.dronecapture.library.mission.Mission
import com.valvalia.maputility.geometry.RectangularRegionData
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A map wrapper hosted as the capture screen hosts it (setupAMap / setupGoogleMap): given the
 * screen's MapStatus, put in an android.app fragment container of a plain activity, and handed the
 * mission right after the commit, before its map exists.
 */
class MapHost<W>(val status: MapStatus, mission: Mission?, make: () -> W) where W : Fragment, W : MapWrapper {
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val wrapper: W = make()

    init {
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        activity.fragmentManager.beginTransaction().replace(container.id, wrapper).commit()
        wrapper.redrawMission(mission)
        activity.fragmentManager.executePendingTransactions()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val centre: Point get() = Point(wrapper.view!!.width / 2, wrapper.view!!.height / 2)

    /** A fix from the platform's location provider, with location permission granted. */
    fun fix(provider: String, latitude: Double, longitude: Double, accuracy: Float = 8f) {
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        wrapper.onLocationPermissionGranted()
        idle()
        val location = Location(provider).apply {
            this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = 1
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }
}

/** What a wrapper (or its region) has drawn, read from its private fields. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.drawn(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

/** A 100 m square at the given WGS-84 position, 50 m up. */
fun mission(latitude: Double, longitude: Double) = Mission(RectangularRegionData(latitude, longitude, 0.0, 100.0, 100.0), 50f)

/** A WGS-84 point as AMap and calibrated Google draw it: GCJ-02 (AMap keeps it to about 1e-5 degree). */
fun gcj(latitude: Double, longitude: Double) =
    com.valsalix.EvilTransform.WSGPointer(latitude, longitude).toGCJPointer().let { it.latitude to it.longitude }

fun assertNear(expected: List<Pair<Double, Double>>, actual: List<Pair<Double, Double>>, tolerance: Double = 1e-5) {
    org.junit.Assert.assertEquals("points drawn", expected.size, actual.size)
    expected.zip(actual).forEach { (e, a) ->
        org.junit.Assert.assertEquals(e.first, a.first, tolerance)
        org.junit.Assert.assertEquals(e.second, a.second, tolerance)
    }
}
