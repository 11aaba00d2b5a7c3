/*
 * Wraps DJI SDK camera, gimbal, flight controller and waypoint mission calls as RxJava Completable
 * and Single values, so that drone setup steps can be chained in order. Most operations use
 * Completable.create, which issues the SDK call when the result is subscribed to. The SDK's result
 * then arrives through one of two private callback adapters. These adapters turn an SDK error into
 * a DroneException labelled with the operation name. Composite helpers such as interval shooting
 * and gimbal reset build on the private primitives.
 */
package com.valvalia.dronecapture.library.dji

import com.valvalia.dronecapture.library.mission.BuiltinCameraModel
import dji.common.camera.SettingsDefinitions
import dji.common.error.DJIError
import dji.common.gimbal.Rotation
import dji.common.gimbal.RotationMode
import dji.common.mission.waypoint.WaypointMission
import dji.common.product.Model
import dji.common.util.CommonCallbacks
import dji.sdk.camera.Camera
import dji.sdk.flightcontroller.FlightController
import dji.sdk.gimbal.Gimbal
import dji.sdk.mission.waypoint.WaypointMissionOperator
import dji.sdk.products.Aircraft
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Holds no state; every emitter is owned by its subscription and reaches the SDK only through the
 * callback adapters below.
 */
object RxDJI {

    fun setCameraMode(camera: Camera, mode: SettingsDefinitions.CameraMode): Completable {
        return Completable.create { emitter ->
            camera.setMode(mode, CompletableCallback(emitter, "Configure Camera Mode"))
        }
    }

    fun setPhotoFormat(camera: Camera, format: SettingsDefinitions.PhotoFileFormat): Completable {
        return Completable.create { emitter ->
            camera.setPhotoFileFormat(format, CompletableCallback(emitter, "Configure Photo Format"))
        }
    }

    private fun setPhotoRatio(camera: Camera, ratio: SettingsDefinitions.PhotoAspectRatio): Completable {
        return Completable.create { emitter ->
            camera.setPhotoAspectRatio(ratio, CompletableCallback(emitter, "Configure Photo Ratio"))
        }
    }

    /**
     * The camera's display name is checked first and the aircraft model is used only when the name
     * maps to no listed camera. For example, a Mavic 2 Pro camera name gives RATIO_3_2 without
     * reading the aircraft, and an unknown name on a PHANTOM_3_STANDARD gives RATIO_4_3.
     */
    fun setOptimalPhotoRatio(camera: Camera, aircraft: Aircraft?): Completable {
        when (DJIDroneModelConverter.fromDJICameraName(camera.displayName)) {
            BuiltinCameraModel.DJI_PHANTOM_3,
            BuiltinCameraModel.DJI_PHANTOM_4,
            BuiltinCameraModel.DJI_MAVIC_PRO,
            BuiltinCameraModel.DJI_MAVIC_AIR,
            BuiltinCameraModel.DJI_MAVIC_2_ZOOM,
            BuiltinCameraModel.DJI_SPARK,
            BuiltinCameraModel.DJI_X3,
            BuiltinCameraModel.DJI_X5,
            BuiltinCameraModel.DJI_X5R,
            BuiltinCameraModel.DJI_X5S -> {
                return setPhotoRatio(camera, SettingsDefinitions.PhotoAspectRatio.RATIO_4_3)
            }
            BuiltinCameraModel.DJI_MAVIC_2_PRO,
            BuiltinCameraModel.DJI_PHANTOM_4_ADV,
            BuiltinCameraModel.DJI_PHANTOM_4_PRO,
            BuiltinCameraModel.DJI_PHANTOM_4_PRO_V2,
            BuiltinCameraModel.DJI_PHANTOM_4_RTK,
            BuiltinCameraModel.DJI_X4S -> {
                return setPhotoRatio(camera, SettingsDefinitions.PhotoAspectRatio.RATIO_3_2)
            }
            else -> {
            }
        }

        // camera not recognised by name: fall back to the aircraft model
        when (aircraft?.model) {
            Model.PHANTOM_4_ADVANCED,
            Model.PHANTOM_4_PRO,
            Model.PHANTOM_4_PRO_V2,
            Model.PHANTOM_4_RTK,
            Model.MAVIC_2_PRO -> {
                return setPhotoRatio(camera, SettingsDefinitions.PhotoAspectRatio.RATIO_3_2)
            }

            Model.PHANTOM_3_STANDARD,
            Model.Phantom_3_4K,
            Model.PHANTOM_3_ADVANCED,
            Model.PHANTOM_3_PROFESSIONAL,
            Model.PHANTOM_4,
            Model.INSPIRE_1,
            Model.INSPIRE_1_PRO,
            Model.INSPIRE_1_RAW,
            Model.MAVIC_PRO,
            Model.MAVIC_AIR,
            Model.MAVIC_2_ZOOM -> {
                return setPhotoRatio(camera, SettingsDefinitions.PhotoAspectRatio.RATIO_4_3)
            }

            else -> {
            }
        }
        // With no match on either the camera or the aircraft, the ratio is left unchanged and the
        // Completable completes without any SDK call.
        return Completable.complete()
    }

    fun setTimedShotInterval(camera: Camera, interval: Int): Completable {
        return Completable.create { emitter ->
            val settings = SettingsDefinitions.PhotoTimeIntervalSettings(255, interval)
            // Reports success or failure through the shared completion adapter, labelled
            // "Configure Camera Interval".
            camera.setPhotoTimeIntervalSettings(settings,
                    CompletableCallback(emitter, "Configure Camera Interval"))
        }
    }

    private fun getShootPhotoMode(camera: Camera): Single<SettingsDefinitions.ShootPhotoMode> {
        return Single.create { emitter ->
            camera.getShootPhotoMode(SingleCallback(emitter, "Get Shoot Photo Mode"))
        }
    }


    fun setShootPhotoMode(camera: Camera,
                          mode: SettingsDefinitions.ShootPhotoMode): Completable {
        return Completable.create { emitter ->
            camera.setShootPhotoMode(mode, CompletableCallback(emitter, "Set Shoot Photo Mode"))
        }
    }

    private fun startShoot(camera: Camera): Completable {
        return Completable.create { emitter ->
            camera.startShootPhoto(CompletableCallback(emitter, "Start Shooting"))
        }
    }

    /**
     * Reads the current shoot mode first, so the set call is issued only when the camera is not
     * already in INTERVAL mode. Either path then starts shooting, which is subscribed only after
     * the mode step completes. Any error from the read or the set skips the start.
     */
    fun startIntervalShooting(camera: Camera): Completable {
        return getShootPhotoMode(camera)
                .flatMapCompletable {
                    if (it == SettingsDefinitions.ShootPhotoMode.INTERVAL) {
                        Completable.complete()
                    } else {
                        setShootPhotoMode(camera, SettingsDefinitions.ShootPhotoMode.INTERVAL)
                    }
                }
                .andThen(startShoot(camera))
    }

    /**
     * Resets the gimbal and waits three seconds before the absolute pitch rotation is sent.
     * Without the wait, the rotation could be issued while the reset is still in progress. The
     * delay applies to completion only, so a reset error is passed on at once and no rotation
     * happens.
     */
    fun resetGimbalWithPitch(gimbal: Gimbal, pitchAngle: Float): Completable {
        val resetGimbal = Completable.create { emitter ->
            gimbal.reset(CompletableCallback(emitter, "Reset Gimbal"))
        }
        val changePitch = Completable.create { emitter ->
            val rotation = Rotation.Builder()
                    .mode(RotationMode.ABSOLUTE_ANGLE)
                    .pitch(pitchAngle)
                    .build()
            gimbal.rotate(rotation, CompletableCallback(emitter, "Rotate Gimbal"))
        }

        return resetGimbal
                .delay(3, TimeUnit.SECONDS)
                .andThen(changePitch)
    }

    /**
     * The compass is checked when this method is called, not when the result is subscribed to. A
     * Completable built early and subscribed later reflects the earlier state.
     */
    fun isCompassFine(flightController: FlightController): Completable {
        return if (flightController.compass.hasError()) {
            Completable.error(DroneException("Compass Error", "Please calibrate compass in DJI Go"))
        } else {
            Completable.complete()
        }
    }

    fun uploadMission(missionOperator: WaypointMissionOperator,
                      mission: WaypointMission): Completable {
        // Loading is synchronous and its result is not observed here; only the upload callback
        // decides completion or error.
        return Completable.create { emitter ->
            missionOperator.loadMission(mission)
            missionOperator.uploadMission(CompletableCallback(emitter, "Upload Mission"))
        }
    }

    fun startMission(missionOperator: WaypointMissionOperator): Completable {
        return Completable.create { emitter ->
            missionOperator.startMission(CompletableCallback(emitter, "Start Mission"))
        }
    }

    /**
     * Adapts an SDK completion callback to a CompletableEmitter. A null DJIError means success,
     * and any other value becomes a DroneException that carries the tag and the SDK description.
     */
    private class CompletableCallback(
            emitter: CompletableEmitter,
            private val tag: String) : CommonCallbacks.CompletionCallback<DJIError> {

        /**
         * Holds the emitter weakly, so the callback does not keep the subscription alive. If the
         * emitter has been reclaimed, the result is only logged.
         */
        private var mWeakEmitter: WeakReference<CompletableEmitter>? = null

        init {
            mWeakEmitter = WeakReference<CompletableEmitter>(emitter)
        }

        override fun onResult(djiError: DJIError?) {
            if (djiError == null) {
                android.util.Log.d(tag, "Task completed")
                mWeakEmitter?.get()?.onComplete()
            } else {
                android.util.Log.d(tag, "Task error: " + djiError.description)
                mWeakEmitter?.get()?.onError(DroneException(this.tag, djiError.description))
            }
        }

    }

    /**
     * Adapts a value-returning SDK callback to a SingleEmitter. A failure with a null error still
     * signals, using "Unknown error" as the message.
     */
    private class SingleCallback<T : Any>(
            emitter: SingleEmitter<T>,
            private val tag: String): CommonCallbacks.CompletionCallbackWith<T> {

        private var mWeakEmitter : WeakReference<SingleEmitter<T>>? = null

        init {
            mWeakEmitter = WeakReference<SingleEmitter<T>>(emitter)
        }

        override fun onSuccess(value: T) {
            android.util.Log.d(tag, "Task completed")
            mWeakEmitter?.get()?.onSuccess(value)
        }

        override fun onFailure(djiError: DJIError?) {
            android.util.Log.d(tag, "Task error: " + (djiError?.description ?: "unknown"))
            // The tag is passed as the exception's first argument, so the error names the
            // operation that failed, for example "Get Shoot Photo Mode".
            mWeakEmitter?.get()?.onError(DroneException(tag, djiError?.description ?: "Unknown error"))
        }
    }

}
