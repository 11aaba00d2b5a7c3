/*
 * Keeps DJI SDK status listeners registered and relays their data to a DJIDroneController. Each
 * inspect call takes one timestamp and hands it, with the controller, to every inspector in a
 * fixed array, in array order. Most inspectors are DroneUpdateCallback subclasses. Each one
 * reinstalls its SDK listener once no update has arrived for more than 5 s and no install was
 * tried in the last 3 s. Each update it receives refreshes lastTimeUpdated and is forwarded to the
 * controller, which is held by weak reference. Because the object is a singleton, this timing
 * state is shared by all callers, and inspect must be called repeatedly for stale listeners to be
 * restored.
 */
package com.valvalia.dronecapture.library.dji

import dji.common.battery.AggregationState
import dji.common.battery.BatteryState
import dji.common.camera.StorageState
import dji.common.camera.SystemState
import dji.common.error.DJIError
import dji.common.flightcontroller.FlightControllerState
import dji.common.flightcontroller.imu.IMUState
import dji.common.gimbal.GimbalState
import dji.common.mission.waypoint.WaypointMissionDownloadEvent
import dji.common.mission.waypoint.WaypointMissionExecutionEvent
import dji.common.mission.waypoint.WaypointMissionUploadEvent
import dji.sdk.battery.Battery
import dji.sdk.camera.VideoFeeder
import dji.sdk.mission.waypoint.WaypointMissionOperatorListener

import java.lang.ref.WeakReference

object DJIDroneStatusReceiver {
    /**
     * Polls a value instead of registering a listener. query runs only when the last success and
     * the last attempt are both more than 3 s old. A subclass must set lastTimeUpdated itself on
     * success, or it is queried again on every allowed attempt.
     */
    private abstract class DroneStateQuery : Inspector {

        protected var lastTimeUpdated = 0L
        /**
         * Stamped from System.currentTimeMillis() inside onInspect rather than from the time
         * argument passed in.
         */
        protected var mLastTimeInspected = 0L

        internal fun isOutdated(time: Long): Boolean {
            // Because lastTimeUpdated starts at 0, any real clock time counts as outdated, so the
            // first inspection always queries.
            return time - lastTimeUpdated > 3000
        }

        internal fun allowQuery(currentTime: Long): Boolean {
            return currentTime - mLastTimeInspected > 3000
        }

        internal abstract fun query(droneController: DJIDroneController)

        override fun onInspect(time: Long, droneController: DJIDroneController) {
            if (allowQuery(time) && isOutdated(time)) {
                // The attempt is recorded before querying, so a query that returns early still
                // waits another 3 s before it is retried.
                mLastTimeInspected = System.currentTimeMillis()
                query(droneController)
            }
        }
    }

    private class CameraTypeQuery : DroneStateQuery() {
        override fun query(droneController: DJIDroneController) {
            // With no camera, lastTimeUpdated stays unchanged, so the query is retried on the
            // next inspection at least 3 s later.
            val cameraName = droneController.camera?.displayName ?: return

            droneController.onCameraModelUpdated(cameraName)
            lastTimeUpdated = System.currentTimeMillis()
        }

    }

    /**
     * Lets inspect drive polled queries and SDK listeners through one array.
     */
    private interface Inspector {
        /**
         * Invoked on each inspection run.
         *
         * @param time          current time
         * @param droneController drone controller being inspected
         */
        fun onInspect(time: Long, droneController: DJIDroneController)
    }

    /**
     * Base for SDK listeners that must be re-registered when their data goes stale. Subclasses set
     * lastTimeUpdated in their SDK callbacks and forward the data through the droneController
     * getter.
     */
    internal abstract class DroneUpdateCallback : Inspector {

        companion object {
            /**
             * These are private and never reassigned here, so in practice they act as the fixed
             * timeout and install intervals.
             */
            private var DEFAULT_TIMEOUT_INTERVAL: Long = 5000 // 5 sec
            private var DEFAULT_INSTALL_INTERVAL: Long = 3000 // 3 sec
        }

        internal var lastTimeUpdated = 0L
        internal var lastTimeInstalled = 0L

        /**
         * A weak reference, so this long-lived singleton does not keep the controller alive. Once
         * the controller is collected, the getter returns null and subclass updates are dropped by
         * their ?. calls.
         */
        private var mDroneControllerWeak = WeakReference<DJIDroneController>(null)

        protected val timeoutInterval: Long
            get() = DEFAULT_TIMEOUT_INTERVAL

        protected val installInterval: Long
            get() = DEFAULT_INSTALL_INTERVAL

        protected val droneController: DJIDroneController?
            get() = mDroneControllerWeak.get()

        internal open fun shouldInstall(currentTime: Long): Boolean {
            // Example: with lastTimeUpdated 10000 and lastTimeInstalled 12000, time 16000 gives
            // 6000 > 5000 and 4000 > 3000, so it installs. At time 14000, 4000 is not above 5000,
            // so it does not.
            return currentTime - lastTimeUpdated > timeoutInterval &&
                    currentTime - lastTimeInstalled > installInterval
        }

        override fun onInspect(time: Long, droneController: DJIDroneController) {
            // Compared with !=, so the reference is replaced only when a different controller (by
            // equals) is passed in.
            if (mDroneControllerWeak.get() != droneController) {
                mDroneControllerWeak = WeakReference(droneController)
            }
            if (shouldInstall(time)) {
                install(droneController)
                // Recorded even if install registered nothing, for example when a component is
                // null. The next attempt therefore waits at least another 3 s.
                lastTimeInstalled = time
            }
        }

        internal abstract fun install(droneController: DJIDroneController)
    }

    internal class FlightControllerCallback : DroneUpdateCallback(), FlightControllerState.Callback {
        override fun onUpdate(state: FlightControllerState) {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onFlightControllerStateUpdated(state)
        }

        override fun install(droneController: DJIDroneController) {
            droneController.flightController?.setStateCallback(this)
        }
    }

    private class GimbalStateUpdateCallback : DroneUpdateCallback(), GimbalState.Callback {

        override fun onUpdate(gimbalState: GimbalState) {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onGimbalStateUpdated(gimbalState)
        }

        override fun install(droneController: DJIDroneController) {
            droneController.gimbal?.setStateCallback(this)
        }
    }

    private class BatteryUpdateInfoCallback : DroneUpdateCallback() {

        /**
         * The per-battery callbacks never touch lastTimeUpdated. This override ignores it and
         * reinstalls every time more than 3 s have passed since the last install.
         */
        override fun shouldInstall(currentTime: Long): Boolean {
            return currentTime - lastTimeInstalled > installInterval
        }

        private val mCallbacks = ArrayList<BatteryCallback>()

        /**
         * Eight callbacks are created up front. install adds more only when the drone reports more
         * batteries than that.
         */
        init {
            for (i in 0..7) {
                mCallbacks.add(BatteryCallback())
            }
        }

        override fun install(droneController: DJIDroneController) {
            val batteries = droneController.batteries
            if (batteries != null) {
                // make sure there is a callback for every battery
                if (batteries.size > mCallbacks.size) {
                    for (i in mCallbacks.size until batteries.size) {
                        mCallbacks.add(BatteryCallback())
                    }
                }
                for (i in batteries.indices) {
                    // Callbacks are matched to batteries by list position, so each reinstall
                    // reuses the same callback object for the same position. The index reported,
                    // however, is battery.index, not the position.
                    val batteryCallback = mCallbacks[i]
                    val battery = batteries[i]

                    batteryCallback.setDroneController(droneController)
                    batteryCallback.setBatteryIndex(battery.index)
                    battery.setStateCallback(batteryCallback)
                }
            }
        }

        private class BatteryCallback : BatteryState.Callback {


            /**
             * -1 marks an unassigned index. onUpdate drops updates until setBatteryIndex has run.
             */
            private var mBatteryIndex = -1
            private var mDroneControllerWeak = WeakReference<DJIDroneController>(null)

            fun setBatteryIndex(batteryIndex: Int) {
                mBatteryIndex = batteryIndex
            }

            fun setDroneController(droneController: DJIDroneController) {
                mDroneControllerWeak = WeakReference(droneController)
            }

            /**
             * The state may be null and is passed to the controller unchanged.
             */
            override fun onUpdate(state: BatteryState?) {
                val droneController = mDroneControllerWeak.get()
                if (droneController != null) {
                    val batteryIndex = mBatteryIndex
                    if (batteryIndex >= 0)
                        droneController.onBatteryStateUpdated(batteryIndex, state)
                }
            }
        }


    }

    private class BatteryAggregationInfoCallback : DroneUpdateCallback(), AggregationState.Callback {
        override fun onUpdate(state: AggregationState) {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onBatteryAggregationStateUpdated(state)
        }

        override fun install(droneController: DJIDroneController) {
            // Registered statically on the Battery class, so the controller argument is not used.
            Battery.setAggregationStateCallback(this)
        }
    }

    private class CameraUpdateCallback : DroneUpdateCallback(), SystemState.Callback {

        override fun onUpdate(state: SystemState) {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onCameraStateUpdated(state)
        }

        override fun install(droneController: DJIDroneController) {
            droneController.camera?.setSystemStateCallback(this)
        }
    }

    internal class CameraVideoPreviewCallback : DroneUpdateCallback(), VideoFeeder.VideoDataListener {
        override fun onReceive(videoBuffer: ByteArray, size: Int) {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onCameraReceivedVideoData(videoBuffer, size)
        }

        override fun install(droneController: DJIDroneController) {
            // Attaches to the primary feed of the VideoFeeder singleton. If the feeder or its
            // primary feed is null, nothing is attached, and the retry follows the normal
            // intervals.
            VideoFeeder.getInstance()?.primaryVideoFeed?.addVideoDataListener(this)
        }
    }

    private class CameraSDCardUpdateCallback : DroneUpdateCallback(), StorageState.Callback {

        override fun onUpdate(state: StorageState) {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onCameraSDCardStateUpdated(state)
        }

        override fun install(droneController: DJIDroneController) {
            droneController.camera?.setStorageStateCallBack(this)
        }
    }

    private class IMUStateChangedCallback : DroneUpdateCallback(), IMUState.Callback {

        override fun onUpdate(state: IMUState) {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onIMUStateChanged(state)
        }

        override fun install(droneController: DJIDroneController) {
            droneController.flightController?.setIMUStateCallback(this)
        }
    }

    private class WaypointMissionStateCallback : DroneUpdateCallback(), WaypointMissionOperatorListener {

        /**
         * Once true, shouldInstall returns false for the rest of this object's life. The listener
         * is then never added again, even if events stop.
         */
        private var mIsListenerAdded = false

        override fun onDownloadUpdate(waypointMissionDownloadEvent: WaypointMissionDownloadEvent) {
            // Download events only refresh the timestamp and are not forwarded.
            lastTimeUpdated = System.currentTimeMillis()
        }

        override fun onUploadUpdate(waypointMissionUploadEvent: WaypointMissionUploadEvent) {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onMissionUploading(waypointMissionUploadEvent)
        }

        override fun onExecutionUpdate(event: WaypointMissionExecutionEvent) {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onMissionProgressUpdated(event)
        }

        override fun onExecutionStart() {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onMissionStarted()
        }

        override fun onExecutionFinish(error: DJIError?) {
            lastTimeUpdated = System.currentTimeMillis()
            droneController?.onMissionFinishStateUpdated(error)
        }

        override fun shouldInstall(currentTime: Long): Boolean {
            return !mIsListenerAdded && super.shouldInstall(currentTime)
        }

        override fun install(droneController: DJIDroneController) {
            // The apply block runs only when missionControl and its waypointMissionOperator are
            // both non-null, so the flag is set only after addListener was actually called.
            droneController.missionControl?.waypointMissionOperator?.addListener(this)?.apply {
                mIsListenerAdded = true
            }
        }

    }

    internal val flightControllerCallback: FlightControllerCallback = FlightControllerCallback()
    private val mGimbalStateUpdateCallback = GimbalStateUpdateCallback()
    private val mBatteryUpdateInfoCallBack = BatteryUpdateInfoCallback()
    private val mBatteryAggregationInfoCallback = BatteryAggregationInfoCallback()
    private val mCameraUpdateCallback = CameraUpdateCallback()
    internal val cameraVideoPreviewCallback = CameraVideoPreviewCallback()
    private val mCameraSDCardUpdateCallback = CameraSDCardUpdateCallback()
    private val mIMUStateChangedCallback = IMUStateChangedCallback()
    private val mCameraTypeQuery = CameraTypeQuery()
    private val wpMissionStateCallback = WaypointMissionStateCallback()

    /**
     * Array order fixes the order in which inspectors run on each inspect call.
     */
    private val mInspectors = arrayOf<Inspector>(
            flightControllerCallback,
            mGimbalStateUpdateCallback,
            mBatteryUpdateInfoCallBack,
            mBatteryAggregationInfoCallback,
            mCameraUpdateCallback,
            cameraVideoPreviewCallback,
            mCameraSDCardUpdateCallback,
            mIMUStateChangedCallback,
            mCameraTypeQuery,
            wpMissionStateCallback
    )

    fun inspect(droneController: DJIDroneController) {
        // A single timestamp is shared by all inspectors, so they judge staleness against the same
        // instant.
        val currentTime = System.currentTimeMillis()
        for (inspector in mInspectors) {
            inspector.onInspect(currentTime, droneController)
        }
    }
}
