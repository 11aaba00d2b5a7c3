/*
 * Plans an aerial survey over a rectangular region and tracks how far each of its five flight
 * paths has been flown. The region-and-altitude constructor and each editing setter call
 * generatePaths, which rebuilds one sweep with the camera untilted plus four tilted sweeps from
 * other corners. It fills five parallel lists indexed by path: waypoints, camera bearings,
 * altitudes, completed fractions and completed waypoint counts. Row spacing comes from the
 * camera's field of view and image size, the altitude and the two lap fractions, through getGSD,
 * getStepWidth and getStepHeight. Progress is held both as a fraction and as an even waypoint
 * count, and the two progress setters update both together.
 */
package com.valvalia.altizure.mission;

import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valvalia.altizure.maputility.GeoUtility;
import com.valvalia.altizure.util.log.LogUtil;
import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.EquirectangularPoint;
import com.valvalia.maputility.coordinate.EquirectangularProjection;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.RectangularRegionData;
import com.valvalia.maputility.geometry.RegionData;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Mission {

    private static final String TAG = Mission.class.getName();

    /**
     * Chooses how each tilted path's start corner follows from where the previous path ended;
     * mLinkMethod has no setter, so only NEAREST_TO_LAST_END is used.
     */
    private enum PathLinkMethod { NEAREST_TO_LAST_END, ALWAYS_DIAGONAL }
    private PathLinkMethod mLinkMethod = PathLinkMethod.NEAREST_TO_LAST_END;

    /**
     * Set to -1 by the region-and-altitude constructor; the other constructors take it from their
     * input.
     */
    private long mId;
    /**
     * Only the setters that rebuild paths check this flag; setId and the selection, progress and
     * signal-loss setters ignore it.
     */
    private boolean mIsEditingEnabled;

    @NonNull private BuiltinCameraModel mCameraModel;
    @NonNull private CameraParam mCameraParam;

    /**
     * Each step is (1 - lap) of the image footprint: getStepWidth uses mOverlap and getStepHeight
     * uses mSidelap.
     */
    @FloatRange(from = 0.0, to = 1.0) private float mOverlap = 0.85f;
    @FloatRange(from = 0.0, to = 1.0) private float mSidelap = 0.85f;
    /**
     * In degrees; generatePaths applies it only to the four later paths, and the first path always
     * gets 0.
     */
    @FloatRange(from = 0.0, to = 90.0) private float mCameraTilt = 40.0f;
    /**
     * Setters and the region-and-altitude constructor reject values below 10; generatePaths copies
     * it into every mAltitudeList entry.
     */
    @FloatRange(from = 10.0, to = 120.0) private float mAltitude;

    @NonNull private RectangularRegionData mRegion;

    /**
     * As built by generatePaths: index 0 is the untilted sweep and 1 to 4 the tilted ones, each
     * holding two points per sweep row.
     */
    @NonNull private List<List<LatLng>> mPaths;
    @IntRange(from = 0, to = 4) private int mSelectedPathId;
    /**
     * -1 after every constructor until setStartedPathId is called.
     */
    private int mStartedPathId;
    private boolean mContinueOnSignalLost;
    /**
     * Per-path count of flown waypoints, kept even and never above that path's size by both
     * progress setters and generatePaths.
     */
    @NonNull private List<Integer> mNumOfFinishedWayPoints;
    /**
     * Per-path flown fraction; the progress setters cap it at 1.
     */
    @NonNull private List<Double> mPathPercentages;
    @NonNull private List<Double> mAltitudeList;
    @NonNull private List<Double> mCameraBearings;

    /**
     * Builds new lists from the arguments instead of holding the caller's, and keeps the given
     * paths as they are, without regenerating them from the lap or altitude values. Selection,
     * started path, editing and signal-loss state always start at their defaults. Lists whose
     * sizes are not all 5, or a nil region, end in InvalidMissionPropertyException.
     */
    public Mission(long id,
                   @NonNull BuiltinCameraModel cameraModel, @NonNull CameraParam cameraParam,
                   float overlap, float sidelap, float cameraTilt, float altitude,
                   @NonNull RectangularRegionData region,
                   @NonNull List<List<LatLng>> paths,
                   @NonNull List<Double> cameraBearings,
                   @NonNull List<Double> altitudeList,
                   @NonNull List<Double> pathPercentages)
            throws InvalidMissionPropertyException {

        mSelectedPathId = 0;
        mStartedPathId = -1;
        mIsEditingEnabled = true;
        mContinueOnSignalLost = false;

        mId = id;
        mCameraModel = cameraModel;
        mCameraParam = new CameraParam(cameraParam);
        mOverlap = overlap;
        mSidelap = sidelap;
        mCameraTilt = cameraTilt;
        mAltitude = altitude;
        mRegion = new RectangularRegionData(region);

        mPaths = new ArrayList<>(paths.size());
        for (List<LatLng> path : paths) {
            mPaths.add(new ArrayList<>(path));
        }

        mCameraBearings = new ArrayList<>(cameraBearings);
        mAltitudeList = new ArrayList<>(altitudeList);
        mPathPercentages = new ArrayList<>(pathPercentages);
        // Each count starts at 0 only to create its slot; setPathPercentageAt then overwrites it
        // with the even count derived from the fraction, so pathPercentages needs an entry for
        // every path.
        mNumOfFinishedWayPoints = new ArrayList<>(mPaths.size());
        for (int i = 0; i < mPaths.size(); i++) {
            mNumOfFinishedWayPoints.add(0);
            setPathPercentageAt(i, mPathPercentages.get(i));
        }

        if (!validate()) {
            throw new InvalidMissionPropertyException();
        }
    }

    /**
     * Validates the source first, then copies its id, camera, laps, tilt, altitude, region and
     * per-path lists; selection, started path, editing and signal-loss state are reset instead of
     * copied, and finished counts are re-derived from the fractions.
     */
    public Mission(@NonNull Mission mission) throws InvalidMissionPropertyException {

        if (!mission.validate()) {
            throw new InvalidMissionPropertyException();
        }

        mSelectedPathId = 0;
        mStartedPathId = -1;
        mIsEditingEnabled = true;
        mContinueOnSignalLost = false;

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
        mNumOfFinishedWayPoints = new ArrayList<>(mPaths.size());
        for (int i = 0; i < mPaths.size(); i++) {
            mNumOfFinishedWayPoints.add(0);
            setPathPercentageAt(i, mPathPercentages.get(i));
        }

        if (!validate()) {
            throw new InvalidMissionPropertyException();
        }
    }

    /**
     * Starts with id -1, a built-in default camera model, the field defaults for overlap, sidelap
     * and tilt, and no progress, because generatePaths fills the empty fraction list with 0.0 for
     * every path.
     */
    public Mission(@NonNull RectangularRegionData region, float altitude)
            throws InvalidMissionPropertyException {

        mId = -1;
        mSelectedPathId = 0;
        mStartedPathId = -1;
        mIsEditingEnabled = true;
        mContinueOnSignalLost = false;

        if (region.isNil()) {
            throw new InvalidMissionPropertyException("Region null in Mission()");
        }
        mRegion = new RectangularRegionData(region);

        if (altitude < 10) {
            throw new InvalidMissionPropertyException("Invalid Altitude");
        }
        mAltitude = altitude;

        mCameraModel = BuiltinCameraModel.DJI_PHANTOM_3;
        mCameraParam = mCameraModel.getCameraParam();

        // Capacity 5 matches the five paths that generatePaths builds and validate demands.
        mPaths = new ArrayList<>(5);
        mCameraBearings = new ArrayList<>(5);
        mAltitudeList = new ArrayList<>(5);
        mPathPercentages = new ArrayList<>(5);
        mNumOfFinishedWayPoints = new ArrayList<>(5);

        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);

        if (!validate()) {
            throw new InvalidMissionPropertyException();
        }
    }

    /**
     * Passes only when every per-path list has exactly 5 entries and the region is not nil; four
     * entries in every list still fail.
     */
    private boolean validate() {
        int size = mPaths.size();
        boolean equalListSize = size == 5
                && size == mAltitudeList.size()
                && size == mCameraBearings.size()
                && size == mPathPercentages.size()
                && size == mNumOfFinishedWayPoints.size();
        boolean regionLegal = !mRegion.isNil();
        return equalListSize && regionLegal;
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

    public void setEditingEnabled(boolean editingEnabled) {
        mIsEditingEnabled = editingEnabled;
    }

    @NonNull
    public BuiltinCameraModel getCameraModel() {
        return mCameraModel;
    }

    /**
     * Takes the camera parameters from the model and rebuilds every path, since step sizes depend
     * on image size and field of view.
     */
    public void setCameraModel(@NonNull BuiltinCameraModel cameraModel) throws IllegalModificationException {
        if (!isEditingEnabled()) {
            throw new IllegalModificationException();
        }
        mCameraModel = cameraModel;
        mCameraParam = cameraModel.getCameraParam();
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    public float getOverlap() {
        return mOverlap;
    }

    /**
     * Try setting overlap
     * and regenerate new path if OK
     * throw exception if editing is disabled
     */
    public void setOverlap(float overlap) throws IllegalModificationException {
        if (!isEditingEnabled()) {
            throw new IllegalModificationException();
        }
        mOverlap = overlap;
        // No range check is made here. Regeneration keeps the existing completed fractions when
        // there are five and maps them onto the new path sizes.
        generatePaths(mPaths, mCameraBearings,
                mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    public float getSidelap() {
        return mSidelap;
    }

    /**
     * Try setting side-lap
     * and regenerate new path if OK
     * throw exception if editing is disabled
     */
    public void setSidelap(float sidelap) throws IllegalModificationException {
        if (!isEditingEnabled()) {
            throw new IllegalModificationException();
        }
        mSidelap = sidelap;
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    public float getCameraTilt() {
        return mCameraTilt;
    }

    public void setCameraTilt(float cameraTilt) throws IllegalModificationException {
        if (!isEditingEnabled()) {
            throw new IllegalModificationException();
        }
        mCameraTilt = cameraTilt;
        // Only the four tilted paths use this value.
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    public float getAltitude() {
        return mAltitude;
    }

    public void setAltitude(float altitude)
            throws IllegalModificationException,
            InvalidMissionPropertyException {
        if (!isEditingEnabled()) {
            throw new IllegalModificationException();
        }

        // Checked after the editing flag, so a locked mission reports IllegalModificationException
        // even for an altitude below 10.
        if (altitude < 10) {
            throw new InvalidMissionPropertyException("Invalid Altitude");
        }
        mAltitude = altitude;
        generatePaths(mPaths, mCameraBearings, mAltitudeList, mPathPercentages, mNumOfFinishedWayPoints);
    }

    /**
     * Ground distance per pixel: the diagonal footprint, 2·altitude·tan(fovDiagonal/2), over the
     * image diagonal in pixels. For altitude 100, fovDiagonal 94 and a 4000×3000 image this is
     * 214.45 / 5000 ≈ 0.0429.
     */
    private float getGSD() {

        double diagonal = Math.sqrt(
                mCameraParam.imageWidth * mCameraParam.imageWidth
                + mCameraParam.imageHeight * mCameraParam.imageHeight);

        return (float) (
                mAltitude * Math.tan(mCameraParam.fovDiagonal * 0.5 * Math.PI / 180.0) * 2.0
                        / (float) diagonal);
    }

    /**
     * Width footprint times the non-repeated share; with the numbers above and overlap 0.85, 4000
     * × 0.0429 × 0.15 ≈ 25.7, and getStepHeight gives 3000 × 0.0429 × 0.15 ≈ 19.3.
     */
    public float getStepWidth() {
        return (1.0f - mOverlap) * mCameraParam.imageWidth * getGSD();
    }

    public float getStepHeight() {
        return (1.0f - mSidelap) * mCameraParam.imageHeight * getGSD();
    }

    @NonNull
    public RegionData getRegion() {
        return mRegion;
    }

    public void setRegion(@NonNull RectangularRegionData region)
            throws InvalidMissionPropertyException, IllegalModificationException {
        if (!isEditingEnabled()) {
            throw new IllegalModificationException();
        }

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
     * Returns the internal list itself, so changes made through it skip the editing check and
     * validate.
     */
    @NonNull
    public List<List<LatLng>> getPaths() {
        return mPaths;
    }

    /**
     * Rounds the finished count down to even and adds one, so the next leg's start point is
     * included; with 4 finished this returns points 0 to 4, and with 0 only the first point.
     */
    @NonNull
    public List<LatLng> getFinishedPath(@IntRange(from = 0, to = 4) int pathId) {
        List<LatLng> originalPath = mPaths.get(pathId);
        int end = mNumOfFinishedWayPoints.get(pathId) / 2 * 2 + 1;
        return originalPath.subList(0, Math.min(end, originalPath.size()));
    }

    @NonNull
    public List<LatLng> getUnfinishedPath(@IntRange(from = 0, to = 4) int pathId) {
        List<LatLng> originalPath = mPaths.get(pathId);
        // Starts at the same even index that getFinishedPath ends on, so both halves share one
        // point and join when drawn; both results are subList views of the stored path.
        int start = Math.min(mNumOfFinishedWayPoints.get(pathId) / 2 * 2, originalPath.size());
        return originalPath.subList(start, originalPath.size());
    }

    /**
     * @return estimated flight time in second
     * return 0 if selected path is null/empty
     */
    public float estimateTime(@Nullable LatLng currentDroneLocation) {

        float estimatedTimeInSecond = 0;
        // Speeds and times are per second, matching the seconds this returns.
        float climbSpeed = 3, cruiseSpeed = 4, descentSpeed = 12;
        float homeToCruiseDst = 100;
        float landTime = 10;

        List<LatLng> path = getUnfinishedPath(mSelectedPathId);
        // A remaining path with fewer than two points has no leg to fly, so no time is counted.
        if (path.size() < 2) {
            LogUtil.LOGD(TAG, "Call updateMissionTimeText() when path is null/empty");
            return estimatedTimeInSecond;
        }

        double altitude = mAltitudeList.get(mSelectedPathId);

        estimatedTimeInSecond += landTime;
        // climbing up and coming down again, both at climb speed
        estimatedTimeInSecond += altitude / climbSpeed * 2;

        // A location within 10 of latitude 0, longitude 0 is handled like no location, so the
        // fixed allowance below is used.
        if (currentDroneLocation != null
                && Distance.between(
                    currentDroneLocation.latitude,
                    currentDroneLocation.longitude,
                    0.0, 0.0) > 10) {

            LatLng startPoint = path.get(0);
            LatLng endPoint = path.get(path.size() - 1);
            // Flying out to the first remaining waypoint is timed at cruise speed, and the return
            // from the last one to the drone's position at descent speed.
            estimatedTimeInSecond +=
                    GeoUtility.distance(currentDroneLocation, startPoint)
                            / cruiseSpeed
                    + GeoUtility.distance(currentDroneLocation, endPoint)
                            / descentSpeed;

        } else {

            // Fixed allowance: 100/4 + 100/12 ≈ 33.3 s; at altitude 60 the total before the legs
            // is 10 + 40 + 33.3 ≈ 83.3 s.
            estimatedTimeInSecond +=
                    homeToCruiseDst / cruiseSpeed
                    + homeToCruiseDst / descentSpeed;
        }

        // Starting lastPoint at the first point makes the first term zero; the loop then adds each
        // leg's length at cruise speed.
        LatLng lastPoint = path.get(0);
        for (LatLng currentPoint : path) {
            estimatedTimeInSecond += GeoUtility.distance(currentPoint, lastPoint) / cruiseSpeed;
            lastPoint = currentPoint;
        }

        return estimatedTimeInSecond;
    }

    public int getSelectedPathId() {
        return mSelectedPathId;
    }

    /**
     * Not range-checked here; estimateTime reads the path at this index.
     */
    public void setSelectedPathId(@IntRange(from = 0, to = 4) int selectedPathId) {
        mSelectedPathId = selectedPathId;
    }

    public int getStartedPathId() {
        return mStartedPathId;
    }

    public void setStartedPathId(@IntRange(from = 0, to = 4) int startedPathId) {
        mStartedPathId = startedPathId;
    }

    @NonNull
    public List<Integer> getNumOfFinishedWayPoints() {
        return mNumOfFinishedWayPoints;
    }

    /**
     * Rounds the count down to even, so 7 of a 20-point path becomes 6, stored as 6 with fraction
     * 0.3.
     */
    public void setNumOfFinishedWayPointsAt(int pathId, int numOfFinishedWayPoints) {
        int i = numOfFinishedWayPoints / 2 * 2;
        mNumOfFinishedWayPoints.set(pathId, Math.min(i, mPaths.get(pathId).size()));
        // The fraction uses the rounded count before the size cap, so counts past the end give
        // values above 1, which are then capped.
        double percentage = (double) i / mPaths.get(pathId).size();
        if (percentage > 1) percentage = 1;
        mPathPercentages.set(pathId, percentage);
    }

    @NonNull
    public List<Double> getPathPercentages() {
        return mPathPercentages;
    }

    /**
     * Mark a certain path as done until [percentage] of its waypoints,
     * rounds down the actual # of waypoints to the nearest even number.
     */
    public void setPathPercentageAt(int pathId, double percentage) {
        // cap the visual percentage by 1.0
        if (percentage > 1.0)
            percentage = 1.0;
        mPathPercentages.set(pathId, percentage);

        // the internal unit of waypoints is "number of waypoint"
        // we round the actual waypoints down to even here
        int pathSize = mPaths.get(pathId).size();
        // With 20 points and 0.37, floor(7.4) = 7, which rounds down to 6.
        int finishedPoints = (int) Math.floor((double)pathSize * percentage);
        finishedPoints = Math.min((finishedPoints / 2) * 2, pathSize);
        mNumOfFinishedWayPoints.set(pathId, finishedPoints);
    }

    public boolean isContinueOnSignalLost() {
        return mContinueOnSignalLost;
    }

    public void setContinueOnSignalLost(boolean continueOnSignalLost) {
        this.mContinueOnSignalLost = continueOnSignalLost;
    }

    /**
     * Every caller passes this object's own lists. Paths, bearings and altitudes are cleared and
     * rebuilt; fractions survive when there are already five.
     */
    private void generatePaths(List<List<LatLng>> mOutputPaths,
                               List<Double> mOutputCameraBearings,
                               List<Double> mOutputAltitudeList,
                               List<Double> mPathPercentages,
                               List<Integer> mOutputNumOfFinishedWayPoints) {

        LogUtil.LOGD(TAG, "generate new path");

        mOutputPaths.clear();
        mOutputCameraBearings.clear();
        mOutputAltitudeList.clear();

        for (int i = 0; i < 5; i++) {
            mOutputAltitudeList.add((double) mAltitude);
        }

        int startCornerId = 0;
        int anticlockwise = 1;
        // The zero terms drop out, so the first bearing is the region bearing moved into [0, 360);
        // the +360 and second modulo undo Java's negative remainders.
        double cameraBearing = (((
                mRegion.getBearingDeg()
                        - (0) * 90
                        + (0) * 45) % 360) + 360) % 360;

        mOutputCameraBearings.add(cameraBearing);

        // The first path starts at corner 0, with corner 1 as the sideways axis, corner -1 as the
        // forward axis and no tilt.
        List<LatLng> mCandidatePathOrtho = generatePath(
                mRegion.getVertexAt(startCornerId),
                mRegion.getVertexAt(startCornerId + anticlockwise),
                mRegion.getVertexAt(startCornerId - anticlockwise), 0);

        mOutputPaths.add(mCandidatePathOrtho);

        // Builds the four tilted paths; inside the loop, i indexes the path just built, whose end
        // decides the next start corner.
        for (int i = 0; i < 4; i++) {
            if (mLinkMethod == PathLinkMethod.NEAREST_TO_LAST_END) {
                // A path has two points per row, so its size mod 4 is 0 for an even row count and
                // 2 for an odd one; 7 rows give 14 points and case 2.
                switch (mOutputPaths.get(i).size() % 4) {
                    case 0://End at top edge

                        // Adding 3·anticlockwise equals subtracting anticlockwise mod 4, which
                        // gives the corner used as the forward axis end. From corner 0 with
                        // anticlockwise 1 this gives corner 3.
                        startCornerId = (((
                                anticlockwise * 3 + startCornerId) % 4) + 4) % 4;
                        //Get next corner anticlockwise(relative to old corner)
                        if (i != 2) {
                            anticlockwise = -anticlockwise;
                        }
                        break;
                    case 2://End at bot edge
                        // The opposite corner, where an odd row count ends; corner 1 becomes 3.
                        startCornerId = (((
                                startCornerId + 2) % 4) + 4) % 4;//Just go opposite
                        if (i == 2) {
                            anticlockwise = -anticlockwise;
                        }
                        break;
                }
            } else if (mLinkMethod == PathLinkMethod.ALWAYS_DIAGONAL) {
                // From corner 0 this gives starts 2, 0, 2, 0, with direction flipped for the last
                // two paths.
                startCornerId = (((
                        startCornerId + 2) % 4) + 4) % 4;//Just go opposite
                if (i == 2) {
                    anticlockwise = -anticlockwise;
                }
            }

            // (1 - anticlockwise)·45 is 0 or 90. With region bearing 30, corner 2 and
            // anticlockwise -1, the bearing is 30 - 180 + 90 = -60, normalised to 300.
            cameraBearing = (((
                    mRegion.getBearingDeg()
                            - (startCornerId) * 90
                            + (1 - anticlockwise) * 45) % 360) + 360) % 360;

            mOutputCameraBearings.add(cameraBearing);

            List<LatLng> path = generatePath(
                    mRegion.getVertexAt(startCornerId),
                    mRegion.getVertexAt(startCornerId + anticlockwise),
                    mRegion.getVertexAt(startCornerId - anticlockwise),
                    getCameraTilt());
            mOutputPaths.add(path);
        }

        int numOfPaths = mOutputPaths.size();

        // reset the path percentages if their count does not match the paths
        if (mPathPercentages.size() != numOfPaths) {
            mPathPercentages.clear();
            for (int i = 0; i < numOfPaths; i++)
                mPathPercentages.add(0.0);
        }

        // initialize the number of finished waypoints
        mOutputNumOfFinishedWayPoints.clear();
        // Counts are re-derived from the kept fractions: 0.5 of a 14-point path gives 7, which
        // rounds down to 6.
        for (int i = 0; i < numOfPaths; i++) {
            int pathSize = mOutputPaths.get(i).size();
            int finishedPoints = (int) Math.floor((double)pathSize * mPathPercentages.get(i));
            mOutputNumOfFinishedWayPoints.add(i, Math.min((finishedPoints / 2) * 2, pathSize));
        }
    }

    /**
     * Projects the two neighbouring corners onto a plane built on the start corner, so they act as
     * axis vectors from it. It plans the sweep there and converts each planar point back to
     * latitude and longitude.
     */
    private List<LatLng> generatePath(GeoCoordinate2D startPosition,
                                      GeoCoordinate2D axisSideways, GeoCoordinate2D axisForward,
                                      double cameraTilt) {

        EquirectangularProjection projection = new EquirectangularProjection(startPosition);

        EquirectangularPoint axisSidewaysPoint = projection.fromGeo(axisSideways);
        EquirectangularPoint axisForwardPoint = projection.fromGeo(axisForward);

        List<EquirectangularPoint> pathPoints =
                generatePath(axisSidewaysPoint, axisForwardPoint, cameraTilt);

        List<LatLng> dstPath = new ArrayList<>();
        for (EquirectangularPoint point : pathPoints) {
            dstPath.add(GeoUtility.getLatLng(projection.fromMap(point)));
        }

        return dstPath;
    }

    // it is safe to assume sidelaps are perpendicular to overlaps
    private List<EquirectangularPoint> generatePath(EquirectangularPoint axisSideways,
                                                    EquirectangularPoint axisForward,
                                                    double cameraTilt) {

        float stepSideways = getStepWidth();
        float stepForward = getStepHeight();
        float padding = 1.5f;
        // Forward distance seen by a tilted camera, altitude·tan(tilt); 100 at 40 degrees gives
        // about 83.9, and 0 for the untilted path.
        float offsetOblique = (float) (mAltitude * Math.tan(Math.PI * cameraTilt / 180.0));

        // Keeps a 1.5 inset from each edge on both axes.
        float lengthSideways = (float) axisSideways.length() - 2 * padding;
        float lengthForward = (float) axisForward.length() - 2 * padding;

        // At least two gaps per axis, so each path has at least three rows.
        int numSideways = (int) Math.max(Math.ceil(lengthSideways / stepSideways), 2);
        int numForward = (int) Math.max(Math.ceil(lengthForward / stepForward), 2);

        // Shrinks each step so the gaps divide the padded length evenly. A 97 forward length at
        // step 19.3 gives ceil(5.03) = 6 gaps of about 16.17.
        stepSideways = (float) lengthSideways / (float) numSideways;
        stepForward = (float) lengthForward / (float) numForward;

        EquirectangularPoint dirSideways = new EquirectangularPoint(axisSideways).normalize();
        EquirectangularPoint dirForward = new EquirectangularPoint(axisForward).normalize();

        // numSideways times the recomputed step equals lengthSideways, so every row spans the full
        // padded width.
        EquirectangularPoint dispSideways = new EquirectangularPoint(dirSideways)
                .scale(numSideways * stepSideways);

        EquirectangularPoint dispForward = new EquirectangularPoint(dirForward)
                .scale(stepForward);

        EquirectangularPoint currentPoint = new EquirectangularPoint(0, 0);

        // Moves the start back along the forward axis by the tilt offset, then in by the padding
        // on both axes.
        currentPoint.translate(EquirectangularPoint.mul(dirForward, -offsetOblique));
        currentPoint.translate(EquirectangularPoint.mul(dirSideways, padding));
        currentPoint.translate(EquirectangularPoint.mul(dirForward, padding));

        List<EquirectangularPoint> dstPath = new ArrayList<>();
        // Makes numForward + 1 rows of two points, each row sweeping opposite to the last, so the
        // path has 2·(numForward + 1) points.
        for (int i = 0; i < numForward + 1; i++) {
            dstPath.add(new EquirectangularPoint(currentPoint));
            currentPoint.translate(dispSideways);
            dstPath.add(new EquirectangularPoint(currentPoint));
            currentPoint.translate(dispForward);
            dispSideways.scale(-1.0);
        }

        return dstPath;
    }
}
