/*
 * Keeps a drone controller supplied with status from the DJI SDK. It re-registers a component's
 * callback when that callback has gone quiet, and it polls values that have to be queried. One
 * shared instance holds an array of inspectors, and each call to inspect hands one timestamp and
 * the controller to every inspector in turn. Callback inspectors remember the controller weakly
 * and record when their SDK callback last fired. Once updates have been missing past a timeout,
 * they install onto the component again, with attempts spaced by an install interval. Query
 * inspectors pull a value instead. Updates reach the controller's handler methods only while it is
 * still reachable.
 */
package com.valvalia.altizure.dji;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.battery.AggregationState;
import dji.common.battery.BatteryState;
import dji.common.camera.SDCardState;
import dji.common.camera.SystemState;
import dji.common.error.DJIError;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.imu.IMUState;
import dji.common.gimbal.GimbalState;
import dji.common.mission.waypoint.WaypointMissionDownloadEvent;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.camera.VideoFeeder;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.mission.MissionControl;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointMissionOperatorListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A Receiver of DJI SDK to update DJI Drone Status
 *
 * This class is designed to be a single instance in this Application.
 *
 * We only need one receiver for the drone, but multiple drone controllers may be attached.
 * But that case won't be included for now.
 */
class DJIDroneStatusReceiver {
    private static final String TAG = DJIDroneStatusReceiver.class.getName();

    /**
     * Created when the class loads; the constructor is private, so getInstance always returns this
     * object and every inspector's timestamps live here for the life of the process.
     */
    private static final DJIDroneStatusReceiver sInstance = new DJIDroneStatusReceiver();

    public static DJIDroneStatusReceiver getInstance() { return sInstance; }

    /**
     * Each callback object lives as long as the receiver, so every reinstall registers the same
     * object again and its recorded timestamps carry over.
     */
    private final FlightControllerCallback mFlightControllerCallback = new FlightControllerCallback();
    private final GimbalStateUpdateCallback mGimbalStateUpdateCallback = new GimbalStateUpdateCallback();
    private final BatteryUpdateInfoCallBack mBatteryUpdateInfoCallBack = new BatteryUpdateInfoCallBack();
    private final BatteryAggregationInfoCallback mBatteryAggregationInfoCallback = new BatteryAggregationInfoCallback();
    private final CameraUpdateCallback mCameraUpdateCallback = new CameraUpdateCallback();
    private final CameraVideoPreviewCallback mCameraVideoPreviewCallback = new CameraVideoPreviewCallback();
    private final CameraSDCardUpdateCallback mCameraSDCardUpdateCallback = new CameraSDCardUpdateCallback();
    private final IMUStateChangedCallback mIMUStateChangedCallback = new IMUStateChangedCallback();

    private final CameraTypeQuery mCameraTypeQuery = new CameraTypeQuery();

    private final WaypointMissionStateCallback wpMissionStateCallback = new WaypointMissionStateCallback();

    /**
     * All callbacks and queries checked on each inspection
     */
    private final Inspector[] mInspectors = {
            mFlightControllerCallback,
            mGimbalStateUpdateCallback,
            mBatteryUpdateInfoCallBack,
            mBatteryAggregationInfoCallback,
            mCameraUpdateCallback,
            mCameraVideoPreviewCallback,
            mCameraSDCardUpdateCallback,
            mIMUStateChangedCallback,
            mCameraTypeQuery,
            wpMissionStateCallback
    };

    private DJIDroneStatusReceiver() {
    }

    /**
     * One timestamp is taken for the whole pass, so all inspectors judge their timeouts against
     * the same instant; they run in array order on the caller's thread, and nothing here schedules
     * itself, so only repeated calls drive reinstalling and polling.
     */
    void inspect(@NonNull DJIDroneController droneController){

        final long timestamp = System.currentTimeMillis();
        for (Inspector inspector : mInspectors) {
            inspector.onInspect(timestamp, droneController);
        }

    }

    @NonNull
    DroneUpdateCallback getFlightControllerCallback() {
        return mFlightControllerCallback;
    }

    @NonNull
    DroneUpdateCallback getCameraVideoPreviewCallback(){
        return mCameraVideoPreviewCallback;
    }

    private static class IMUStateChangedCallback extends DroneUpdateCallback implements IMUState.Callback {

        @Override
        public void onUpdate(@NonNull IMUState imuState) {
            // The update time is stamped before the controller is looked up, so a live SDK
            // callback is never judged stale and reinstalled, even while no controller is
            // reachable.
            setLastTimeUpdated(System.currentTimeMillis());
            DJIDroneController droneController = getDroneController();
            if (droneController != null) {
                droneController.onIMUStateChanged(imuState);
            }

        }

        @Override
        void install(@NonNull DJIDroneController controller) {
            // With no flight controller yet, nothing is registered, but onInspect still records
            // the attempt, so the next try waits out the install interval.
            final FlightController flightController = controller.getFlightController();
            if (flightController != null) {
                flightController.setIMUStateCallback(this);
            }

        }
    }

    private static class CameraSDCardUpdateCallback extends DroneUpdateCallback implements SDCardState.Callback {

        @Override
        public void onUpdate(@NonNull SDCardState sdCardState) {
            setLastTimeUpdated(System.currentTimeMillis());

            DJIDroneController controller = getDroneController();

            if(controller != null){
                controller.onCameraSDCardStateUpdated(sdCardState);
            }
        }

        @Override
        void install(@NonNull DJIDroneController controller) {
            Camera camera = controller.getCamera();
            if(camera != null){
                camera.setSDCardStateCallBack(this);
            }
        }
    }

    private static class CameraVideoPreviewCallback extends DroneUpdateCallback implements VideoFeeder.VideoDataCallback {

        @Override
        public void onReceive(byte[] videoBuffer, int size) {
            // Raw video bytes and the size reported by the SDK are passed on unchanged.
            this.setLastTimeUpdated(System.currentTimeMillis());

            DJIDroneController controller = getDroneController();
            if(controller != null){
                controller.onCameraReceivedVideoData(videoBuffer, size);
            }
        }

        @Override
        void install(@NonNull DJIDroneController controller) {
            VideoFeeder videoFeeder = VideoFeeder.getInstance();
            if(videoFeeder != null){
                List<VideoFeeder.VideoFeed> videoFeedList = videoFeeder.getVideoFeeds();
                // Only the first feed in the SDK's list is used; with an empty list nothing is
                // registered and the next attempt follows after the install interval.
                if(videoFeedList.size() > 0){
                    // Note: video from the first one
                    videoFeedList.get(0).setCallback(this);
                }
            }

        }
    }

    private static class CameraUpdateCallback extends DroneUpdateCallback implements SystemState.Callback {

        @Override
        public void onUpdate(@NonNull SystemState systemState) {
            setLastTimeUpdated(System.currentTimeMillis());

            DJIDroneController djiDroneController = getDroneController();
            if(djiDroneController != null){
                djiDroneController.onCameraStateUpdated(systemState);
            }
        }

        @Override
        void install(@NonNull DJIDroneController controller) {
            Camera camera = controller.getCamera();
            if(camera != null) {
                camera.setSystemStateCallback(this);
            }
        }
    }

    private static class BatteryAggregationInfoCallback extends DroneUpdateCallback implements AggregationState.Callback {

        @Override
        public void onUpdate(AggregationState aggregationState) {
            setLastTimeUpdated(System.currentTimeMillis());

            DJIDroneController djiDroneController = getDroneController();
            if(djiDroneController != null) {
                djiDroneController.onBatteryAggregationStateUpdated(aggregationState);
            }
        }

        @Override
        void install(@NonNull DJIDroneController controller) {
            // Registered through a static Battery method, so it does not depend on any component
            // the controller holds and works even before batteries are listed.
            Battery.setAggregationStateCallback(this);
        }
    }

    /**
     * Registers no SDK callback itself; it owns a pool of per-battery callbacks and never stamps
     * an update time, so the inherited timeout alone could never tell whether batteries are
     * reporting.
     */
    private static class BatteryUpdateInfoCallBack extends DroneUpdateCallback {

        private ArrayList<BatteryCallback> mCallbacks = new ArrayList<>();

        /**
         * Eight callbacks are created up front; install adds more when a product reports more
         * batteries, and the pool never shrinks.
         */
        BatteryUpdateInfoCallBack(){
            for(int i = 0; i < 8; ++i){
                mCallbacks.add(new BatteryCallback());
            }
        }

        /**
         * override for different battery callback
         */
        @Override
        boolean shouldInstall(long timestamp) {
            // The timeout check is dropped, so batteries are re-registered on every interval.
            // Example: installed at 10000 ms, an inspect at 13000 gives 3000, which is not greater
            // than 3000, so it is skipped; at 13001 all batteries are registered again.
            return timestamp - getLastTimeInstalled() > getInstallInterval();
        }

        /**
         * TODO may use set to ensure only one battery callback for the same battery
         */
        @Override
        void install(@NonNull DJIDroneController controller) {
            List<Battery> batteries = controller.getBatteries();
            // A null list registers nothing; an empty list leaves the pool untouched.
            if(batteries !=null){
                // ensure one callback per battery
                if(batteries.size() > mCallbacks.size()) {
                    for (int i = mCallbacks.size(); i < batteries.size(); ++i) {
                        mCallbacks.add(new BatteryCallback());
                    }
                }

                // Callback i is paired with battery i in list order, and each one is re-pointed at
                // the current controller. It reports the battery's own index from getIndex, not
                // its position in the list.
                for (int i = 0; i < batteries.size(); ++i) {
                    BatteryCallback callback = mCallbacks.get(i);
                    Battery battery = batteries.get(i);
                    callback.setDroneController(controller);
                    callback.setBatteryIndex(battery.getIndex());
                    battery.setStateCallback(callback);
                }
            }
        }

        /**
         * Holds the controller weakly and the index it reports under; both are rewritten on every
         * install.
         */
        private static class BatteryCallback implements BatteryState.Callback {

            private int mBatteryIndex = -1;

            private WeakReference<DJIDroneController> mDroneControllerWeak = new WeakReference<>(null);

            void setBatteryIndex(int index){
                mBatteryIndex = index;
            }

            void setDroneController(@NonNull DJIDroneController djiDroneController){
                mDroneControllerWeak = new WeakReference<>(djiDroneController);
            }

            @Override
            public void onUpdate(@Nullable BatteryState batteryState) {
                DJIDroneController djiDroneController = mDroneControllerWeak.get();

                // Updates are dropped until an index has been set (it starts at -1) and whenever
                // the controller has been collected; a null state is forwarded as is.
                if(djiDroneController != null && mBatteryIndex >= 0){
                    djiDroneController.onBatteryStateUpdated(mBatteryIndex, batteryState);
                }
            }
        }

    }

    private static class GimbalStateUpdateCallback extends DroneUpdateCallback implements GimbalState.Callback {

        @Override
        public void onUpdate(@NonNull GimbalState gimbalState) {
            setLastTimeUpdated(System.currentTimeMillis());

            DJIDroneController djiDroneController = getDroneController();
            if(djiDroneController != null){
                djiDroneController.onGimbalStateUpdated(gimbalState);
            }

        }

        @Override
        void install(@NonNull DJIDroneController controller) {
            Gimbal gimbal = controller.getGimbal();
            if(gimbal != null){
                gimbal.setStateCallback(this);
            }
        }
    }

    private static class WaypointMissionStateCallback extends DroneUpdateCallback implements WaypointMissionOperatorListener {

        /**
         * Ensure to add listener only once
         */
        private boolean mIsListenerAdded = false;

        /**
         * TODO may only be interested in mission upload error. Design detail for now
         */
        @Override
        public void onDownloadUpdate(@NonNull WaypointMissionDownloadEvent waypointMissionDownloadEvent) {
            // Download events only refresh the update time and are not forwarded to the
            // controller.
            setLastTimeUpdated(System.currentTimeMillis());
        }

        @Override
        public void onUploadUpdate(@NonNull WaypointMissionUploadEvent waypointMissionUploadEvent) {
            setLastTimeUpdated(System.currentTimeMillis());

            DJIDroneController djiDroneController = getDroneController();
            if(djiDroneController != null){
                djiDroneController.onMissionUploaded(waypointMissionUploadEvent);
            }
        }

        @Override
        public void onExecutionUpdate(@NonNull WaypointMissionExecutionEvent waypointMissionExecutionEvent) {
            setLastTimeUpdated(System.currentTimeMillis());

            DJIDroneController djiDroneController = getDroneController();
            if(djiDroneController != null){
                djiDroneController.onMissionProgressUpdated(waypointMissionExecutionEvent);
            }
        }

        @Override
        public void onExecutionStart() {
            setLastTimeUpdated(System.currentTimeMillis());

            DJIDroneController djiDroneController = getDroneController();
            if(djiDroneController != null){
                djiDroneController.onMissionStarted();
            }
        }

        @Override
        public void onExecutionFinish(@Nullable DJIError djiError) {
            setLastTimeUpdated(System.currentTimeMillis());

            DJIDroneController djiDroneController = getDroneController();
            if(djiDroneController != null){
                djiDroneController.onMissionFinishStateUpdated(djiError);
            }
        }

        @Override
        boolean shouldInstall(long timestamp) {
            // Once the listener is added, this always returns false, so the listener is never
            // added twice, however long the mission events stay silent. Until then, the inherited
            // timeout and interval checks still apply.
            return !mIsListenerAdded && super.shouldInstall(timestamp);
        }

        @Override
        void install(@NonNull DJIDroneController controller) {
            MissionControl missionControl = controller.getMissionControl();
            if(missionControl != null){
                final WaypointMissionOperator wpMissionOperator = missionControl.getWaypointMissionOperator();
                wpMissionOperator.addListener(this);
                // The flag is set only when mission control was available, so attempts go on each
                // time the checks pass until it appears.
                mIsListenerAdded = true;
            }
        }
    }

    private static class FlightControllerCallback extends DroneUpdateCallback implements FlightControllerState.Callback {

        @Override
        public void onUpdate(@NonNull FlightControllerState flightControllerState) {
            setLastTimeUpdated(System.currentTimeMillis());
            DJIDroneController djiDroneController = getDroneController();
            if(djiDroneController != null) {
                djiDroneController.onFlightControllerStateUpdated(flightControllerState);
            }
        }

        @Override
        void install(@NonNull DJIDroneController controller) {

            FlightController flightController = controller.getFlightController();
            if(flightController != null){
                flightController.setStateCallback(this);
            }
        }

    }

    private static class CameraTypeQuery extends DroneStateQuery {

        @Override
        void query(@NonNull DJIDroneController controller) {

            Camera camera = controller.getCamera();
            if(camera != null) {
                String cameraModel = camera.getDisplayName();
                controller.onCameraModelUpdated(cameraModel);
                // The update time is stamped only after a camera answered, so with no camera the
                // value stays outdated and the query is tried again once allowQuery permits.
                setLastTimedUpdated(System.currentTimeMillis());
            }
        }
    }

    /**
     * Both times start at 0, so the first inspect with a real clock always queries.
     */
    private static abstract class DroneStateQuery implements Inspector{

        private long mLastTimedUpdated = 0;

        private long mLastTimedInspected = 0;

        long getLastTimedUpdated() { return mLastTimedUpdated; }

        void setLastTimedUpdated(long lastTimedUpdated) {
            this.mLastTimedUpdated = lastTimedUpdated;
        }

        // 3 seconds
        boolean isOutdated(long timestamp) {
            // Example: updated at 10000 ms, a timestamp of 13000 gives 3000, which is not greater
            // than 3000, so the value is still fresh; at 13001 it is outdated.
            return timestamp - mLastTimedUpdated > 3000L;
        }

        boolean allowQuery(long timestamp) {
            return timestamp - mLastTimedInspected > 3000L;
        }

        @Override
        public void onInspect(long timestamp, @NonNull DJIDroneController droneController) {
            if(allowQuery(timestamp) && isOutdated(timestamp)) {
                // Recorded before querying, so even a query that finds no camera blocks another
                // attempt for three seconds.
                mLastTimedInspected = System.currentTimeMillis();
                query(droneController);
            }
        }

        abstract void query(@NonNull DJIDroneController controller);

    }

    /**
     * This class is aimed to install callback if needed (when the update not being refreshed too long)
     *
     * Note: in practise, it should not worthy to re-install callback because the old one would be replaced
     */
    static abstract class DroneUpdateCallback implements Inspector {

        /**
         * A callback counts as stale after more than five seconds without an update, and install
         * attempts are spaced by more than three seconds.
         */
        private static final long DEFAULT_TIMEOUT_INTERVAL = 5000L;
        private static final long DEFAULT_INSTALL_INTERVAL = 3000L;

        private long mLastTimeUpdated = 0;

        private long mLastTimeInstalled = 0;

        private WeakReference<DJIDroneController> mDroneControllerWeak = new WeakReference<>(null);

        long getLastTimeUpdated(){
            return mLastTimeUpdated;
        }

        void setLastTimeUpdated(long timestamp){
            mLastTimeUpdated = timestamp;
        }

        long getLastTimeInstalled(){
            return mLastTimeInstalled;
        }

        long getTimeoutInterval(){
            return DEFAULT_TIMEOUT_INTERVAL;
        }

        long getInstallInterval(){
            return DEFAULT_INSTALL_INTERVAL;
        }

        /**
         * Both conditions must hold. Example: last update 98000, last install 0, timestamp 100000
         * gives a gap of 2000 ms since the update, so there is no install. With both times still
         * 0, the first inspect always installs.
         */
        boolean shouldInstall(long timestamp){
            return timestamp - mLastTimeUpdated > getTimeoutInterval()
                    && timestamp - mLastTimeInstalled > getInstallInterval();
        }

        @Nullable
        DJIDroneController getDroneController() {
            return mDroneControllerWeak.get();
        }

        /**
         * The reference is replaced only when a different controller arrives, so repeated inspects
         * with the same controller reuse it.
         */
        private void setDroneControllerIfNeeded(@NonNull DJIDroneController controller) {
            if(mDroneControllerWeak.get() != controller){
                mDroneControllerWeak = new WeakReference<>(controller);
            }
        }

        @Override
        public void onInspect(long timestamp, @NonNull DJIDroneController droneController) {
            // The controller is stored before install, so a callback that fires right after
            // registration can already reach it.
            setDroneControllerIfNeeded(droneController);
            if(shouldInstall(timestamp)){
                install(droneController);
                // The install time is recorded even when install found no component to register
                // with, so failed attempts are also rate-limited.
                mLastTimeInstalled = timestamp;
            }

        }

        abstract void install(@NonNull DJIDroneController controller);
    }

    private interface Inspector {
        void onInspect(long timestamp, @NonNull DJIDroneController controller);
    }
}
