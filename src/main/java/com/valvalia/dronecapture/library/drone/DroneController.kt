/*
 * Contract for a drone: exposes its model, safety checks, status and connection flag, and commands
 * missions, capture, return home and disconnect.
 */
package com.valvalia.dronecapture.library.drone

import com.valvalia.dronecapture.library.mission.Mission

interface DroneController {
    val droneType: DroneModel
    val safetyCheckController: SafetyCheckController
    val droneStatus: DroneStatus
    val isConnected: Boolean
    fun inspect()

    //stop and go home
    fun stopAndGoHome()
    fun startMission(mission: Mission)
    fun stopMission()
    fun startCapture()
    fun stopCapture()
    fun disconnect()
}
