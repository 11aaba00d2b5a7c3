/*
 * Drives DJIDroneController against the test aircraft from DroneTestBase, on Robolectric's
 * main-looper clock. It checks manual capture start and stop, and the timing of the low and
 * very-low battery warnings.
 */
package com.valvalia.dronecapture.library.dji

import com.valvalia.dronecapture.library.util.EventCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DJIDroneCaptureAndBatteryTest : DroneTestBase() {

    @Test
    fun manualCaptureStartAndStop() {
        connect()
        controller.startCapture()
        idle(300)
        assertTrue(status.isCaptureStarted)
        controller.stopCapture()
        idle(300)
        assertFalse(status.isCaptureStarted)
        // connect() already produced CAMERA_UPDATED, so it comes before the two capture events.
        assertEquals(listOf(EventCode.CAMERA_UPDATED, EventCode.CAPTURE_STARTED, EventCode.CAPTURE_STOPPED), events.map { it.first })
    }

    @Test
    fun lowBatteryWarnsEvery90sThenVeryLowEvery30s() {
        // At 25% the first warning arrives within 89 s and the second by 91 s, which means the
        // warning repeats every 90 s.
        connect().battery.setChargeRemainingInPercent(25)
        idle(89_000)
        assertEquals(1, count(EventCode.BATTERY_LOW))
        idle(2_000)
        assertEquals(2, count(EventCode.BATTERY_LOW))
        // At 15% there are two very-low warnings within 31 s and no further low warnings, so the
        // very-low warning takes over at a 30 s period.
        aircraft.battery.setChargeRemainingInPercent(15)
        idle(31_000)
        assertEquals(2, count(EventCode.BATTERY_VERY_LOW))
        assertEquals(2, count(EventCode.BATTERY_LOW))
    }
}
