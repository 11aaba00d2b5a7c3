// Stand-in for the DJI SDK's Compass: plain, not DJI's code.
package dji.sdk.flightcontroller;

public class Compass {
    private boolean hasError;

    Compass() {
    }

    public boolean hasError() {
        return hasError;
    }

    /** Stand-in only: the test's own call, for a compass that needs calibrating. */
    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }
}
