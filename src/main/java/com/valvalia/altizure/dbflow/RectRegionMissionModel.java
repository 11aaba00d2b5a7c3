/*
 * Holds one rectangular-region flight plan that belongs to a mission: region geometry, camera and
 * overlap settings, step size, and per-point results. The setters serialize list-valued inputs to
 * JSON array text, and the getters return that text rather than lists. associateMission links the
 * plan to its parent mission through a key container that holds only the mission's id.
 */
package com.valvalia.altizure.dbflow;

import android.support.annotation.NonNull;

import com.valvalia.maputility.geometry.RectangularRegionData;
import com.google.android.gms.maps.model.LatLng;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RectRegionMissionModel extends BaseModel {

    // table name

    public static final String NAME = "rect_region_mission";

    long id;

    // rect region info
    float width;

    float height;

    float bearing;

    double latitude;

    double longitude;

    // camera
    String cameraId;

    // mission set up
    float overlap;

    float sidelap;

    float cameraTilt;

    float altitude;

    // step model

    float stepWidth;

    float stepHeight;

    // path percentage
    String pathPercentages;

    // finished points
    String finishedPoints;

    // individual image altitudes
    String altitudeList;

    // camera bearings
    String cameraBearings;

    // waypoint longitudes and latitudes
    String wayPointLatitudes;

    String wayPointLongitudes;


    // foreign key

    ForeignKeyContainer<MissionModel> missionForeignKeyContainer;

    public void associateMission(MissionModel missionModel) {
        // Captures the mission's id as it is at call time; an id that updateAutoIncrement writes
        // into the mission later is not seen here, so associate only after the mission has its id.
        missionForeignKeyContainer = FlowManager.getContainerAdapter(MissionModel.class).toForeignKeyContainer(missionModel);
    }

    // getters

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getBearing() {
        return bearing;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setRectRegionData(@NonNull RectangularRegionData rectRegionData) {
        // Width, height and bearing are narrowed to float, while latitude and longitude stay
        // double.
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

    public void setStepWidthHeight(float stepWidth, float stepHeight) {
        this.stepWidth = stepWidth;
        this.stepHeight = stepHeight;
    }

    public String getPathPercentages() {
        return pathPercentages;
    }

    public void setPathPercentages(List<Double> pathPercentages) {
        // The list becomes JSON array text, and getPathPercentages returns that text; the other
        // list setters below follow the same pattern.
        this.pathPercentages = new JSONArray(pathPercentages).toString();
    }

    public String getFinishedPoints() {
        return finishedPoints;
    }

    public void setFinishedPoints(List<Integer> finishedPoints) {
        this.finishedPoints = new JSONArray(finishedPoints).toString();
    }


    public String getAltitudeList() { return altitudeList; }

    public void setAltitudeList(List<Double> altitudeList) {
        this.altitudeList = new JSONArray(altitudeList).toString();
    }

    public String getCameraBearings() {
        return cameraBearings;
    }

    public void setCameraBearings(List<Double> cameraBearings) {
        this.cameraBearings = new JSONArray(cameraBearings).toString();
    }

    public String getWayPointLatitudes() { return wayPointLatitudes; }

    public String getWayPointLongitudes() { return wayPointLongitudes; }

    /**
     * Encodes the waypoints as two parallel two-dimensional JSON arrays: for legs [[A,B],[C]],
     * wayPointLatitudes becomes [[A.lat,B.lat],[C.lat]] and wayPointLongitudes becomes
     * [[A.lng,B.lng],[C.lng]], so entry [i][j] in both strings describes the same point.
     */
    public void setWayPoints(List<List<LatLng>> wayPointLists) {
        JSONArray latJSONArray2D = new JSONArray();
        JSONArray lngJSONArray2D = new JSONArray();
        for (int i = 0; i < wayPointLists.size(); ++i) {
            List<LatLng> wayPoints = wayPointLists.get(i);
            List<Double> latList = new ArrayList<>();
            List<Double> lngList = new ArrayList<>();
            for (LatLng latLng : wayPoints) {
                latList.add(latLng.latitude);
                lngList.add(latLng.longitude);
            }
            JSONArray latitudes = new JSONArray(latList);
            JSONArray longitudes = new JSONArray(lngList);
            latJSONArray2D.put(latitudes);
            lngJSONArray2D.put(longitudes);
        }
        // Both strings are replaced together, so they stay aligned; an empty outer list gives "[]"
        // for each.
        wayPointLatitudes = latJSONArray2D.toString();
        wayPointLongitudes = lngJSONArray2D.toString();
    }
}
