// Stand-in for the DJI SDK's AppActivationState: plain, not DJI's code.
package dji.common.realname;

public enum AppActivationState {
    NOT_SUPPORTED, LOGIN_REQUIRED, ACTIVATED, UNKNOWN;

    public interface AppActivationStateListener {
        void onUpdate(AppActivationState state);
    }
}
