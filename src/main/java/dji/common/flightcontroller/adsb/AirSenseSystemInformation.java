/*
 * Pairs an overall warning level with the array of per-aircraft states, and hands both to
 * listeners through Callback.onUpdate.
 */
package dji.common.flightcontroller.adsb;

import android.support.annotation.NonNull;

public class AirSenseSystemInformation {
    private final AirSenseAirplaneState[] airplaneStates;
    private final AirSenseWarningLevel warningLevel;

    public interface Callback {
        void onUpdate(@NonNull AirSenseSystemInformation airSenseSystemInformation);
    }

    /**
     * The array reference is stored as given, so the caller and any later reader share the same
     * array.
     */
    public AirSenseSystemInformation(AirSenseWarningLevel warningLevel, AirSenseAirplaneState[] airplaneStates) {
        this.warningLevel = warningLevel;
        this.airplaneStates = airplaneStates;
    }

    public AirSenseAirplaneState[] getAirplaneStates() {
        return this.airplaneStates;
    }

    public AirSenseWarningLevel getWarningLevel() {
        return this.warningLevel;
    }
}
