/*
 * Holds the settings of an area survey over a rectangular region and derives from them five zigzag
 * waypoint paths. Each path has its own camera bearing, altitude, completion fraction and
 * finished-waypoint count, and all of these are kept in parallel lists indexed by path. The
 * camera, overlap, sidelap, tilt, altitude and region setters each check the editing flag, store
 * the value and call generatePaths, which rebuilds the lists in place. Progress is held both as a
 * fraction and as an even waypoint count, and setPathPercentageAt and setNumOfFinishedWayPointsAt
 * each update one from the other. Each constructor ends with validate, which requires five entries
 * in every list and a non-nil region.
 */
package com.valvalia.dronecapture.library.mission;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvalia.dronecapture.library.maputility.GeoUtility;
import com.valvalia.dronecapture.library.util.log.LogUtil;
import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.EquirectangularPoint;
import com.valvalia.maputility.coordinate.EquirectangularProjection;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.RectangularRegionData;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Mission {

    private static final String TAG = Mission.class.getCanonicalName();

    /**
     * NEAREST_TO_LAST_END starts each path at the vertex where the previous path ended, and
     * ALWAYS_DIAGONAL always moves to the opposite vertex.
     */
    private enum PathLinkMethod {NEAREST_TO_LAST_END, ALWAYS_DIAGONAL}

    /**
     * Read only by generatePaths, when it chooses each following path's start vertex.
     */
    private PathLinkMethod mLinkMethod = PathLinkMethod.NEAREST_TO_LAST_END;

    /*
     * Note:
     * Unless explicitly mentioned otherwise, a mission object's fields cannot be null.
     */

    // Id of the mission.
    private long mId;

    // Is the mission editing enabled.
    private boolean mIsEditingEnabled = true;

    /**
     * Serves only as a source of parameters: the first constructor and setCameraModel copy its
     * CameraParam into mCameraParam, and path generation reads mCameraParam.
     */
    @NonNull
    private BuiltinCameraModel mCameraModel;

    /**
     * Supplies the image size and the diagonal field of view to getGSD, and through it to both
     * step sizes.
     */
    @NonNull
    private CameraParam mCameraParam;

    // Overlap between images in range [0 1]. A larger value means more overlapping.
    @FloatRange(from = 0, to = 1)
    private float mOverlap = 0.85f;

    // Same as above.
    @FloatRange(from = 0, to = 1)
    private float mSidelap = 0.85f;

    // Camera tilt in degrees in range [0 90]; used to offset every path after the first.
    @FloatRange(from = 0, to = 90)
    private float mCameraTilt = 40;

    // Altitude of the drone.
    @FloatRange(from = 10, to = 120)
    private float mAltitude = 50;

    // Selected path ID.
    @IntRange(from = 0, to = 4)
    private int mSelectedPathId = 0;

    // Started path ID, -1 when no path has been started.
    private int mStartedPathId = -1;

    // Rectangular region of interest.
    @NonNull
    private RectangularRegionData mRegion;

    // 5 linear paths for the drone to follow, each has a set of way points.
    @NonNull
    private List<List<LatLng>> mPaths;

    // The mission's altitude, once for each path.
    @NonNull
    private List<Double> mAltitudeList;

    // Camera bearing of each path in degrees in range [0 360).
    @NonNull
    private List<Double> mCameraBearings;

    // Completion percentage of each path, expressed as a fraction in range [0 1].
    @NonNull
    private List<Double> mPathPercentages;

    // Continue the mission despite signal loss.
    private boolean mContinueOnSignalLost = false;

    // The number of finished waypoints in each path, always rounded down to an even number.
    @NonNull
    private List<Integer> mNumOfFinishedWayPoints;

    // Constructor for generating an empty mission.
    public Mission(@NonNull RectangularRegionData region, float altitude) throws InvalidMissionPropertyException {
        // Stays -1 until setId is called.
        mId = -1;

        // Both property checks run before anything is generated, because generatePaths reads
        // mRegion and mAltitude.
        if (region.isNil()) {
            throw new InvalidMissionPropertyException("Region null in Mission()");
        }
        mRegion = new RectangularRegionData(region);

        if (altitude < 10) {
            throw new InvalidMissionPropertyException("Invalid Altitude");
        }
        mAltitude = altitude;

        // A new mission starts with the first built-in camera; setCameraModel changes it and
        // regenerates the paths.
        mCameraModel = BuiltinCameraModel.DJI_PHANTOM_3;
        mCameraParam = mCameraModel.getCameraParam();

        mPaths = new ArrayList<>(5);
        mCameraBearings = new ArrayList<>(5);
        mAltitudeList = new ArrayList<>(5);
        mPathPercentages = new ArrayList<>(5);
        mNumOfFinishedWayPoints = new ArrayList<>(5);

        // mPathPercentages is still empty here, so generatePaths fills it with five zeros and
        // every finished count becomes 0.
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);

        if (!validate()) {
            throw new InvalidMissionPropertyException();
        }
    }

    /**
     * A constructor taking every mission property.
     * */
    public Mission(long id,
                    @NonNull BuiltinCameraModel cameraModel,
                    @NonNull CameraParam cameraParam,
                    float overlap, float sidelap, float cameraTilt, float altitude,
                    @NonNull RectangularRegionData region,
                    @NonNull List<List<LatLng>> paths,
                    @NonNull List<Double> cameraBearings,
                    @NonNull List<Double> altitudeList,
                    @NonNull List<Double> pathPercentages) throws InvalidMissionPropertyException {
        mId                 =       id;
        mCameraModel        =       cameraModel;
        mCameraParam        =       new CameraParam(cameraParam);
        mOverlap            =       overlap;
        mSidelap            =       sidelap;
        mCameraTilt         =       cameraTilt;
        mAltitude           =       altitude;
        mRegion             =       new RectangularRegionData(region);

        // Each path list is copied one level deep, so the inner lists are not shared with the
        // caller.
        mPaths = new ArrayList<>(paths.size());
        for (List<LatLng> path : paths) {
            mPaths.add(new ArrayList<>(path));
        }

        mCameraBearings     =       new ArrayList<>(cameraBearings);
        mAltitudeList       =       new ArrayList<>(altitudeList);
        mPathPercentages    =       new ArrayList<>(pathPercentages);

        // Finished counts are not taken as input. Each is first seeded with 0, so that the set
        // call inside setPathPercentageAt has a slot, and is then derived from that path's
        // fraction.
        mNumOfFinishedWayPoints = new ArrayList<>(mPaths.size());
        for (int i = 0; i < mPaths.size(); i++) {
            mNumOfFinishedWayPoints.add(0);
            setPathPercentageAt(i, mPathPercentages.get(i));
        }

        // Wrong list lengths, such as four bearings for five paths, or a nil region end
        // construction here.
        if (!validate()) {
            throw new InvalidMissionPropertyException();
        }
    }

    // Copy constructor.
    public Mission(@NonNull Mission mission) throws InvalidMissionPropertyException {
        // The source is validated first, so a malformed source fails before any field is copied.
        if (!mission.validate()) {
            throw new InvalidMissionPropertyException();
        }

        // mIsEditingEnabled, mSelectedPathId, mStartedPathId and mContinueOnSignalLost are not
        // copied and take their field defaults.
        mId = mission.mId;
        mCameraModel = mission.mCameraModel;
        mCameraParam = new CameraParam(mission.mCameraParam);
        mOverlap = mission.mOverlap;
        mSidelap = mission.mSidelap;
        mCameraTilt = mission.mCameraTilt;
        mAltitude = mission.mAltitude;
        mRegion = new RectangularRegionData(mission.mRegion);

        mPaths = new ArrayList<>(mission.mPaths.size());

        for (List<LatLng> path : mission.mPaths) {
            mPaths.add(new ArrayList<>(path));
        }

        mCameraBearings = new ArrayList<>(mission.mCameraBearings);
        mAltitudeList = new ArrayList<>(mission.mAltitudeList);
        mPathPercentages = new ArrayList<>(mission.mPathPercentages);

        // Counts are copied from the source mission as they are.
        mNumOfFinishedWayPoints = new ArrayList<>(mission.mNumOfFinishedWayPoints);

        if (!validate()) {
            throw new InvalidMissionPropertyException();
        }
    }

    // Check if all fields are correct (lists are of correct length and the region is set)
    private boolean validate() {
        // Checks only list lengths and the region; it does not examine path contents, fraction
        // values or the ranges of overlap, tilt and altitude.
        boolean b = true;
        b = b && (mPaths.size() == 5
                && mPaths.size() == mAltitudeList.size()
                && mPaths.size() == mCameraBearings.size()
                && mPaths.size() == mPathPercentages.size()
                && mPaths.size() == mNumOfFinishedWayPoints.size());

        b = b && (!mRegion.isNil());

        return b;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public boolean isEditingEnabled() {
        return mIsEditingEnabled;
    }

    /**
     * With editing off, the camera, overlap, sidelap, tilt, altitude and region setters throw
     * IllegalModificationException, while the id, selection and progress setters ignore this flag.
     */
    public void setEditingEnabled(boolean enableEditing) {
        mIsEditingEnabled = enableEditing;
    }

    @NonNull
    public BuiltinCameraModel getCameraModel() {
        return mCameraModel;
    }

    /**
     * The camera parameters are replaced with the model's own before regenerating, so a
     * CameraParam given to the full constructor is dropped here.
     */
    public void setCameraModel(@NonNull BuiltinCameraModel model) throws IllegalModificationException {
        if (!isEditingEnabled()) throw new IllegalModificationException();

        mCameraModel = model;
        mCameraParam = model.getCameraParam();
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    public float getOverlap() {
        return mOverlap;
    }

    public void setOverlap(float overlap) throws IllegalModificationException {
        if (!isEditingEnabled()) throw new IllegalModificationException();

        // Stored as given and used as (1 - overlap) in getStepWidth.
        mOverlap = overlap;
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    public float getSidelap() {
        return mSidelap;
    }

    public void setSidelap(float sidelap) throws IllegalModificationException {
        if (!isEditingEnabled()) throw new IllegalModificationException();

        // Used through getStepHeight: a larger sidelap gives a smaller gap between lines, and so
        // more lines per path.
        mSidelap = sidelap;
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    public float getCameraTilt() {
        return mCameraTilt;
    }

    public void setCameraTilt(float cameraTilt) throws IllegalModificationException {
        if (!isEditingEnabled()) throw new IllegalModificationException();

        // Tilt shifts only paths 2 to 5, each moved back along its side by altitude times
        // tan(tilt), because the first path is always generated with tilt 0.
        mCameraTilt = cameraTilt;
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    public float getAltitude() {
        return mAltitude;
    }

    /**
     * Only the lower bound is checked, as in the constructor. The value goes straight into the GSD
     * and path generation.
     */
    public void setAltitude(float altitude) throws IllegalModificationException, InvalidMissionPropertyException {
        if (!isEditingEnabled()) throw new IllegalModificationException();

        if (altitude < 10) {
            throw new InvalidMissionPropertyException("Invalid Altitude");
        }
        mAltitude = altitude;
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    // Get GSD at current altitude.
    private float getGSD() {
        // dd is the image diagonal in pixels and 2 * altitude * tan(fov / 2) is the ground
        // diagonal, so the result is ground distance per pixel in the altitude's unit. With the
        // default camera at 50, dd is 5000 and tan(47°) is about 1.072, which gives about 0.0214
        // per pixel.
        double dd = Math.sqrt(mCameraParam.getImageWidth() * mCameraParam.getImageWidth()
                + mCameraParam.getImageHeight() * mCameraParam.getImageHeight());

        return (float)(2.0 * mAltitude * Math.tan(Math.PI * 0.5 * mCameraParam.getFovDiagonal() / 180.0)
                / (float) dd);
    }

    /**
     * Ground width of one image times the share that does not overlap; with the defaults this is
     * 0.15 * 4000 * 0.0214, about 12.9.
     */
    public float getStepWidth() {
        return (1 - mOverlap) * mCameraParam.getImageWidth() * getGSD();
    }

    /**
     * With the defaults this is 0.15 * 3000 * 0.0214, about 9.6, and generatePath divides the side
     * length by it to count the lines.
     */
    public float getStepHeight() {
        return (1 - mSidelap) * mCameraParam.getImageHeight() * getGSD();
    }

    /**
     * Returns the stored instance, not a copy; paths are regenerated only through setRegion.
     */
    @NonNull
    public RectangularRegionData getRegion() {
        return mRegion;
    }

    public void setRegion(@NonNull RectangularRegionData region) throws InvalidMissionPropertyException, IllegalModificationException {
        if (!isEditingEnabled()) throw new IllegalModificationException();

        if (region.isNil()) {
            throw new InvalidMissionPropertyException("Region null in setRegion()");
        }
        mRegion = new RectangularRegionData(region);
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    @NonNull
    public List<Double> getAltitudeList() {
        return mAltitudeList;
    }

    @NonNull
    public List<Double> getCameraBearings() {
        return mCameraBearings;
    }

    /**
     * Returns the live list. Edits made through it skip validation and are replaced at the next
     * regeneration.
     */
    @NonNull
    public List<List<LatLng>> getPaths() {
        return mPaths;
    }

    @NonNull
    public List<LatLng> getFinishedPath(@IntRange(from = 0, to = 4) int pathIndex) {
        List<LatLng> path = mPaths.get(pathIndex);
        // Adding one makes the finished part end on the waypoint where the unfinished part begins,
        // so both can be drawn as one joined line. For example, count 4 gives indices 0 to 4. Both
        // results are subList views of the live path.
        int n = mNumOfFinishedWayPoints.get(pathIndex) / 2 * 2 + 1;
        return path.subList(0, Math.min(n, path.size()));
    }

    @NonNull
    public List<LatLng> getUnfinishedPath(@IntRange(from = 0, to = 4) int pathIndex) {
        List<LatLng> path = mPaths.get(pathIndex);
        // Waypoints come in start/end pairs, one pair per line, so an even count always lands on
        // the start of a line; count 4 on a 14-point path gives indices 4 to 13.
        int n = mNumOfFinishedWayPoints.get(pathIndex) / 2 * 2;
        return path.subList(Math.min(n, path.size()), path.size());
    }

    /**
     * Adds distance over fixed speeds for the unfinished part of the selected path: a fixed 10
     * plus a climb and a descent at climbSpeed, the trip to the first waypoint at cruiseSpeed, the
     * trip back from the last at three times that, and the waypoint legs at cruiseSpeed.
     */
    public float estimateTime(@Nullable LatLng userLocation) {
        final float climbSpeed = 3;
        final float cruiseSpeed = 4;
        final float homeDistance = 100;

        List<LatLng> path = getUnfinishedPath(mSelectedPathId);

        // With fewer than two remaining waypoints there is no leg to fly, so the estimate is 0.
        if (path.size() < 2) {
            LogUtil.LOGD(TAG, "Call updateMissionTimeText() when path is null/empty");
            return 0;
        }

        // Mission altitude, in meters.
        double h = mAltitudeList.get(mSelectedPathId);

        // At altitude 50 this is 10 + 50 / 3 * 2, about 43.3.
        float dd = (float) (10 + h / climbSpeed * 2);
        // A location within 10 of latitude 0, longitude 0 counts as missing, and the fixed home
        // distance then adds 100 / 4 + 100 / 12, about 33.3.
        if (userLocation != null && Distance.between(userLocation.latitude, userLocation.longitude, 0., 0.) > 10) {
            LatLng wayPointFirst = path.get(0);
            LatLng wayPointLast = path.get(path.size() - 1);
            dd += GeoUtility.INSTANCE.distance(userLocation, wayPointFirst) / cruiseSpeed
                    + GeoUtility.INSTANCE.distance(userLocation, wayPointLast) / (cruiseSpeed * 3);
        } else {
            // No usable user location: assume a fixed distance to home.
            dd = (float) (dd + (homeDistance / cruiseSpeed + (double) homeDistance / (cruiseSpeed * 3)));
        }

        // Remaining distance of the waypoints.
        LatLng prev = path.get(0);
        // The first iteration measures the first waypoint against itself and adds 0, so each leg
        // is counted once.
        for (LatLng p : path) {
            dd += GeoUtility.INSTANCE.distance(p, prev) / cruiseSpeed;
            prev = p;
        }

        return dd;
    }

    public int getSelectedPathId() {
        return mSelectedPathId;
    }

    /**
     * estimateTime uses this value as an index into the path lists, so it must be 0 to 4.
     */
    public void setSelectedPathId(@IntRange(from = 0, to = 4) int id) {
        mSelectedPathId = id;
    }

    public int getStartedPathId() {
        return mStartedPathId;
    }

    public void setStartedPathId(@IntRange(from = 0, to = 4) int id) {
        mStartedPathId = id;
    }

    @NonNull
    public List<Integer> getNumOfFinishedWayPoints() {
        return mNumOfFinishedWayPoints;
    }

    /**
     * Rounds the count down to even and stores it capped at the path size; the fraction comes from
     * the rounded count and is capped at 1. For example, 7 on a 14-point path stores 6 and 6 / 14,
     * about 0.43, while 20 stores 14 and 1.
     */
    public void setNumOfFinishedWayPointsAt(int index, int num) {
        num = num / 2 * 2;
        mNumOfFinishedWayPoints.set(index, Math.min(num, mPaths.get(index).size()));

        double dp = (double)num / mPaths.get(index).size();
        if (dp > 1) {
            dp = 1;
        }
        mPathPercentages.set(index, dp);
    }

    @NonNull
    public List<Double> getPathPercentages() {
        return mPathPercentages;
    }

    /**
     * Stores the fraction capped at 1, then derives the count as floor(p * size), rounded down to
     * even and capped at the size. For example, 0.5 on a 14-point path gives 7, then 6.
     */
    public void setPathPercentageAt(int index, double p) {
        if (p > 1) {
            p = 1;
        }

        mPathPercentages.set(index, p);

        int s = mPaths.get(index).size();
        // For example, 0.58 * 100 evaluates to 57.99999999999999, so floor gives 57 and the check
        // below restores 58.
        int n = (int)Math.floor(p * s);
        // A fraction stored from a count, count / s, can multiply back to just below that count.
        if ((double) (n + 1) / s <= p) {
            n++;
        }
        n = n / 2 * 2;
        mNumOfFinishedWayPoints.set(index, Math.min(n, s));
    }

    public boolean isContinueOnSignalLost() {
        return mContinueOnSignalLost;
    }

    public void setContinueOnSignalLost(boolean continueOnSignalLost) {
        mContinueOnSignalLost = continueOnSignalLost;
    }

    // Generates paths, camera bearings, altitudes and finished waypoint counts from mission properties.
    // Invoked when the mission object is created or when mission properties are modified.
    private void generatePaths(List<List<LatLng>> paths,
                               List<Double> cameraBearings,
                               List<Double> altitudes,
                               List<Double> pathPercentages,
                               List<Integer> numOfFinishedWayPoints) {
        // Clears paths, bearings and altitudes but keeps pathPercentages when it already has five
        // entries, so after a property change each path keeps its fraction and its count is
        // recomputed against the new path length.
        LogUtil.LOGD(TAG, "generate new path");

        paths.clear();
        cameraBearings.clear();
        altitudes.clear();

        // Every path gets the same altitude, the current mAltitude.
        for (int i = 0; i < 5; ++i) {
            altitudes.add((double)mAltitude);
        }

        // For NEAREST_TO_LAST_END
        int p0 = 0;                                  // Initial starting corner.
        int d = 1;                                   // Initial direction.

        // For ALWAYS_DIAGONAL
        int p1 = 0;
        int d1 = 1;

        // 1st path starts at corner 0, spanned towards corners 1 and -1, with no camera tilt.
        double b = ((mRegion.getBearingDeg() - p0 * 90 + (1 - d) * 45) % 360 + 360) % 360;

        // (1 - d) * 45 adds 0 for d = 1 and 90 for d = -1. The outer ((x % 360) + 360) % 360 maps
        // Java's negative remainders into [0, 360): region bearing 30 with p0 = 2 and d = 1 gives
        // -150, then 210.
        cameraBearings.add(b);
        // Vertex p0 + d sets the direction the lines run in, and vertex p0 - d sets the side along
        // which the lines are stacked.
        paths.add(generatePath(mRegion.getVertexAt(p0),
                mRegion.getVertexAt(p0 + d),
                mRegion.getVertexAt(p0 - d),
                0));

        // Each following path starts at a corner chosen from the previous path's end and direction.
        for (int i = 1; i < 5; ++i) {
            if (mLinkMethod == PathLinkMethod.NEAREST_TO_LAST_END) {
                // Paths always hold two waypoints per line, so size % 4 is 0 for an even number of
                // lines and 2 for an odd number. An even count ends back on the start side at the
                // far end of the side vector, vertex p0 - d, which (p0 + d * 3 + 4) % 4 gives for
                // d = ±1. An odd count ends at vertex p0 + 2; 14 waypoints give 14 % 4 == 2.
                if (paths.get(i - 1).size() % 4 == 0) {
                    p0 = (p0 + d * 3 + 4) % 4;
                    // Here d flips on every move except at i == 3, while in the next case it flips
                    // only at i == 3; flipping d swaps which neighbour of p0 the lines run
                    // towards.
                    if (i != 3) {
                        d = -d;
                    }
                } else if (paths.get(i - 1).size() % 4 == 2) {
                    p0 = (p0 + 2 + 4) % 4;
                    if (i == 3) {
                        d = -d;
                    }
                }
            } else if (mLinkMethod == PathLinkMethod.ALWAYS_DIAGONAL) {
                // ALWAYS_DIAGONAL ignores the previous path's length and moves to the opposite
                // vertex each time.
                p1 = (p1 + 2 + 4) % 4;
                if (i == 3) {
                    d1 = -d1;
                }
            }

            // Bearing angle of the current path.
            if (mLinkMethod == PathLinkMethod.NEAREST_TO_LAST_END) {
                b = ((mRegion.getBearingDeg() - p0 * 90 + (1 - d) * 45) % 360 + 360) % 360;
            } else if (mLinkMethod == PathLinkMethod.ALWAYS_DIAGONAL) {
                b = ((mRegion.getBearingDeg() - p1 * 90 + (1 - d1) * 45) % 360 + 360) % 360;
            }


            cameraBearings.add(b);
            if (mLinkMethod == PathLinkMethod.NEAREST_TO_LAST_END) {
                paths.add(generatePath(mRegion.getVertexAt(p0),
                        mRegion.getVertexAt(p0 + d),
                        mRegion.getVertexAt(p0 - d),
                        getCameraTilt()));
            } else if (mLinkMethod == PathLinkMethod.ALWAYS_DIAGONAL) {
                paths.add(generatePath(mRegion.getVertexAt(p1),
                        mRegion.getVertexAt(p1 + d1),
                        mRegion.getVertexAt(p1 - d1),
                        getCameraTilt()));
            }
        }

        // This is 5: one path is added before the loop and one per iteration for either link
        // method.
        int numOfPaths = paths.size();

        // Check the paths percentages are of correct length.
        if (pathPercentages.size() != numOfPaths) {
            // Only a missing or wrong-length fraction list, as in the first constructor, is reset
            // to zeros.
            pathPercentages.clear();
            for (int i = 0; i < numOfPaths; i++) {
                pathPercentages.add(0.);
            }
        }

        numOfFinishedWayPoints.clear();

        for (int i = 0; i < numOfPaths; i++) {
            List<LatLng> p = paths.get(i);
            int s = p.size();
            // Rounded down to the nearest even number.
            int n = (int)Math.floor(pathPercentages.get(i) * s);
            n = n / 2 * 2;
            numOfFinishedWayPoints.add(i, Math.min(n, s));
        }
    }

    // Helper function for geo coordinate to tangent plane conversion.
    private List<LatLng> generatePath(GeoCoordinate2D g0,
                                      GeoCoordinate2D g1,
                                      GeoCoordinate2D g2,
                                      double tilt) {
        // The projection is centred on the start vertex g0, so g0 maps to the origin and g1 and g2
        // become the line and side vectors from it; the plane path is converted back through the
        // same projection.
        EquirectangularProjection projection = new EquirectangularProjection(g0);
        EquirectangularPoint p1 = projection.fromGeo(g1);
        EquirectangularPoint p2 = projection.fromGeo(g2);

        List<EquirectangularPoint> points = generatePath(p1, p2, tilt);
        List<LatLng> path = new ArrayList<>();
        for (EquirectangularPoint p : points) {
            path.add(GeoUtility.INSTANCE.getLatLng(projection.fromMap(p)));
        }

        return path;
    }

    // Generates a zigzag path on the tangent plane, running along p1 and stepping along p2.
    private List<EquirectangularPoint> generatePath(EquirectangularPoint p1,
                                                       EquirectangularPoint p2,
                                                       double tilt) {
        // Margin kept at each end of both the line and the side.
        float offsetS = 1.5F;
        float offsetL = 1.5F;

        float stepWidth = getStepWidth();
        float stepHeight = getStepHeight();
        // Horizontal offset of a camera tilted by tilt degrees at mAltitude: 50 * tan(40°), about
        // 42, with the defaults, and 0 for the first path.
        float projectHeight = (float)(mAltitude * Math.tan(Math.PI * tilt / 180.0));

        // Shrink both sides by a margin at each end.
        float p1Length = (float)p1.length() - 2 * offsetS;
        float p2Length = (float)p2.length() - 2 * offsetL;

        float lineLength;
        float lineStepLength;
        float sideStepLength;

        // Each axis gets at least two steps. lineStepLength * pointNumOnLine gives back p1Length,
        // so every line spans the whole shortened length, while pointNumOnSide fixes the number of
        // lines. For example, a side of 53 shortened to 50 with a step of 9.6 gives ceil(5.2) = 6
        // steps, 7 lines and 14 waypoints.
        int pointNumOnLine = (int)Math.max(Math.ceil(p1Length / stepWidth), 2.0);
        int pointNumOnSide = (int)Math.max(Math.ceil(p2Length / stepHeight), 2.0);

        lineStepLength = p1Length / pointNumOnLine;
        lineLength = pointNumOnLine * lineStepLength;
        sideStepLength = p2Length / pointNumOnSide;

        EquirectangularPoint d1 = (new EquirectangularPoint(p1)).normalize(); // Line unit vector.
        EquirectangularPoint d2 = (new EquirectangularPoint(p2)).normalize(); // Side unit vector.

        // stepVec1 spans one whole line and stepVec2 one gap between lines.
        EquirectangularPoint stepVec1 = (new EquirectangularPoint(d1)).scale(lineLength);
        EquirectangularPoint stepVec2 = (new EquirectangularPoint(d2)).scale(sideStepLength);

        // Start at the origin corner.
        EquirectangularPoint startPos = new EquirectangularPoint(0, 0);

        // Shift back along the side by the projected camera offset.
        startPos.translate(EquirectangularPoint.mul(d2, -projectHeight));

        // Apply the margin along both the line and the side.
        startPos.translate(EquirectangularPoint.mul(d1, offsetS));
        startPos.translate(EquirectangularPoint.mul(d2, offsetL));

        List<EquirectangularPoint> path = new ArrayList<>();

        // Each pass adds a line's start and end, steps sideways, then reverses stepVec1 in place
        // so the next line runs back. pointNumOnSide + 1 lines give 2 * (pointNumOnSide + 1)
        // waypoints, the even size generatePaths relies on.
        for (int i = 0; i < pointNumOnSide + 1; i++) {
            path.add(new EquirectangularPoint(startPos));
            startPos.translate(stepVec1);
            path.add(new EquirectangularPoint(startPos));
            startPos.translate(stepVec2);
            stepVec1.scale(-1);
        }

        return path;
    }

}
