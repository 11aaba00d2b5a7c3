/*
 * Drives the capture screen's menu dialogs through ScreenHost: mission settings, map settings, the
 * DJI account and the mission library. The open helper picks a menu item and returns the decor
 * view of the DialogFragment shown under the given tag, so that its fields can be found by id.
 * Settings land both on the current mission and in PrefUtil. The process-wide GeneralSetting
 * calibration flag is reset after every test because one test turns it on.
 */
package com.valvalia.dronecapture.library.screen

import android.app.DialogFragment
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.ViewFlipper
import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.dbflow.DBManager
import com.valvalia.dronecapture.library.maputility.amap.AMapWrapper
import com.valvalia.dronecapture.library.maputility.googlemap.GoogleMapsWrapper
import com.valvalia.dronecapture.library.mission.Mission
import com.valvalia.dronecapture.library.setting.GeneralSetting
import com.valvalia.dronecapture.library.util.PrefUtil
import com.valvalia.maputility.geometry.RectangularRegionData
import dji.common.useraccount.UserAccountState
import dji.sdk.useraccount.UserAccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The capture screen's dialogs, opened from its menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapDialogsTest {
    /**
     * JUnit makes a new instance for every test method, so each test drives its own screen.
     */
    private val screen = ScreenHost()
    /**
     * A getter, so PrefUtil.getInstance is called again on each use rather than once when the
     * field is built.
     */
    private val prefs get() = PrefUtil.getInstance(screen.activity)

    @After
    fun calibrationOff() {
        GeneralSetting.isCoordinateCalibrationEnabled = false // process-wide, as the map settings test leaves it
    }

    private fun open(menu: Int, tag: String): View {
        screen.menu(menu)
        // Throws at once if no dialog fragment with that tag is showing, or if it has no dialog or
        // window.
        return (screen.activity.fragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.window!!.decorView
    }

    @Test
    fun `mission settings take overlap and sidelap in 0-100 and tilt in 0-65, refuse others, unlock, re-plan and keep defaults`() {
        // A new region gives the screen a mission; locking it then shows that a settings edit
        // unlocks it again.
        screen.click(R.id.map_clear_region)
        val mission = screen.mission!!
        mission.isEditingEnabled = false
        val dialog = open(R.id.action_map_mission_setting, "settings_dialog")
        val (overlap, sidelap, tilt) = listOf(R.id.settings_overlap_text, R.id.settings_sidelap_text, R.id.settings_camera_tilt_text)
            .map { dialog.findViewById<EditText>(it) }
        // The three fields open with their defaults as whole percentages and degrees.
        assertEquals(listOf("85", "85", "40"), listOf(overlap, sidelap, tilt).map { it.text.toString() })

        // The value applies on each text change, with no confirm step: 70 becomes 0.7 on the
        // mission and in the preferences.
        overlap.setText("70")
        assertTrue(mission.isEditingEnabled)
        assertEquals(listOf(0.7f, 0.7f), listOf(mission.overlap, prefs.overlap))
        // 100 is refused: the field goes back to the last accepted text and the preference keeps
        // 0.7.
        overlap.setText("100")
        assertEquals("70" to 0.7f, overlap.text.toString() to prefs.overlap)
        // 99.6 is accepted as 0.996, and the second 100 is refused again, leaving 0.996 in place.
        overlap.setText("99.6")
        overlap.setText("100")
        assertEquals(0.996f, prefs.overlap, 1e-6f)

        // Path lengths and the estimate text are taken before any sidelap edit, for comparison.
        val (paths, time) = mission.paths.map { it.size } to screen.view<TextView>(R.id.map_estimate_time).text.toString()
        // 0 is refused just as 100 is, so neither end of the range is taken, and the paths are not
        // replanned.
        sidelap.setText("0")
        assertEquals("85" to paths, sidelap.text.toString() to mission.paths.map { it.size })
        // 60 is stored and replans the mission, which changes both the path lengths and the
        // estimate shown.
        sidelap.setText("60")
        assertEquals(listOf(0.6f, 0.6f), listOf(mission.sidelap, prefs.sidelap))
        assertNotEquals(paths, mission.paths.map { it.size })
        assertNotEquals(time, screen.view<TextView>(R.id.map_estimate_time).text.toString())

        // Path index 1 is flown with the camera tilt offset, so its first waypoint moves when the
        // tilt changes.
        val oblique = mission.paths[1][0]
        // 65 is refused and the tilt stays at 40.
        tilt.setText("65")
        assertEquals("40" to 40f, tilt.text.toString() to mission.cameraTilt)
        // 30 is stored on both the mission and the preferences, and the oblique path is replanned.
        tilt.setText("30")
        assertEquals(listOf(30f, 30f), listOf(mission.cameraTilt, prefs.cameraTilt))
        assertNotEquals(oblique, mission.paths[1][0])
    }

    @Test
    fun `map settings switch the provider and keep it - the calibration switch is editable on Google only`() {
        // The calibration switch is read through a lambda so that it is looked up again in
        // whichever dialog is open at the time.
        var dialog = open(R.id.action_map_map_settings, "map_setting_dialog")
        val calibration = { dialog.findViewById<Switch>(R.id.map_settings_coordinate_calibration_switch) }
        assertTrue(dialog.findViewById<RadioButton>(R.id.map_settings_provider_ratio_autonavi).isChecked)
        // Under AutoNavi, calibration shows as on but cannot be changed.
        assertEquals(true to false, calibration().isChecked to calibration().isEnabled)

        // Play services is missing here: its error dialog comes up, and cancelling it still builds the Google map
        dialog.findViewById<View>(R.id.map_settings_provider_ratio_google).performClick()
        screen.idle(0)
        ShadowDialog.getLatestDialog().cancel()
        screen.idle(9_000)
        // After nine seconds the Google wrapper is in place, yet the saved provider still names
        // AMap. One second later it is saved, so the preference trails the map swap.
        assertTrue(screen.wrapper is GoogleMapsWrapper && prefs.isUsingAMap)
        screen.idle(1_000)
        assertFalse(prefs.isUsingAMap)

        (screen.activity.fragmentManager.findFragmentByTag("map_setting_dialog") as DialogFragment).dismiss()
        dialog = open(R.id.action_map_map_settings, "map_setting_dialog")
        // On Google, the switch shows off and can be changed.
        assertEquals(false to true, calibration().isChecked to calibration().isEnabled)
        // One click sets both the process-wide flag and its preference, and it toasts that a
        // restart is needed.
        calibration().performClick()
        assertTrue(GeneralSetting.isCoordinateCalibrationEnabled && prefs.isCoordinateCalibrationEnabled)
        assertEquals(screen.activity.getString(R.string.map_settings_need_restart), ShadowToast.getTextOfLatestToast())

        // Going back to AutoNavi swaps the wrapper and saves the provider within a single idle,
        // and the switch is locked again.
        dialog.findViewById<View>(R.id.map_settings_provider_ratio_autonavi).performClick()
        screen.idle(0)
        assertTrue(screen.wrapper is AMapWrapper && prefs.isUsingAMap)
        assertEquals(true to false, calibration().isChecked to calibration().isEnabled)
    }

    @Test
    fun `the DJI account dialog shows no account and offers login, which is refused - it stays logged out`() {
        val dialog = open(R.id.action_dji_account, "dji_user_account_dialog")
        // Half a second lets the dialog fill in the account fields before they are read.
        screen.idle(500)
        val button = dialog.findViewById<Button>(R.id.dji_account_login_logout_button)
        assertEquals(screen.activity.getString(R.string.dji_account_dialog_account_unknown), dialog.findViewById<TextView>(R.id.dji_account_username).text)
        assertEquals(View.VISIBLE to screen.activity.getString(R.string.dji_account_dialog_login), button.visibility to button.text)
        assertEquals("UNKNOWN", dialog.findViewById<TextView>(R.id.dji_account_binding_state).text)
        // Login is refused, so after two seconds the button still offers login and the SDK reports
        // no account.
        button.performClick()
        screen.idle(2000)
        assertEquals(screen.activity.getString(R.string.dji_account_dialog_login), button.text)
        assertEquals(UserAccountState.NOT_LOGGED_IN, UserAccountManager.getInstance().userAccountState)
    }

    @Test
    fun `the mission library lists saved missions newest first, loads one locked, deletes one, or cancels`() {
        // Missions two and one are saved with later and earlier date strings and empty snapshots;
        // the second one sits 0.01 degrees further north.
        listOf(80f, 120f).forEachIndexed { i, altitude ->
            DBManager.saveMission(Mission(RectangularRegionData(31.2 + i / 100.0, 121.5, 0.0, 100.0, 100.0), altitude), "2024-0${i + 1}-01 10:00:00", ByteArray(0))
        }
        screen.menu(R.id.action_map_history)
        val list = screen.dialog.listView
        // Entries list newest first, so item 1 is the earlier mission with altitude 80.
        assertEquals(listOf("2024-02-01 10:00:00", "2024-01-01 10:00:00"), (0..1).map { list.adapter.getItem(it).toString() })
        shadowOf(screen.dialog).clickOnItem(1)
        screen.answer(BUTTON_POSITIVE)
        val mission = screen.mission!!
        assertEquals(31.2 to 80f, mission.region.latitude to mission.altitude)
        assertFalse(mission.isEditingEnabled)
        // The picker starts at 10 m at index 0 and moves in 5 m steps, so 80 m maps to index (80 −
        // 10) / 5 = 14. Child 1 of the flipper is the view shown for a locked mission.
        assertEquals(14 to 1, screen.view<NumberPicker>(R.id.map_altitude_picker).value to screen.view<ViewFlipper>(R.id.map_mission_control_flipper).displayedChild)

        screen.menu(R.id.action_map_history)
        shadowOf(screen.dialog).clickOnItem(0)
        // The neutral button deletes the selected entry, which is the newer mission here.
        screen.answer(BUTTON_NEUTRAL)
        assertEquals(listOf("2024-01-01 10:00:00"), DBManager.readAllDBFlowMissions().map { it.date })
        screen.menu(R.id.action_map_history)
        shadowOf(screen.dialog).clickOnItem(0)
        // The negative button cancels: the loaded mission stays the same object, and nothing more
        // is deleted.
        screen.answer(BUTTON_NEGATIVE)
        assertSame(mission, screen.mission)
        assertEquals(1, DBManager.readAllDBFlowMissions().size)
    }
}
