/*
 * Holds the user's last known location and the map camera target and zoom in memory, and copies
 * them to and from preferences through PrefUtil. loadStates overwrites every field from
 * preferences and saveStates writes them all back. Between those two calls, the setters change
 * only the in-memory copy. Coordinates are written as float, so values reloaded after a save carry
 * only float precision.
 */
package com.valvalia.altizure.maputility;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valvalia.altizure.util.PrefUtil;
import com.valvalia.maputility.coordinate.Distance;

/**
 * A convenient class to keep and swap latest map states to prefs
 */

public class MapStatus {


    /**
     * The point (0, 0) marks an unknown location for both the user fields and the map target
     * fields.
     */
    private static double DEFAULT_NULL_LATITUDE = 0;
    private static double DEFAULT_NULL_LONGITUDE = 0;


    private double mMyLatitude = DEFAULT_NULL_LATITUDE;
    private double mMyLongitude = DEFAULT_NULL_LONGITUDE;

    private double mMapTargetLat = DEFAULT_NULL_LATITUDE;
    private double mMapTargetLong = DEFAULT_NULL_LONGITUDE;

    private float mMapCameraZoom = 1;


    public MapStatus() {

    }

    public void loadStates(@NonNull Context context) {

        mMyLatitude = PrefUtil.getInstance(context).getMyLatitude((float) DEFAULT_NULL_LATITUDE);
        mMyLongitude = PrefUtil.getInstance(context).getMyLongitude((float) DEFAULT_NULL_LONGITUDE);

        mMapTargetLat = PrefUtil.getInstance(context).getMapCameraLatitude((float) DEFAULT_NULL_LATITUDE);
        mMapTargetLong = PrefUtil.getInstance(context).getMapCameraLongitude((float) DEFAULT_NULL_LONGITUDE);
        // The current zoom is passed as the fallback, so when nothing has been saved it keeps its
        // existing value, 1 on a fresh instance.
        mMapCameraZoom = PrefUtil.getInstance(context).getMapCameraZoom(mMapCameraZoom);

    }

    public void saveStates(@NonNull Context context) {

        // Location and camera position are saved through separate PrefUtil calls, each narrowing
        // its doubles to float.
        PrefUtil.getInstance(context).saveMyLocation((float) mMyLatitude, (float) mMyLongitude);

        PrefUtil.getInstance(context).saveMapCameraPosition((float) mMapTargetLat, (float) mMapTargetLong, mMapCameraZoom);
    }


    public double getMyLatitude() {
        return mMyLatitude;
    }

    public void setMyLatitude(double myLatitude) {
        mMyLatitude = myLatitude;
    }

    public double getMyLongitude() {
        return mMyLongitude;
    }

    public void setMyLongitude(double myLongitude) {
        mMyLongitude = myLongitude;
    }

    public double getMapTargetLat() {
        return mMapTargetLat;
    }

    public void setMapTargetLat(double mapTargetLat) {
        mMapTargetLat = mapTargetLat;
    }

    public double getMapTargetLong() {
        return mMapTargetLong;
    }

    public void setMapTargetLong(double mapTargetLong) {
        mMapTargetLong = mapTargetLong;
    }

    public float getMapCameraZoom() {
        return mMapCameraZoom;
    }

    public void setMapCameraZoom(float mapCameraZoom) {
        mMapCameraZoom = mapCameraZoom;
    }


    /**
     * Treats any location closer than 10 to (0, 0), as measured by Distance.between, as unset. A
     * fresh instance, or one loaded when nothing was saved, reports true.
     */
    public boolean isMyLocationNull() {
        return Distance.between(mMyLatitude, mMyLongitude, DEFAULT_NULL_LATITUDE, DEFAULT_NULL_LONGITUDE) < 10;
    }

}
