/*
 * The message is the tag, plus ": description" when a description is given.
 */
package com.valvalia.dronecapture.library.dji

class DroneException(tag: String, description: String?) : Throwable(
    "$tag${if (description != null) ": $description" else ""}"
)
