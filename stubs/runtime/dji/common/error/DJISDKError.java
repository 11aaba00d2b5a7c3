// Stand-in for the DJI SDK's DJISDKError: plain, not DJI's code. Only the constants the app and the
// stand-in SDK manager and account service use.
package dji.common.error;

public class DJISDKError extends DJIError {
    public static final DJISDKError REGISTRATION_SUCCESS = new DJISDKError("Registration succeeded");
    /** What registration and sign-in answer here: DJI's server is not reachable from this host. */
    public static final DJISDKError COULD_NOT_CONNECT_TO_INTERNET =
            new DJISDKError("Could not connect to DJI's server");
    public static final DJISDKError CAN_NOT_EXECUTE = new DJISDKError("No DJI account is logged in");

    private DJISDKError(String description) {
        super(description);
    }
}
