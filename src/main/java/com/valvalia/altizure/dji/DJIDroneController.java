/*
 * Drives a DJI aircraft through the app's DroneController interface and keeps a shared
 * DJIDroneStatus up to date from SDK callbacks. Command methods such as startMission, stopMission,
 * stopAndGoHome, startCapture and stopCapture fetch SDK components through DJISDKManagerWrapper or
 * DJISDKManager and report outcomes through the DroneEventDeliverer, as events or as user
 * messages. The package-private on...Updated methods receive flight controller, mission, camera,
 * gimbal, battery and IMU state and write it into the status object. The command methods then read
 * that status to decide whether to act, for example whether capture is already running or the home
 * point is set. startMission chains a compass check, gimbal tilt, camera setup, mission upload, an
 * upload-finished signal and the mission start as RxJava Completables under one 30 second timeout,
 * and capture is started later from mission progress callbacks.
 */
package com.valvalia.altizure.dji;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.valvalia.altizure.drone.DroneController;
import com.valvalia.altizure.drone.DroneModel;
import com.valvalia.altizure.drone.DroneStatus;
import com.valvalia.altizure.maputility.GeoUtility;
import com.valvalia.altizure.mission.BuiltinCameraModel;
import com.valvalia.altizure.mission.Mission;
import com.valvalia.altizure.util.DroneEventDeliverer;
import com.valvalia.altizure.util.EventCode;
import com.valvalia.altizure.util.log.LogUtil;
import com.google.android.gms.maps.model.LatLng;

import dji.common.battery.AggregationState;
import dji.common.battery.BatteryState;
import dji.common.camera.SDCardState;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.SystemState;
import dji.common.error.DJIError;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.flightcontroller.imu.IMUState;
import dji.common.gimbal.GimbalState;
import dji.common.mission.waypoint.Waypoint;
import dji.common.mission.waypoint.WaypointExecutionProgress;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionFlightPathMode;
import dji.common.mission.waypoint.WaypointMissionGotoWaypointMode;
import dji.common.mission.waypoint.WaypointMissionHeadingMode;
import dji.common.mission.waypoint.WaypointMissionState;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.common.mission.waypoint.WaypointUploadProgress;
import dji.common.model.LocationCoordinate2D;
import dji.common.product.Model;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.flightcontroller.FlyZoneManager;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.mission.MissionControl;
import dji.sdk.products.Aircraft;
import dji.sdk.remotecontroller.RemoteController;
import dji.sdk.sdkmanager.DJISDKManager;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DJIDroneController implements DroneController {

    private static final String TAG = DJIDroneController.class.getName();

    /**
     * Minimum gap between two start-capture commands, so repeated progress callbacks during a
     * mission do not resend interval-shooting requests; stopCapture uses the longer gap below.
     */
    private static final long CAPTURE_START_INTERVAL_MS = 3000L;
    /**
     * Ten seconds, longer than the start gap; stopCapture is reached from both stopMission's
     * callback and onMissionFinishStateUpdated, so two calls can arrive close together.
     */
    private static final long CAPTURE_STOP_INTERVAL_MS = 10 * 1000L;

    /**
     * Returned as is by getDroneStatus, so callers see the same instance that the callbacks below
     * keep changing.
     */
    @NonNull
    private final DJIDroneStatus mDroneStatus;
    @NonNull
    private DroneEventDeliverer mEventDeliverer;
    @NonNull
    private DJIVideoPreviewViewWrapper mVideoPreviewWrapper;

    public DJIDroneController(@NonNull DJIDroneStatus droneStatus, @NonNull DroneEventDeliverer eventDeliverer, @NonNull DJIVideoPreviewViewWrapper videoPreviewWrapper) {
        mDroneStatus = droneStatus;
        mEventDeliverer = eventDeliverer;
        mVideoPreviewWrapper = videoPreviewWrapper;
    }

    @Override
    public void disconnect() {
        // Only asks the SDK to drop the product link; nothing in this class is reset here, so
        // status values and the throttle timestamps keep their last values.
        DJISDKManager.getInstance().stopConnectionToProduct();
    }

    @Override
    public boolean isConnected() {
        final long time = System.currentTimeMillis();
        // Connected means an aircraft object exists and either the flight-controller callback or
        // the video-preview callback reported within the last 3 seconds; e.g. a flight-controller
        // update 2.5 s ago is enough even if video stopped, while both at 3 s or older count as
        // disconnected.
        return getAircraft() != null &&
                (time - DJIDroneStatusReceiver.getInstance().getFlightControllerCallback().getLastTimeUpdated() < 3000L
                        || time - DJIDroneStatusReceiver.getInstance().getCameraVideoPreviewCallback().getLastTimeUpdated() < 3000L);
    }

    @Override
    @NonNull
    public DroneStatus getDroneStatus() {
        return mDroneStatus;
    }

    @Override
    @NonNull
    public DroneModel getDroneType() {
        BaseProduct product = getProduct();
        // With no product the type is DJI_UNKNOWN rather than null, keeping the @NonNull contract;
        // a product whose model is unmapped also yields DJI_UNKNOWN through fromDJIDroneModel.
        return product == null ? DroneModel.DJI_UNKNOWN : fromDJIDroneModel(product.getModel());
    }

    //region DJI Stuff

    @Nullable
    private BaseProduct getProduct() {
        // Every component getter in this region is a nullable pass-through to the wrapper
        // singleton, so each caller must handle null, as startCapture, stopAndGoHome and the
        // config methods do.
        return DJISDKManagerWrapper.getInstance().getProduct();
    }

    @Nullable
    private Aircraft getAircraft() {
        return DJISDKManagerWrapper.getInstance().getAircraft();
    }

    /**
     * Package-private rather than private, so other classes in this package can reach the camera,
     * flight controller, batteries, gimbal and mission control through this controller.
     */
    @Nullable
    Camera getCamera() {
        return DJISDKManagerWrapper.getInstance().getCamera();
    }

    @Nullable
    FlightController getFlightController() {
        return DJISDKManagerWrapper.getInstance().getFlightController();
    }

    @Nullable
    private RemoteController getRemoteController() {
        return DJISDKManagerWrapper.getInstance().getRemoteController();
    }

    @Nullable
    List<Battery> getBatteries() {
        return DJISDKManagerWrapper.getInstance().getBatteries();
    }

    @Nullable
    Gimbal getGimbal() {
        return DJISDKManagerWrapper.getInstance().getGimbal();
    }

    @Nullable
    private AirLink getAirLink() {
        return DJISDKManagerWrapper.getInstance().getAirLink();
    }

    @Nullable
    private FlyZoneManager getFlyZoneManager() {
        return DJISDKManagerWrapper.getInstance().getFlyZoneManager();
    }

    @Nullable
    MissionControl getMissionControl() {
        return DJISDKManagerWrapper.getInstance().getMissionControl();
    }
    //endregion

    @Override public void inspect() {
        DJIDroneStatusReceiver.getInstance().inspect(this);
    }

    //region Capturing

    private long mLastTimeStartCaptureSent = 0L;
    /**
     * Both command timestamps start at 0, so the first call always passes its interval check; each
     * is set when a command is sent, not when it succeeds, so a failed command still blocks a
     * retry for the full interval.
     */
    private long mLastTimeStopCaptureSent = 0L;

    @Override
    public void startCapture() {
        long currentTime = System.currentTimeMillis();
        // Acts only when the status says capture is not running and at least 3 seconds have passed
        // since the last attempt; e.g. calls at 0 ms and 2000 ms send one command, and a call at
        // 3000 ms may send another.
        if (!mDroneStatus.getIsCaptureStarted() && currentTime - mLastTimeStartCaptureSent >= CAPTURE_START_INTERVAL_MS) {
            Camera camera = getCamera();
            if (camera == null) {
                LogUtil.LOGD(TAG, "getCamera() return null");
            } else {
                mLastTimeStartCaptureSent = currentTime;
                // Subscribed without keeping the Disposable; success raises CAPTURE_STARTED and
                // failure is only logged, while the capture flag itself changes only when
                // onCameraStateUpdated sees interval shooting.
                RxDJI.startIntervalShooting(camera)
                        .subscribe(new Action() {
                            @Override
                            public void run() throws Exception {
                                mEventDeliverer.sendEvent(EventCode.CAPTURE_STARTED);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                LogUtil.LOGD(TAG, "Start Capture Failed: " + throwable.getMessage());
                            }
                        });
            }
        }
    }

    @Override
    public void stopCapture() {
        long currentTime = System.currentTimeMillis();
        // Mirror of startCapture: requires capture to be running according to the status and at
        // least 10 seconds since the last stop attempt; a stop sent at 0 ms blocks another until
        // 10000 ms.
        if (mDroneStatus.getIsCaptureStarted() && currentTime - mLastTimeStopCaptureSent >= CAPTURE_STOP_INTERVAL_MS) {
            Camera camera = getCamera();
            if (camera == null) {
                LogUtil.LOGD(TAG, "getCamera() return null");
            } else {
                mLastTimeStopCaptureSent = currentTime;
                // Unlike the start path, a failed stop is shown to the user instead of only being
                // logged.
                camera.stopShootPhoto(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(@Nullable DJIError djiError) {
                        if (djiError == null) {
                            mEventDeliverer.sendEvent(EventCode.CAPTURE_STOPPED);
                        } else {
                            mEventDeliverer.sendInfoMessageToUser("Stop Capture Failed: " + djiError.getDescription());
                        }
                    }
                });
            }
        }
    }

    //endregion

    @Override
    public void stopMission() {
        // Fetches MissionControl from DJISDKManager directly rather than through the wrapper
        // getter; a null result is reported only in debug builds and nothing else happens.
        MissionControl waypointMissionManager = DJISDKManager.getInstance().getMissionControl();
        if (waypointMissionManager == null) {
            mEventDeliverer.sendErrorReportInDebugBuild( "mission manager == null in stop mission");
        } else {
            waypointMissionManager.getWaypointMissionOperator().stopMission(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(@Nullable DJIError djiError) {
                    if (djiError == null) {
                        mEventDeliverer.sendInfoMessageToUser("Mission Stopped");
                        // Capture is stopped only after the SDK confirms the mission stop, and the
                        // call still passes through stopCapture's running-state and 10 second
                        // checks.
                        stopCapture();
                    } else {
                        mEventDeliverer.sendErrorMessageToUser(djiError.getDescription());
                    }
                }
            });
        }
    }

    //---------------------------------------------------------------------------------------------
    // Go Home
    //---------------------------------------------------------------------------------------------

    @Override
    public void stopAndGoHome() {
        // Skipped while the status already shows going home or while isConnected is false, so
        // repeated requests do not resend the command.
        if (!mDroneStatus.getIsGoingHome() && isConnected()) {
            FlightController flightController = getFlightController();
            if (flightController == null) {
                mEventDeliverer.sendErrorReportInDebugBuild( "flightController == null in stopAndGoHome");
            } else {
                // The result arrives asynchronously; the steps below run right after the request
                // is sent, without waiting for success.
                flightController.startGoHome(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(@Nullable DJIError djiError) {
                        if (djiError == null) {
                            mEventDeliverer.sendInfoMessageToUser("Go-Home Started");
                        } else {
                            mEventDeliverer.sendErrorMessageToUser("Go-Home: " + djiError.getDescription());
                        }
                    }
                });
                // Clears the current waypoint marker at once, using the same -1 that startMission
                // sets and that onMissionProgressUpdated writes when no waypoint has been reached.
                mDroneStatus.setCurrentWpId(-1);
                MissionControl missionControl = DJISDKManager.getInstance().getMissionControl();
                if (missionControl == null) {
                    mEventDeliverer.sendErrorReportInDebugBuild( "missionManager == null in stopAndGoHome");
                } else {
                    // Stops any running waypoint mission alongside go-home; its result is ignored,
                    // so a failure here produces no message.
                    missionControl.getWaypointMissionOperator().stopMission(new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(@Nullable DJIError djiError) {

                        }
                    });
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Build and start mission
    //---------------------------------------------------------------------------------------------

    @SuppressWarnings("ConstantConditions")
    @Override
    public void startMission(@NonNull final Mission mission) {

        // Start capturing after the mission has started
        mShouldStartCapture = true;

        // Refuses to start unless the home point is known and the current location passes
        // isLocationLegal; the caller receives the NO_GO_HOME_POINT event instead of an error
        // message.
        LatLng droneLocation = mDroneStatus.getDroneLocationCurrent();
        if (!mDroneStatus.getIsHomePointSet() || !DJIDroneStatus.isLocationLegal(droneLocation)) {
            mEventDeliverer.sendEvent(EventCode.NO_GO_HOME_POINT);
            return;
        }

        // Get the parameters for the mission
        final int pathId = mission.getSelectedPathId();
        // Only the not-yet-flown waypoints of the selected path are used, so a resumed mission
        // begins where the previous one stopped; the count already flown is read back in
        // onComplete.
        final List<LatLng> positions = mission.getUnfinishedPath(pathId);

        // Safety Check
        if (positions.size() < 2) {
            // Fewer than two remaining waypoints cannot form a path, so nothing is configured or
            // uploaded.
            mEventDeliverer.sendErrorMessageToUser("Insufficient number of waypoints");
            return;
        } else if (mSDCardHasError){
            // The flag is refreshed by onCameraSDCardStateUpdated; a card error blocks the start
            // before any drone setting is changed.
            mEventDeliverer.sendErrorMessageToUser("SD Card Error");
            return;
        }

        // The altitude, camera bearing and finished-waypoint lists are all indexed by path id, so
        // each must hold an entry for pathId.
        float altitude = mission.getAltitudeList().get(pathId).floatValue();
        // Path 0 always points the camera straight down at -90 degrees; other paths tilt up from
        // there by the mission's camera tilt, e.g. a tilt of 30 gives -60.
        float cameraTilt = pathId == 0 ? -90f : -90f + mission.getCameraTilt();
        double cameraBearing = mission.getCameraBearings().get(pathId);
        // Bearings of 180 or more are shifted below 180, e.g. 270 becomes -90; values under 180
        // pass through unchanged.
        if (cameraBearing >= 180) {
            cameraBearing -= 360.0;   // Use relative degrees for DJI SDK
        }

        // The step width is treated as the distance between photos, and the speed targets one
        // photo every 2 seconds.
        float distance = mission.getStepWidth();
        float speed = distance / 2.0f;
        float secondsToTravel = 2.0f;
        // Speed is capped at 6 and the shot interval lengthened instead: a step of 8 gives speed 4
        // and 2 s, while a step of 20 gives speed 6 and 20 / 6 = 3.33 s, later truncated to 3 s by
        // the int cast passed to configCamera.
        if (speed > 6.0f) {
            speed = 6.0f;
            secondsToTravel = distance / 6.0f;
        }
        // The RC-signal-lost flag is inverted: a mission set to continue on signal loss must not
        // exit when the signal is lost.
        final WaypointMission waypointMission = buildWayPointMission(positions, altitude, cameraBearing, speed, !mission.isContinueOnSignalLost());

        // Each config method is called while this chain is built, so its null checks run now and a
        // missing component surfaces as an error from the chain; the steps then run in order, each
        // only after the previous completes, and the 30 second timeout covers the whole sequence.
        configFlightController()
                .andThen(configGimbal(cameraTilt))
                .andThen(configCamera((int) secondsToTravel))
                .andThen(uploadMission(waypointMission))
                .andThen(mUploadFinish)
                .firstElement()
                .flatMapCompletable(new Function<Boolean, CompletableSource>() {
                    // mUploadFinish is a PublishSubject, so only values emitted after it is
                    // subscribed, once uploadMission completes, reach firstElement; if none
                    // arrives the timeout below ends the chain with an error.
                    @Override
                    public CompletableSource apply(@NonNull Boolean aBoolean) throws Exception {
                        // Continue once the upload has finished, whatever the value
                        return Completable.complete();
                    }
                })
                .andThen(startMission())
                .timeout(30L, TimeUnit.SECONDS)
                .subscribe(new CompletableObserver() {
                    // The Disposable is dropped, so the chain cannot be cancelled from here once
                    // it has started.
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Ignored
                    }

                    @Override
                    public void onComplete() {
                        // Bookkeeping happens only after the SDK accepted the start: the started
                        // path is recorded and the first waypoint id is set to the count already
                        // finished on that path, e.g. 5 when a path was stopped after five
                        // waypoints.
                        mission.setStartedPathId(pathId);
                        mDroneStatus.setFirstWpId(mission.getNumOfFinishedWayPoints().get(pathId));
                        mDroneStatus.setCurrentWpId(-1);
                        mEventDeliverer.sendInfoMessageToUser("Start Mission: Successful");
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Timeouts get a fixed message; any other failure, including the
                        // DroneException raised for a missing component, shows the exception's
                        // message.
                        if (e instanceof TimeoutException) {
                            mEventDeliverer.sendErrorMessageToUser("Operation Timeout");
                        } else {
                            mEventDeliverer.sendErrorMessageToUser(e.getMessage());
                        }
                    }
                });
    }

    /**
     * All waypoints share one altitude and one heading, the maximum speed is set 0.5 above the
     * auto flight speed, and the path is CURVED unless some inner waypoint cannot take a usable
     * corner radius.
     */
    private static WaypointMission buildWayPointMission(List<LatLng> waypoints, float altitude, double flightHeading, float speed, boolean exitSignalLost) {
        WaypointMission.Builder builder = new WaypointMission.Builder();

        builder.headingMode(WaypointMissionHeadingMode.USING_WAYPOINT_HEADING)
                .autoFlightSpeed(speed)
                .maxFlightSpeed(0.5f + speed)
                .flightPathMode(WaypointMissionFlightPathMode.CURVED)
                .gotoFirstWaypointMode(WaypointMissionGotoWaypointMode.SAFELY)
                .setExitMissionOnRCSignalLostEnabled(exitSignalLost);

        // Convert LatLng to Waypoint
        List<Waypoint> wayPointsList = new ArrayList<>(waypoints.size());
        for (LatLng t : waypoints) {
            Waypoint wp = new Waypoint(t.latitude, t.longitude, altitude);
            // The heading is truncated to a short, e.g. -90.7 becomes -90, and
            // USING_WAYPOINT_HEADING makes each waypoint's heading apply.
            wp.heading = (short) flightHeading;
            wayPointsList.add(wp);
        }

        // Corner radius for each inner waypoint; fall back to straight paths if any radius is unusable
        int wayPointListSize = wayPointsList.size();
        // The loop does not run for two waypoints, so such a mission keeps CURVED with no radius
        // set.
        for (int i = 1; i < wayPointListSize - 1; ++i) {
            LatLng p0 = waypoints.get(i - 1);
            LatLng p1 = waypoints.get(i);
            LatLng p2 = waypoints.get(i + 1);

            // Corner radius less than half the distance to the nearer neighbouring waypoint
            float maxRadius = Math.min(GeoUtility.distance(p0, p1), GeoUtility.distance(p2, p1)) / 2.0f;

            // Calculate corner radius
            float radius = 1.0f + (maxRadius - 1.0f) * 0.2f;
            // The radius takes a fifth of the room above 1 m and is capped at 8 m: neighbours 30 m
            // and 50 m away give maxRadius 15 and radius 1 + 14 * 0.2 = 3.8; a maxRadius of 100
            // gives 20.8, capped to 8.
            radius = Math.min(radius, 8.0f);

            // Apply changes
            if (radius < maxRadius && radius > 1.0f) {
                // A radius must lie strictly between 1 m and maxRadius; when maxRadius is 1 or
                // less, e.g. waypoints 2 m apart, the radius is at most 1 and fails the test.
                wayPointsList.get(i).cornerRadiusInMeters = radius;
            } else {
                // One unusable corner switches the whole mission to NORMAL; radii already set on
                // earlier waypoints stay on them, and later waypoints are still checked.
                builder.flightPathMode(WaypointMissionFlightPathMode.NORMAL);
            }
        }

        // Waypoints are added only after the radius pass, so the builder receives their final
        // corner values.
        for (Waypoint way : wayPointsList) {
            builder.addWaypoint(way);
        }
        return builder.build();
    }

    //region Prepare For Mission

    private Completable configFlightController() {
        // A missing flight controller fails at once with a DroneException; otherwise the step is
        // the Completable from RxDJI.isCompassFine, the first step in startMission's chain.
        FlightController flightController = getFlightController();
        if (flightController == null) {
            return Completable.error(new DroneException("Safety Check", "Cannot access flight controller"));
        } else {
            return RxDJI.isCompassFine(flightController);
        }
    }

    /**
     * The pitch passed in is startMission's camera tilt, where -90 means straight down.
     */
    private Completable configGimbal(float angle) {
        Gimbal gimbal = getGimbal();
        if (gimbal == null) {
            return Completable.error(new DroneException("Rotate Gimbal", "Cannot access gimbal"));
        } else {
            return RxDJI.resetGimbalWithPitch(gimbal, angle);
        }
    }

    /**
     * captureInterval is the whole-second shot interval from startMission; the camera steps run in
     * order, with photo mode, then JPEG format, then the photo ratio for the current aircraft,
     * then the timed interval. getAircraft may return null here and is passed on unchecked.
     */
    private Completable configCamera(int captureInterval) {
        Camera camera = getCamera();
        if (camera == null) {
            return Completable.error(new DroneException("Configure Camera", "Cannot access camera"));
        } else {
            return RxDJI.setCameraMode(camera, SettingsDefinitions.CameraMode.SHOOT_PHOTO)
                    .andThen(RxDJI.setPhotoFormat(camera, SettingsDefinitions.PhotoFileFormat.JPEG))
                    .andThen(RxDJI.setOptimalPhotoRatio(camera, getAircraft()))
                    .andThen(RxDJI.setTimedShotInterval(camera, captureInterval));
        }
    }

    //endregion

    private Completable uploadMission(@NonNull WaypointMission waypointMission) {
        // Both mission steps look up MissionControl when startMission's chain is assembled and
        // fail with a DroneException naming the step if it is missing.
        MissionControl missionControl = getMissionControl();
        if (missionControl == null) {
            return Completable.error(new DroneException("Upload Mission", "Cannot access mission control"));
        } else {
            return RxDJI.uploadMission(missionControl.getWaypointMissionOperator(), waypointMission);
        }
    }

    /**
     * Runs last in startMission's chain, after the upload-finished signal has arrived.
     */
    private Completable startMission() {
        MissionControl missionControl = getMissionControl();
        if (missionControl == null) {
            return Completable.error(new DroneException("Start Mission", "Cannot access mission control"));
        } else {
            return RxDJI.startMission(missionControl.getWaypointMissionOperator());
        }
    }

    //---------------------------------------------------------------------------------------------
    // State Management
    //---------------------------------------------------------------------------------------------

    void onFlightControllerStateUpdated(@NonNull FlightControllerState state) {
        // Called with each flight-controller state; copies home point, location, attitude, speed
        // and flight flags into the status, which startMission and stopAndGoHome read later.
        mDroneStatus.setFCCurrentState(state);
        mDroneStatus.setIsHomePointSet(state.isHomeLocationSet());

        // A missing home or aircraft location keeps the previously stored value and only produces
        // a debug-build report.
        LocationCoordinate2D homeLocation = state.getHomeLocation();
        if (homeLocation != null) {
            mDroneStatus.setHomeLocationLatitude(homeLocation.getLatitude());
            mDroneStatus.setHomeLocationLongitude(homeLocation.getLongitude());
        } else {
            mEventDeliverer.sendErrorReportInDebugBuild( "homeLocation == null");
        }

        mDroneStatus.setSatelliteCount(Math.round(state.getSatelliteCount()));

        LocationCoordinate3D aircraftLocation = state.getAircraftLocation();
        if (aircraftLocation != null) {
            mDroneStatus.setDroneLocationCurrent(new LatLng(aircraftLocation.getLatitude(), aircraftLocation.getLongitude()));
            mDroneStatus.setDroneAltitude(aircraftLocation.getAltitude());
        } else {
            mEventDeliverer.sendErrorReportInDebugBuild("aircraftLocation == null");
        }

        mDroneStatus.setDroneYaw(state.getAttitude().yaw);

        // Speed is the magnitude of all three velocity components, so climbing and descending
        // count too.
        float speed = calculateSpeed(state.getVelocityX(), state.getVelocityY(), state.getVelocityZ());
        mDroneStatus.setDroneSpeed(speed);

        mDroneStatus.setIsFlying(state.isFlying());

        // The previous flag is read before it is overwritten so GO_HOME_STARTED fires only on a
        // change from false to true, not on every update while returning.
        boolean lastIsGoingHome = mDroneStatus.getIsGoingHome();
        mDroneStatus.setIsGoingHome(state.isGoingHome());
        if (state.isGoingHome() && lastIsGoingHome != state.isGoingHome()) {
            mEventDeliverer.sendEvent(EventCode.GO_HOME_STARTED);
        }
    }

    // Field to keep track of when mission has finished uploading
    private PublishSubject<Boolean> mUploadFinish = PublishSubject.create();

    /**
     * Fed mission-upload events: during UPLOADING the progress is shown as a percentage, and the
     * UPLOADING to READY_TO_EXECUTE transition emits true on mUploadFinish, which startMission's
     * chain waits for.
     */
    void onMissionUploaded(@NonNull WaypointMissionUploadEvent event) {
        WaypointMissionState prevState = event.getPreviousState();
        WaypointMissionState currentState = event.getCurrentState();

        if (currentState == WaypointMissionState.UPLOADING) {
            WaypointUploadProgress progress = event.getProgress();
            if (progress != null) {
                // uploadedWaypointIndex is zero-based, so one is added, and the max turns an index
                // of -1 into 0; e.g. index 4 of 10 waypoints gives 0.5, shown as 50.00%.
                float percent = (float) Math.max(progress.uploadedWaypointIndex + 1, 0) / (float) progress.totalWaypointCount;

                mEventDeliverer.sendInfoMessageToUser(String.format(Locale.ENGLISH,"Upload Mission: %.2f%%", percent * 100.0f));
            }
        } else if (prevState == WaypointMissionState.UPLOADING && currentState == WaypointMissionState.READY_TO_EXECUTE) {
            mEventDeliverer.sendInfoMessageToUser("Upload Mission: Finished");

            LogUtil.LOGD(TAG, "Mission uploading finished");
            // Emitted only for this transition, and never with false.
            mUploadFinish.onNext(true);
        }
    }

    /**
     * Set true by startMission and cleared by onCameraStateUpdated once the camera reports
     * interval shooting; while true, each progress update with a reached waypoint calls
     * startCapture again.
     */
    private boolean mShouldStartCapture = false;

    /**
     * Left empty; capture is started from onMissionProgressUpdated instead.
     */
    void onMissionStarted() {
        /* Do nothing */
    }

    /**
     * Stores the raw progress even when it is null, then derives the current waypoint and drives
     * the capture start and its failure warning.
     */
    void onMissionProgressUpdated(@NonNull WaypointMissionExecutionEvent event) {
        WaypointExecutionProgress waypointExecutionProgress = event.getProgress();
        mDroneStatus.setWayPointMissionProgressStatus(waypointExecutionProgress);

        if (waypointExecutionProgress != null) {
            // Report error descriptions
            DJIError error = event.getError();
            if (error != null) {
                mEventDeliverer.sendErrorMessageToUser(error.getDescription());
            }

            // targetWaypointIndex is the point being flown to, so the last reached one is one
            // less; e.g. heading to 0 gives -1, meaning none reached yet, and no capture is
            // attempted.
            int currentWayPointIndex = waypointExecutionProgress.targetWaypointIndex - 1;
            mDroneStatus.setCurrentWpId(currentWayPointIndex);

            if (currentWayPointIndex >= 0) {
                if (mShouldStartCapture) {
                    startCapture();
                }
                // From the fifth reached waypoint (index 4) onward, CAPTURE_START_FAILED is sent
                // on every progress update while capture is still not running.
                if (currentWayPointIndex >= 4 && !mDroneStatus.getIsCaptureStarted()) {
                    mEventDeliverer.sendEvent(EventCode.CAPTURE_START_FAILED);
                }
            }
        }
    }

    /**
     * Success stops capture and reports TASK_FINISHED; an error goes only to debug-build reports,
     * not to the user.
     */
    void onMissionFinishStateUpdated(@Nullable DJIError error) {
        if (error == null) {
            stopCapture();
            mEventDeliverer.sendEvent(EventCode.TASK_FINISHED);
        } else {
            mEventDeliverer.sendErrorReportInDebugBuild(error.getDescription());
        }
    }

    void onGimbalStateUpdated(@NonNull GimbalState gimbalState) {
        mDroneStatus.setGimbalState(gimbalState);
    }

    private long mLastTimeBatteryLowWarned = 0L;
    private long mLastTimeBatteryVeryLowWarned = 0L;

    /**
     * Per-battery state is stored by index, null included, and the combined figures are recomputed
     * on every update.
     */
    void onBatteryStateUpdated(int index, @Nullable BatteryState batteryState) {
        mDroneStatus.setBatteryState(index, batteryState);
        updateBatteryStatus();

        if (batteryState == null) {
            LogUtil.LOGD(TAG, "DJIBatteryState == null");
        }
    }

    /**
     * Same recomputation as for single batteries; updateBatteryStatus prefers the aggregation
     * state while it is under 5 seconds old.
     */
    void onBatteryAggregationStateUpdated(@Nullable AggregationState aggregationState) {
        mDroneStatus.setBatteryAggregationState(aggregationState);
        updateBatteryStatus();
    }

    /**
     * Update battery status to mDroneStatus and check if we need to warn the user about battery low or very low
     */
    private void updateBatteryStatus() {
        // One timestamp serves every freshness check in this pass.
        long time = System.currentTimeMillis();

        // Cell counts keyed by battery index; an index missing here reads as 0 from
        // SparseIntArray.get, which skips the voltage step for that battery.
        SparseIntArray numberOfCellsArray = new SparseIntArray();

        List<Battery> batteries = getBatteries();
        if (batteries != null) {
            for (Battery battery : batteries) {
                numberOfCellsArray.put(battery.getIndex(), battery.getNumberOfCells());
            }
        }

        // 101 is a sentinel above any real percentage, so it stays 101 when no battery was fresh
        // and the fallback below is skipped.
        int min = 101;
        // -1 marks that no voltage has been found yet; the lowest positive per-cell voltage across
        // fresh batteries wins.
        float cellVoltage = -1.0f;
        SparseArray<DJIDroneStatus.StatusUpdateRecord<BatteryState>> batteryStatus = mDroneStatus.getBatteryStatus();
        for (int i = 0; i < batteryStatus.size(); ++i) {
            int index = batteryStatus.keyAt(i);
            DJIDroneStatus.StatusUpdateRecord<BatteryState> batteryStateUpdateRecord = batteryStatus.valueAt(i);
            BatteryState batteryState = batteryStateUpdateRecord.getStatus();
            // Only use batteries updated recently
            if (batteryState != null && time - batteryStateUpdateRecord.getLastTimeUpdated() < 3000) {
                int chargePercentage = batteryState.getChargeRemainingInPercent();
                if (chargePercentage < min) {
                    min = chargePercentage;
                }

                int cellCount = numberOfCellsArray.get(index);
                if (cellCount > 0) {
                    // Voltage is in milliVolts; convert to volts per cell
                    float voltage = Math.abs(batteryState.getVoltage()) / 1000.0f / cellCount;
                    // E.g. 15200 mV on a 4-cell pack gives 3.8 V per cell; a later pack at 3.7 V
                    // replaces it, while a 0 reading is ignored.
                    if (voltage > 0.0f && (cellVoltage < 0.0f || voltage < cellVoltage)) {
                        cellVoltage = voltage;
                    }
                }
            }
        }

        // The stored voltage stays unchanged when no fresh battery gave a positive reading.
        if (cellVoltage > 0.0f) {
            mDroneStatus.setBatteryVoltage(cellVoltage);
        }

        // The aggregate percentage is used while it is under 5 seconds old; otherwise the lowest
        // fresh per-battery percentage is used only if it lies from 1 to 100, so a 0 reading or
        // the 101 sentinel keeps the old value.
        AggregationState aggregationState = (AggregationState) mDroneStatus.getBatteryAggregationStatus().getStatus();
        if (time - mDroneStatus.getBatteryAggregationStatus().getLastTimeUpdated() < 5000 && aggregationState != null) {
            mDroneStatus.setPowerRemaining(aggregationState.getChargeRemainingInPercent());
        } else if (min > 0 && min <= 100) {
            mDroneStatus.setPowerRemaining(min);
        }

        // Warnings use the stored value, which may predate this pass when nothing fresh arrived;
        // values below 1 raise no warning.
        int powerRemaining = mDroneStatus.getPowerRemaining();
        if (powerRemaining >= 1) {
            // Below 20% BATTERY_VERY_LOW repeats at most every 30 s; from 20% to 29% BATTERY_LOW
            // repeats at most every 90 s, and the two timers run independently.
            if (powerRemaining < 20) {
                if (System.currentTimeMillis() - mLastTimeBatteryVeryLowWarned > 30 * 1000L) {
                    mEventDeliverer.sendEvent(EventCode.BATTERY_VERY_LOW);
                    mLastTimeBatteryVeryLowWarned = System.currentTimeMillis();
                }
            } else if (powerRemaining < 30) {
                if (System.currentTimeMillis() - mLastTimeBatteryLowWarned > 90 * 1000L) {
                    mEventDeliverer.sendEvent(EventCode.BATTERY_LOW);
                    mLastTimeBatteryLowWarned = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Capture state follows the camera's own interval-shooting flag, which startCapture and
     * stopCapture check before sending commands.
     */
    void onCameraStateUpdated(@NonNull SystemState cameraSystemState) {
        mDroneStatus.setCameraSystemState(cameraSystemState);
        mDroneStatus.setCaptureStarted(cameraSystemState.isShootingIntervalPhoto());
        // Once interval shooting is seen, the pending start stays cleared; it becomes true again
        // only in startMission, so later progress updates do not restart a stopped capture.
        mShouldStartCapture = mShouldStartCapture && !cameraSystemState.isShootingIntervalPhoto();
    }

    /**
     * Video frames go straight to the preview wrapper without touching the status.
     */
    void onCameraReceivedVideoData(byte[] videoBuffer, int size) {
        mVideoPreviewWrapper.onCameraReceivedVideoData(videoBuffer, size);
    }

    /**
     * This method would be called when the camera model is updated.  It could be used to verify the connected DJI camera model.
     */
    void onCameraModelUpdated(@Nullable String cameraName) {
        // The model is stored even when the name is unknown, overwriting it with null;
        // CAMERA_UPDATED is sent only for recognised names.
        BuiltinCameraModel cameraModel = fromDJICameraName(cameraName);
        mDroneStatus.setCameraModel(cameraModel);
        if (cameraModel != null){
            mEventDeliverer.sendEvent(EventCode.CAMERA_UPDATED);
        }
    }

    /**
     * Read by startMission to refuse a start; rewritten on every SD card state update.
     */
    private boolean mSDCardHasError = false;

    void onCameraSDCardStateUpdated(@NonNull SDCardState sdCardState) {
        mDroneStatus.setCameraSDCardState(sdCardState);
        mSDCardHasError = sdCardState.hasError();
    }

    void onIMUStateChanged(@NonNull IMUState imuState) {
        mDroneStatus.setIMUState(imuState);
    }

    //---------------------------------------------------------------------------------------------
    // Helper Methods
    //---------------------------------------------------------------------------------------------

    @Nullable
    static BuiltinCameraModel fromDJICameraName(@Nullable String cameraName) {
        // Maps camera names from the SDK to the app's camera enum; null and unlisted names give
        // null, and several names can share one model, e.g. all four Phantom 3 camera names give
        // DJI_PHANTOM_3.
        BuiltinCameraModel cameraModel = null;
        if (cameraName != null) {
            switch (cameraName) {
                case "Phantom 3 Standard Camera":
                case "Phantom 3 Advanced Camera":
                case "Phantom 3 4K Camera":
                case "Phantom 3 Professional Camera":
                    cameraModel = BuiltinCameraModel.DJI_PHANTOM_3;
                    break;
                case "Phantom 4 Camera":
                    cameraModel = BuiltinCameraModel.DJI_PHANTOM_4;
                    break;
                case "Phantom 4 Advanced Camera":
                    cameraModel = BuiltinCameraModel.DJI_PHANTOM_4_ADV;
                    break;
                case "Phantom 4 Professional Camera":
                case "Phantom 4 Professional":
                case "Phantom 4 Pro":
                    cameraModel = BuiltinCameraModel.DJI_PHANTOM_4_PRO;
                    break;
                case "Mavic Pro Camera":
                case "Mavic Pro":
                    cameraModel = BuiltinCameraModel.DJI_MAVIC_PRO;
                    break;
                case "Spark Camera":
                    cameraModel = BuiltinCameraModel.DJI_SPARK;
                    break;
                case "Zenmuse X3":
                    cameraModel = BuiltinCameraModel.DJI_X3;
                    break;
                case "Zenmuse Z3":
                    cameraModel = BuiltinCameraModel.DJI_Z3;
                    break;
                case "Zenmuse X4S":
                    cameraModel = BuiltinCameraModel.DJI_X4S;
                    break;
                case "Zenmuse X5":
                    cameraModel = BuiltinCameraModel.DJI_X5;
                    break;
                case "Zenmuse X5R":
                    cameraModel = BuiltinCameraModel.DJI_X5R;
                    break;
                case "Zenmuse X5S":
                    cameraModel = BuiltinCameraModel.DJI_X5S;
                    break;
                case "Zenmuse Z30":
                    cameraModel = BuiltinCameraModel.DJI_Z30;
                    break;
                case "Zenmuse XT":
                    cameraModel = BuiltinCameraModel.DJI_XT;
                    break;
                default:
                    cameraModel = null;
                    break;
            }
        }
        return cameraModel;
    }

    /**
     * Maps the SDK aircraft model to the app enum; null and any unlisted model give DJI_UNKNOWN,
     * so the result is never null.
     */
    @NonNull
    static DroneModel fromDJIDroneModel(@Nullable Model model) {
        DroneModel ret;
        if (model == null) {
            ret = DroneModel.DJI_UNKNOWN;
        } else {
            switch (model) {
                case PHANTOM_3_STANDARD:
                    ret = DroneModel.DJI_PHANTOM_3_STANDARD;
                    break;
                case Phantom_3_4K:
                    ret = DroneModel.DJI_PHANTOM_3_4K;
                    break;
                case PHANTOM_3_ADVANCED:
                    ret = DroneModel.DJI_PHANTOM_3_ADV;
                    break;
                case PHANTOM_3_PROFESSIONAL:
                    ret = DroneModel.DJI_PHANTOM_3_PRO;
                    break;
                case PHANTOM_4:
                    ret = DroneModel.DJI_PHANTOM_4;
                    break;
                case PHANTOM_4_ADVANCED:
                    ret = DroneModel.DJI_PHANTOM_4_ADV;
                    break;
                case PHANTOM_4_PRO:
                    ret = DroneModel.DJI_PHANTOM_4_PRO;
                    break;
                case MAVIC_PRO:
                    ret = DroneModel.DJI_MAVIC_PRO;
                    break;
                case Spark:
                    ret = DroneModel.DJI_SPARK;
                    break;
                case INSPIRE_1:
                    ret = DroneModel.DJI_INSPIRE_1;
                    break;
                case INSPIRE_1_PRO:
                    ret = DroneModel.DJI_INSPIRE_1_PRO;
                    break;
                case INSPIRE_1_RAW:
                    ret = DroneModel.DJI_INSPIRE_1_RAW;
                    break;
                case INSPIRE_2:
                    ret = DroneModel.DJI_INSPIRE_2;
                    break;
                case MATRICE_100:
                    ret = DroneModel.DJI_M100;
                    break;
                case MATRICE_600:
                    ret = DroneModel.DJI_M600;
                    break;
                case MATRICE_600_PRO:
                    ret = DroneModel.DJI_M600_PRO;
                    break;
                case A3:
                    ret = DroneModel.DJI_A3;
                    break;
                case N3:
                    ret = DroneModel.DJI_N3;
                    break;
                case ZENMUSE_Z3:
                    ret = DroneModel.DJI_Z3;
                    break;
                case M200:
                    ret = DroneModel.DJI_M200;
                    break;
                case M210:
                    ret = DroneModel.DJI_M210;
                    break;
                case M210RTK:
                    ret = DroneModel.DJI_M210_RTK;
                    break;
                default:
                    ret = DroneModel.DJI_UNKNOWN;
            }
        }
        return ret;
    }

    /**
     * Reverse of fromDJIDroneModel for the same set of models; null gives null, and DJI_UNKNOWN or
     * any unlisted value gives UNKNOWN_AIRCRAFT.
     */
    @Nullable
    static Model fromDroneModel(@Nullable DroneModel model) {
        Model ret;
        if (model == null) {
            ret = null;
        } else {
            switch (model) {
                case DJI_UNKNOWN:
                    ret = Model.UNKNOWN_AIRCRAFT;
                    break;
                case DJI_PHANTOM_3_STANDARD:
                    ret = Model.PHANTOM_3_STANDARD;
                    break;
                case DJI_PHANTOM_3_4K:
                    ret = Model.Phantom_3_4K;
                    break;
                case DJI_PHANTOM_3_ADV:
                    ret = Model.PHANTOM_3_ADVANCED;
                    break;
                case DJI_PHANTOM_3_PRO:
                    ret = Model.PHANTOM_3_PROFESSIONAL;
                    break;
                case DJI_PHANTOM_4:
                    ret = Model.PHANTOM_4;
                    break;
                case DJI_PHANTOM_4_ADV:
                    ret = Model.PHANTOM_4_ADVANCED;
                    break;
                case DJI_PHANTOM_4_PRO:
                    ret = Model.PHANTOM_4_PRO;
                    break;
                case DJI_MAVIC_PRO:
                    ret = Model.MAVIC_PRO;
                    break;
                case DJI_SPARK:
                    ret = Model.Spark;
                    break;
                case DJI_INSPIRE_1:
                    ret = Model.INSPIRE_1;
                    break;
                case DJI_INSPIRE_1_PRO:
                    ret = Model.INSPIRE_1_PRO;
                    break;
                case DJI_INSPIRE_1_RAW:
                    ret = Model.INSPIRE_1_RAW;
                    break;
                case DJI_INSPIRE_2:
                    ret = Model.INSPIRE_2;
                    break;
                case DJI_A3:
                    ret = Model.A3;
                    break;
                case DJI_N3:
                    ret = Model.N3;
                    break;
                case DJI_Z3:
                    ret = Model.ZENMUSE_Z3;
                    break;
                case DJI_M100:
                    ret = Model.MATRICE_100;
                    break;
                case DJI_M600:
                    ret = Model.MATRICE_600;
                    break;
                case DJI_M600_PRO:
                    ret = Model.MATRICE_600_PRO;
                    break;
                case DJI_M200:
                    ret = Model.M200;
                    break;
                case DJI_M210:
                    ret = Model.M210;
                    break;
                case DJI_M210_RTK:
                    ret = Model.M210RTK;
                    break;
                default:
                    ret = Model.UNKNOWN_AIRCRAFT;
            }
        }
        return ret;
    }

    /**
     * Magnitude of the three velocity components; e.g. (3, 4, 0) gives 5.
     */
    static float calculateSpeed(float vx, float vy, float vz) {
        return (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
    }

}
