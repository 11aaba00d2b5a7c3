package com.valvalia.altizure.drone;

import android.support.annotation.NonNull;

import com.valvalia.altizure.mission.Mission;

/**
 * Interface for controlling drone
 */

public interface DroneController {

    /**
     * This method sets control to this drone
     */
    void inspect();

    /**
     * This method disconnect this drone
     */
    void disconnect();

    /**
     * This method determine if drone is connected
     */
    boolean isConnected();


    /**
     * This method start the capture process: take photo or start recording
     */
    void startCapture();

    /**
     * This method stop the capture process: take photo or stop recording
     */
    void stopCapture();


    /**
     * This method stop mission and trigger RTH if flying
     */
    void stopAndGoHome();


    /**
     * This method return the drone type/brand
     */
    @NonNull
    DroneModel getDroneType();

    /**
     * This method return drone status
     */
    @NonNull
    DroneStatus getDroneStatus();


    /**
     * This method starts a flight mission
     */
    void startMission(Mission mission);

    /**
     * This method stops a flight mission
     */
    void stopMission();
}
