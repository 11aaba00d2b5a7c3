// Stand-in for the DJI SDK's UserAccountState: plain, not DJI's code.
package dji.common.useraccount;

public enum UserAccountState {
    NOT_LOGGED_IN, NOT_AUTHORIZED, AUTHORIZED, TOKEN_OUT_OF_DATE, UNKNOWN
}
