package com.valvalia.dronecapture.library.screen

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import com.valvalia.dronecapture.library.MapActivity
import com.valvalia.dronecapture.library.MapActivityKT
import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.maputility.MapStatus
import com.valvalia.dronecapture.library.maputility.MapWrapper
import com.valvalia.dronecapture.library.mission.Mission
import com.valvalia.dronecapture.library.util.PrefUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * The capture screen as the program builds it (Robolectric.buildActivity(MapActivityKT).setup()),
 * with the map camera last left at the given WGS-84 place, so a new region lands there.
 * PrefUtil is a process singleton that Robolectric keeps from test to test: it is made anew on
 * this test's fresh preferences, as a new process would.
 */
class ScreenHost(latitude: Double = 31.2, longitude: Double = 121.5) {
    init {
        PrefUtil::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        PrefUtil.getInstance(RuntimeEnvironment.getApplication())
        MapStatus().apply { setMapTargetLat(latitude); setMapTargetLong(longitude); setMapCameraZoom(17f) }
            .saveStates(RuntimeEnvironment.getApplication())
    }

    val activity: MapActivityKT = Robolectric.buildActivity(MapActivityKT::class.java).setup().get()

    init { idle(0) }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun click(id: Int) = view<View>(id).performClick().also { idle(0) }

    /** Picks an item of the toolbar's menu (map_common) as a tap on it does. */
    fun menu(id: Int) = view<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0).also { idle(0) }

    fun item(id: Int) = view<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(id)!!

    val wrapper: MapWrapper get() = field("mMapWrapper")!!
    val mission: Mission? get() = field("mMission")

    val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog()

    fun answer(button: Int) = dialog.getButton(button).performClick().also { idle(0) }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String): T? =
        MapActivity::class.java.getDeclaredField(name).let { it.isAccessible = true; it.get(activity) as T? }
}
