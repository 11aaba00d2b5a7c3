// Stand-in for the DJI SDK's GoHomeExecutionState: plain, not DJI's code.
package dji.common.flightcontroller;

public enum GoHomeExecutionState {
    NOT_EXECUTING, GO_UP_TO_HEIGHT, AUTO_FLY_TO_HOME_POINT, GO_DOWN_TO_GROUND, COMPLETED
}
