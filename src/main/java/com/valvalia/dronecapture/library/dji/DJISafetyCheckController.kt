/*
 * Holds safety flags set from outside and exposes them through SafetyCheckController. Home counts
 * as set only when a location exists and isHomeSet is true.
 */
package com.valvalia.dronecapture.library.dji

import com.valvalia.dronecapture.library.drone.SafetyCheckController

import dji.common.model.LocationCoordinate2D

class DJISafetyCheckController: SafetyCheckController {
    override val isHomeLocationSet: Boolean get() = homeLocation != null && isHomeSet
    override val isCompassFine: Boolean get() = !hasCompassError

    var hasCompassError = false
    var homeLocation: LocationCoordinate2D? = null
    var isHomeSet = false
}
