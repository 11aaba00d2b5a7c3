/*
 * Keeps the latest telemetry of a DJI aircraft behind the DroneStatus interface. Package-private
 * setters store scalar readings and raw DJI SDK state objects, and the getters hand them back.
 * getStatusLogHeader and getStatusLog together produce a CSV log: one fixed header row, then one
 * data row per call, with columns in the same order. Each state section writes blank cells when
 * its object is null, which keeps the column count fixed. Every location passed to
 * setDroneLocationCurrent is also appended to a route list, returned as a copy. Route, camera
 * model and SDK state methods synchronize on the instance, while the plain scalar setters and
 * getters do not.
 */
package com.valvalia.altizure.dji;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.valvalia.altizure.drone.DroneStatus;
import com.valvalia.altizure.mission.BuiltinCameraModel;
import com.valvalia.maputility.coordinate.Distance;
import com.google.android.gms.maps.model.LatLng;

import dji.common.battery.AggregationState;
import dji.common.battery.BatteryState;
import dji.common.camera.SDCardState;
import dji.common.camera.SystemState;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.GoHomeAssessment;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.flightcontroller.imu.IMUState;
import dji.common.gimbal.GimbalState;
import dji.common.mission.waypoint.WaypointExecutionProgress;

import java.util.Arrays;
import java.util.LinkedList;

public class DJIDroneStatus implements DroneStatus {
    static final float DEFAULT_CAPTURE_INTERVAL = 2f;

    /* General Status */
    private int mPowerRemaining = -1;
    /**
     * Power and voltage start at -1, and the getters return that until the matching setter is
     * first called. Satellite count, yaw, altitude and speed start at 0 instead.
     */
    private float mBatteryVoltage = -1;
    private boolean mIsFlying = false;
    private int mSatelliteCount = 0;
    /**
     * Holds only the most recent fix. The full history is kept in mDroneFlightRoute, which gains
     * one entry per setDroneLocationCurrent call.
     */
    @Nullable private LatLng mDroneLocationCurrent = null; // current location of drone
    // store the latest flight route in a linkedList, convenient for adding more recent data
    private LinkedList<LatLng> mDroneFlightRoute = new LinkedList<>();
    private double mDroneYaw = 0.0;
    private float mDroneAltitude = 0;
    private float mDroneSpeed = 0;

    /* Mission Status */
    private int mFirstWpId = 0;
    /**
     * Starts at -1, while mFirstWpId starts at 0. Both are changed only through their
     * package-private setters and are returned exactly as stored.
     */
    private int mCurrentWpId = -1;

    private boolean mIsHomePointSet = false;
    /**
     * Home coordinates default to 0.0, 0.0. getIsHomePointSet rejects that pair through
     * isLocationLegal, so setting the flag to true before real coordinates arrive still reports no
     * home point.
     */
    private double mHomeLocationLatitude = 0.0;
    private double mHomeLocationLongitude = 0.0;
    private boolean mIsGoingHome = false;

    // builtin camera parameters
    @Nullable private BuiltinCameraModel mCameraModelStatus = null;
    private boolean mCaptureStarted = false; // true when capture is started

    // current DJI sdk states for logging
    @Nullable private FlightControllerState mFCCurrentState;
    @Nullable private WaypointExecutionProgress mWayPointMissionProgressStatus;
    @Nullable private GimbalState mGimbalState;
    /**
     * One record per battery index, holding the latest state and the time it was stored.
     * SparseArray keeps keys in ascending order, which fixes the order of battery values within
     * each log cell.
     */
    @NonNull private SparseArray<StatusUpdateRecord<BatteryState>> mBatteryStatus = new SparseArray<>();
    /**
     * Built with the no-argument constructor, so its timestamp stays 0 and its status null until
     * setBatteryAggregationState is first called.
     */
    @NonNull private StatusUpdateRecord<AggregationState> mBatteryAggregationStatus = new StatusUpdateRecord<>();
    @Nullable private SystemState mCameraSystemState;
    @Nullable private SDCardState mCameraSDCardState;
    @Nullable private IMUState mIMUState;

    @Override
    public int getPowerRemaining() {
        return mPowerRemaining;
    }

    void setPowerRemaining(int powerRemaining) {
                mPowerRemaining = powerRemaining;
    }

    @Override
    public float getBatteryVoltage() {
        return mBatteryVoltage;
    }

    void setBatteryVoltage(float batteryVoltage) {
                mBatteryVoltage = batteryVoltage;
    }

    void setIsFlying(boolean isFlying) {
                mIsFlying = isFlying;
    }

    @Override
    public int getSatelliteCount() {
        return mSatelliteCount;
    }

    void setSatelliteCount(int satelliteCount) {
                mSatelliteCount = satelliteCount;
    }

    @Override
    @Nullable
    public LatLng getDroneLocationCurrent() {
        return mDroneLocationCurrent;
    }

    /**
     * Synchronized together with getDroneFlightRoute, so a copy is never taken while an element is
     * being appended. Every call appends, including a null location or a repeat of the last one.
     * The route therefore grows by one entry per call, and nothing in this class removes entries.
     */
    synchronized void setDroneLocationCurrent(@Nullable LatLng droneLocationCurrent) {
                mDroneLocationCurrent = droneLocationCurrent;
                mDroneFlightRoute.addLast(droneLocationCurrent);
    }

    @Override
    synchronized public LinkedList<LatLng> getDroneFlightRoute() {
        // Returns a fresh copy, so callers can iterate or change it without affecting, or racing
        // with, later appends to the internal list.
        return new LinkedList<>(mDroneFlightRoute);
    }

    @Override
    public double getDroneYaw() {
        return mDroneYaw;
    }

    void setDroneYaw(double droneYaw) {
                mDroneYaw = droneYaw;
    }

    @Override
    public float getDroneAltitude() {
        return mDroneAltitude;
    }

    void setDroneAltitude(float droneAltitude) {
                mDroneAltitude = droneAltitude;
    }

    @Override
    public float getDroneSpeed() {
        return mDroneSpeed;
    }

    void setDroneSpeed(float droneSpeed) {
                mDroneSpeed = droneSpeed;
    }

    @Override
    public int getFirstWpId() {
        return mFirstWpId;
    }

    void setFirstWpId(int firstWpId) {
        mFirstWpId = firstWpId;
    }

    @Override
    public int getCurrentWpId() {
        return mCurrentWpId;
    }

    void setCurrentWpId(int currentWpId) {
                mCurrentWpId = currentWpId;
    }

    boolean getIsHomePointSet() {
        // True only when the flag is set and the stored coordinates pass isLocationLegal. Example:
        // flag true with the default 0.0, 0.0 gives false, since the distance from (0, 0) to
        // itself is 0, not above 10.
        return (mIsHomePointSet && isLocationLegal(getHomeLocationLatitude(), getHomeLocationLongitude()));
    }

    void setIsHomePointSet(boolean isHomePointSet) {
        mIsHomePointSet = isHomePointSet;
    }

    private double getHomeLocationLatitude() {
        return mHomeLocationLatitude;
    }

    void setHomeLocationLatitude(double homeLocationLatitude) {
        mHomeLocationLatitude = homeLocationLatitude;
    }

    private double getHomeLocationLongitude() {
        return mHomeLocationLongitude;
    }

    void setHomeLocationLongitude(double homeLocationLongitude) {
        mHomeLocationLongitude = homeLocationLongitude;
    }

    boolean getIsGoingHome() {
        return mIsGoingHome;
    }

    void setIsGoingHome(boolean isGoingHome) {
        mIsGoingHome = isGoingHome;
    }

    @Override
    @Nullable
    synchronized public BuiltinCameraModel getCameraModel() {
        return mCameraModelStatus;
    }

    @Override
    synchronized public void setCameraModel(@Nullable final BuiltinCameraModel camera) {
                // Guarded by the instance lock like getCameraModel, so a reader sees either the
                // old or the new model reference.
                mCameraModelStatus = camera;
    }

    @Override
    public boolean getIsCaptureStarted() {
        return mCaptureStarted;
    }

    void setCaptureStarted(boolean captureStarted) {
                mCaptureStarted = captureStarted;
    }

    synchronized void setFCCurrentState(@Nullable FlightControllerState FCCurrentState) {
        mFCCurrentState = FCCurrentState;
    }

    synchronized void setWayPointMissionProgressStatus(@Nullable WaypointExecutionProgress wayPointMissionProgressStatus) {
        mWayPointMissionProgressStatus = wayPointMissionProgressStatus;
    }

    synchronized void setGimbalState(@Nullable GimbalState gimbalState) {
        mGimbalState = gimbalState;
    }

    @NonNull
    synchronized SparseArray<StatusUpdateRecord<BatteryState>> getBatteryStatus() {
        // Returns the internal SparseArray itself rather than a copy. The lock covers only this
        // return, so whatever the caller does with the array afterwards happens outside the lock
        // that setBatteryState and getStatusLog hold.
        return mBatteryStatus;
    }

    /**
     * @param index battery index
     * @param batteryState battery status callback object
     */
    synchronized void setBatteryState(int index, @Nullable BatteryState batteryState) {
        // The first state for an index creates a record stamped with the current time. Later
        // states reuse that record, replacing the state and refreshing the stamp. A null state
        // still creates or updates a record, and getStatusLog skips it when building battery
        // cells.
        if (mBatteryStatus.get(index) == null) {
            mBatteryStatus.put(index, new StatusUpdateRecord<>(batteryState));
        } else {
            mBatteryStatus.get(index).setStatus(batteryState);
        }
    }

    @NonNull
    synchronized StatusUpdateRecord<AggregationState> getBatteryAggregationStatus() {
        // Returns the shared record, not a copy. Its getLastTimeUpdated is 0 if no aggregation
        // state was ever set.
        return mBatteryAggregationStatus;
    }

    synchronized void setBatteryAggregationState(@Nullable AggregationState batteryAggregationState) {
        // Updates the existing record in place and refreshes its timestamp, so a reference
        // obtained earlier from getBatteryAggregationStatus sees the new state.
        mBatteryAggregationStatus.setStatus(batteryAggregationState);
    }

    synchronized void setCameraSystemState(@Nullable SystemState cameraSystemState) {
        mCameraSystemState = cameraSystemState;
    }

    synchronized void setCameraSDCardState(@Nullable SDCardState cameraSDCardState) {
        mCameraSDCardState = cameraSDCardState;
    }

    synchronized void setIMUState(@Nullable IMUState imuState) {
        mIMUState = imuState;
    }

    private final static String comma = ",";

    @Override
    @NonNull
    synchronized public String getStatusLogHeader() {
        // Ninety column names in seven groups: 39 flight controller, 6 IMU, 8 battery, 11 gimbal,
        // 10 camera, 13 SD card and 3 waypoint. These match, in order, the cells getStatusLog
        // writes.
        final String[] headers = new String[] {
                "FC_Motor_On", "FC_Aircraft_Head", "FC_Latitude", "FC_Longitude", "FC_Altitude",
                "FC_Pitch", "FC_Roll", "FC_Yaw", "FC_Flight_Mode", "FC_Fly_Time",
                "FC_GoHome_Height", "FC_GoHome_Status", "FC_GPS_Signal_Status", "FC_Home_Latitude", "FC_Home_Longitude", "FC_Home_Altitude",
                "FC_Orientation_Mode", "FC_Satellite_Count", "FC_Battery_Needed_To_Go_Home", "FC_Max_Radius_Can_Fly_And_Go_Home",
                "FC_Remaining_Flight_Time", "FC_Time_Needed_To_Go_Home", "FC_Time_Needed_To_Land", "FC_Is_Aircraft_Should_Go_Home",
                "FC_Ultrasonic_Height", "FC_Velocity_X", "FC_Velocity_Y", "FC_Velocity_Z", "FC_Is_Failsafe",
                "FC_Is_Flying", "FC_Is_Going_Home", "FC_Is_Home_Point_Set", "FC_Is_IMU_Preheating", "FC_Multi_Mode_On",
                "FC_Is_Reach_Limited_Height", "FC_Is_Reach_Limited_Radius", "FC_Is_Ultrasonic_Used", "FC_Ultrasonic_Error", "FC_Is_Vision_Sensor_Used",
                "IMU_Accelerator_State", "IMU_Calibration_Progress", "IMU_Calibration_Status", "IMU_Gyroscope_State", "IMU_Id",
                "IMU_Is_Connected",
                "Battery_Energy_Remaining", "Battery_Temperature", "Battery_Current", "Battery_Energy", "Battery_Voltage",
                "Battery_Full_Charge_Energy", "Battery_Lifetime_Remaining", "Battery_Number_Of_Discharge",
                "Gimbal_Pitch", "Gimbal_Roll", "Gimbal_Yaw", "Gimbal_Roll_Fine_Tune", "Gimbal_Work_Mode",
                "Gimbal_Is_Attitude_Reset", "Gimbal_Is_Calibrating", "Gimbal_Is_Calibrating_Success", "Gimbal_Is_Pitch_At_Stop", "Gimbal_Is_Roll_At_Stop", "Gimbal_Is_Yaw_At_Stop",
                "Cam_Mode", "Cam_Video_Recording_Time", "Cam_Is_Error", "Cam_Is_Overheated", "Cam_Is_Recording",
                "Cam_Is_Shooting_Burst", "Cam_Is_Shooting_Interval", "Cam_Is_Shooting_Single", "Cam_Is_Shooting_Single_RAW", "Cam_Is_Storing",
                "SD_Avail_Capture_Count", "SD_Avail_Recording_Time", "SD_Remaining_Space_MB", "SD_Total_Space_MB", "SD_Has_Error",
                "SD_Is_Formatted", "SD_Is_Formatting", "SD_Is_Full", "SD_Is_Initializing", "SD_Is_Inserted",
                "SD_Is_Invalid_Format", "SD_Is_ReadOnly", "SD_Is_Verified", "WP_Exec_State", "WP_Target_WP_Index", "WP_Is_WP_Reached"
        };

        final StringBuilder headerBuilder = new StringBuilder();
        for (String header : headers) {
            headerBuilder.append(header).append(comma);
        }
        // Every name, including the last, is followed by a comma. The header therefore ends in a
        // trailing comma before the CRLF line ending, just as each getStatusLog row does.
        headerBuilder.append("\r\n");
        return headerBuilder.toString();
    }

    @Override
    @NonNull
    synchronized public String getStatusLog() {
        // Builds one CSV row covering all 90 header columns. When its state object is present,
        // each section writes its values, each followed by a comma. When the object is null, the
        // section writes as many bare commas as it has columns, so later sections stay aligned
        // with the header.
        final StringBuilder statusBuilder = new StringBuilder();

        /* NOTE: MUST be in same order as #getStatusLogHeader */
        // add flight controller states
        if (mFCCurrentState != null) {
            final StringBuilder fcStatusBuilder = new StringBuilder();
            // Values go through StringBuilder.append, so booleans appear as true or false and
            // enums as their toString text.
            fcStatusBuilder.append(mFCCurrentState.areMotorsOn()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getAircraftHeadDirection()).append(comma);
            final LocationCoordinate3D location = mFCCurrentState.getAircraftLocation();
            if (location != null) {
                fcStatusBuilder.append(location.getLatitude()).append(comma);
                fcStatusBuilder.append(location.getLongitude()).append(comma);
                fcStatusBuilder.append(location.getAltitude()).append(comma);
            } else {
                // Three empty cells stand in for latitude, longitude and altitude, so the
                // remaining flight controller columns keep their positions.
                fcStatusBuilder.append(comma).append(comma).append(comma);
            }
            final Attitude attitude = mFCCurrentState.getAttitude();
            if (attitude != null) {
                fcStatusBuilder.append(attitude.pitch).append(comma);
                fcStatusBuilder.append(attitude.roll).append(comma);
                fcStatusBuilder.append(attitude.yaw).append(comma);
            } else {
                fcStatusBuilder.append(comma).append(comma).append(comma);
            }
            fcStatusBuilder.append(mFCCurrentState.getFlightModeString()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getFlightTimeInSeconds()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getGoHomeHeight()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getGoHomeExecutionState()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getGPSSignalLevel()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getHomeLocation().getLatitude()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getHomeLocation().getLongitude()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getHomePointAltitude()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getOrientationMode()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getSatelliteCount()).append(comma);
            final GoHomeAssessment goHomeAssessment = mFCCurrentState.getGoHomeAssessment();
            // These six go-home assessment values fill the columns from
            // FC_Battery_Needed_To_Go_Home through FC_Is_Aircraft_Should_Go_Home.
            fcStatusBuilder.append(goHomeAssessment.getBatteryPercentageNeededToGoHome()).append(comma);
            fcStatusBuilder.append(goHomeAssessment.getMaxRadiusAircraftCanFlyAndGoHome()).append(comma);
            fcStatusBuilder.append(goHomeAssessment.getRemainingFlightTime()).append(comma);
            fcStatusBuilder.append(goHomeAssessment.getTimeNeededToGoHome()).append(comma);
            fcStatusBuilder.append(goHomeAssessment.getTimeNeededToLandFromCurrentHeight()).append(comma);
            fcStatusBuilder.append(goHomeAssessment.isAircraftRequestingToGoHome()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getUltrasonicHeightInMeters()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getVelocityX()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getVelocityY()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.getVelocityZ()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.isFailsafeEnabled()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.isFlying()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.isGoingHome()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.isHomeLocationSet()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.isIMUPreheating()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.isMultipleModeOpen()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.hasReachedMaxFlightHeight()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.hasReachedMaxFlightRadius()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.isUltrasonicBeingUsed()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.doesUltrasonicHaveError()).append(comma);
            fcStatusBuilder.append(mFCCurrentState.isVisionPositioningSensorBeingUsed()).append(comma);
            statusBuilder.append(fcStatusBuilder.toString());
        } else {
            // 39 matches both the number of FC_ headers and the number of cells written in the
            // branch above.
            for (int i = 0; i < 39; i++) {
                statusBuilder.append(comma);
            }
        }

        // add IMU status
        if (mIMUState != null) {
            final StringBuilder imuStatusBuilder = new StringBuilder();
            imuStatusBuilder.append(mIMUState.getAccelerometerState()).append(comma);
            imuStatusBuilder.append(mIMUState.getCalibrationProgress()).append(comma);
            imuStatusBuilder.append(mIMUState.getCalibrationState()).append(comma);
            imuStatusBuilder.append(mIMUState.getGyroscopeState()).append(comma);
            // The column headed IMU_Id receives the string form of each sub-IMU state, each
            // preceded by a space, followed by one comma. Without sub-states the cell is empty, so
            // both paths write exactly one cell.
            if (mIMUState.getSubIMUState() != null) {
                for (IMUState childState : mIMUState.getSubIMUState()) {
                    imuStatusBuilder.append(" ").append(childState);
                }
                imuStatusBuilder.append(comma);
            } else {
                imuStatusBuilder.append(comma);
            }
            imuStatusBuilder.append(mIMUState.isConnected()).append(comma);
            statusBuilder.append(imuStatusBuilder.toString());
        } else {
            // 6 equals the IMU header count.
            for (int i = 0; i < 6; i++) {
                statusBuilder.append(comma);
            }
        }

        // add battery status
        if (mBatteryStatus.size() > 0) {
            // One cell per battery field, with every battery's value appended to the same cell and
            // separated by spaces. The array is filled with empty strings first because += on an
            // unfilled element would start the cell with the text null.
            String[] batteryStatus = new String[8];
            Arrays.fill(batteryStatus, "");
            for (int i = 0; i < mBatteryStatus.size(); i++) {
                final BatteryState batteryState = mBatteryStatus.valueAt(i).getStatus();
                if (batteryState != null) {
                    // Example: batteries at indices 0 and 1 reporting 80 and 75 percent give the
                    // cell text " 80 75". A battery whose record holds null adds nothing, so the
                    // cells get shorter but the column count is unchanged.
                    batteryStatus[0] += " " + batteryState.getChargeRemainingInPercent();
                    batteryStatus[1] += " " + batteryState.getTemperature();
                    batteryStatus[2] += " " + batteryState.getCurrent();
                    batteryStatus[3] += " " + batteryState.getChargeRemaining();
                    batteryStatus[4] += " " + batteryState.getVoltage();
                    batteryStatus[5] += " " + batteryState.getFullChargeCapacity();
                    batteryStatus[6] += " " + batteryState.getLifetimeRemaining();
                    batteryStatus[7] += " " + batteryState.getNumberOfDischarges();
                }
            }
            final StringBuilder batteryStatusBuilder = new StringBuilder();
            for (String batteryStatusStr : batteryStatus)
                batteryStatusBuilder.append(batteryStatusStr).append(comma);
            statusBuilder.append(batteryStatusBuilder.toString());
        } else {
            // Writes 8 blank cells when no battery record exists. A non-empty array whose states
            // are all null writes 8 empty strings instead, which produces the same output.
            for (int i = 0; i < 8; i++) {
                statusBuilder.append(comma);
            }
        }

        // add gimbal states
        if (mGimbalState != null) {
            final StringBuilder gimbalStatusBuilder = new StringBuilder();
            final dji.common.gimbal.Attitude attitude = mGimbalState.getAttitudeInDegrees();
            if (attitude != null) {
                gimbalStatusBuilder.append(attitude.getPitch()).append(comma);
                gimbalStatusBuilder.append(attitude.getRoll()).append(comma);
                gimbalStatusBuilder.append(attitude.getYaw()).append(comma);
            } else {
                // Blank pitch, roll and yaw cells keep the remaining 8 gimbal columns in place.
                gimbalStatusBuilder.append(comma).append(comma).append(comma);
            }
            gimbalStatusBuilder.append(mGimbalState.getRollFineTuneInDegrees()).append(comma);
            gimbalStatusBuilder.append(mGimbalState.getMode()).append(comma);
            gimbalStatusBuilder.append(mGimbalState.isAttitudeReset()).append(comma);
            gimbalStatusBuilder.append(mGimbalState.isCalibrating()).append(comma);
            gimbalStatusBuilder.append(mGimbalState.isCalibrationSuccessful()).append(comma);
            gimbalStatusBuilder.append(mGimbalState.isPitchAtStop()).append(comma);
            gimbalStatusBuilder.append(mGimbalState.isRollAtStop()).append(comma);
            gimbalStatusBuilder.append(mGimbalState.isYawAtStop()).append(comma);
            statusBuilder.append(gimbalStatusBuilder.toString());
        } else {
            // 11 equals the gimbal header count: three attitude values, roll fine-tune, mode and
            // six flags.
            for (int i = 0; i < 11; i++) {
                statusBuilder.append(comma);
            }
        }

        // add camera states
        if (mCameraSystemState != null) {
            final StringBuilder cameraSystemStatusBuilder = new StringBuilder();
            cameraSystemStatusBuilder.append(mCameraSystemState.getMode()).append(comma);
            cameraSystemStatusBuilder.append(mCameraSystemState.getCurrentVideoRecordingTimeInSeconds()).append(comma);
            cameraSystemStatusBuilder.append(mCameraSystemState.hasError()).append(comma);
            cameraSystemStatusBuilder.append(mCameraSystemState.isOverheating()).append(comma);
            cameraSystemStatusBuilder.append(mCameraSystemState.isRecording()).append(comma);
            cameraSystemStatusBuilder.append(mCameraSystemState.isShootingBurstPhoto()).append(comma);
            cameraSystemStatusBuilder.append(mCameraSystemState.isShootingIntervalPhoto()).append(comma);
            cameraSystemStatusBuilder.append(mCameraSystemState.isShootingSinglePhoto()).append(comma);
            cameraSystemStatusBuilder.append(mCameraSystemState.isShootingSinglePhotoInRAWFormat()).append(comma);
            cameraSystemStatusBuilder.append(mCameraSystemState.isStoringPhoto()).append(comma);
            statusBuilder.append(cameraSystemStatusBuilder.toString());
        } else {
            // 10 equals the camera header count, matching the ten values written above.
            for (int i = 0; i < 10; i++) {
                statusBuilder.append(comma);
            }
        }

        // add camera SD card states
        if (mCameraSDCardState != null) {
            final StringBuilder cameraSDCardStatusBuilder = new StringBuilder();
            cameraSDCardStatusBuilder.append(mCameraSDCardState.getAvailableCaptureCount()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.getAvailableRecordingTimeInSeconds()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.getRemainingSpaceInMB()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.getTotalSpaceInMB()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.hasError()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.isFormatted()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.isFormatting()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.isFull()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.isInitializing()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.isInserted()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.isInvalidFormat()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.isReadOnly()).append(comma);
            cameraSDCardStatusBuilder.append(mCameraSDCardState.isVerified()).append(comma);
            statusBuilder.append(cameraSDCardStatusBuilder.toString());
        } else {
            // 13 matches the SD_ header columns written in the branch above.
            for (int i = 0; i < 13; i++) {
                statusBuilder.append(comma);
            }
        }

        // add way point mission states
        if (mWayPointMissionProgressStatus != null) {
            final StringBuilder wayPointMissionProgressStatusBuilder = new StringBuilder();
            // These progress values are read as public fields rather than getters, and they fill
            // the last three columns of the row.
            wayPointMissionProgressStatusBuilder.append(mWayPointMissionProgressStatus.executeState).append(comma);
            wayPointMissionProgressStatusBuilder.append(mWayPointMissionProgressStatus.targetWaypointIndex).append(comma);
            wayPointMissionProgressStatusBuilder.append(mWayPointMissionProgressStatus.isWaypointReached).append(comma);
            statusBuilder.append(wayPointMissionProgressStatusBuilder.toString());
        } else {
            for (int i = 0; i < 3; i++) {
                statusBuilder.append(comma);
            }
        }

        // finalize
        statusBuilder.append("\r\n");
        // The row ends with CRLF like the header, so the header and successive rows can be
        // concatenated directly into one CSV text.
        return statusBuilder.toString();
    }

    /**
     * Generic status update record object
     * @param <Status> the status class type
     **/
    static class StatusUpdateRecord<Status> {
        /**
         * Pairs a status value with the wall-clock millisecond time it was stored. A timestamp of
         * 0 means the no-argument constructor made the record and setStatus was never called. The
         * one-argument constructor and setStatus both stamp the time even when the status is null.
         */
        @Nullable private Status mStatus;
        private long mLastTimeUpdated;

        StatusUpdateRecord() {
            mStatus = null;
            mLastTimeUpdated = 0;
        }

        StatusUpdateRecord(@Nullable Status status) {
            mStatus = status;
            mLastTimeUpdated = System.currentTimeMillis();
        }

        long getLastTimeUpdated() {
            return mLastTimeUpdated;
        }

        @Nullable
        Status getStatus() {
            return mStatus;
        }

        void setStatus(@Nullable Status status) {
            mStatus = status;
            mLastTimeUpdated = System.currentTimeMillis();
        }
    }

    static boolean isLocationLegal(@Nullable LatLng location) {
        // A null location returns false before the coordinate check, so callers can pass a
        // possibly missing fix directly.
        return (location != null && isLocationLegal(location.latitude, location.longitude));
    }

    static boolean isLocationLegal(double lat, double lng) {
        // Bounds are strict, so a latitude of exactly ±90 or a longitude of exactly ±180 fails.
        // The point must also lie more than 10, in Distance.between's units, from both (0, 0) and
        // (-1, -1). For example, (0, 0) and (-1.00001, -1) fail, while (22.3, 114.2) passes.
        return (lat > -90 && lat < 90 && lng > -180 && lng < 180
                && Distance.between(lat, lng, 0, 0) > 10
                && Distance.between(lat, lng, -1, -1) > 10);
    }

}
