// Stand-in for the DJI SDK's DJIError: plain, lets the app run without an aircraft; not DJI's code.
// Only the members the app calls, and the error kinds the stand-in components answer with.
package dji.common.error;

public class DJIError {
    public static final DJIError COMMON_EXECUTION_FAILED = new DJIError("Execution failed");
    public static final DJIError COMMON_SYSTEM_BUSY = new DJIError("System is busy");
    public static final DJIError COMMON_PARAM_ILLEGAL = new DJIError("Parameter is out of range");
    public static final DJIError COMMON_PARAM_INVALID = new DJIError("Parameter is invalid");
    public static final DJIError COMMON_DISCONNECTED = new DJIError("Aircraft is disconnected");
    public static final DJIError COMMAND_REPEAT = new DJIError("Command is already running");

    protected String description;

    protected DJIError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
