/*
 * Holds each analytics session value under a fixed key: install id, registered and connected
 * session ids, last disconnect time and the connected flag. Reads and writes go through static
 * calls on a_2, and init hands a_2 the SDK context. DJIAnalyticsHeaderManager.init calls init
 * before it reads any of these values.
 */
package dji.internal.analytics.helper;

import dji.internal.a_2;
import dji.sdk.sdkmanager.DJISDKManager;

public class DJIAnalyticsSession {
    private static final String CONNECTED_SESSION_ID = "connected_session_id";
    private static final String DISCONNECTED_TIME = "disconnected_time";
    private static final String INSTALL_ID = "install_id";
    private static final String IS_CONNECTED_SESSION = "is_coneected_session";
    private static final String REGISTERED_SESSION_ID = "registered_session_id";

    public static String getConnectedSessionId() {
        return a_2.a(CONNECTED_SESSION_ID);
    }

    public static String getInstallId() {
        return a_2.a(INSTALL_ID);
    }

    public static long getLastDisconnectedTime() {
        return a_2.c(DISCONNECTED_TIME);
    }

    public static String getRegisteredSessionId() {
        return a_2.a(REGISTERED_SESSION_ID);
    }

    public static boolean isConnectedSession() {
        return a_2.d(IS_CONNECTED_SESSION);
    }

    public static void init() {
        a_2.a(DJISDKManager.getInstance().getContext());
    }

    public static void setConnectedSessionId(String connectedSessionId) {
        a_2.a(CONNECTED_SESSION_ID, connectedSessionId);
    }

    public static void setInstallId(String installId) {
        a_2.a(INSTALL_ID, installId);
    }

    /**
     * Records the current time in milliseconds; markProductConnect reads it back through
     * getLastDisconnectedTime to decide whether to resume the stored session.
     */
    public static void setDisconnectedTime() {
        a_2.a(DISCONNECTED_TIME, System.currentTimeMillis());
    }

    public static void setIsConnectedSession(boolean isConnected) {
        a_2.a(IS_CONNECTED_SESSION, isConnected);
    }

    public static void setRegisteredSessionId(String registeredSessionId) {
        a_2.a(REGISTERED_SESSION_ID, registeredSessionId);
    }
}
