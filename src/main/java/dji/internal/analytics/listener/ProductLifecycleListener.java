/*
 * Relays product lifecycle notifications to analytics and SDK logging. Flight controller state
 * changes and connection refreshes are wrapped in Runnables and handed to SDKCallbackDispatcher
 * instead of calling the engines directly. Two static switches, both on by default, gate the
 * analytics path and the log path separately.
 */
package dji.internal.analytics.listener;

import dji.common.flightcontroller.FlightControllerState;
import dji.internal.analytics.DJIAnalyticsEngine;
import dji.internal.dispatch.SDKCallbackDispatcher;
import dji.internal.sdklogs.SDKLogsEngine;

public class ProductLifecycleListener {
    private static ProductLifecycleListener ourInstance = new ProductLifecycleListener();
    /**
     * These flags are static, so the instance setters change them for every caller.
     */
    private static boolean isAnalyticsEnabled = true;
    private static boolean isSDKLogEnabled = true;

    private ProductLifecycleListener() {
    }

    public static ProductLifecycleListener getInstance() {
        return ourInstance;
    }

    public void flightControllerStateChanged(final FlightControllerState currentState) {
        // The flag is read when this method is called, not when the dispatched Runnable runs.
        if (isAnalyticsEnabled) {
            SDKCallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    DJIAnalyticsEngine.getInstance().trackFlightControllerStateChanged(currentState);
                }
            });
        }
    }

    /**
     * A single refresh can post two independent tasks: an analytics track and a log product
     * update. Each is gated by its own flag, so either can run without the other.
     */
    public void refreshProductConnectionStatus(final boolean isConnected) {
        if (isAnalyticsEnabled) {
            SDKCallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    DJIAnalyticsEngine.getInstance().trackRefreshProductConnectionStatus(isConnected);
                }
            });
        }
        if (isSDKLogEnabled) {
            SDKCallbackDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    SDKLogsEngine.getInstance().updateProduct();
                }
            });
        }
    }

    public void setIsAnalyticsEnable(boolean isAnalyticsEnable) {
        isAnalyticsEnabled = isAnalyticsEnable;
    }

    public void setIsSDKLogEnabled(boolean isSDKLogEnabled) {
        ProductLifecycleListener.isSDKLogEnabled = isSDKLogEnabled;
    }
}
