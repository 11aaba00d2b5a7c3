/*
 * Keeps the latest telemetry for one DJI aircraft and turns it into CSV log rows. Simple values
 * such as power, position, yaw, altitude, waypoint ids, home point and capture flag are set
 * through package-private setters and read through DroneStatus getters. Raw SDK state objects are
 * stored only so getStatusLog can flatten them into one row whose 88 columns follow
 * getStatusLogHeader in order. When an object is absent, the row gets the same number of empty
 * fields so later columns stay aligned. Only some members lock on the instance: the location/route
 * pair, the stored SDK objects, the camera model and both log methods.
 */
package com.valvalia.dronecapture.library.dji;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvalia.dronecapture.library.drone.DroneStatus;
import com.valvalia.dronecapture.library.mission.BuiltinCameraModel;
import com.valvalia.maputility.coordinate.Distance;
import com.google.android.gms.maps.model.LatLng;

import dji.common.battery.AggregationState;
import dji.common.battery.BatteryState;
import dji.common.camera.StorageState;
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
	
	static final float DEFAULT_CAPTURE_INTERVAL = 2.0f;

	
	private static final String comma = ",";

	/**
	 * Power related
	 */
	private int mPowerRemaining = -1;
    /**
     * Both power values stay at -1 until their setters are first called.
     */
    private float mBatteryVoltage = -1.0f;
	
	/**
	 * Flight related
	 */
	// Raw drone position and spatial parameters
	private boolean mIsFlying = false;
	/**
	 * The scalar fields from here down are read and written without locking, unlike the route and
	 * SDK-state fields.
	 */
	private int mSatelliteCount = 0;
	@Nullable
	private LatLng mDroneLocationCurrent = null;
	/**
	 * Every setDroneLocationCurrent call appends one entry here, and nothing in this class removes
	 * entries. Access is guarded by the instance lock.
	 */
	private LinkedList<LatLng> mDroneFlightRoute = new LinkedList<>();
	private double mDroneYaw = 0;
	private float mDroneAltitude = 0f;
	private float mDroneSpeed = 0;

	// WP status
	private int mFirstWpId = 0;
	/**
	 * Stays at -1 until setCurrentWpId is called.
	 */
	private int mCurrentWpId = -1;

	/**
	 * Drone left state
	 * 1. Home location space
	 */
	private boolean mIsHomePointSet = false;
	/**
	 * A home point at (0, 0) is rejected by isLocationLegal, so these defaults alone never make
	 * getIsHomePointSet return true.
	 */
	private double mHomeLocationLatitude = 0; 
	private double mHomeLocationLongitude = 0;  
	private boolean mIsGoingHome = false;

	/**
	 * Camera related
	 */
	@Nullable
	private BuiltinCameraModel mCameraModelStatus = null;
	private boolean mCaptureStarted =  false;

	/**
	 * Data storage
	 */
    @Nullable
    private FlightControllerState mFCCurrentState;
    @Nullable
    private WaypointExecutionProgress mWayPointMissionProgressStatus;
    @Nullable
    private GimbalState mGimbalState;
    @NonNull
	private SparseArray<StatusUpdateRecord<BatteryState>> mBatteryStatus = new SparseArray<>();
    @NonNull
    private StatusUpdateRecord<AggregationState> mBatteryAggregationStatus = new StatusUpdateRecord<>();
    @Nullable
    private SystemState mCameraSystemState;
    @Nullable
    private StorageState mCameraSDCardState;
    @Nullable
    private IMUState mIMUState;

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

	@Nullable
	@Override
    public LatLng getDroneLocationCurrent() {
        return mDroneLocationCurrent;
    }
	/**
	 * Synchronized so the current location and the route are updated together. A null location is
	 * also stored and appended to the route.
	 */
	synchronized void setDroneLocationCurrent(@Nullable LatLng droneLocationCurrent) {
        mDroneLocationCurrent = droneLocationCurrent;
        mDroneFlightRoute.addLast(droneLocationCurrent);
    }

	@Override
	public synchronized LinkedList<LatLng> getDroneFlightRoute() {
		// Returns a copy, so the caller can iterate it while later location updates keep appending
		// to the internal list.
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

	/**
	 * WP related getter
	 */

	@Override
	public int getFirstWpId() {
		return mFirstWpId;
	} 
	void setFirstWpId(int wpId) {
        mFirstWpId = wpId;
    }

	@Override
	public int getCurrentWpId() {
		return mCurrentWpId;
	} 
	void setCurrentWpId(int wpId) {
        mCurrentWpId = wpId;
    }
	
	/**
	 * Drone left mission space related getters
	 */
	boolean getIsHomePointSet() {
		// The flag alone is not enough; the stored coordinates must also pass isLocationLegal. For
		// example, flag true with home at (0, 0) gives false.
		return mIsHomePointSet && isLocationLegal(getHomeLocationLatitude(), getHomeLocationLongitude());
	}
	void setIsHomePointSet(boolean isHomePointSet) {
        mIsHomePointSet = isHomePointSet;
    }
	private double getHomeLocationLatitude() {
		return mHomeLocationLatitude;
	}
	void setHomeLocationLatitude(double homeLocationLatitude) {
        this.mHomeLocationLatitude = homeLocationLatitude;
    }
	private double getHomeLocationLongitude() {
		return mHomeLocationLongitude;
	}
	void setHomeLocationLongitude(double homeLocationLongitude) {
        this.mHomeLocationLongitude = homeLocationLongitude;
    }
	boolean getIsGoingHome() {
		return mIsGoingHome;
	}
	void setIsGoingHome(boolean isGoingHome) {
        this.mIsGoingHome = isGoingHome;
    }

	@Nullable
	@Override
	public synchronized BuiltinCameraModel getCameraModel() {
		return mCameraModelStatus;
	}
	@Override
	public synchronized void setCameraModel(@Nullable BuiltinCameraModel model) {
		mCameraModelStatus = model;
	}
	
	@Override
	public boolean getIsCaptureStarted() {
		return mCaptureStarted;
	}
	void setCaptureStarted(boolean captureStarted) {
        mCaptureStarted = captureStarted;
    }


	/**
	 * Within this class it is read only by getStatusLog, which fills the 37 FC_ columns from it.
	 */
	synchronized void setFCCurrentState(@Nullable FlightControllerState FCCurrentState) {
		mFCCurrentState = FCCurrentState;
	}

	synchronized void setWayPointMissionProgressStatus(@Nullable WaypointExecutionProgress waypointExecutionProgress) {

		mWayPointMissionProgressStatus = waypointExecutionProgress;
	}

    synchronized void setGimbalState(@Nullable GimbalState gimbalState) {

		mGimbalState = gimbalState;
	}

	@NonNull
	synchronized SparseArray<StatusUpdateRecord<BatteryState>> getBatteryStatus() {
		// Returns the live array, not a copy. Reads made after the lock is released can see later
		// updates.
		return mBatteryStatus;
	}
	synchronized void setBatteryState(int index,
                                      @Nullable BatteryState batteryState) {
		// The first update for an index creates a record stamped with the current time. Later
		// updates change that record in place and refresh its timestamp.
		if (mBatteryStatus.get(index)==null) {
			mBatteryStatus.put(index, new StatusUpdateRecord<>(batteryState));
		}
		else mBatteryStatus.get(index).setStatus(batteryState);
	}

	@NonNull
	synchronized StatusUpdateRecord<AggregationState> getBatteryAggregationStatus() {
		return mBatteryAggregationStatus;
	}
	synchronized void setBatteryAggregationState(@Nullable AggregationState batteryAggregationState) {
		// Refreshes the record's timestamp even when the new state is null.
		mBatteryAggregationStatus.setStatus(batteryAggregationState);
	}

	synchronized void setCameraSystemState(@Nullable SystemState cameraSystemState) {

		mCameraSystemState = cameraSystemState;
	}

	synchronized void setCameraSDCardState(@Nullable StorageState cameraSDCardState) {

		mCameraSDCardState = cameraSDCardState;
	}

	synchronized void setIMUState(@Nullable IMUState imuState) {
		mIMUState = imuState;
	}

    @NonNull
    @Override
    public synchronized String getStatusLogHeader() {
		// Lists the columns in the exact order getStatusLog writes them: 37 FC, 6 IMU, 8 battery,
		// 11 gimbal, 10 camera, 13 SD and 3 waypoint. Like each data row, it ends with a trailing
		// comma and then CRLF.
		return "FC_Motor_On,"
				+ "FC_Aircraft_Head,"
				+ "FC_Latitude,"
				+ "FC_Longitude,"
				+ "FC_Altitude,"
				+ "FC_Pitch,"
				+ "FC_Roll,"
				+ "FC_Yaw,"
				+ "FC_Flight_Mode,"
				+ "FC_Fly_Time,"
				+ "FC_GoHome_Height,"
				+ "FC_GoHome_Status,"
				+ "FC_GPS_Signal_Status,"
				+ "FC_Home_Latitude,"
				+ "FC_Home_Longitude,"
				+ "FC_Orientation_Mode,"
				+ "FC_Satellite_Count,"
				+ "FC_Battery_Needed_To_Go_Home,"
				+ "FC_Max_Radius_Can_Fly_And_Go_Home,"
				+ "FC_Remaining_Flight_Time,"
				+ "FC_Time_Needed_To_Go_Home,"
				+ "FC_Time_Needed_To_Land,"
				+ "FC_Ultrasonic_Height,"
				+ "FC_Velocity_X,"
				+ "FC_Velocity_Y,"
				+ "FC_Velocity_Z,"
				+ "FC_Is_Failsafe,"
				+ "FC_Is_Flying,"
				+ "FC_Is_Going_Home,"
				+ "FC_Is_Home_Point_Set,"
				+ "FC_Is_IMU_Preheating,"
				+ "FC_Multi_Mode_On,"
				+ "FC_Is_Reach_Limited_Height,"
				+ "FC_Is_Reach_Limited_Radius,"
				+ "FC_Is_Ultrasonic_Used,"
				+ "FC_Ultrasonic_Error,"
				+ "FC_Is_Vision_Sensor_Used,"

				+ "IMU_Accelerator_State,"
				+ "IMU_Calibration_Progress,"
				+ "IMU_Calibration_Status,"
				+ "IMU_Gyroscope_State,"
				+ "IMU_Id,"
				+ "IMU_Is_Connected,"

				+ "Battery_Energy_Remaining,"
				+ "Battery_Temperature,"
				+ "Battery_Current,"
				+ "Battery_Energy,"
				+ "Battery_Voltage,"
				+ "Battery_Full_Charge_Energy,"
				+ "Battery_Lifetime_Remaining,"
				+ "Battery_Number_Of_Discharge,"

				+ "Gimbal_Pitch,"
				+ "Gimbal_Roll,"
				+ "Gimbal_Yaw,"
				+ "Gimbal_Roll_Fine_Tune,"
				+ "Gimbal_Work_Mode,"
				+ "Gimbal_Is_Attitude_Reset,"
				+ "Gimbal_Is_Calibrating,"
				+ "Gimbal_Is_Calibrating_Success,"
				+ "Gimbal_Is_Pitch_At_Stop,"
				+ "Gimbal_Is_Roll_At_Stop,"
				+ "Gimbal_Is_Yaw_At_Stop,"

				+ "Cam_Mode,"
				+ "Cam_Video_Recording_Time,"
				+ "Cam_Is_Error,"
				+ "Cam_Is_Overheated,"
				+ "Cam_Is_Recording,"

				+ "Cam_Is_Shooting_Burst,"
				+ "Cam_Is_Shooting_Interval,"
				+ "Cam_Is_Shooting_Single," +
				"Cam_Is_Shooting_Single_RAW," +
				"Cam_Is_Storing,"

				+ "SD_Avail_Capture_Count,"
				+ "SD_Avail_Recording_Time,"
				+ "SD_Remaining_Space_MB,"
				+ "SD_Total_Space_MB,"
				+ "SD_Has_Error,"
				+ "SD_Is_Formatted,"
				+ "SD_Is_Formatting,"
				+ "SD_Is_Full,"
				+ "SD_Is_Initializing,"
				+ "SD_Is_Inserted,"
				+ "SD_Is_Invalid_Format,"
				+ "SD_Is_ReadOnly,"
				+ "SD_Is_Verified,"

				+ "WP_Exec_State,"
				+ "WP_Target_WP_Index,"
				+ "WP_Is_WP_Reached,"

				+ "\r\n";
    }

    @NonNull
    @Override
    public synchronized String getStatusLog() {
        // Held under the instance lock for the whole build, so no synchronized setter can swap a
        // stored object partway through the row.
        StringBuilder sb = new StringBuilder();

        if (mFCCurrentState != null) {
			sb.append(mFCCurrentState.areMotorsOn()).append(comma)
					.append(mFCCurrentState.getAircraftHeadDirection()).append(comma);
			LocationCoordinate3D aircraftLocation = mFCCurrentState.getAircraftLocation();
			if (aircraftLocation != null) {
				sb.append(aircraftLocation.getLatitude()).append(comma)
						.append(aircraftLocation.getLongitude()).append(comma)
						.append(aircraftLocation.getAltitude()).append(comma);
			} else {
				// Three empty fields stand in for latitude, longitude and altitude when the
				// location is null.
				sb.append(comma).append(comma).append(comma);
			}
			Attitude attitude = mFCCurrentState.getAttitude();
			if (attitude != null) {
				sb.append(attitude.pitch).append(comma).append(attitude.roll).append(comma).append(attitude.yaw).append(comma);
			} else {
				sb.append(comma).append(comma).append(comma);
			}

			sb.append(mFCCurrentState.getFlightModeString()).append(comma)
					.append(mFCCurrentState.getFlightTimeInSeconds()).append(comma)
					.append(mFCCurrentState.getGoHomeHeight()).append(comma)
					.append(mFCCurrentState.getGoHomeExecutionState()).append(comma)
					.append(mFCCurrentState.getGPSSignalLevel()).append(comma)
					.append(mFCCurrentState.getHomeLocation().getLatitude()).append(comma)
					.append(mFCCurrentState.getHomeLocation().getLongitude()).append(comma)
					.append(mFCCurrentState.getOrientationMode()).append(comma)
					.append(mFCCurrentState.getSatelliteCount()).append(comma);

			// These five values fill the go-home assessment columns between FC_Satellite_Count and
			// FC_Ultrasonic_Height.
			GoHomeAssessment goHomeAssessment = mFCCurrentState.getGoHomeAssessment();
			sb.append(goHomeAssessment.getBatteryPercentageNeededToGoHome()).append(comma)
					.append(goHomeAssessment.getMaxRadiusAircraftCanFlyAndGoHome()).append(comma)
					.append(goHomeAssessment.getRemainingFlightTime()).append(comma)
					.append(goHomeAssessment.getTimeNeededToGoHome()).append(comma)
					.append(goHomeAssessment.getTimeNeededToLandFromCurrentHeight()).append(comma)
					.append(mFCCurrentState.getUltrasonicHeightInMeters()).append(comma)
					.append(mFCCurrentState.getVelocityX()).append(comma)
					.append(mFCCurrentState.getVelocityY()).append(comma)
					.append(mFCCurrentState.getVelocityZ()).append(comma)
					.append(mFCCurrentState.isFailsafeEnabled()).append(comma)
					.append(mFCCurrentState.isFlying()).append(comma)
					.append(mFCCurrentState.isGoingHome()).append(comma)
					.append(mFCCurrentState.isHomeLocationSet()).append(comma)
					.append(mFCCurrentState.isIMUPreheating()).append(comma)
					.append(mFCCurrentState.isMultipleModeOpen()).append(comma)
					.append(mFCCurrentState.hasReachedMaxFlightHeight()).append(comma)
					.append(mFCCurrentState.hasReachedMaxFlightRadius()).append(comma)
					.append(mFCCurrentState.isUltrasonicBeingUsed()).append(comma)
					.append(mFCCurrentState.doesUltrasonicHaveError()).append(comma)
					.append(mFCCurrentState.isVisionPositioningSensorBeingUsed()).append(comma);

		} else {
			// 37 must equal the number of FC_ columns written in the branch above, or every later
			// column shifts.
			for (int i = 0; i < 37; i++) {
				sb.append(comma);
			}
		}

		if (mIMUState != null) {
			sb.append(mIMUState.getAccelerometerState()).append(comma)
					.append(mIMUState.getCalibrationProgress()).append(comma)
					.append(mIMUState.getCalibrationState()).append(comma)
					.append(mIMUState.getGyroscopeState()).append(comma)
			;
			// All sub-IMU states share a single field, each prefixed with a space. With no
			// sub-IMU states, a single empty field is written.
			if (mIMUState.getSubIMUState() != null) {
				for (IMUState imuState : mIMUState.getSubIMUState()) {
					sb.append(" ").append(imuState);
				}
				sb.append(comma);
			} else {
				sb.append(comma);
			}
					sb.append(mIMUState.isConnected()).append(comma)
			;

		} else {
			// Six empty fields: the four IMU values, the sub-IMU field and the connection flag.
			for (int i = 0; i < 6; i++) {
				sb.append(comma);
			}
		}

		if (mBatteryStatus.size() > 0) {
			String[] batteryStatusStrings = new String[8]; // Don't forget to update the fill array below
			Arrays.fill(batteryStatusStrings, "");
			// SparseArray.valueAt walks the keys in ascending order. Each battery adds a space and
			// its value to all eight fields. For example, batteries 0 and 1 at 80% and 75% give "
			// 80 75" in the first field. A record whose state is null adds nothing, so with
			// battery 0 null that field is just " 75".
			for (int i = 0; i < mBatteryStatus.size(); i++) {
				BatteryState bs = mBatteryStatus.valueAt(i).getStatus();
				if (bs != null) {
					batteryStatusStrings[0] += " " + bs.getChargeRemainingInPercent();
					batteryStatusStrings[1] += " " + bs.getTemperature();
					batteryStatusStrings[2] += " " + bs.getCurrent();
					batteryStatusStrings[3] += " " + bs.getChargeRemaining();
					batteryStatusStrings[4] += " " + bs.getVoltage();
					batteryStatusStrings[5] += " " + bs.getFullChargeCapacity();
					batteryStatusStrings[6] += " " + bs.getLifetimeRemaining();
					batteryStatusStrings[7] += " " + bs.getNumberOfDischarges();
				}
			}
			StringBuilder batterySb = new StringBuilder();
			for (String str: batteryStatusStrings) {
				batterySb.append(str).append(comma);
			}
			// If every record holds a null state, this still writes eight empty fields.
			sb.append(batterySb);
		} else {
			// Don't forget to update the above array when changing the following number
			for (int i = 0; i < 8; i++) {
				sb.append(comma);
			}
		}

        if (mGimbalState != null) {
            // Fully qualified because the flight-controller Attitude class is already imported
            // under the short name.
            dji.common.gimbal.Attitude att = mGimbalState.getAttitudeInDegrees();
			if (att != null) {
				sb.append(att.getPitch()).append(comma)
						.append(att.getRoll()).append(comma)
						.append(att.getYaw()).append(comma);
			} else {
				// Three empty fields keep the gimbal pitch, roll and yaw columns aligned when no
				// attitude is available.
				sb.append(comma).append(comma).append(comma);
			}

            sb.append(mGimbalState.getRollFineTuneInDegrees()).append(comma)
                    .append(mGimbalState.getMode()).append(comma)
                    .append(mGimbalState.isAttitudeReset()).append(comma)
                    .append(mGimbalState.isCalibrating()).append(comma)
                    .append(mGimbalState.isCalibrationSuccessful()).append(comma)
                    .append(mGimbalState.isPitchAtStop()).append(comma)
                    .append(mGimbalState.isRollAtStop()).append(comma)
                    .append(mGimbalState.isYawAtStop()).append(comma);
        } else {
            // Eleven empty fields: the three attitude values plus the eight state values above.
            for (int i = 0; i < 11; i++) {
                sb.append(comma);
            }
        }

        if (mCameraSystemState != null) {
            // The literal "," matches the comma constant, so the output is the same as in the
            // other sections.
            sb.append(mCameraSystemState.getMode() + ",")
                    .append(mCameraSystemState.getCurrentVideoRecordingTimeInSeconds() + ",")
                    .append(mCameraSystemState.hasError() + ",")
                    .append(mCameraSystemState.isOverheating() + ",")
                    .append(mCameraSystemState.isRecording() + ",")
                    .append(mCameraSystemState.isShootingBurstPhoto() + ",")
                    .append(mCameraSystemState.isShootingIntervalPhoto() + ",")
                    .append(mCameraSystemState.isShootingSinglePhoto() + ",")
                    .append(mCameraSystemState.isShootingSinglePhotoInRAWFormat() + ",")
                    .append(mCameraSystemState.isStoringPhoto() + ",");
        } else {
            // Ten empty fields match the ten Cam_ columns in the header.
            for (int i = 0; i < 10; i++) {
                sb.append(comma);
            }
        }

		if (mCameraSDCardState != null) {
			sb.append(mCameraSDCardState.getAvailableCaptureCount() + ",")
					.append(mCameraSDCardState.getAvailableRecordingTimeInSeconds() + ",")
					.append(mCameraSDCardState.getRemainingSpaceInMB() + ",")
					.append(mCameraSDCardState.getTotalSpaceInMB() + ",")
					.append(mCameraSDCardState.hasError() + ",")
					.append(mCameraSDCardState.isFormatted() + ",")
					.append(mCameraSDCardState.isFormatting() + ",")
					.append(mCameraSDCardState.isFull() + ",")
					.append(mCameraSDCardState.isInitializing() + ",")
					.append(mCameraSDCardState.isInserted() + ",")
					.append(mCameraSDCardState.isInvalidFormat() + ",")
					.append(mCameraSDCardState.isReadOnly() + ",")
					.append(mCameraSDCardState.isVerified() + ",")
			;
		} else {
			// Thirteen empty fields match the thirteen SD_ columns.
			for (int i = 0; i < 13; i++) {
				sb.append(comma);
			}
		}

		if (mWayPointMissionProgressStatus != null) {
			sb.append(mWayPointMissionProgressStatus.executeState + ",")
					.append(mWayPointMissionProgressStatus.targetWaypointIndex + ",")
					.append(mWayPointMissionProgressStatus.isWaypointReached + ",")
			;
		} else {
			// Three empty fields match the WP_ columns: execution state, target index and reached
			// flag.
			for (int i = 0; i < 3; i++) {
				sb.append(comma);
			}
		}

		// Ends the row with the same CRLF as the header, so header and rows can be written to one
		// file line by line.
		sb.append("\r\n");

        return sb.toString();
    }

    static boolean isLocationLegal(@Nullable LatLng location) {
		// A null location gives false without checking coordinates.
		return location != null && isLocationLegal(location.latitude, location.longitude);
	}

    // Valid range, and not within 10 of the placeholder positions (0, 0) and (-1, -1)
    static boolean isLocationLegal(double lat, double lon) {
		// The bounds are strict, so a latitude of exactly 90 or a longitude of exactly -180 fails.
		// Points close to (0, 0) or (-1, -1), as measured by Distance.between, are rejected too.
		return lat > -90 && lat < 90 && lon > -180 && lon < 180 && Distance.between(lat, lon, 0.0, 0.0) > 10 && Distance.between(lat, lon, -1.0, -1.0) > 10;
	}

	/**
	 * Pairs a state value with the System.currentTimeMillis time it was last set. Callers can use
	 * the timestamp to judge how old the value is.
	 */
	static class StatusUpdateRecord<Status> {
		@Nullable
		private Status mStatus;
		/**
		 * 0 means the record came from the no-arg constructor and has never been set.
		 */
		private long mLastTimeUpdated;

		StatusUpdateRecord() {
			mStatus = null;
			mLastTimeUpdated = 0;
		}

		/**
		 * Stamps the current time even when the status is null.
		 */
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

		/**
		 * Refreshes the timestamp on every call, including when the status is null or unchanged.
		 */
		void setStatus(@Nullable Status status) {
			mStatus = status;
			mLastTimeUpdated = System.currentTimeMillis();
		}
	}
}
