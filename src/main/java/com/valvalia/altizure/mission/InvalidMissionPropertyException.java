/*
 * Checked exception for invalid mission properties; the no-argument form supplies a fixed default
 * message.
 */
package com.valvalia.altizure.mission;

public class InvalidMissionPropertyException extends Exception {
    public InvalidMissionPropertyException(final String msg) {
        super(msg);
    }

    public InvalidMissionPropertyException() {
        this("Error: Invalid Mission");
    }
}
