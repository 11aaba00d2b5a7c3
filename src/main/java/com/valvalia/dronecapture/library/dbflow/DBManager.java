/*
 * Moves missions between the in-memory Mission object and two stored rows: a MissionModel row with
 * the date and snapshot, and a RectRegionMissionModel child row with the region, camera settings
 * and path data as JSON text. loadMission reads the parent by id, takes its first child, parses
 * the JSON arrays and rebuilds a Mission. saveMission either rewrites the rows found for the
 * mission's id or inserts a fresh pair. On insert it writes the database-assigned id back into the
 * Mission, so a second save of the same object updates instead of inserting.
 */
package com.valvalia.dronecapture.library.dbflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvalia.dronecapture.library.mission.BuiltinCameraModel;
import com.valvalia.dronecapture.library.mission.InvalidMissionPropertyException;
import com.valvalia.dronecapture.library.mission.Mission;
import com.valvalia.dronecapture.library.setting.GeneralSetting;
import com.valvalia.dronecapture.library.util.log.LogUtil;
import com.valvalia.maputility.geometry.RectangularRegionData;
import com.google.android.gms.maps.model.LatLng;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class DBManager {
    public static final String TAG = DBManager.class.getCanonicalName();

    /**
     * Returns every stored mission row; the adapter queries each row's child rows as the row is
     * read from the cursor.
     */
    public static List<MissionModel> readAllDBFlowMissions() {
        return SQLite.select().from(MissionModel.class).queryList();
    }

    /**
     * Because id is the table's primary key, the list holds at most one row; an empty list means
     * no mission has that id.
     */
    public static List<MissionModel> readMissionById(long id) {
        return SQLite.select().from(MissionModel.class).where(MissionModel_Table.id.eq(id)).queryList();
    }

    // Load Mission from Database
    @Nullable
    public static Mission loadMission(long id) throws InvalidMissionPropertyException {

        // Returns null when no row has this id and also when the row has no child region row; only
        // the first element of each list is used.
        List<MissionModel> missions = readMissionById(id);

        if (missions == null || missions.isEmpty())
            return null;

        MissionModel missionModel = missions.get(0);
        List<RectRegionMissionModel> rectRegionMissions = missionModel.getRectRegionMissions();

        if (rectRegionMissions == null || rectRegionMissions.isEmpty())
            return null;

        RectRegionMissionModel rectRegionMissionModel = rectRegionMissions.get(0);

        List<List<LatLng>> wayPoints = new ArrayList<>();
        List<Double> cameraBearings = new ArrayList<>();
        List<Double> altitudeList = new ArrayList<>();
        List<Double> pathPercentages = new ArrayList<>();
        try {
            JSONArray latitudes = new JSONArray(rectRegionMissionModel.getWayPointLatitudes());
            JSONArray longitudes = new JSONArray(rectRegionMissionModel.getWayPointLongitudes());
            // The outer arrays must pair up subpath for subpath, and each inner pair point for
            // point: latitudes [[1,2],[3]] with longitudes [[4,5],[6]] give subpaths (1,4),(2,5)
            // and (3,6), while [[1,2]] with [[4]] is rejected as corrupted.
            if (latitudes.length() != longitudes.length())
                throw new InvalidMissionPropertyException("Data corrupted");

            for (int i = 0; i < latitudes.length(); i++) {
                List<LatLng> wayPointSubpath = new ArrayList<>(latitudes.length());
                JSONArray latSubpath = latitudes.getJSONArray(i);
                JSONArray lngSubpath = longitudes.getJSONArray(i);
                if (latSubpath.length() != lngSubpath.length())
                    throw new InvalidMissionPropertyException("Data corrupted");

                for (int j = 0; j < latSubpath.length(); j++) {
                    wayPointSubpath.add(new LatLng(latSubpath.getDouble(j), lngSubpath.getDouble(j)));
                }
                wayPoints.add(wayPointSubpath);
            }

            // Bearings, altitudes and path percentages are flat JSON arrays of numbers, copied in
            // order into the lists built above.
            JSONArray cameraBearingArray = new JSONArray(rectRegionMissionModel.getCameraBearings());
            for(int i = 0; i < cameraBearingArray.length(); i++) {
                cameraBearings.add(cameraBearingArray.getDouble(i));
            }

            JSONArray altitudeListArray = new JSONArray(rectRegionMissionModel.getAltitudeList());
            for(int i = 0; i < altitudeListArray.length(); i++) {
                altitudeList.add(altitudeListArray.getDouble(i));
            }

            JSONArray pathPercentageArray = new JSONArray(rectRegionMissionModel.getPathPercentages());
            for(int i = 0; i < pathPercentageArray.length(); i++) {
                pathPercentages.add(pathPercentageArray.getDouble(i));
            }
        } catch (JSONException e) {
            throw new InvalidMissionPropertyException("Data corrupted");
        }

        BuiltinCameraModel cameraModel = BuiltinCameraModel.fromID(rectRegionMissionModel.getCameraId());

        // An unknown camera id falls back to a fixed built-in model, the same one the last
        // migration writes into older rows, so an unrecognised id does not stop the load.
        if(cameraModel == null) {
            cameraModel = BuiltinCameraModel.DJI_PHANTOM_3;
        }

        // The camera parameters come from the built-in model rather than from the stored row, and
        // the region is rebuilt from the stored latitude, longitude, bearing, width and height.
        return new Mission(missionModel.getId(),
                cameraModel, cameraModel.getCameraParam(),
                rectRegionMissionModel.getOverlap(), rectRegionMissionModel.getSidelap(), rectRegionMissionModel.getCameraTilt(), rectRegionMissionModel.getAltitude(),
                new RectangularRegionData(rectRegionMissionModel.getLatitude(), rectRegionMissionModel.getLongitude(), rectRegionMissionModel.getBearing(),
                        rectRegionMissionModel.getWidth(), rectRegionMissionModel.getHeight()),
                wayPoints, cameraBearings, altitudeList, pathPercentages);
    }

    // Save Mission to Database
    public static void saveMission(@NonNull Mission mission, String date, byte[] snapshot) {

        // The mission's current id picks the path: an id that is not negative and matches stored
        // rows updates them, and anything else inserts a new pair.
        long missionId = mission.getId();

        List<MissionModel> missions = SQLite.select().from(MissionModel.class).where(MissionModel_Table.id.eq(missionId)).queryList();

        // Existing
        if (missions != null && !missions.isEmpty() && missionId >= 0) {
            if (GeneralSetting.INSTANCE.isDebugMode())
                LogUtil.LOGD(TAG, String.format(Locale.US, "Queried Missions: %d", missions.size()));

            // for every missionModels with the same id, update the status
            for (MissionModel missionModel : missions) {
                // save with updated date and snapshot
                missionModel.setDate(date);
                missionModel.setSnapshot(snapshot);
                // The adapter's update also writes this mission's cached child rows as they stand;
                // the loop below then sets new values on those same child objects and writes them
                // again.
                missionModel.update();

                // save with updated mission data
                List<RectRegionMissionModel> rectRegionMissionModels = missionModel.getRectRegionMissions();

                for (RectRegionMissionModel rectRegionMissionModel : rectRegionMissionModels) {
                    // The camera id is written on this path too, so an existing row takes the
                    // mission's current camera.
                    rectRegionMissionModel.setRectRegionData(mission.getRegion());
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
                    rectRegionMissionModel.update();
                }

                if (GeneralSetting.INSTANCE.isDebugMode())
                    LogUtil.LOGD(TAG, String.format(Locale.US, "Mission Id %d Updated", mission.getId()));
            }
        }
        // New
        else {
            MissionModel missionModel = new MissionModel();
            missionModel.setDate(date);
            missionModel.setSnapshot(snapshot);
            // The parent must be saved first: its id stays 0 until the insert assigns an
            // auto-increment value, and the child below needs that id for its foreign key.
            missionModel.save();

            RectRegionMissionModel rectRegionMissionModel = new RectRegionMissionModel();
            rectRegionMissionModel.setRectRegionData(mission.getRegion());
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
            // The link is made only after the parent has its id; the child is then saved on its
            // own, because the parent's save ran before this child existed.
            rectRegionMissionModel.associateMission(missionModel);
            rectRegionMissionModel.save();

            // Update Id
            mission.setId(missionModel.getId());
            if (GeneralSetting.INSTANCE.isDebugMode())
                LogUtil.LOGD(TAG, String.format(Locale.US, "Mission Id %d Saved", mission.getId()));
        }
    }
}
