/*
 * Translates between the DJI SDK's aircraft and camera identifiers and the app's own DroneModel
 * and BuiltinCameraModel enums. It is a stateless object, so its methods can be called in any
 * order. fromDJIDroneModel and fromDroneModel are mirror tables: each aircraft listed in one
 * appears in the other, so those aircraft convert back and forth unchanged. Anything outside the
 * tables becomes an unknown marker on either side. fromDJICameraName is one-way and may return
 * null, so callers must handle a missing camera model.
 */
package com.valvalia.dronecapture.library.dji

import com.valvalia.dronecapture.library.drone.DroneModel
import com.valvalia.dronecapture.library.mission.BuiltinCameraModel
import dji.common.product.Model
import dji.sdk.camera.Camera

object DJIDroneModelConverter {
    /**
     * A DJI model not listed here, including Model.UNKNOWN_AIRCRAFT, becomes
     * DroneModel.DJI_UNKNOWN. Its identity is then lost, and fromDroneModel returns
     * UNKNOWN_AIRCRAFT for it.
     */
    fun fromDJIDroneModel(droneModel: Model): DroneModel {
        return when (droneModel) {
            Model.PHANTOM_3_STANDARD -> DroneModel.DJI_PHANTOM_3_STANDARD
            Model.Phantom_3_4K -> DroneModel.DJI_PHANTOM_3_4K
            Model.PHANTOM_3_ADVANCED -> DroneModel.DJI_PHANTOM_3_ADV
            Model.PHANTOM_3_PROFESSIONAL -> DroneModel.DJI_PHANTOM_3_PRO

            Model.PHANTOM_4 -> DroneModel.DJI_PHANTOM_4
            Model.PHANTOM_4_ADVANCED -> DroneModel.DJI_PHANTOM_4_ADV
            Model.PHANTOM_4_PRO -> DroneModel.DJI_PHANTOM_4_PRO
            Model.PHANTOM_4_PRO_V2 -> DroneModel.DJI_PHANTOM_4_PRO_V2
            Model.PHANTOM_4_RTK -> DroneModel.DJI_PHANTOM_4_RTK

            Model.MAVIC_PRO -> DroneModel.DJI_MAVIC_PRO
            Model.MAVIC_2_PRO -> DroneModel.DJI_MAVIC_2_PRO
            Model.MAVIC_2_ZOOM -> DroneModel.DJI_MAVIC_2_ZOOM
            Model.MAVIC_AIR -> DroneModel.DJI_MAVIC_AIR

            Model.Spark -> DroneModel.DJI_SPARK

            Model.INSPIRE_1 -> DroneModel.DJI_INSPIRE_1
            Model.INSPIRE_1_PRO -> DroneModel.DJI_INSPIRE_1_PRO
            Model.INSPIRE_1_RAW -> DroneModel.DJI_INSPIRE_1_RAW
            Model.INSPIRE_2 -> DroneModel.DJI_INSPIRE_2

            Model.MATRICE_100 -> DroneModel.DJI_M100
            Model.MATRICE_600 -> DroneModel.DJI_M600
            Model.MATRICE_600_PRO -> DroneModel.DJI_M600_PRO
            Model.MATRICE_200 -> DroneModel.DJI_M200
            Model.MATRICE_210 -> DroneModel.DJI_M210
            Model.MATRICE_210_RTK -> DroneModel.DJI_M210_RTK

            Model.A3 -> DroneModel.DJI_A3
            Model.N3 -> DroneModel.DJI_N3

            else -> DroneModel.DJI_UNKNOWN
        }
    }

    /**
     * Kotlin matches a String subject with equals, so the name must match exactly, including case
     * and spacing. For example, "mavic pro" matches no branch and returns null, as does any other
     * unlisted name.
     */
    fun fromDJICameraName(cameraName: String): BuiltinCameraModel? {
        return when (cameraName) {
            // All four Phantom 3 camera display names collapse into the single DJI_PHANTOM_3
            // entry. The camera name alone therefore cannot tell the Phantom 3 variants apart.
            Camera.DisplayNamePhantom3StandardCamera,
            Camera.DisplayNamePhantom3AdvancedCamera,
            Camera.DisplayNamePhantom34KCamera,
            Camera.DisplayNamePhantom3ProfessionalCamera -> BuiltinCameraModel.DJI_PHANTOM_3
            Camera.DisplayNamePhantom4Camera -> BuiltinCameraModel.DJI_PHANTOM_4
            Camera.DisplaynamePhantom4AdvancedCamera -> BuiltinCameraModel.DJI_PHANTOM_4_ADV
            Camera.DisplaynamePhantom4RTKCamera -> BuiltinCameraModel.DJI_PHANTOM_4_RTK
            // A branch with several conditions matches if any one of them equals the name. The SDK
            // constant and both literal strings all give DJI_PHANTOM_4_PRO.
            Camera.DisplaynamePhantom4ProCamera,
            // Plain names are accepted alongside the SDK display name
            "Phantom 4 Pro",
            "Phantom 4 Professional"
            -> BuiltinCameraModel.DJI_PHANTOM_4_PRO
            Camera.DisplaynamePhantom4PV2Camera -> BuiltinCameraModel.DJI_PHANTOM_4_PRO_V2
            // The literal "Mavic Pro" is accepted alongside the SDK constant and gives the same
            // result.
            Camera.DisplayNameMavicProCamera,
            "Mavic Pro"
            -> BuiltinCameraModel.DJI_MAVIC_PRO
            Camera.DisplayNameMavicAirCamera -> BuiltinCameraModel.DJI_MAVIC_AIR
            Camera.DisplayNameMavic2ProCamera -> BuiltinCameraModel.DJI_MAVIC_2_PRO
            Camera.DisplayNameMavic2ZoomCamera -> BuiltinCameraModel.DJI_MAVIC_2_ZOOM
            Camera.DisplayNameSparkCamera -> BuiltinCameraModel.DJI_SPARK
            // These cameras map to their own entries, which are independent of any aircraft enum
            // value returned by fromDJIDroneModel.
            Camera.DisplayNameX3 -> BuiltinCameraModel.DJI_X3
            Camera.DisplayNameX4S -> BuiltinCameraModel.DJI_X4S
            Camera.DisplayNameX5 -> BuiltinCameraModel.DJI_X5
            Camera.DisplayNameX5R -> BuiltinCameraModel.DJI_X5R
            Camera.DisplayNameX5S -> BuiltinCameraModel.DJI_X5S
            Camera.DisplayNameZ3 -> BuiltinCameraModel.DJI_Z3
            Camera.DisplayNameZ30 -> BuiltinCameraModel.DJI_Z30
            Camera.DisplayNameXT -> BuiltinCameraModel.DJI_XT
            else -> null
        }
    }

    /**
     * Reverse of fromDJIDroneModel. For example, DJI_PHANTOM_4_RTK gives Model.PHANTOM_4_RTK, and
     * passing that back to fromDJIDroneModel gives DJI_PHANTOM_4_RTK again. Any DroneModel without
     * a branch falls to UNKNOWN_AIRCRAFT.
     */
    fun fromDroneModel(droneModel: DroneModel): Model {
        return when (droneModel) {
            // This gives the same result as the else branch. UNKNOWN_AIRCRAFT converts forward to
            // DJI_UNKNOWN and back to UNKNOWN_AIRCRAFT, so the unknown value also survives a round
            // trip.
            DroneModel.DJI_UNKNOWN -> Model.UNKNOWN_AIRCRAFT
            DroneModel.DJI_PHANTOM_3_STANDARD -> Model.PHANTOM_3_STANDARD
            DroneModel.DJI_PHANTOM_3_4K -> Model.Phantom_3_4K
            DroneModel.DJI_PHANTOM_3_ADV -> Model.PHANTOM_3_ADVANCED
            DroneModel.DJI_PHANTOM_3_PRO -> Model.PHANTOM_3_PROFESSIONAL
            DroneModel.DJI_PHANTOM_4 -> Model.PHANTOM_4
            DroneModel.DJI_PHANTOM_4_ADV -> Model.PHANTOM_4_ADVANCED
            DroneModel.DJI_PHANTOM_4_PRO -> Model.PHANTOM_4_PRO
            DroneModel.DJI_PHANTOM_4_PRO_V2 -> Model.PHANTOM_4_PRO_V2
            DroneModel.DJI_PHANTOM_4_RTK -> Model.PHANTOM_4_RTK
            DroneModel.DJI_MAVIC_PRO -> Model.MAVIC_PRO
            DroneModel.DJI_MAVIC_AIR -> Model.MAVIC_AIR
            DroneModel.DJI_MAVIC_2_PRO -> Model.MAVIC_2_PRO
            DroneModel.DJI_MAVIC_2_ZOOM -> Model.MAVIC_2_ZOOM
            DroneModel.DJI_SPARK -> Model.Spark
            DroneModel.DJI_INSPIRE_1 -> Model.INSPIRE_1
            DroneModel.DJI_INSPIRE_1_PRO -> Model.INSPIRE_1_PRO
            DroneModel.DJI_INSPIRE_1_RAW -> Model.INSPIRE_1_RAW
            DroneModel.DJI_INSPIRE_2 -> Model.INSPIRE_2
            DroneModel.DJI_M100 -> Model.MATRICE_100
            DroneModel.DJI_M600 -> Model.MATRICE_600
            DroneModel.DJI_M600_PRO -> Model.MATRICE_600_PRO
            DroneModel.DJI_M200 -> Model.MATRICE_200
            DroneModel.DJI_M210 -> Model.MATRICE_210
            DroneModel.DJI_M210_RTK -> Model.MATRICE_210_RTK
            DroneModel.DJI_A3 -> Model.A3
            DroneModel.DJI_N3 -> Model.N3
            else -> Model.UNKNOWN_AIRCRAFT
        }
    }
}
