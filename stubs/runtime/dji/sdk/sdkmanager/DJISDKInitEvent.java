// Stand-in for the DJI SDK's DJISDKInitEvent: plain, not DJI's code. The stand-in SDK reports no
// initialisation steps; the app takes the type as a callback parameter only.
package dji.sdk.sdkmanager;

public class DJISDKInitEvent {
    private DJISDKInitEvent() {
    }
}
