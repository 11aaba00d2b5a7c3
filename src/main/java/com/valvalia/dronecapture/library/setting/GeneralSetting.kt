/*
 * Holds mutable app-wide flags and a version number in one singleton, each starting from a plain
 * default.
 */
package com.valvalia.dronecapture.library.setting

object GeneralSetting {
    var versionCode: Int = 0
    var isDebugMode: Boolean = false
    var isCoordinateCalibrationEnabled: Boolean = false
    var isChinaEdition: Boolean = false
}
