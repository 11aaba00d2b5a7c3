/*
 * Runs the capture screen with a DJI aircraft handed in through DroneScreenHost, with time moved
 * only by idle and idleUntil. It follows USB accessory and permission handling through to DJI
 * init, then telemetry on screen and in the flight record file. It also covers replanning for the
 * aircraft's camera, starting with and without a controller, a survey flight with capture, manual
 * capture, and the video preview. The last tests cover the offer after a finished path,
 * low-battery handling and the flight preparation checks. The waypoint operator's state is read
 * from the MissionControl singleton to see whether a mission is executing.
 */
package com.valvalia.dronecapture.library.screen

import android.app.AlertDialog
import android.app.DialogFragment
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.percentlayout.widget.PercentFrameLayout
import com.github.lzyzsd.circleprogress.DonutProgress
import com.valvalia.dronecapture.library.MapActivityKT
import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.dji.DJIDroneStatus
import com.valvalia.dronecapture.library.mission.BuiltinCameraModel
import com.valvalia.dronecapture.library.util.PrefUtil
import dji.common.mission.waypoint.WaypointMissionState
import dji.sdk.mission.MissionControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class MapDroneScreenTest : DroneScreenHost() {
    /**
     * Taken when the test instance is built, before any aircraft connects, and read later for its
     * state and loaded mission.
     */
    private val operator = MissionControl.getInstance().waypointMissionOperator

    @Test
    fun usbAccessoryAndRuntimePermissionsLeadToDjiInitAndTheController() {
        // The accessory is attached before the screen opens, so the screen finds it when it
        // starts.
        val accessory = UsbAccessory("maker", "remote controller", "", "1.0", "", "1")
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        usb.setAttachedUsbAccessory(accessory)
        // Without granted permissions, the screen's runtime request is captured, so its fifteen
        // permissions can be answered by hand.
        open(permitted = false)
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(15, asked.requestedPermissions.size)
        idle(3_000)
        assertEquals(0, attached()) // no DJI init before the answer; then the user grants all
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An IntArray of zeros answers every permission as PERMISSION_GRANTED, which is 0.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(15))
        awaitDjiInit()
        // Registration is refused, yet init still sends the first accessory-attached broadcast.
        assertEquals(app.getString(R.string.drone_reg_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(1, attached())
        // the user allows the accessory: the 5 s check asks again, the receiver hears yes, the SDK is told
        usb.grantPermission(accessory)
        idle(5_000)
        assertEquals(2, attached())
        // A new accessory-attached intent notifies the SDK at once, without any idling.
        activity.newIntent(Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED))
        assertEquals(3, attached())
        activity.pause().stop() // a stopped screen asks no more; started again, it asks at once
        // Ten seconds pass while the screen is stopped, and no broadcast is sent.
        idle(10_000)
        assertEquals(3, attached())
        activity.start().resume()
        // Once the screen is resumed, the fourth broadcast follows within two seconds.
        idle(2_000)
        assertEquals(4, attached())
        connect() // the controller made after the refused registration takes the aircraft
        // Connect-state level 1 means the aircraft is linked.
        assertEquals(1, level(R.id.map_connect_state))
        activity.pause().stop().destroy() // and its USB permission receiver goes with it
        // The check passes only if no registered receiver still filters for the screen's
        // USB_PERMISSION action.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(MapActivityKT::class.java.name + ".USB_PERMISSION") })
    }

    @Test
    fun telemetryOnScreenAndInTheFlightLog() {
        open()
        awaitDjiInit()
        idle(3_500)
        // After init but before an aircraft, the connect state stays at level 0.
        assertEquals(0, level(R.id.map_connect_state))
        connect().battery.setChargeRemainingInPercent(80)
        idle(1_000)
        assertEquals(1, level(R.id.map_connect_state))
        assertEquals(0, level(R.id.map_capture_state))
        assertEquals("12", text(R.id.map_satellite_count))
        assertEquals("0.0 m", text(R.id.map_altitude))
        assertEquals("0.0 m/s", text(R.id.map_speed))
        // Battery shows the charge percentage with a cell voltage.
        assertEquals("80% 4.18 V", text(R.id.map_battery))
        // single() requires exactly one flight record file from this session; its name carries a
        // fourteen-digit stamp.
        val log = File(app.getExternalFilesDir(null), "flight_record").listFiles()!!.single()
        assertTrue(log.name, log.name.matches(Regex("flight_record_v01_\\d{14}\\.csv")))
        val lines = log.readLines()
        assertEquals(DJIDroneStatus().statusLogHeader.trim(), lines[0])
        assertTrue(lines.size > 5)
        // Every data row must split into as many columns as the header.
        assertTrue(lines.drop(1).all { it.split(",").size == lines[0].split(",").size })
    }

    @Test
    fun droneCameraReplansAndIsKeptAndNoHomePointIsToasted() {
        open()
        click(R.id.map_clear_region)
        // The estimate is read while the camera model is still the one from the preferences.
        val plannedTime = text(R.id.map_estimate_time)
        connect(satellites = 3)
        // Three seconds allow one camera-name query. The estimate then changes and Phantom 4 Pro
        // is saved as the camera model.
        idle(3_000) // the camera's name is asked for at most every 3 s
        assertNotEquals(plannedTime, text(R.id.map_estimate_time))
        assertEquals(BuiltinCameraModel.DJI_PHANTOM_4_PRO, PrefUtil.getInstance(app).cameraModel)
        startFromScreen()
        idle(500)
        // With only three satellites reported, start ends in the no-home-point toast and the
        // mission is not flown.
        assertEquals(app.getString(R.string.no_home_point), ShadowToast.getTextOfLatestToast())
        assertEquals(WaypointMissionState.READY_TO_UPLOAD, operator.currentState)
    }

    @Test
    fun withoutAControllerTheStartSaysNotConnected() {
        // With no permissions there is no DJI init and so no controller, and start only reports
        // the drone as disconnected.
        open(permitted = false)
        startFromScreen()
        assertEquals(app.getString(R.string.drone_disconnected), text(R.id.map_instruction))
    }

    @Test
    fun surveyFlightFromTheScreenCapturesThenStops() {
        connect()
        // Signal-lost choice 1 leads to a loaded mission that does not exit when the remote
        // controller signal is lost.
        val caution = startFromScreen(signalLostChoice = 1)
        assertTrue(caution, caution.contains("Phantom 4 Pro") && caution.contains("50 m"))
        idleUntil(30_000) { text(R.id.map_instruction) == "Start Mission: Successful" }
        assertEquals(WaypointMissionState.EXECUTING, operator.currentState)
        assertFalse(operator.loadedMission.isExitMissionOnRCSignalLostEnabled)
        idleUntil(60_000) { level(R.id.map_capture_state) == 1 }
        assertEquals("Capture Started", text(R.id.map_instruction))
        click(R.id.map_stop)
        // Stop item 1 ends capture and the mission, and the operator goes back to ready-to-upload.
        shadowOf(dialog()).clickOnItem(1)
        idle(1_000)
        assertEquals(WaypointMissionState.READY_TO_UPLOAD, operator.currentState)
        assertEquals("Capture Stopped", text(R.id.map_instruction))
        assertEquals(0, level(R.id.map_capture_state))
        click(R.id.map_stop)
        // Stop item 0 only unlocks the mission.
        shadowOf(dialog()).clickOnItem(0)
        assertEquals("Mission Unlocked", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun manualCaptureFromTheCaptureIcon() {
        connect()
        click(R.id.map_capture_state)
        // In the capture dialog, positive starts a capture and negative stops it.
        press(AlertDialog.BUTTON_POSITIVE)
        idle(1_000)
        assertEquals(1, level(R.id.map_capture_state))
        assertEquals("Capture Started", text(R.id.map_instruction))
        click(R.id.map_capture_state)
        press(AlertDialog.BUTTON_NEGATIVE)
        idle(1_000)
        assertEquals(0, level(R.id.map_capture_state))
        assertEquals("Capture Stopped", text(R.id.map_instruction))
    }

    @Test
    fun videoPreviewGrowsShrinksAndHides() {
        open()
        val preview = screen.findViewById<View>(R.id.preview_media_stream)
        val info = (preview.layoutParams as PercentFrameLayout.LayoutParams).percentLayoutInfo
        click(R.id.preview_media_stream)
        // The first tap grows the preview to 0.67 of the width; the second shrinks it to 0.33 and
        // hides it.
        assertEquals(0.67f, info.widthPercent, 1e-6f)
        click(R.id.preview_media_stream)
        assertEquals(0.33f, info.widthPercent, 1e-6f)
        assertEquals(View.GONE, preview.visibility)
        click(R.id.map_show_preview)
        // The show-preview button brings the preview back and then hides itself.
        assertEquals(View.VISIBLE, preview.visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.map_show_preview).visibility)
    }

    @Test
    fun finishedPathOffersTheNextOneOrReturnHome() {
        connect()
        startFromScreen()
        idleUntil(30_000) { operator.currentState == WaypointMissionState.EXECUTING }
        aircraft.battery.setChargeRemainingInPercent(70)
        // The wait allows up to fifteen simulated minutes for path 1 to finish.
        idleUntil(900_000) { text(R.id.map_instruction) == app.getString(R.string.task_finished) }
        val offer = dialog()
        assertEquals(app.getString(R.string.map_alert_message_prompt_next_path, 30), shadowOf(offer).message)
        // The offer names the next path, and path 1's progress ring shows 100.
        assertEquals("Fly path 2", offer.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals(100, screen.findViewById<DonutProgress>(R.id.map_path_planned_1).progress)
        press(AlertDialog.BUTTON_NEGATIVE)
        idle(1_000)
        assertEquals("Go-Home Started", text(R.id.map_instruction))
        // After going home is chosen, the aircraft descends until the altitude reads zero.
        idleUntil(300_000) { text(R.id.map_altitude) == "0.0 m" }
        assertEquals("0.0 m", text(R.id.map_altitude))
    }

    @Test
    fun lowBatteryAsksThenVeryLowGoesHome() {
        connect()
        startFromScreen()
        idleUntil(30_000) { operator.currentState == WaypointMissionState.EXECUTING }
        aircraft.battery.setChargeRemainingInPercent(25)
        idle(1_000)
        val low = dialog()
        // At 25 percent the screen asks; declining keeps the mission executing.
        assertEquals(app.getString(R.string.map_alert_message_battery_low, 25), shadowOf(low).message)
        press(AlertDialog.BUTTON_NEGATIVE)
        idle(1_000)
        assertEquals(WaypointMissionState.EXECUTING, operator.currentState)
        // At 15 percent it goes home without asking and stops the mission.
        aircraft.battery.setChargeRemainingInPercent(15)
        idle(1_000)
        assertEquals("Go-Home Started", text(R.id.map_instruction))
        assertEquals(WaypointMissionState.READY_TO_UPLOAD, operator.currentState)
    }

    @Test
    fun flightPreparationNextNeedsHomePointAndCompass() {
        connect()
        screen.showFlightPreparationDialog()
        // Just over a second passes before each read, so the checklist shows the latest aircraft
        // state.
        idle(1_100)
        val view = (screen.fragmentManager.findFragmentByTag("flight_preparation_dialog") as DialogFragment).dialog.window!!.decorView
        assertEquals("OK", view.findViewById<TextView>(R.id.safety_check_home_location_text).text)
        assertTrue(view.findViewById<Button>(R.id.next_btn).isEnabled)
        aircraft.flightController.compass.setHasError(true)
        idle(1_100)
        assertEquals("NO", view.findViewById<TextView>(R.id.safety_check_compass_text).text)
        // A compass error alone is enough to disable Next.
        assertFalse(view.findViewById<Button>(R.id.next_btn).isEnabled)
    }
}
