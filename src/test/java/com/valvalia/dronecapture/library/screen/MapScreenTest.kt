/*
 * Exercises the capture screen without an aircraft through ScreenHost, using its views, toolbar
 * menu and map wrapper. It checks start-up and leaving, map type and flight route toggles, and
 * placing, moving and resizing a region by touch. It also checks the altitude picker and its 120 m
 * prompt, path selection with the seek bar, and locking and saving a mission with its map
 * thumbnail. Private state is reached by reflection, to feed drone positions and to read drawn
 * polylines.
 */
package com.valvalia.dronecapture.library.screen

import android.app.Fragment
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import com.amap.api.maps2d.model.Polyline
import com.github.lzyzsd.circleprogress.DonutProgress
import com.google.android.gms.maps.model.LatLng
import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.dbflow.DBManager
import com.valvalia.dronecapture.library.dji.DJIDroneStatus
import com.valvalia.dronecapture.library.maputility.MapWrapper
import com.valvalia.dronecapture.library.maputility.drawn
import com.valvalia.dronecapture.library.mission.BuiltinCameraModel
import com.valvalia.dronecapture.library.util.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.LinkedList

/** The capture screen's own jobs that need no aircraft, driven through its views and menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {
    /**
     * A new host for each test, as JUnit builds one instance per test method.
     */
    private val screen = ScreenHost()

    private fun text(id: Int) = screen.view<TextView>(id).text.toString()

    @Test
    fun `the screen comes up bound, with its toolbar, picker and restored map - back asks before leaving`() {
        val picker = screen.view<NumberPicker>(R.id.map_altitude_picker)
        // The labels run from 10 m in 5 m steps, so index 8 is 50 m and index 98 is 500 m.
        assertEquals(listOf(0, 98, 8), listOf(picker.minValue, picker.maxValue, picker.value))
        assertEquals(listOf("10m", "15m", "50m", "500m"), listOf(0, 1, 8, 98).map { picker.displayedValues[it] })
        val toolbar = screen.view<Toolbar>(R.id.toolbar)
        assertEquals(8, toolbar.menu.size())
        assertEquals(31.2, screen.wrapper.getMapCenter()!!.latitude, 1e-4)
        // No region has been placed yet, so the size read-out shows its placeholder.
        assertEquals("- x - m", text(R.id.map_region))

        // The up button is found by its content description; single() requires exactly one match.
        val up = ArrayList<View>().apply { toolbar.findViewsWithText(this, toolbar.navigationContentDescription, FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        up.single().performClick()
        assertEquals(screen.activity.getString(R.string.map_alert_title_exit), shadowOf(screen.dialog).title)
        // Declining keeps the screen; the back key asks the same question, and confirming finishes
        // it.
        screen.answer(BUTTON_NEGATIVE)
        assertFalse(screen.activity.isFinishing)
        screen.activity.onBackPressed()
        screen.answer(BUTTON_POSITIVE)
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun `the menu toggles normal and satellite maps, and hides and redraws the flight route`() {
        val type = screen.item(R.id.action_map_maptype)
        screen.menu(R.id.action_map_maptype)
        // After each tap the item's title names the type that the next tap would switch to.
        assertEquals(MapWrapper.MapType.NORMAL to screen.activity.getString(R.string.map_action_type_hybrid), screen.wrapper.getMapType() to type.title)
        screen.menu(R.id.action_map_maptype)
        assertEquals(MapWrapper.MapType.HYBRID to screen.activity.getString(R.string.map_action_type_normal), screen.wrapper.getMapType() to type.title)

        // Drone positions are fed through the status object's private setter, three points 0.001
        // degrees apart, with no aircraft.
        val status = screen.field<DJIDroneStatus>("mDroneStatus")!!
        DJIDroneStatus::class.java.getDeclaredMethod("setDroneLocationCurrent", LatLng::class.java).apply { isAccessible = true }
            .let { set -> listOf(31.2, 31.201, 31.202).forEach { set.invoke(status, LatLng(it, 121.5)) } }
        val route = screen.item(R.id.action_map_show_route)
        val lines = screen.wrapper.drawn<LinkedList<Polyline>>("mDronePathPolyline")
        // The route starts shown, so the first tap hides it.
        screen.menu(R.id.action_map_show_route)
        assertFalse(route.isChecked)
        screen.menu(R.id.action_map_show_route)
        assertTrue(route.isChecked)
        // Redrawn, the route is a single line holding all three positions fed earlier.
        assertEquals(3, lines.single().points.size)
        screen.menu(R.id.action_map_show_route)
        assertTrue(lines.isEmpty())
    }

    @Test
    fun `New region places a 100 m square at the map centre, moves it while editable, only unlocks a locked one`() {
        // The overlap and camera are saved before the region is made, so the new mission takes
        // them.
        PrefUtil.getInstance(screen.activity).run { saveOverlap(0.7f); saveCameraModel(BuiltinCameraModel.DJI_PHANTOM_4_PRO) }
        screen.click(R.id.map_clear_region)
        val mission = screen.mission!!
        assertEquals(listOf(31.2, 121.5), mission.region.let { listOf(it.latitude, it.longitude) }.map { Math.round(it * 1e4) / 1e4 })
        // Values are rounded to four decimals: a 100 m square at altitude 50 with overlap 0.7.
        assertEquals(listOf(100.0, 100.0, 50.0, 0.7), listOf(mission.region.width, mission.region.height, mission.altitude.toDouble(), mission.overlap.toDouble()).map { Math.round(it * 1e4) / 1e4 })
        assertEquals(BuiltinCameraModel.DJI_PHANTOM_4_PRO, mission.cameraModel)
        assertTrue(listOf(R.id.map_path_list, R.id.map_btn_confirm_path).all { screen.view<View>(it).visibility == View.VISIBLE })
        assertEquals("100 x 100 m", text(R.id.map_region))
        val time = mission.estimateTime(null).toInt()
        // The estimate is shown as whole minutes and seconds, so 754 s reads 12 min 34 s.
        assertEquals("${time / 60} min ${time % 60} s", text(R.id.map_estimate_time))

        // With a path selected, progress recorded and the map moved, a second New region tap
        // should reuse the mission.
        mission.selectedPathId = 3
        mission.setPathPercentageAt(3, 0.5)
        screen.wrapper.locate(LatLng(31.21, 121.51), false)
        screen.idle(0)
        screen.click(R.id.map_clear_region)
        assertSame(mission, screen.mission)
        assertEquals(31.21, mission.region.latitude, 1e-4)
        // The moved mission is reset: path 0 selected, id −1, and no progress.
        assertEquals(listOf(0, -1L, 0.0), listOf(mission.selectedPathId, mission.id, mission.pathPercentages.sum()))

        mission.isEditingEnabled = false
        screen.wrapper.locate(LatLng(31.2, 121.5), false)
        // When locked, the tap only unlocks. The region stays at 31.21 although the map is back at
        // 31.2.
        screen.click(R.id.map_clear_region)
        assertTrue(mission.isEditingEnabled)
        assertEquals(31.21, mission.region.latitude, 1e-4)
    }

    /**
     * Sends down, move and up 100 ms apart to the map fragment's parent. The factor k keeps the
     * down at the start point and puts the other two at the offset.
     */
    private fun drag(from: Point, dx: Int, dy: Int) {
        val layout = (screen.wrapper as Fragment).view!!.parent as View
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f).forEachIndexed { i, (action, k) ->
            layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 100L, action, from.x + k * dx, from.y + k * dy, 0))
        }
        screen.idle(0)
    }

    @Test
    fun `a drag inside the region moves it, at a corner resizes it, the paths and read-outs follow - locked, the map pans`() {
        screen.click(R.id.map_clear_region)
        screen.idle(1000)
        val mission = screen.mission!!
        val view = (screen.wrapper as Fragment).view!!
        // The new region was placed at the map centre, so the view's centre pixel lies inside it.
        val centre = Point(view.width / 2, view.height / 2)
        val mapCentre = screen.wrapper.getMapCenter()!!
        // Projecting the centre and a point 40 px right and down gives degrees per pixel for later
        // conversions.
        val (start, step) = listOf(centre, Point(centre.x + 40, centre.y + 40)).map { screen.wrapper.projectScreenLocation(it)!! }
        val (longitude, firstPoint) = mission.region.longitude to mission.paths[0][0]
        drag(centre, 40, 0)
        assertEquals(mapCentre.longitude, screen.wrapper.getMapCenter()!!.longitude, 1e-9)
        // A 40 px drag inside the region moves it and its paths by the projected longitude change,
        // while the map centre stays put.
        assertEquals(longitude + step.longitude - start.longitude, mission.region.longitude, 1e-6)
        assertEquals(firstPoint.longitude + step.longitude - start.longitude, mission.paths[0][0].longitude, 1e-6)

        val corner = mission.region.getVertexAt(1)
        // The latitude term is negative because screen y grows as latitude falls, so the same
        // division yields the right pixel row.
        val perPixel = (step.longitude - start.longitude) / 40 to (step.latitude - start.latitude) / 40
        drag(Point(centre.x + ((corner.longitude - start.longitude) / perPixel.first).toInt(),
                centre.y + ((corner.latitude - start.latitude) / perPixel.second).toInt()), 30, 10)
        // Dragging the corner 30 px across and 10 px down widens the region more than it heightens
        // it.
        assertTrue(mission.region.width > mission.region.height + 10 && mission.region.height > 105)
        assertEquals("${mission.region.width.toInt()} x ${mission.region.height.toInt()} m", text(R.id.map_region))
        val time = mission.estimateTime(null).toInt()
        assertEquals("${time / 60} min ${time % 60} s", text(R.id.map_estimate_time))

        mission.isEditingEnabled = false
        val region = mission.region.latitude to mission.region.longitude
        drag(centre, 40, 0)
        assertEquals(region, mission.region.latitude to mission.region.longitude)
        // When locked, the same drag pans the map, so its centre moves west, and the region stays
        // where it is.
        assertTrue(mapCentre.longitude - screen.wrapper.getMapCenter()!!.longitude > 1e-5)
    }

    @Test
    fun `the picker sets the altitude, asks before going above 120 m, and its help explains it`() {
        screen.click(R.id.map_altitude_help)
        assertEquals(screen.activity.getString(R.string.map_alert_title_pick_altitude), shadowOf(screen.dialog).title)
        screen.answer(BUTTON_POSITIVE)
        screen.click(R.id.map_clear_region)
        val picker = screen.view<NumberPicker>(R.id.map_altitude_picker)
        val steps = screen.mission!!.stepWidth
        // An accessibility scroll moves the picker one step; idling and computeScroll let the
        // scroll settle before reading.
        val up = {
            picker.accessibilityNodeProvider.performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null)
            screen.idle(1000)
            picker.computeScroll()
        }
        up()
        assertEquals(55f, screen.mission!!.altitude)
        // Five metres higher gives a wider step between passes.
        assertTrue(screen.mission!!.stepWidth > steps)
        // Index 22 is 120 m. Setting the value directly does not reach the mission, which stays at
        // 55.
        picker.value = 22
        up()
        // The step to 125 m asks first, and the mission keeps 55 m until the dialog is answered.
        assertEquals(screen.activity.getString(R.string.map_alert_title_altitude_exceed_limit), shadowOf(screen.dialog).title)
        assertEquals(55f, screen.mission!!.altitude)
        screen.answer(BUTTON_NEGATIVE)
        // Declining puts the picker back to 120 m and leaves the altitude unchanged.
        assertEquals(listOf(22, 55), listOf(picker.value, screen.mission!!.altitude.toInt()))
        up()
        screen.answer(BUTTON_POSITIVE)
        assertEquals(125f, screen.mission!!.altitude)
    }

    @Test
    fun `a path button selects its path, a long press toggles the seek bar, which sets that path's resume point`() {
        screen.click(R.id.map_clear_region)
        val buttons = listOf(R.id.map_path_planned_1, R.id.map_path_planned_3, R.id.map_path_planned_5).map { screen.view<DonutProgress>(it) }
        val bar = screen.view<SeekBar>(R.id.map_progress_bar_plan_path)
        // Buttons are numbered from 1 and paths from 0, so button 3 selects path index 2.
        screen.click(R.id.map_path_planned_3)
        assertEquals(2, screen.mission!!.selectedPathId)
        // The selected button's text turns white, while the others stay transparent.
        assertEquals(listOf(Color.TRANSPARENT, Color.WHITE), buttons.take(2).map { it.textColor })
        assertEquals(View.VISIBLE, bar.visibility)
        // A long press selects its path and toggles the seek bar.
        buttons[2].performLongClick()
        assertEquals(4 to View.GONE, screen.mission!!.selectedPathId to bar.visibility)
        buttons[2].performLongClick()
        assertEquals(View.VISIBLE, bar.visibility)

        // The touch lands 45 percent along the bar's track, inside its padding.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 0.45f
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, bar.height / 2f, 0)) }
        val mission = screen.mission!!
        assertTrue(bar.progress in 40..50)
        assertEquals(bar.progress / 100.0, mission.pathPercentages[4], 1e-9)
        // The finished count is the path length times progress, rounded down to an even number.
        // For example, 20 waypoints at 45 give 900 / 100 = 9, which becomes 8.
        assertEquals((mission.paths[4].size * bar.progress / 100) / 2 * 2, mission.numOfFinishedWayPoints[4])
        // Only path 5's button shows the progress.
        assertEquals(listOf(0, 0, bar.progress), buttons.map { it.progress })
    }

    @Test
    fun `confirming the path locks the mission on path 1 and saves it with a quarter-screen thumbnail`() {
        screen.click(R.id.map_clear_region)
        screen.click(R.id.map_path_planned_3)
        screen.click(R.id.map_btn_confirm_path)
        assertEquals(screen.activity.getString(R.string.map_alert_title_confirm_task), shadowOf(screen.dialog).title)
        // Declining the confirmation leaves the mission editable.
        screen.answer(BUTTON_NEGATIVE)
        assertTrue(screen.mission!!.isEditingEnabled)
        screen.click(R.id.map_btn_confirm_path)
        screen.answer(BUTTON_POSITIVE)
        val mission = screen.mission!!
        assertEquals(listOf(false, false), listOf(mission.isEditingEnabled, screen.view<View>(R.id.map_altitude_picker).isEnabled))
        // Confirming selects path 0 again, even though path 3 was chosen, and shows the
        // locked-mission controls.
        assertEquals(0 to 1, mission.selectedPathId to screen.view<ViewFlipper>(R.id.map_mission_control_flipper).displayedChild)

        screen.idle(1000)
        val map = (screen.wrapper as Fragment).view!!
        // Drawing the map into a bitmap lets the snapshot be taken, and the mission is saved once
        // that is done.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        screen.idle(0)
        val saved = DBManager.readAllDBFlowMissions().single()
        assertEquals(saved.id, mission.id)
        assertEquals(mission.region.latitude, DBManager.loadMission(saved.id)!!.region.latitude, 1e-9)
        val thumbnail = saved.snapshot.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The thumbnail is a quarter of the screen width and a quarter of the map height.
        assertEquals(screen.activity.resources.displayMetrics.widthPixels / 4 to map.height / 4, thumbnail.width to thumbnail.height)
    }
}
