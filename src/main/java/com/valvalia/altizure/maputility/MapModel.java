package com.valvalia.altizure.maputility;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valvalia.altizure.mission.Mission;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.RegionData;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Results marked nullable, such as the map centre, screen projection and snapshot, must be checked
 * before use.
 */
public interface MapModel {

    enum MapType {

        /**
         * OTHER covers any map type besides NORMAL and HYBRID.
         */
        NORMAL,
        HYBRID,
        OTHER
    }


    /**
     * Coarse zoom choices passed to locate.
     */
    enum ZoomLevel {

        SMALL,
        MEDIUM,
        LARGE,
    }


    interface SnapshotReadyCallback {

        /**
         * bitmap is null when the map could not produce a snapshot.
         */
        void onSnapshotReady(@Nullable Bitmap bitmap);
    }

    /**
     * Change the map center to this lat, lng
     */
    boolean locate(@NonNull LatLng location, boolean animate);

    /**
     * Change the map center to this lat, lng and zoom level
     */
    boolean locate(@NonNull LatLng location, @NonNull ZoomLevel zoomLevel, boolean animate);

    /**
     * Ask for location permission and locate my current location
     */
    boolean locateUser(boolean animate);

    /**
     * Entry point for continuing once the location permission that locateUser asks for has been
     * granted.
     */
    void onLocationPermissionGranted();

    /**
     * regionData may be null.
     */
    void locateMyRegion(@Nullable RegionData regionData, boolean animate);

    /**
     * Draw current drone location
     */
    void setDroneLocation(double latitude, double longitude, float heading);
    void drawDronePath(LatLng dronePoint);
    void drawDronePath(List<LatLng> points);
    void clearDronePath();

    /**
     * Get the current map center location
     */
    @Nullable
    GeoCoordinate2D getMapCenter();

    /**
     * Redraw the mission with all the UI elements
     */
    void redrawMission(@Nullable Mission mission);

    MapType getMapType();

    void setMapType(MapType mapType);


    /**
     * From screen width x height point(y from top to bottom) to geo-coordinate
     */
    @Nullable
    GeoCoordinate2D projectScreenLocation(Point screenPoint);

    /**
     * Take a snapshot bitmap in the form of callback.
     * As the map may not be able to get a snapshot, the bitmap may be null
     * The reason for not return a direct bitmap is that the snapshot process is async, can take more than one cycle to finish.
     */
    void snapshot(SnapshotReadyCallback callback);

}
