// Stand-in for the DJI SDK's AircraftBindingState: plain, not DJI's code.
package dji.common.realname;

public enum AircraftBindingState {
    NOT_SUPPORTED, INITIAL, BOUND, NOT_REQUIRED, UNBOUND, UNBOUND_BUT_CANNOT_SYNC, UNKNOWN;

    public interface AircraftBindingStateListener {
        void onUpdate(AircraftBindingState state);
    }
}
