// Stand-in for the DJI SDK's AppActivationManager: plain, not DJI's code. Activation needs a logged-in
// DJI account, which the stand-in account service never has, and aircraft binding is kept on
// DJI's server, which is not reachable: the states follow from that and never change.
package dji.sdk.realname;

import dji.common.realname.AircraftBindingState;
import dji.common.realname.AppActivationState;
import dji.common.useraccount.UserAccountState;
import dji.sdk.useraccount.UserAccountManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class AppActivationManager {
    private static final AppActivationManager INSTANCE = new AppActivationManager();

    private final Set<AppActivationState.AppActivationStateListener> activationListeners = new LinkedHashSet<>();
    private final Set<AircraftBindingState.AircraftBindingStateListener> bindingListeners = new LinkedHashSet<>();

    private AppActivationManager() {
    }

    public static AppActivationManager getInstance() {
        return INSTANCE;
    }

    public AppActivationState getAppActivationState() {
        return UserAccountManager.getInstance().getUserAccountState() == UserAccountState.AUTHORIZED
                ? AppActivationState.ACTIVATED : AppActivationState.LOGIN_REQUIRED;
    }

    public AircraftBindingState getAircraftBindingState() {
        return AircraftBindingState.UNKNOWN;
    }

    public void addAppActivationStateListener(AppActivationState.AppActivationStateListener listener) {
        activationListeners.add(listener);
    }

    public void addAircraftBindingStateListener(AircraftBindingState.AircraftBindingStateListener listener) {
        bindingListeners.add(listener);
    }
}
