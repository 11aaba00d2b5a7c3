/*
 * Checked exception thrown when a Mission is built or changed with a nil region, a low altitude or
 * lists of the wrong length.
 */
package com.valvalia.dronecapture.library.mission;

// Invalid property in the mission
public class InvalidMissionPropertyException extends Exception {

    public InvalidMissionPropertyException(String message){
        super(message);
    }

    public InvalidMissionPropertyException() {
        this("Error: Invalid Mission");
    }
}
