package com.valvalia.altizure.drone;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valvalia.altizure.mission.BuiltinCameraModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;

/**
 * The current location may be null, and the GeoUtility helpers dereference their LatLng arguments,
 * so check it before passing it on.
 */
@SuppressWarnings({"UnusedReturnValue", "EmptyMethod", "unused"})
public interface DroneStatus {

    /**
     * Return status string
     */
    @NonNull
    String getStatusLogHeader();

    @NonNull
    String getStatusLog();


    /**
     * This method return the drone current location
     * Note: may be null
     */
    @Nullable
    LatLng getDroneLocationCurrent();

    /**
     * This method return the current battery voltage
     */
    float getBatteryVoltage();

    /**
     * This method return battery remaining percentage(battery level in DJI)
     */
    int getPowerRemaining();

    /**
     * This method return the number of current available satellite
     */
    int getSatelliteCount();

    /**
     * This method return the altitude to current take-off point
     */
    float getDroneAltitude();

    /**
     * This method return the drone current speed
     */
    float getDroneSpeed();

    LinkedList<LatLng> getDroneFlightRoute();

    double getDroneYaw();
    int getFirstWpId();
    int getCurrentWpId();

    // Accepts null, matching getCameraModel, which may also return null.
    void setCameraModel(@Nullable BuiltinCameraModel cameraModel);
    /**
     * This method return drone current camera HW
     */
    @Nullable
    BuiltinCameraModel getCameraModel();

    /**
     * This method return if the capture has been started
     */
    boolean getIsCaptureStarted();
}
