/*
 * Checked exception for disallowed modifications; the no-argument form supplies a fixed default
 * message.
 */
package com.valvalia.altizure.mission;

public class IllegalModificationException extends Exception {
    public IllegalModificationException(final String msg) {
        super(msg);
    }

    public IllegalModificationException() {
        this("Error: Illegal Modification");
    }
}
