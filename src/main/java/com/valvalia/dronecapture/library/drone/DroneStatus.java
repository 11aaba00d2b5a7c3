/*
 * Declares the status a connected drone reports: log text, capture state, motion and position
 * readings, battery and satellite figures, waypoint ids and the flown route, plus a camera model
 * callers can set.
 */
package com.valvalia.dronecapture.library.drone;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvalia.dronecapture.library.mission.BuiltinCameraModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;

/**
 * Models the current status of the connected drone.
 */
public interface DroneStatus {
    @NonNull
    String getStatusLogHeader();

    @NonNull
    String getStatusLog();

    boolean getIsCaptureStarted();

    double getDroneYaw();

    float getDroneAltitude();

    float getDroneSpeed();

    float getBatteryVoltage();

    /**
     * Nullable, so callers must handle no known position.
     */
    @Nullable
    LatLng getDroneLocationCurrent();

    int getSatelliteCount();

    int getPowerRemaining();

    int getFirstWpId();

    int getCurrentWpId();

    void setCameraModel(@Nullable BuiltinCameraModel cameraModel);

    /**
     * Returns what setCameraModel stored, which may be null.
     */
    @Nullable
    BuiltinCameraModel getCameraModel();

    LinkedList<LatLng> getDroneFlightRoute();

}
