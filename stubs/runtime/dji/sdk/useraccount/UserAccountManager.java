// Stand-in for the DJI SDK's UserAccountManager: plain, not DJI's code. DJI account sign-in is DJI's
// online service, which is not reachable here: the account stays logged out, login is refused and
// there is no account name to read.
package dji.sdk.useraccount;

import android.content.Context;

import dji.common.error.DJISDKError;
import dji.common.useraccount.UserAccountState;
import dji.common.util.CommonCallbacks;

public class UserAccountManager {
    private static final UserAccountManager INSTANCE = new UserAccountManager();

    private UserAccountManager() {
    }

    public static synchronized UserAccountManager getInstance() {
        return INSTANCE;
    }

    public UserAccountState getUserAccountState() {
        return UserAccountState.NOT_LOGGED_IN;
    }

    public void logIntoDJIUserAccount(Context context, CommonCallbacks.CompletionCallbackWith<UserAccountState> callback) {
        callback.onFailure(DJISDKError.COULD_NOT_CONNECT_TO_INTERNET);
    }

    public void logoutOfDJIUserAccount(CommonCallbacks.CompletionCallback callback) {
        callback.onResult(DJISDKError.CAN_NOT_EXECUTE);
    }

    public void getLoggedInDJIUserAccountName(CommonCallbacks.CompletionCallbackWith<String> callback) {
        callback.onFailure(DJISDKError.CAN_NOT_EXECUTE);
    }
}
