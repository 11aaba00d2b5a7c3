/*
 * Holds one rectangular-region capture mission as a row: the region's size, bearing and centre,
 * the camera and flight settings, and per-path lists flattened into JSON text so they fit in text
 * columns. The list setters serialize with JSONArray, while the matching getters return that
 * stored JSON text rather than lists, so callers must parse it themselves. The adapter reads and
 * writes these package-private fields directly when binding statements and loading cursors.
 * associateMission links the row to a MissionModel, whose id becomes the stored foreign key.
 */
package com.valvalia.dronecapture.library.dbflow;

import androidx.annotation.NonNull;

import com.valvalia.maputility.geometry.RectangularRegionData;
import com.google.android.gms.maps.model.LatLng;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RectRegionMissionModel extends BaseModel {

    public static final String NAME = "rect_region_mission";

    /**
     * Starts at 0 and is filled with the generated key after insert; the adapter's exists check
     * treats 0 as not yet saved.
     */
    long id;

    /**
     * Stays null until associateMission is called, and while null the foreign-key column is
     * written as NULL.
     */
    ForeignKeyContainer<MissionModel> missionForeignKeyContainer;

    float width;
    float height;
    float bearing;
    double latitude;
    double longitude;
    String cameraId;
    float overlap;
    float sidelap;
    float cameraTilt;
    float altitude;
    float stepWidth;
    float stepHeight;
    String pathPercentages;
    String finishedPoints;
    String altitudeList;
    String cameraBearings;
    String wayPointLatitudes;
    String wayPointLongitudes;

    /**
     * Wraps the mission through DBFlow's container adapter; the adapter later reads the long value
     * under "id" from this container as the stored key.
     */
    public void associateMission(MissionModel model) {
        this.missionForeignKeyContainer =
                FlowManager.getContainerAdapter(MissionModel.class).toForeignKeyContainer(model);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getBearing() {
        return bearing;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    /**
     * Width, height and bearing are cast to float, so any precision beyond float is lost, while
     * latitude and longitude keep full double precision.
     */
    public void setRectRegionData(@NonNull RectangularRegionData rectRegionData) {
        width = (float) rectRegionData.getWidth();
        height = (float) rectRegionData.getHeight();
        bearing = (float) rectRegionData.getBearingDeg();
        latitude = rectRegionData.getLatitude();
        longitude = rectRegionData.getLongitude();
    }

    public float getOverlap() {
        return overlap;
    }

    public void setOverlap(float overlap) {
        this.overlap = overlap;
    }

    public float getSidelap() {
        return sidelap;
    }

    public void setSidelap(float sidelap) {
        this.sidelap = sidelap;
    }

    public float getCameraTilt() {
        return cameraTilt;
    }

    public void setCameraTilt(float cameraTilt) {
        this.cameraTilt = cameraTilt;
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(@NonNull String cameraId) {
        this.cameraId = cameraId;
    }

    public float getStepWidth() {
        return stepWidth;
    }

    public float getStepHeight() {
        return stepHeight;
    }

    /**
     * Both steps are set together; there are no separate setters for them.
     */
    public void setStepWidthHeight(float stepWidth, float stepHeight) {
        this.stepWidth = stepWidth;
        this.stepHeight = stepHeight;
    }

    public String getPathPercentages() {
        return pathPercentages;
    }

    /**
     * Stores the list as JSON text, for example [0.25, 0.5] becomes "[0.25,0.5]"; the getter
     * returns that string, not the list.
     */
    public void setPathPercentages(List<Double> pathPercentages) {
        this.pathPercentages = new JSONArray(pathPercentages).toString();
    }

    public String getFinishedPoints() {
        return finishedPoints;
    }

    /**
     * Serialized the same way as the path percentages, keeping the list order.
     */
    public void setFinishedPoints(List<Integer> finishedPoints) {
        this.finishedPoints = new JSONArray(finishedPoints).toString();
    }

    public String getAltitudeList() {
        return altitudeList;
    }

    public void setAltitudeList(List<Double> altitudeList) {
        this.altitudeList = new JSONArray(altitudeList).toString();
    }

    public String getCameraBearings() {
        return cameraBearings;
    }

    public void setCameraBearings(List<Double> cameraBearings) {
        this.cameraBearings = new JSONArray(cameraBearings).toString();
    }

    public String getWayPointLatitudes() {
        return wayPointLatitudes;
    }

    public String getWayPointLongitudes() {
        return wayPointLongitudes;
    }

    /**
     * Splits a nested list of points into two parallel nested JSON arrays, one of latitudes and
     * one of longitudes, keeping outer and inner order so the same indices in both give the same
     * point. For example [[(1.5,2.5),(3.5,4.5)],[(5.5,6.5)]] gives latitudes "[[1.5,3.5],[5.5]]"
     * and longitudes "[[2.5,4.5],[6.5]]".
     */
    public void setWayPoints(List<List<LatLng>> wayPoints) {
        JSONArray wayPointsLatitudes = new JSONArray();
        JSONArray wayPointsLongitudes = new JSONArray();

        for (int i = 0; i < wayPoints.size(); i++) {
            List<LatLng> oneDepthList = wayPoints.get(i);
            List<Double> latitudes = new ArrayList<>();
            List<Double> longitudes = new ArrayList<>();

            for (LatLng wayPoint : oneDepthList) {
                latitudes.add(wayPoint.latitude);
                longitudes.add(wayPoint.longitude);
            }
            // An empty inner list still adds an empty array here, so later inner lists keep their
            // outer positions.
            wayPointsLatitudes.put(new JSONArray(latitudes));
            wayPointsLongitudes.put(new JSONArray(longitudes));
        }

        this.wayPointLatitudes = wayPointsLatitudes.toString();
        this.wayPointLongitudes = wayPointsLongitudes.toString();
    }

}
