/*
 * Checks the telemetry DJIDroneController reads from the connected test aircraft into
 * DJIDroneStatus, and that the flight-log row lines up with its header. It also checks camera
 * events, decoded video frames and the safety-check flags as the flight controller changes.
 */
package com.valvalia.dronecapture.library.dji

import android.graphics.SurfaceTexture
import com.valvalia.dronecapture.library.drone.DroneModel
import com.valvalia.dronecapture.library.mission.BuiltinCameraModel
import com.valvalia.dronecapture.library.util.EventCode
import dji.sdk.codec.DJICodecManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DJIDroneTelemetryTest : DroneTestBase() {

    @Test
    fun liveTelemetryIsReadFromTheAircraft() {
        // Before connect() no product exists, so the controller reports no connection.
        assertFalse(controller.isConnected)
        connect()
        aircraft.battery.setChargeRemainingInPercent(80)
        idle(500)
        assertTrue(controller.isConnected)
        assertEquals(DroneModel.DJI_PHANTOM_4_PRO, controller.droneType)
        assertEquals(12, status.satelliteCount)
        assertEquals(LAT, status.droneLocationCurrent!!.latitude, 1e-9)
        assertEquals(80, status.powerRemaining)
        // The voltage comes from the test aircraft's battery.
        assertEquals(4.18f, status.batteryVoltage, 0.001f)
    }

    @Test
    fun flightLogRowsMatchTheHeader() {
        connect().battery.setChargeRemainingInPercent(50)
        idle(200)
        val header = status.statusLogHeader.split(",")
        // Every column in the row has a header entry, which is what logColumn relies on.
        assertEquals(header.size, status.statusLog.split(",").size)
        assertEquals("12", logColumn("FC_Satellite_Count"))
        // Log values carry a leading space. At 50% charge the energy is 2935, half of the
        // full-charge 5870.
        assertEquals(" 2935", logColumn("Battery_Energy"))
        assertEquals(" 5870", logColumn("Battery_Full_Charge_Energy"))
    }

    @Test
    fun droneEventsReachTheScreenHandler() {
        connect()
        assertEquals(1, count(EventCode.CAMERA_UPDATED))
        assertEquals(BuiltinCameraModel.DJI_PHANTOM_4_PRO, status.cameraModel)
    }

    @Test
    fun videoFramesReachTheDecoder() {
        connect()
        preview.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        idle(300)
        // The decoder is a private field, so it is read by reflection.
        val codec = DJIVideoPreviewViewWrapper::class.java.getDeclaredField("mCodecManager")
            .apply { isAccessible = true }.get(preview) as DJICodecManager
        assertTrue(codec.hasVideoData())
    }

    @Test
    fun safetyCheckStateFollowsTheFlightController() {
        connect()
        // With the default 12 satellites the home location gets set.
        assertTrue(controller.safetyCheckController.isHomeLocationSet)
        aircraft.flightController.compass.setHasError(true)
        idle(200)
        assertFalse(controller.safetyCheckController.isCompassFine)
    }
}
