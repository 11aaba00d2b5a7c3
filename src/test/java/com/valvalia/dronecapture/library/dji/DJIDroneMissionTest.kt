/*
 * Flies survey missions through DJIDroneController and checks what reaches the SDK's waypoint
 * operator and the screen's event list. startFlight connects, starts a mission and polls until the
 * operator is executing. The tests cover the uploaded waypoints and camera settings, refused
 * starts, capture beginning at the first waypoint, stopping, finishing and return-to-home.
 */
package com.valvalia.dronecapture.library.dji

import com.valvalia.dronecapture.library.util.EventCode
import dji.common.camera.SettingsDefinitions
import dji.common.error.DJIError
import dji.common.mission.waypoint.WaypointMissionFlightPathMode
import dji.common.mission.waypoint.WaypointMissionState
import dji.common.util.CommonCallbacks
import dji.sdk.mission.MissionControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DJIDroneMissionTest : DroneTestBase() {
    /**
     * The operator comes from the SDK's singleton, so its state carries from test to test within
     * the process.
     */
    private val operator = MissionControl.getInstance().waypointMissionOperator

    /**
     * This polls in 100 ms steps for up to 30 s of simulated time until the upload has finished
     * and the flight runs, and then returns the mission it started.
     */
    private fun startFlight() = mission().also {
        connect()
        controller.startMission(it)
        idleUntil(30_000) { operator.currentState == WaypointMissionState.EXECUTING }
    }

    @Test
    fun surveyFlightIsConfiguredUploadedAndStarted() {
        val mission = startFlight()
        // Path 0's unfinished part is what was uploaded, so its size and its last point must match
        // the operator's mission.
        val path = mission.getUnfinishedPath(0)
        val loaded = operator.loadedMission
        assertEquals(path.size, loaded.waypointCount)
        assertEquals(path.last().latitude, loaded.waypointList.last().coordinate.latitude, 1e-9)
        // Speed is half the step width capped at 6: a step width of 10 gives 5, and one of 20
        // gives 6.
        assertEquals(minOf(mission.stepWidth / 2, 6f), loaded.autoFlightSpeed, 1e-4f)
        assertEquals(WaypointMissionFlightPathMode.CURVED, loaded.flightPathMode)
        // Bearings of 180 or more are shifted into the −180 to 180 heading range, so 270 becomes
        // −90, and the result is truncated to an integer.
        val bearing = mission.cameraBearings[0].let { if (it >= 180) it - 360 else it }.toInt()
        assertTrue(loaded.waypointList.all { it.heading == bearing })
        // The flight log records the gimbal pointing straight down.
        assertEquals("-90.0", logColumn("Gimbal_Pitch"))
        // The success helper turns any SDK failure into a test failure.
        aircraft.camera.getPhotoAspectRatio(success { assertEquals(SettingsDefinitions.PhotoAspectRatio.RATIO_3_2, it) })
        aircraft.camera.getPhotoTimeIntervalSettings(success { assertEquals(2, it.timeIntervalInSeconds) })
        // Among the messages, only the one about starting contains "Start", and it must report
        // success.
        assertEquals(listOf("Start Mission: Successful"), texts(EventCode.SHOW_MESSAGE).filter { "Start" in "$it" })
        // A value of −1 means the first waypoint has not been reached yet.
        assertEquals(-1, status.currentWpId)
    }

    @Test
    fun startIsRefusedOnFailedChecks() {
        // With 3 satellites no home point is set, so the start is refused with exactly one
        // NO_GO_HOME_POINT.
        connect(satellites = 3)
        controller.startMission(mission())
        idle(100)
        assertEquals(1, count(EventCode.NO_GO_HOME_POINT))
    }

    @Test
    fun sdCardAndCompassChecks() {
        // The first start fails on the SD card. Then the card is fixed and the compass broken, and
        // the second start fails on the compass.
        connect().camera.setSDCardError(true)
        idle(200)
        controller.startMission(mission())
        aircraft.camera.setSDCardError(false)
        aircraft.flightController.compass.setHasError(true)
        idle(200)
        controller.startMission(mission())
        idle(200)
        assertEquals(listOf("SD Card Error", "Compass Error: Please calibrate compass in DJI Go"), texts(EventCode.SHOW_ERROR))
        // Neither refused start uploaded anything, so the operator still waits for an upload.
        assertEquals(WaypointMissionState.READY_TO_UPLOAD, operator.currentState)
    }

    @Test
    fun intervalCaptureStartsAfterTheFirstWaypoint() {
        startFlight()
        idle(2_000)
        // Two seconds into the flight, no waypoint has been reached and capture has not begun.
        assertEquals(-1, status.currentWpId)
        assertFalse(status.isCaptureStarted)
        // Once the first waypoint is reached, 300 ms more are allowed for capture to start, and it
        // starts exactly once.
        idleUntil(60_000) { status.currentWpId >= 0 }
        idle(300)
        assertEquals(1, count(EventCode.CAPTURE_STARTED))
        assertTrue(status.isCaptureStarted)
    }

    @Test
    fun stopMissionStopsTheFlightThenTheCapture() {
        startFlight()
        idleUntil(60_000) { status.isCaptureStarted }
        // Stopping reports "Mission Stopped", stops capture exactly once and brings the reported
        // speed to zero.
        controller.stopMission()
        idle(300)
        assertTrue("Mission Stopped" in texts(EventCode.SHOW_MESSAGE))
        assertEquals(1, count(EventCode.CAPTURE_STOPPED))
        assertFalse(status.isCaptureStarted)
        assertEquals(0f, status.droneSpeed, 0f)
    }

    @Test
    fun taskFinishedAfterTheLastWaypoint() {
        startFlight()
        // A whole survey may take up to 900 s of simulated time.
        idleUntil(900_000) { count(EventCode.TASK_FINISHED) > 0 }
        assertEquals(1, count(EventCode.TASK_FINISHED))
        assertEquals(1, count(EventCode.CAPTURE_STOPPED))
        // After the last waypoint the operator returns to waiting for an upload, and capture has
        // stopped exactly once.
        assertEquals(WaypointMissionState.READY_TO_UPLOAD, operator.currentState)
    }

    @Test
    fun returnHomeStopsTheMissionAndLandsAtHome() {
        startFlight()
        idle(20_000)
        // Going home after 20 s of flight ends the mission at once, so the operator is ready again
        // 300 ms later.
        controller.stopAndGoHome()
        idle(300)
        assertEquals(1, count(EventCode.GO_HOME_STARTED))
        assertTrue("Go-Home Started" in texts(EventCode.SHOW_MESSAGE))
        assertEquals(WaypointMissionState.READY_TO_UPLOAD, operator.currentState)
        // Landing can take up to 300 s, and the drone ends at the home latitude at altitude 0.
        idleUntil(300_000) { !status.isGoingHome }
        assertEquals(LAT, status.droneLocationCurrent!!.latitude, 1e-9)
        assertEquals(0f, status.droneAltitude, 0f)
    }

    /**
     * The check runs on success, and a failure throws with the SDK error's description.
     */
    private fun <T> success(check: (T) -> Unit) = object : CommonCallbacks.CompletionCallbackWith<T> {
        override fun onSuccess(value: T) = check(value)
        override fun onFailure(error: DJIError?) = throw AssertionError(error?.description)
    }
}
