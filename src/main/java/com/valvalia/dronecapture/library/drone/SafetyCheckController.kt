/*
 * Exposes two safety flags: home location set and compass condition.
 */
package com.valvalia.dronecapture.library.drone

interface SafetyCheckController {
    val isHomeLocationSet: Boolean
    val isCompassFine: Boolean
}
