// Stand-in for the DJI SDK's DJISDKManager: plain, lets the app run without an aircraft; not DJI's
// code. Registration is DJI's licence check against its server, which is not reachable here:
// registerApp always answers the callback with a failure, and the unregistered SDK connects no
// product (getProduct is null). A test or the start hands the app a stand-in Aircraft through the
// callback the app implements (onProductConnect), as the SDK would after a connection.
package dji.sdk.sdkmanager;

import android.content.Context;

import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;
import dji.sdk.flightcontroller.FlyZoneManager;
import dji.sdk.mission.MissionControl;
import dji.sdk.realname.AppActivationManager;

public class DJISDKManager {
    public static final String USB_ACCESSORY_ATTACHED = "dji.sdk.sdkmanager.USB_ACCESSORY_ATTACHED";

    private static final DJISDKManager INSTANCE = new DJISDKManager();

    private DJISDKManager() {
    }

    public static synchronized DJISDKManager getInstance() {
        return INSTANCE;
    }

    public void registerApp(Context context, SDKManagerCallback callback) {
        callback.onRegister(DJISDKError.COULD_NOT_CONNECT_TO_INTERNET);
    }

    /** Unregistered: nothing to connect. */
    public boolean startConnectionToProduct() {
        return false;
    }

    public void stopConnectionToProduct() {
    }

    public BaseProduct getProduct() {
        return null;
    }

    public MissionControl getMissionControl() {
        return MissionControl.getInstance();
    }

    /** The stand-in has no fly-zone database. */
    public FlyZoneManager getFlyZoneManager() {
        return null;
    }

    public AppActivationManager getAppActivationManager() {
        return AppActivationManager.getInstance();
    }

    public interface SDKManagerCallback {
        void onRegister(DJIError error);

        void onProductDisconnect();

        void onProductConnect(BaseProduct product);

        void onProductChanged(BaseProduct product);

        void onComponentChange(BaseProduct.ComponentKey key, BaseComponent oldComponent, BaseComponent newComponent);

        void onInitProcess(DJISDKInitEvent event, int totalProcess);

        void onDatabaseDownloadProgress(long current, long total);
    }
}
