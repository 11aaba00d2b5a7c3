/*
 * Adapts the DJI SDK to the DroneController interface. It turns a Mission path into a DJI waypoint
 * mission, configures the flight controller, gimbal and camera, uploads and starts the mission,
 * and starts or stops interval photo capture. The status callbacks copy SDK state into droneStatus
 * and safetyCheckController, and this state is what the command methods check before they act.
 * Mission callbacks link the steps. onMissionUploading emits on mUploadFinish, which the
 * startMission chain waits for. onMissionProgressUpdated starts capture after the first waypoint
 * while mShouldStartCapture is set, and onCameraStateUpdated clears that flag.
 */
package com.valvalia.dronecapture.library.dji

import android.util.Log
import android.util.SparseIntArray
import com.valvalia.dronecapture.library.drone.DroneController
import com.valvalia.dronecapture.library.drone.DroneModel
import com.valvalia.dronecapture.library.maputility.GeoUtility
import com.valvalia.dronecapture.library.mission.Mission
import com.valvalia.dronecapture.library.util.DroneEventDeliverer
import com.valvalia.dronecapture.library.util.EventCode
import com.google.android.gms.maps.model.LatLng
import dji.common.battery.AggregationState
import dji.common.battery.BatteryState
import dji.common.camera.SettingsDefinitions
import dji.common.camera.StorageState
import dji.common.camera.SystemState
import dji.common.error.DJIError
import dji.common.flightcontroller.FlightControllerState
import dji.common.flightcontroller.imu.IMUState
import dji.common.gimbal.GimbalState
import dji.common.mission.waypoint.Waypoint
import dji.common.mission.waypoint.WaypointMission
import dji.common.mission.waypoint.WaypointMissionExecutionEvent
import dji.common.mission.waypoint.WaypointMissionFlightPathMode
import dji.common.mission.waypoint.WaypointMissionGotoWaypointMode
import dji.common.mission.waypoint.WaypointMissionHeadingMode
import dji.common.mission.waypoint.WaypointMissionState
import dji.common.mission.waypoint.WaypointMissionUploadEvent
import dji.sdk.base.BaseProduct
import dji.sdk.battery.Battery
import dji.sdk.camera.Camera
import dji.sdk.flightcontroller.FlightController
import dji.sdk.gimbal.Gimbal
import dji.sdk.mission.MissionControl
import dji.sdk.products.Aircraft
import dji.sdk.sdkmanager.DJISDKManager
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * No DJI handles are kept here; each accessor below asks DJISDKManagerWrapper again on every read,
 * so any of them can be null at the moment it is used, for example while the product is
 * disconnected.
 */
class DJIDroneController constructor(
        // For DJI SDK Status
        override val droneStatus: DJIDroneStatus,
        private var eventDeliverer: DroneEventDeliverer,
        private val videoPreviewWrapper: DJIVideoPreviewViewWrapper) : DroneController {

    private val TAG = DJIDroneController::class.java.name

    /**
     * Holds the interval-shooting subscriptions created by startCapture.
     */
    private val mDisposables = CompositeDisposable()

    /**
     * Send times used to throttle capture commands: a start is skipped within 3 s of the previous
     * start, and a stop within 10 s of the previous stop. The initial 0 lets the first call
     * through.
     */
    private var mLastTimeStartCaptureSent: Long = 0
    private var mLastTimeStopCaptureSent: Long = 0

    /**
     * Time of the last battery warning: very-low warnings repeat at most every 30 s, low warnings
     * at most every 90 s.
     */
    private var mLastTimeBatteryLowWarned: Long = 0
    private var mLastTimeBatteryVeryLowWarned: Long = 0

    /**
     * Set by startMission, even when it then returns early. Cleared by onCameraStateUpdated once
     * the camera reports interval shooting. While it is true, every mission progress update past
     * the first waypoint calls startCapture.
     */
    private var mShouldStartCapture: Boolean = false

    /**
     * Emits true when an upload moves from UPLOADING to READY_TO_EXECUTE. A PublishSubject does
     * not replay, so startMission only sees emissions made after its chain has subscribed.
     */
    private var mUploadFinish: PublishSubject<Boolean> = PublishSubject.create()

    override val safetyCheckController = DJISafetyCheckController()

    /**
     * Mirrors the latest SD card state; startMission refuses to start while it is true.
     */
    private var mSDCardHasError = false

    /**
     * Falls back to DJI_UNKNOWN when there is no product or the product has no model.
     */
    override val droneType: DroneModel get() {
        return (product?.model?.let {
            DJIDroneModelConverter.fromDJIDroneModel(it)
        } ?: DroneModel.DJI_UNKNOWN)
    }

    /**
     * DJI SDK Accessors
     */
    private val product: BaseProduct?
        get() = DJISDKManagerWrapper.getProduct()

    private val aircraft: Aircraft?
        get() = DJISDKManagerWrapper.getAircraft()

    val camera: Camera?
        get() = DJISDKManagerWrapper.getCamera()

    val flightController: FlightController?
        get() = DJISDKManagerWrapper.getFlightController()

    val batteries: List<Battery>?
        get() = DJISDKManagerWrapper.getBatteries()

    val gimbal: Gimbal?
        get() = DJISDKManagerWrapper.getGimbal()

    val missionControl: MissionControl?
        get() = DJISDKManagerWrapper.getMissionControl()

    /**
     * Drone Status Checkers
     */
    override val isConnected: Boolean get() {

        val currentTime = System.currentTimeMillis()

        if (aircraft != null) {
            // Counts as connected only if an aircraft is present and either the flight controller
            // or the video preview callback updated within the last 3 s. For example, updates 2.5
            // s and 4 s old give true; updates 4 s and 5 s old give false.
            return currentTime - DJIDroneStatusReceiver.flightControllerCallback.lastTimeUpdated < 3 * 1000
                    || currentTime - DJIDroneStatusReceiver.cameraVideoPreviewCallback.lastTimeUpdated < 3 * 1000
        }

        return false
    }

    override fun disconnect() {
        DJISDKManager.getInstance().stopConnectionToProduct()
    }

    override fun inspect() {

        DJIDroneStatusReceiver.inspect(this)
    }

    override fun startCapture() {

        val currentTime = System.currentTimeMillis()

        // Returns if the camera already reports interval shooting, or if a start was sent less
        // than 3 s ago.
        if (droneStatus.isCaptureStarted
                || currentTime - mLastTimeStartCaptureSent < 3 * 1000) {
            return
        }

        val camera = camera ?: return

        // Recorded only once a camera exists, but before the result arrives, so a failed start
        // still blocks retries for 3 s.
        mLastTimeStartCaptureSent = currentTime

        // Success only sends CAPTURE_STARTED. The real capture state comes from
        // onCameraStateUpdated through droneStatus.isCaptureStarted.
        val subscription = RxDJI.startIntervalShooting(camera).subscribe(
                {
                    eventDeliverer.sendEvent(EventCode.CAPTURE_STARTED)
                },
                { error ->
                    // Do nothing, leave it up to droneStatus to determine the capture state.
                }
        )

        mDisposables.add(subscription)
    }

    override fun stopCapture() {

        val currentTime = System.currentTimeMillis()

        // Stops only while capture is reported as started, and at most once every 10 s.
        if (!droneStatus.isCaptureStarted
                || currentTime - mLastTimeStopCaptureSent < 10 * 1000) {
            return
        }

        val camera = camera ?: return

        mLastTimeStopCaptureSent = currentTime

        camera.stopShootPhoto { error ->
            if (error == null) {
                eventDeliverer.sendEvent(EventCode.CAPTURE_STOPPED)
            } else {
                eventDeliverer.sendInfoMessageToUser("Stop Capture Failed: " + error.description)
            }
        }
    }

    private fun configFlightController(): Completable {

        // Completes as RxDJI.isCompassFine completes. With no flight controller it fails with a
        // DroneException, so the startMission chain ends in onError.
        return flightController?.let {
            RxDJI.isCompassFine(it)
        }
                ?: Completable.error(DroneException("Safety Check", "Cannot access flight controller"))
    }

    private fun configGimbal(pitchAngle: Float): Completable {

        return gimbal?.let {
            RxDJI.resetGimbalWithPitch(it, pitchAngle)
        }
                ?: Completable.error(DroneException("Rotate Gimbal", "Cannot access gimbal"))
    }

    private fun configCamera(captureInterval: Int): Completable {

        val camera = camera ?: return Completable.error(DroneException("Configure Camera", "Cannot access camera"))

        // andThen runs the steps in order: photo mode, JPEG, photo ratio, then timed interval.
        // Each step starts only after the previous one completes, and the first error skips the
        // rest.
        return RxDJI.setCameraMode(camera, SettingsDefinitions.CameraMode.SHOOT_PHOTO)
                .andThen(RxDJI.setPhotoFormat(camera, SettingsDefinitions.PhotoFileFormat.JPEG))
                .andThen(RxDJI.setOptimalPhotoRatio(camera, aircraft))
                .andThen(RxDJI.setTimedShotInterval(camera, captureInterval))
    }

    override fun startMission(mission: Mission) {

        mShouldStartCapture = true

        // Check drone status
        val droneLocation = droneStatus.droneLocationCurrent
        // Preconditions are checked in this order: a home point and a legal drone location, at
        // least two unfinished waypoints, then a healthy SD card. Each failure reports to the user
        // and returns.
        if (!droneStatus.isHomePointSet || !DJIDroneStatus.isLocationLegal(droneLocation)) {
            eventDeliverer.sendEvent(EventCode.NO_GO_HOME_POINT)
            return
        }

        // Fetch unfinished path from mission
        val selectedPathId = mission.selectedPathId
        val unfinishedPath = mission.getUnfinishedPath(selectedPathId)

        if (unfinishedPath.size < 2) {
            eventDeliverer.sendErrorMessageToUser("Insufficient number of waypoints")
            return
        }

        if (mSDCardHasError) {
            eventDeliverer.sendErrorMessageToUser("SD Card Error")
            return
        }

        // Configuration of aircraft
        val heightInMeter = mission.altitudeList[selectedPathId].toFloat()
        // Path 0 points the camera straight down. Other paths tilt it by cameraTilt; for example,
        // a tilt of 30 gives -60.
        val cameraPitch = when (selectedPathId) {
            0 -> -90f
            else -> -90f + mission.cameraTilt
        }

        var yaw = mission.cameraBearings[selectedPathId]
        // Moves bearings from 0..359 into -180..179. For example, 270 becomes -90 and 180 becomes
        // -180.
        if (yaw >= 180) {
            yaw -= 360
        }

        val stepWidth = mission.stepWidth
        // Speed is half the step width per second, capped at 6. When capped, the interval
        // stretches to stepWidth / 6. For example, stepWidth 20 gives speed 6 and interval 3.33,
        // which toInt passes on as 3.
        var speed = stepWidth / 2.0f
        val captureInterval: Float
        if (speed > 6.0f) {
            speed = 6.0f
            captureInterval = stepWidth / 6.0f
        } else {
            captureInterval = DJIDroneStatus.DEFAULT_CAPTURE_INTERVAL
        }

        // Exiting the mission on RC signal loss is enabled exactly when the mission does not ask
        // to continue.
        val waypointMission = buildWayPointMission(unfinishedPath, heightInMeter, yaw, speed, !mission.isContinueOnSignalLost)

        // The whole chain is lazy and starts only at subscribe. It runs configuration, then
        // upload, then start, and the 30 s timeout covers all of them together.
        val configurations = configFlightController()
                .andThen(configGimbal(cameraPitch))
                .andThen(configCamera(captureInterval.toInt()))

        // The merge completes only when the upload call and the first mUploadFinish emission have
        // both completed. The mission therefore starts only after onMissionUploading has seen
        // READY_TO_EXECUTE.
        val upload = arrayOf(
                uploadMission(waypointMission),
                Completable.fromMaybe(mUploadFinish.firstElement()))

        // Execute the entire routine
        configurations.andThen(Completable.merge(upload.toList()))
                .andThen(startMission())
                .timeout(30, TimeUnit.SECONDS)
                .subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onComplete() {
                        // The upload held only the unfinished waypoints, so firstWpId is set to
                        // the count already finished on this path. currentWpId is -1 until
                        // progress reports a waypoint.
                        mission.startedPathId = selectedPathId
                        droneStatus.firstWpId = mission.numOfFinishedWayPoints[selectedPathId]
                        droneStatus.currentWpId = -1
                        eventDeliverer.sendInfoMessageToUser("Start Mission: Successful")
                    }

                    override fun onError(e: Throwable) {
                        // A timeout anywhere in the chain is reported as "Operation Timeout".
                        // Other errors, such as a DroneException from a missing component, show
                        // their message.
                        if (e is TimeoutException) {
                            eventDeliverer.sendErrorMessageToUser("Operation Timeout")
                        } else {
                            eventDeliverer.sendErrorMessageToUser(e.message ?: "Unknown")
                        }
                    }
                })
    }

    private fun buildWayPointMission(
            path: List<LatLng>, height: Float, yaw: Double,
            speed: Float, shouldGoHomeOnSignalLost: Boolean): WaypointMission {

        val builder = WaypointMission.Builder()
        // Every waypoint gets the same heading. Max speed is 0.5 above the auto speed, and the
        // path starts CURVED until a corner below forces NORMAL.
        builder.headingMode(WaypointMissionHeadingMode.USING_WAYPOINT_HEADING)
                .autoFlightSpeed(speed)
                .maxFlightSpeed(speed + 0.5f)
                .flightPathMode(WaypointMissionFlightPathMode.CURVED)
                .gotoFirstWaypointMode(WaypointMissionGotoWaypointMode.SAFELY)
        builder.setExitMissionOnRCSignalLostEnabled(shouldGoHomeOnSignalLost)

        val waypoints = ArrayList<Waypoint>(path.size)

        // First, add all the waypoints to the mission without setting the corning radius
        for (point in path) {
            val waypoint = Waypoint(point.latitude, point.longitude, height)
            waypoint.heading = yaw.toInt()
            waypoints.add(waypoint)
        }

        // Second, enable corning (if possible) and adjust its setting
        val lastIndex = waypoints.size - 1
        // Only inner waypoints get a corner, so the first and last are skipped. With two waypoints
        // this loop does not run and the mode stays CURVED.
        for (i in 1 until lastIndex) {

            val prev = path[i - 1]
            val curr = path[i]
            val next = path[i + 1]

            val firstHalf = GeoUtility.distance(prev, curr)
            val secondHalf = GeoUtility.distance(next, curr)

            // Corning radius should not be larger than half of the shortest connected leg to the waypoint.
            val shorterHalfOfLeg = Math.min(firstHalf, secondHalf) / 2

            // Example: legs of 20 and 30 give shorterHalfOfLeg 10, so the radius is 1 + 9 * 0.2 =
            // 2.8. A half-leg of 50 would give 10.8, capped at 8. A half-leg of 1 or less gives a
            // radius of 1 or less.
            val cornerRadius = Math.min(1 + (shorterHalfOfLeg - 1) * 0.2f, 8.0f)

            // Fall back to the normal path mode when no valid corner radius fits this waypoint
            if (cornerRadius < shorterHalfOfLeg && cornerRadius > 1) {
                waypoints[i].cornerRadiusInMeters = cornerRadius
            } else {
                // The builder has one path mode, so a single waypoint without a valid radius
                // switches the whole mission to NORMAL. Radii already set on other waypoints stay
                // on them.
                builder.flightPathMode(WaypointMissionFlightPathMode.NORMAL)
            }
        }

        // Waypoints are added only after the corner pass, so each one carries its final radius.
        for (waypoint in waypoints) {
            builder.addWaypoint(waypoint)
        }

        return builder.build()
    }

    /**
     * Mission control wrappers
     */
    private fun uploadMission(mission: WaypointMission): Completable {

        // The operator is looked up when called; if mission control is missing, the returned
        // Completable fails when subscribed.
        val waypointMissionOperator = missionControl?.waypointMissionOperator

        return if (waypointMissionOperator != null) {
            RxDJI.uploadMission(waypointMissionOperator, mission)
        } else {
            Completable.error(DroneException("Upload Mission", "Cannot access mission control"))
        }
    }

    private fun startMission(): Completable {

        // Takes no arguments and is separate from startMission(mission); it only starts the
        // mission that was already uploaded.
        val waypointMissionOperator = missionControl?.waypointMissionOperator

        return if (waypointMissionOperator != null) {
            RxDJI.startMission(waypointMissionOperator)
        } else {
            Completable.error(DroneException("Start Mission", "Cannot access mission control"))
        }
    }

    override fun stopMission() {

        // Reads mission control from DJISDKManager directly, not through the wrapper accessor.
        val missionControl = DJISDKManager.getInstance().missionControl
        if (missionControl == null) {
            eventDeliverer.sendErrorReportInDebugBuild("mission manager == null in stop mission")
            return
        }
        missionControl.waypointMissionOperator.stopMission { djiError ->
            if (djiError == null) {
                eventDeliverer.sendInfoMessageToUser("Mission Stopped")
                // Ending the mission also stops capture, subject to stopCapture's own guard and 10
                // s throttle.
                stopCapture()
            } else {
                eventDeliverer.sendErrorMessageToUser(djiError.description)
            }
        }
    }

    override fun stopAndGoHome() {

        // Does nothing while the aircraft already reports going home or when isConnected is false.
        if (droneStatus.isGoingHome || !isConnected) {
            return
        }

        val flightController = flightController
        if (flightController == null) {
            eventDeliverer.sendErrorReportInDebugBuild("flightController == null in stopAndGoHome")
            return
        }
        // Go-home is requested first. The waypoint mission is stopped afterwards with its result
        // ignored, and currentWpId is reset without waiting for either result.
        flightController.startGoHome { error ->
            if (error != null) {
                eventDeliverer.sendErrorMessageToUser("Go-Home: " + error.description)
            } else {
                eventDeliverer.sendInfoMessageToUser("Go-Home Started")
            }
        }

        droneStatus.currentWpId = -1

        val missionControl = DJISDKManager.getInstance().missionControl
        if (missionControl == null) {
            eventDeliverer.sendErrorReportInDebugBuild("missionManager == null in stopAndGoHome")
            return
        }
        missionControl.waypointMissionOperator.stopMission { _ -> }
    }

    /**
     * Below functions are set as the callbacks for DroneStatusReceiver
     */
    fun onFlightControllerStateUpdated(fcState: FlightControllerState) {

        // Copies each flight controller update into droneStatus and the safety check. A null home
        // or aircraft location leaves the previous values in place and sends a debug report.
        droneStatus.setFCCurrentState(fcState)

        // home point's lat & long
        droneStatus.setIsHomePointSet(fcState.isHomeLocationSet)

        val homeLocation = fcState.homeLocation
        if (homeLocation != null) {
            droneStatus.setHomeLocationLatitude(homeLocation.latitude)
            droneStatus.setHomeLocationLongitude(homeLocation.longitude)
        } else {
            eventDeliverer.sendErrorReportInDebugBuild("homeLocation == null")
        }

        // aircraft's lat & long & altitude
        droneStatus.satelliteCount = Math.round(fcState.satelliteCount.toFloat())
        val aircraftLocation = fcState.aircraftLocation
        if (aircraftLocation != null) {
            droneStatus.setDroneLocationCurrent(LatLng(aircraftLocation.latitude, aircraftLocation.longitude))
            droneStatus.setDroneAltitude(aircraftLocation.altitude)
        } else {
            eventDeliverer.sendErrorReportInDebugBuild("aircraftLocation == null")
        }

        // aircraft speed
        droneStatus.setDroneYaw(fcState.attitude.yaw)
        // Speed is the length of the velocity vector; for example, vx 3, vy 4, vz 0 gives 5.
        val speed = Math.sqrt((fcState.velocityX * fcState.velocityX + fcState.velocityY * fcState.velocityY + fcState.velocityZ * fcState.velocityZ).toDouble()).toFloat()
        droneStatus.setDroneSpeed(speed)

        // aircraft status
        droneStatus.setIsFlying(fcState.isFlying)
        val isPreviousGoingHome = droneStatus.isGoingHome
        droneStatus.setIsGoingHome(fcState.isGoingHome)
        // GO_HOME_STARTED is sent only on a change from not-going-home to going-home, so repeated
        // updates do not repeat it.
        if (fcState.isGoingHome && isPreviousGoingHome != fcState.isGoingHome) {
            eventDeliverer.sendEvent(EventCode.GO_HOME_STARTED)
        }

        // safety check
        safetyCheckController.homeLocation = homeLocation
        safetyCheckController.isHomeSet = fcState.isHomeLocationSet
        // hasCompassError keeps its last value when the flight controller or compass cannot be
        // reached.
        flightController?.compass?.let {
            safetyCheckController.hasCompassError = it.hasError()
        }
    }

    fun onCameraStateUpdated(state: SystemState) {

        droneStatus.setCameraSystemState(state)
        droneStatus.setCaptureStarted(state.isShootingIntervalPhoto)

        // if capture has been started, then turn off flag
        mShouldStartCapture = mShouldStartCapture && !state.isShootingIntervalPhoto
    }

    fun onCameraReceivedVideoData(videoBuffer: ByteArray, size: Int) {

        videoPreviewWrapper.onCameraReceivedVideoData(videoBuffer, size)
    }

    fun onCameraModelUpdated(cameraName: String?) {

        // A null name is ignored. setCameraModel also receives a null result from the converter,
        // but CAMERA_UPDATED is sent only for a recognized model.
        cameraName?.let {
            val model = DJIDroneModelConverter.fromDJICameraName(it)
            droneStatus.setCameraModel(model)
            if (model != null) {
                eventDeliverer.sendEvent(EventCode.CAMERA_UPDATED)
            }
        }
    }

    fun onCameraSDCardStateUpdated(cameraSDCardState: StorageState) {

        droneStatus.setCameraSDCardState(cameraSDCardState)
        mSDCardHasError = cameraSDCardState.hasError()
    }

    fun onGimbalStateUpdated(gimbalState: GimbalState) {

        droneStatus.setGimbalState(gimbalState)
    }

    fun onIMUStateChanged(state: IMUState) {

        droneStatus.setIMUState(state)
    }

    fun onBatteryStateUpdated(batteryIndex: Int, state: BatteryState?) {

        // Both battery callbacks store the new record, then recompute voltage, remaining power and
        // warnings from all stored records.
        droneStatus.setBatteryState(batteryIndex, state)

        updateBatteryStatus()
    }

    fun onBatteryAggregationStateUpdated(state: AggregationState?) {

        droneStatus.setBatteryAggregationState(state)

        updateBatteryStatus()
    }

    private fun updateBatteryStatus() {

        val currentTime = System.currentTimeMillis()

        // Cell counts keyed by battery index. SparseIntArray.get returns 0 for a missing index, so
        // that battery is left out of the voltage.
        val batteryIndexToNumOfCellMap = SparseIntArray()
        batteries?.let {
            for (battery in it) {
                batteryIndexToNumOfCellMap.put(battery.index, battery.numberOfCells)
            }
        }

        // The start values mean no reading yet: 101 is above any valid percentage, and -1 means no
        // voltage was found.
        var lowestBatteryPercent = 101
        var lowestBatteryVoltagePerCell = -1f
        val allBatteryStates = droneStatus.batteryStatus
        for (i in 0 until allBatteryStates.size()) {
            val batteryIndex = allBatteryStates.keyAt(i)
            val record = allBatteryStates.valueAt(i)
            val batteryState = record.status
            // Only records updated within the last 3 s count.
            if (batteryState != null && currentTime - record.lastTimeUpdated < 3 * 1000) {
                val percentage = batteryState.chargeRemainingInPercent
                if (percentage < lowestBatteryPercent) {
                    lowestBatteryPercent = percentage
                }
                val cellCount = batteryIndexToNumOfCellMap.get(batteryIndex)
                if (cellCount > 0) {
                    // The voltage is read as millivolts and divided across the cells. For example,
                    // 15200 with 4 cells gives 3.8 per cell.
                    val voltage = Math.abs(batteryState.voltage) / 1000f / cellCount
                    if (voltage > 0 && (lowestBatteryVoltagePerCell < 0 || voltage < lowestBatteryVoltagePerCell)) {
                        lowestBatteryVoltagePerCell = voltage
                    }
                }
            }
        }

        if (lowestBatteryVoltagePerCell > 0) {
            droneStatus.setBatteryVoltage(lowestBatteryVoltagePerCell)
        }

        val batteryAggregationRecord = droneStatus.batteryAggregationStatus
        val batteryAggregationState = batteryAggregationRecord.status
        // Prefers the aggregate percentage if it is under 5 s old. Otherwise it uses the lowest
        // fresh battery if that is in 1..100; otherwise powerRemaining is left unchanged.
        if (currentTime - batteryAggregationRecord.lastTimeUpdated < 5 * 1000 && batteryAggregationState != null
        ) {
            droneStatus.setPowerRemaining(batteryAggregationState.chargeRemainingInPercent)
        } else if (lowestBatteryPercent in 1..100) {
            droneStatus.setPowerRemaining(lowestBatteryPercent)
        }

        val remainingBattery = droneStatus.powerRemaining

        // Values below 1 give no warning. Below 20 sends BATTERY_VERY_LOW at most every 30 s, and
        // 20..29 sends BATTERY_LOW at most every 90 s. For example, 15 gives VERY_LOW and 25 gives
        // LOW.
        if (remainingBattery >= 1) {
            if (remainingBattery < 20) {
                if (System.currentTimeMillis() - mLastTimeBatteryVeryLowWarned > 30 * 1000) {
                    eventDeliverer.sendEvent(EventCode.BATTERY_VERY_LOW)
                    mLastTimeBatteryVeryLowWarned = System.currentTimeMillis()
                }
            } else if (remainingBattery < 30) {
                if (System.currentTimeMillis() - mLastTimeBatteryLowWarned > 90 * 1000) {
                    eventDeliverer.sendEvent(EventCode.BATTERY_LOW)
                    mLastTimeBatteryLowWarned = System.currentTimeMillis()
                }
            }
        }
    }

    fun onMissionUploading(event: WaypointMissionUploadEvent) {

        val previous = event.previousState
        val current = event.currentState
        if (current === WaypointMissionState.UPLOADING) {
            val progress = event.progress
            if (progress != null) {
                // Progress is the uploaded index + 1 over the total, with -1 and below counted as
                // 0. For example, index 4 of 10 shows 50.00%.
                val percentage = Math.max(progress.uploadedWaypointIndex + 1, 0).toFloat() / progress.totalWaypointCount
                val text = String.format(Locale.ENGLISH, "Upload Mission: %.2f%%", percentage * 100)
                eventDeliverer.sendInfoMessageToUser(text)
            }
        } else if (previous === WaypointMissionState.UPLOADING && current === WaypointMissionState.READY_TO_EXECUTE) {
            eventDeliverer.sendInfoMessageToUser("Upload Mission: Finished")
            Log.d(TAG, "Mission uploading finished")
            // This emission completes the wait that the startMission chain merged with the upload.
            mUploadFinish.onNext(true)
        }
    }

    fun onMissionProgressUpdated(event: WaypointMissionExecutionEvent) {

        val progress = event.progress
        if (progress != null) {
            droneStatus.setWayPointMissionProgressStatus(progress)
            event.error?.let {
                eventDeliverer.sendErrorMessageToUser(it.description)
            }

            val targetWpId = progress.targetWaypointIndex
            // currentWpId is the last waypoint reached, one before the target, and stays -1 before
            // the first.
            droneStatus.currentWpId = targetWpId - 1

            if (targetWpId - 1 >= 0) {
                // Runs on each update while the flag is set; startCapture's own guard and 3 s
                // throttle limit how many commands go out.
                if (mShouldStartCapture) {
                    startCapture()
                }

                // From waypoint index 4 on, every progress update sends CAPTURE_START_FAILED while
                // the camera still does not report interval shooting.
                if (targetWpId - 1 >= 4 && !droneStatus.isCaptureStarted) {
                    eventDeliverer.sendEvent(EventCode.CAPTURE_START_FAILED)
                }
            }
        }
    }

    fun onMissionStarted() {
        // No need to explicitly start a capture when the mission is started.
        // Rather, the capture is started after the first waypoint is reached
    }

    fun onMissionFinishStateUpdated(error: DJIError?) {

        // A clean finish stops capture and sends TASK_FINISHED. A finish with an error only sends
        // a debug report, and capture is not stopped.
        if (error == null) {
            // Stop capture when the mission is finished
            stopCapture()

            eventDeliverer.sendEvent(EventCode.TASK_FINISHED)
        } else {
            eventDeliverer.sendErrorReportInDebugBuild(error.description)
        }
    }
}
