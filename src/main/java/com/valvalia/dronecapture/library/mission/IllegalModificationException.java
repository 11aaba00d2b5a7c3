/*
 * Checked exception thrown by Mission setters when editing of the mission is turned off.
 */
package com.valvalia.dronecapture.library.mission;

public class IllegalModificationException extends Exception {

    public IllegalModificationException(String message){
        super(message);
    }

    public IllegalModificationException() {
        this("Error: Illegal Modification");
    }
}
