/*
 * Builds its message as the function name plus ": " and the error text, for example "connect:
 * timeout", or just "connect" when the text is null.
 */
package com.valvalia.altizure.dji;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@SuppressWarnings("unused")
class DroneException extends Exception {

    DroneException(@NonNull String functionName, @Nullable String errorMessage) {

        super(functionName + (errorMessage != null
                ? ": " + errorMessage
                : ""));
    }

}
