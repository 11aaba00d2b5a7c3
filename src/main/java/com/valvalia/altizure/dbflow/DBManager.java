/*
 * Converts between Mission objects and the mission tables. loadMission reads a mission row and its
 * first rectangular-region child, turning that child's JSON-array text columns into waypoint
 * paths, camera bearings, altitudes and path percentages. saveMission either updates the rows
 * whose id matches the mission or inserts a new parent and child pair. After an insert it writes
 * the new id back into the Mission, so a later save of the same object takes the update path.
 */
package com.valvalia.altizure.dbflow;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valvalia.altizure.mission.BuiltinCameraModel;
import com.valvalia.altizure.mission.InvalidMissionPropertyException;
import com.valvalia.altizure.mission.Mission;
import com.valvalia.maputility.geometry.RectangularRegionData;
import com.google.android.gms.maps.model.LatLng;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DBManager {
    public static final String TAG = DBManager.class.getName();

    public static List<MissionModel> readAllDBFlowMissions() {
        return SQLite.select().from(MissionModel.class).queryList();
    }

    public static List<MissionModel> readMissionById(long missionId) {
        // id is the autoincrement primary key, so the list holds at most one row.
        return SQLite.select().from(MissionModel.class).where(MissionModel_Table.id.eq(missionId)).queryList();
    }

    /**
     * Returns null when no row has this id, and also when the row has no rectangular-region child.
     * Throws InvalidMissionPropertyException for malformed JSON or for latitude and longitude
     * arrays whose lengths differ.
     */
    public static @Nullable Mission loadMission(long missionId) throws InvalidMissionPropertyException {
        List<MissionModel> missionModels = DBManager.readMissionById(missionId);
        if (missionModels == null || missionModels.isEmpty()) {
            return null;
        }
        MissionModel missionModel = missionModels.get(0);
        Mission mission = null;
        List<RectRegionMissionModel> rectMissionModels = missionModel.getRectRegionMissions();
        if (rectMissionModels != null && !rectMissionModels.isEmpty()) {
            // Only the first child row is turned into a Mission.
            RectRegionMissionModel rectMissionModel = rectMissionModels.get(0);

            List<List<LatLng>> wayPoints = new ArrayList<>();
            List<Double> cameraBearings = new ArrayList<>();
            List<Double> altitudeList = new ArrayList<>();
            List<Double> pathPercentages = new ArrayList<>();
            try {
                // Latitudes and longitudes are stored as two-dimensional JSON arrays with one
                // inner array per path. For example, "[[1,2],[3]]" and "[[4,5],[6]]" give the
                // paths [(1,4),(2,5)] and [(3,6)].
                JSONArray wayPointLatitubeArray2D = new JSONArray(rectMissionModel.getWayPointLatitudes());
                JSONArray wayPointLongituideArray2D = new JSONArray(rectMissionModel.getWayPointLongitudes());
                // The outer lengths are the path counts and must match.
                if (wayPointLatitubeArray2D.length() != wayPointLongituideArray2D.length()) {
                    throw new InvalidMissionPropertyException("Data corrupted");
                }
                for (int i = 0; i < wayPointLatitubeArray2D.length(); ++i) {
                    List<LatLng> wayPointsOfPath = new ArrayList<>(wayPointLatitubeArray2D.length());
                    JSONArray wayPointLatitudes = wayPointLatitubeArray2D.getJSONArray(i);
                    JSONArray wayPointLongitudes = wayPointLongituideArray2D.getJSONArray(i);
                    // Within each path the latitude and longitude counts must also match.
                    if (wayPointLatitudes.length() != wayPointLongitudes.length()) {
                        throw new InvalidMissionPropertyException("Data corrupted");
                    }
                    for (int j = 0; j < wayPointLatitudes.length(); ++j) {
                        wayPointsOfPath.add(new LatLng(wayPointLatitudes.getDouble(j), wayPointLongitudes.getDouble(j)));
                    }
                    wayPoints.add(wayPointsOfPath);
                }

                // Bearings, altitudes and path percentages are flat arrays, read in their stored
                // order.
                JSONArray cameraBearingsArray = new JSONArray(rectMissionModel.getCameraBearings());
                for (int i = 0; i < cameraBearingsArray.length(); ++i) {
                    cameraBearings.add(cameraBearingsArray.getDouble(i));
                }

                JSONArray altitudeArray = new JSONArray(rectMissionModel.getAltitudeList());
                for (int i = 0; i < altitudeArray.length(); ++i) {
                    altitudeList.add(altitudeArray.getDouble(i));
                }

                JSONArray pathPercentagesArray = new JSONArray(rectMissionModel.getPathPercentages());
                for (int i = 0; i < pathPercentagesArray.length(); ++i) {
                    pathPercentages.add(pathPercentagesArray.getDouble(i));
                }

            } catch (JSONException e) {
                // Any JSON parse or getDouble failure is turned into the same exception type, so
                // callers handle one kind of failure.
                throw new InvalidMissionPropertyException("Data corrupted");
            }
            BuiltinCameraModel cameraModel = BuiltinCameraModel.fromID(rectMissionModel.getCameraId());
            // When fromID gives null for the stored camera id, the Phantom 3 model is used. This
            // matches the value Migration5 wrote into older rows.
            if (cameraModel == null) {
                cameraModel = BuiltinCameraModel.DJI_PHANTOM_3;
            }
            mission = new Mission(missionModel.getId(),
                    cameraModel, cameraModel.getCameraParam(),
                    rectMissionModel.getOverlap(), rectMissionModel.getSidelap(), rectMissionModel.getCameraTilt(),
                    rectMissionModel.getAltitude(), new RectangularRegionData(
                    rectMissionModel.getLatitude(), rectMissionModel.getLongitude(),
                    rectMissionModel.getBearing(), rectMissionModel.getWidth(), rectMissionModel.getHeight()),
                    wayPoints, cameraBearings, altitudeList, pathPercentages);
        }
        return mission;
    }

    /**
     * Updates only when a row with this id exists and the id is not negative. Otherwise it
     * inserts, so an id of -1 always leads to an insert.
     */
    public static void saveMission(@NonNull Mission mission, String dateString, byte[] snapshot) {
        long missionId = mission.getId();
        List<MissionModel> missionModelList = SQLite.select().from(MissionModel.class)
                .where(MissionModel_Table.id.eq(missionId)).queryList();

        if (missionModelList != null && !missionModelList.isEmpty() && missionId >= 0) {
            for (MissionModel missionModel : missionModelList) {
                missionModel.setDate(dateString);
                // The date and snapshot are replaced on every save.
                missionModel.setSnapshot(snapshot);
                missionModel.update();

                List<RectRegionMissionModel> rectRegionMissionModelList = missionModel.getRectRegionMissions();
                // Children are found by their foreign key to this mission. On this update path the
                // camera id stored at insert stays unchanged.
                for (RectRegionMissionModel rectRegionMissionModel : rectRegionMissionModelList) {
                    // The cast needs the mission's region to be a RectangularRegionData, or it
                    // throws ClassCastException.
                    rectRegionMissionModel.setRectRegionData((RectangularRegionData) mission.getRegion());
                    rectRegionMissionModel.setOverlap(mission.getOverlap());
                    rectRegionMissionModel.setSidelap(mission.getSidelap());
                    rectRegionMissionModel.setCameraTilt(mission.getCameraTilt());
                    rectRegionMissionModel.setAltitude(mission.getAltitude());

                    rectRegionMissionModel.setStepWidthHeight(mission.getStepWidth(), mission.getStepHeight());
                    rectRegionMissionModel.setAltitudeList(mission.getAltitudeList());
                    rectRegionMissionModel.setCameraBearings(mission.getCameraBearings());
                    rectRegionMissionModel.setWayPoints(mission.getPaths());
                    rectRegionMissionModel.setFinishedPoints(mission.getNumOfFinishedWayPoints());
                    rectRegionMissionModel.setPathPercentages(mission.getPathPercentages());

                    rectRegionMissionModel.update();
                }
            }
        } else {
            // Insert new mission
            MissionModel missionModel = new MissionModel();
            missionModel.setDate(dateString);
            missionModel.setSnapshot(snapshot);
            // save() inserts the row and fills in the autoincrement id. associateMission below
            // needs that id so the child's foreign key points at this row.
            missionModel.save();

            RectRegionMissionModel rectRegionMissionModel = new RectRegionMissionModel();
            rectRegionMissionModel.setRectRegionData((RectangularRegionData) mission.getRegion());
            rectRegionMissionModel.setOverlap(mission.getOverlap());
            rectRegionMissionModel.setSidelap(mission.getSidelap());
            rectRegionMissionModel.setCameraTilt(mission.getCameraTilt());
            rectRegionMissionModel.setAltitude(mission.getAltitude());
            rectRegionMissionModel.setCameraId(mission.getCameraModel().getID());

            rectRegionMissionModel.setStepWidthHeight(mission.getStepWidth(), mission.getStepHeight());
            rectRegionMissionModel.setAltitudeList(mission.getAltitudeList());
            rectRegionMissionModel.setCameraBearings(mission.getCameraBearings());
            rectRegionMissionModel.setWayPoints(mission.getPaths());
            rectRegionMissionModel.setFinishedPoints(mission.getNumOfFinishedWayPoints());
            rectRegionMissionModel.setPathPercentages(mission.getPathPercentages());
            // Links the child to the parent that was just saved, so getRectRegionMissions can find
            // it later.
            rectRegionMissionModel.associateMission(missionModel);

            rectRegionMissionModel.save();
            // Writing the generated id back means a later save of this Mission updates the rows
            // instead of inserting a duplicate.
            mission.setId(missionModel.getId());
        }
    }
}
