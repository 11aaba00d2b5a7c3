/*
 * Keeps the component objects of a connected product and rebuilds them whenever a DJISDKManager
 * object is posted on the event bus. Each update step reads the platform, camera, gimbal or
 * remote-controller type from DJIComponentManager and picks a component class. It hands that class
 * to checkComponent, which creates instances by reflection, destroys replaced ones and stores them
 * in componentMap. For batteries, gimbals and cameras it also stores them in per-group lists that
 * the lazily cached list getters copy from. The constructor runs one silent update and builds the
 * diagnostics handlers, later updates notify the BaseProductListener of connectivity and component
 * changes, and destroy() ends the event subscription.
 */
package dji.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.product.Model;
import dji.common.util.CommonCallbacks;
import dji.internal.airlink.LB1Link;
import dji.internal.airlink.LB2Link;
import dji.internal.airlink.SparkWiFiLink;
import dji.internal.analytics.listener.ProductLifecycleListener;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.internal.camera.CameraImpl;
import dji.internal.diagnostics.AirLinkDiagnosticsHandler;
import dji.internal.diagnostics.BatteryDiagnosticsHandler;
import dji.internal.diagnostics.CameraDiagnosticsHandler;
import dji.internal.diagnostics.CompassDiagnosticsHandler;
import dji.internal.diagnostics.DiagnosticsBaseHandler;
import dji.internal.diagnostics.DiagnosticsManager;
import dji.internal.diagnostics.DiagnosticsUpdateListener;
import dji.internal.diagnostics.FlightControllerDiagnosticsHandler;
import dji.internal.diagnostics.GimbalDiagnosticsHandler;
import dji.internal.diagnostics.ImuDiagnosticsHandler;
import dji.internal.diagnostics.MotorDiagnosticsHandler;
import dji.internal.diagnostics.RemoteControllerDiagnosticsHandler;
import dji.internal.diagnostics.SensorDiagnosticsHandler;
import dji.internal.diagnostics.VisionDiagnosticsHandler;
import dji.internal.util.ConnectivityUtil;
import dji.log.DJILog;
import dji.logic.manager.DJIUSBWifiSwitchManager;
import dji.midware.component.DJIComponentManager;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.sdk.airlink.AirLink;
import dji.sdk.airlink.OcuSyncLink;
import dji.sdk.airlink.WiFiLink;
import dji.sdk.battery.A2Battery;
import dji.sdk.battery.A3Battery;
import dji.sdk.battery.Battery;
import dji.sdk.battery.DualBattery;
import dji.sdk.battery.InspireBattery;
import dji.sdk.battery.M600Battery;
import dji.sdk.battery.OSMOBattery;
import dji.sdk.battery.P3P4Battery;
import dji.sdk.battery.SparkBattery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.A3FlightController;
import dji.sdk.flightcontroller.CommonFlightController;
import dji.sdk.flightcontroller.FallbackFlightController;
import dji.sdk.flightcontroller.M600FlightController;
import dji.sdk.flightcontroller.P3FlightController;
import dji.sdk.flightcontroller.P4FlightController;
import dji.sdk.gimbal.DualGimbal;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.gimbal.Inspire2Gimbal;
import dji.sdk.gimbal.InspireGimbal;
import dji.sdk.gimbal.OSMOGimbal;
import dji.sdk.gimbal.P3Gimbal;
import dji.sdk.gimbal.P4Gimbal;
import dji.sdk.gimbal.RoninGimbal;
import dji.sdk.gimbal.SparkGimbal;
import dji.sdk.handheldcontroller.OSMOHandheldController;
import dji.sdk.handheldcontroller.OSMOMobileHandheldController;
import dji.sdk.mobilerc.MobileRemoteController;
import dji.sdk.remotecontroller.Inspire2RemoteController;
import dji.sdk.remotecontroller.InspireRemoteController;
import dji.sdk.remotecontroller.P3P4RemoteController;
import dji.sdk.remotecontroller.P3cRemoteController;
import dji.sdk.remotecontroller.SparkRemoteController;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.extension.CacheHelper;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link BaseProduct} class is the base class for all products.
 */
public abstract class BaseProduct {

    private static final String TAG = "BaseProduct";
    /**
     * Last connectivity value seen by checkoutConnectStatus; it is compared with a fresh
     * isConnected() so the listener hears only of changes.
     */
    private boolean isConnected;
    /**
     * Lazily built copies of the group lists; checkComponent sets the matching one back to null
     * whenever it replaces a group, so the next getter call rebuilds it from the new group.
     */
    private List<Battery> batteries = null;
    private List<Gimbal> gimbals = null;
    private List<Camera> cameras = null;
    /**
     * One current component per key, including a stored null for an AirLink the platform lacks.
     * For battery, gimbal and camera this holds the first member of the matching group list.
     */
    protected Map<ComponentKey, BaseComponent> componentMap = new HashMap<ComponentKey, BaseComponent>();
    /**
     * Every instance of a multi-instance component, indexed from 0; a single component is stored
     * as a one-element list. checkComponent destroys the whole old list before putting a new one.
     */
    protected HashMap<ComponentGroupKey, List<BaseComponent>> componentGroupMap = new HashMap<ComponentGroupKey, List<BaseComponent>>();

    /**
     * Receives change notifications only from updates that ask for notification; it is still null
     * during the constructor's update.
     */
    private BaseProductListener productListener;
    /**
     * Filled once by the constructor; the whole list is passed to DiagnosticsManager on every
     * handler update and whenever a non-null callback is set.
     */
    private List<DiagnosticsBaseHandler> diagnosticsHandlers;
    /**
     * Read at dispatch time by the handlers' shared update listener, so a callback set later is
     * used by all later handler updates.
     */
    private DJIDiagnostics.DiagnosticsInformationCallback diagnosticsInformationCallback;

    /**
     * Listener for product connectivity and component changes.
     *
     * @see BaseProductListener
     */
    public interface BaseProductListener {
        /**
         * Called when the connectivity of the product changes.
         * @param isConnected True if the product is connected.
         */
        void onConnectivityChange(boolean isConnected);

        /**
         * Called when components (e.g. battery, camera, remote controller etc) change.
         *
         * @param componentKey  The component key.
         * @param oldComponent  The old component.
         * @param newComponent  The new component.
         */
        void onComponentChange(ComponentKey componentKey, BaseComponent oldComponent,
                               BaseComponent newComponent);
    }

    /**
     * Keys of componentMap; the listener's onComponentChange names the changed slot with one of
     * them.
     */
    public enum ComponentKey {
        CAMERA,
        GIMBAL,
        REMOTE_CONTROLLER,
        FLIGHT_CONTROLLER,
        BATTERY,
        HAND_HELD_CONTROLLER,
        AIR_LINK,
        MOBILE_REMOTE_CONTROLLER
    }

    /**
     * Keys of componentGroupMap; only battery, gimbal and camera keep groups of instances.
     */
    protected enum ComponentGroupKey {
        BatteryGroup,
        GimbalGroup,
        CameraGroup
    }

    /**
     * Registers with the default EventBus, guarding against a second registration, so
     * onEvent3MainThread receives DJISDKManager events. It then runs updateComponent(false), which
     * fills the maps without telling any listener, before the diagnostics handlers are built.
     */
    public BaseProduct() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        updateComponent(false);
        diagnosticsHandlers = new ArrayList<>();
        // Shared by every handler: any handler's update re-dispatches the whole handler list with
        // whatever callback is current at that moment.
        DiagnosticsUpdateListener diagnosticsUpdate = new DiagnosticsUpdateListener() {

            @Override

            public void onDiagnosisUpdate() {
                DiagnosticsManager.getInstance().dispatchDiagnostics(diagnosticsHandlers,diagnosticsInformationCallback);
            }
        };

        diagnosticsHandlers.add(new BatteryDiagnosticsHandler(diagnosticsUpdate));
        diagnosticsHandlers.add(new GimbalDiagnosticsHandler(diagnosticsUpdate));
        // On M210 and M210RTK a second gimbal handler and a second camera handler are added with
        // index 1, for the second gimbal and camera position these platforms can carry.
        DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
        if (platformType.equals(DJIComponentManager.PlatformType.M210) || platformType.equals(DJIComponentManager.PlatformType.M210RTK)) {
            diagnosticsHandlers.add(new GimbalDiagnosticsHandler(diagnosticsUpdate, 1));
            diagnosticsHandlers.add(new CameraDiagnosticsHandler(diagnosticsUpdate, 1));
        }
        diagnosticsHandlers.add(new FlightControllerDiagnosticsHandler(diagnosticsUpdate));
        // The IMU handler is kept in a local so the sensor handler can be built from it; the IMU
        // handler is added to the list first.
        ImuDiagnosticsHandler imuDataUpdate = new ImuDiagnosticsHandler(diagnosticsUpdate);
        diagnosticsHandlers.add(imuDataUpdate);
        diagnosticsHandlers.add(new SensorDiagnosticsHandler(imuDataUpdate, diagnosticsUpdate));
        diagnosticsHandlers.add(new CameraDiagnosticsHandler(diagnosticsUpdate));
        diagnosticsHandlers.add(new RemoteControllerDiagnosticsHandler(diagnosticsUpdate));
        diagnosticsHandlers.add(new VisionDiagnosticsHandler(diagnosticsUpdate));

        diagnosticsHandlers.add(new MotorDiagnosticsHandler(diagnosticsUpdate));
        diagnosticsHandlers.add(new CompassDiagnosticsHandler(diagnosticsUpdate));
        diagnosticsHandlers.add(new AirLinkDiagnosticsHandler(diagnosticsUpdate));
    }

    /**
     * Used to destroy resources in the drivers layer.
     */
    public void destroy() {
        // Only the event subscription is removed; components in the maps are not destroyed here.
        // After this, DJISDKManager events no longer trigger updateComponent.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Gets the AirLink for the product.
     *
     * @return The AirLink.
     */
    public AirLink getAirLink() {
        // Null when updateAirLink found no link for the platform. A new AirLink object is put here
        // on every update, so a reference kept by a caller can be stale after the next one.
        return (AirLink) componentMap.get(ComponentKey.AIR_LINK);
    }

    /**
     * Gets the batteries for the product, if they exist.
     *
     * @return The List of batteries.
     */
    public synchronized List<Battery> getBatteries() {
        // The list is built on the first call that finds a battery group and the same list is
        // returned afterwards, until the group is replaced. It stays null while no group
        // exists.
        if (batteries == null) {
            List<BaseComponent> batteryGroup = componentGroupMap.get(ComponentGroupKey.BatteryGroup);
            if (batteryGroup != null) {
                batteries = new ArrayList<>();
                for (int i = 0; i < batteryGroup.size(); i++) {
                    batteries.add((Battery) batteryGroup.get(i));
                }

            }
        }
        return batteries;
    }

    /**
     * Gets the battery for the product, if it exists.
     *
     * @return The object representing a battery.
     */
    public Battery getBattery() {
        // First member of the battery group; on dual or six-battery products the other members are
        // reachable only through getBatteries.
        return (Battery) componentMap.get(ComponentKey.BATTERY);
    }

    /**
     * Get the camera connected to the product, if any, otherwise returns null.
     *
     * @return The object representing a camera.
     */
    public Camera getCamera() {
        // On M210 with both camera positions filled this is the index-0 camera; with only the
        // second position filled it is a single camera with index 1.
        return (Camera) componentMap.get(ComponentKey.CAMERA);
    }

    /**
     * get the all cameras, if the model supports multiple cameras
     */
    public synchronized List<Camera> getCameras() {
        DJILog.e(TAG, "getCameraGroup");
        // Same caching as getBatteries: built from the camera group, rebuilt after it is replaced,
        // and null until a group exists. On M210 it holds two cameras with indexes 0 and 1.
        if (cameras == null) {
            List<BaseComponent> cameraGroup = componentGroupMap.get(ComponentGroupKey.CameraGroup);
            if (cameraGroup != null) {
                cameras = new ArrayList<>();
                for (int i = 0; i < cameraGroup.size(); i++) {
                    cameras.add((Camera) cameraGroup.get(i));
                }
                DJILog.e(TAG, "get camera group size : " + cameras.size());
            }

        }
        return cameras;
    }

    /**
     * Gets the firmware package version as a string.
     *
     * @return The firmware package version.
     */
    public String getFirmwarePackageVersion() {
        // Read from the shared SDK cache under the key FirmwarePackageVersion and cast; this
        // object holds no copy of its own.
        return (String) CacheHelper.getValue("FirmwarePackageVersion");
    }

    /**
     * Gets the gimbal connected to the product, if any, otherwise returns null.
     *
     * @return The object representing a gimbal.
     */
    public Gimbal getGimbal() {
        // For DualGimbal platforms this is the index-0 gimbal of the group.
        return (Gimbal) componentMap.get(ComponentKey.GIMBAL);
    }

    /**
     * get the all gimbals, if the model supports multiple gimbals
     */
    public synchronized List<Gimbal> getGimbals() {
        DJILog.e(TAG, "getGimbalGroup");
        // Cached the same way as the camera list; on M210 and M210RTK it holds two DualGimbal
        // instances with indexes 0 and 1, elsewhere a single gimbal.
        if (gimbals == null) {
            List<BaseComponent> gimbalGroup = componentGroupMap.get(ComponentGroupKey.GimbalGroup);
            if (gimbalGroup != null) {
                gimbals = new ArrayList<>();
                for (int i = 0; i < gimbalGroup.size(); i++) {
                    gimbals.add((Gimbal) gimbalGroup.get(i));
                }
                DJILog.e(TAG, "get gimbal group size : " + gimbals.size());
            }

        }
        return gimbals;
    }

    /**
     * Gets the model for this product, if known; otherwise, the value will be null.
     *
     * @return The product model, or null if it is unknown.
     */
    public Model getModel() {
        // Taken from the shared cache key ModelName, like the firmware version.
        return (Model) CacheHelper.getValue("ModelName");
    }

    /**
     * Gets the name of the product.
     *
     * @param callback The completion callback.
     * @see CompletionCallbackWith
     */
    public abstract void getName(CommonCallbacks.CompletionCallbackWith<String> callback);

    /**
     * Returns a boolean value indicating if a product is connected to the application.
     *
     * @return True if the product is connected.
     */
    public boolean isConnected() {
        // A missing cache entry counts as disconnected. Each call also refreshes
        // ProductLifecycleListener with the result, so both polls in checkoutConnectStatus report
        // to it.
        Boolean connResult = (Boolean) CacheHelper.getValue("Connection");
        boolean result = connResult != null ? connResult.booleanValue() : false;
        ProductLifecycleListener.getInstance().refreshProductConnectionStatus(result);
        return result;
    }

    /**
     * Any DJISDKManager posted on the default EventBus triggers a full re-detection on the main
     * thread with notifications enabled; the event object's contents are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent3MainThread(DJISDKManager manager) {
        updateComponent(true);
    }

    /**
     * Sets the BaseProductListener.
     *
     * @param productListener The listener.
     */
    public void setBaseProductListener(BaseProductListener productListener) {
        // Replaces any earlier listener; passing null stops notifications from later updates.
        this.productListener = productListener;
    }

    /**
     * Sets the DiagnosticInfoCallback.
     *
     * @param diagnosticsCallback The callback.
     */
    public void setDiagnosticsInformationCallback(DJIDiagnostics.DiagnosticsInformationCallback
                                                          diagnosticsCallback) {
        this.diagnosticsInformationCallback = diagnosticsCallback;
        // A non-null callback gets an immediate dispatch of the current handler state instead of
        // waiting for the next handler update; a null callback only clears the field.
        if (diagnosticsInformationCallback != null) {
            DiagnosticsManager.getInstance().dispatchDiagnostics(diagnosticsHandlers,diagnosticsInformationCallback);
        }
    }

    /**
     * Sets the name of the product.
     *
     * @param name     The name.
     * @param callback The completion callback.
     * @see CompletionCallback
     */
    public abstract void setName(@NonNull String name, @Nullable CommonCallbacks.CompletionCallback callback);

    @Override
    public String toString() {
        // Returns the string form of the detected platform type, such as M210, rather than
        // anything stored in this object.
        return DJIComponentManager.getInstance().getPlatformType() + "";
    }

    /**
     * 检查component是否需要更新，如果需要更新，则销毁之前的component，然后创建一个新的实例化。
     *
     * @param componentKey   组件关键字
     * @param cls            组件类
     * @param isNeedNotify   是否通知差异
     */
    private void checkComponent(ComponentKey componentKey, Class<?> cls, boolean isNeedNotify) {
        // Single-instance form: neither the dual-camera nor the second-camera flag is set.
        checkComponent(componentKey, cls, isNeedNotify, false, false);
    }

    /**
     * 检查component是否需要更新，如果需要更新，则销毁之前的component，然后创建一个新的实例化。
     *
     * @param componentKey   组件关键字
     * @param cls            组件类
     * @param isNeedNotify   是否通知差异
     * @param isDualCamera   是否是两个相机,目前是用在M210 相机中
     */
    private void checkComponent(ComponentKey componentKey, Class<?> cls, boolean isNeedNotify, boolean isDualCamera, boolean isSencondCamera) {
        // Decides whether the component for this key must be rebuilt. A null class never creates
        // or removes anything; an existing component only has checkConnection called on it.
        // Non-camera keys are rebuilt when the stored object is missing or of another class.
        BaseComponent oldComponent = componentMap.get(componentKey);
        boolean isNeedCreateNew;
        if (cls != null) {
            // Every camera uses CameraImpl, so the decision rests on the current camera group
            // size. Group of 2 with a dual request keeps it; group of 2 with a single request
            // rebuilds; group of 1 with a dual request rebuilds. Group of 1 with a single request
            // keeps the object and only re-indexes it, to 1 for the second position or 0
            // otherwise. No group, or any other size, rebuilds.
            if (componentKey.equals(ComponentKey.CAMERA)) {
                //判断是否在在当前camera组件中
                if (componentGroupMap.get(ComponentGroupKey.CameraGroup) != null && componentGroupMap.get(ComponentGroupKey.CameraGroup).size() == 2) {
                    if (isDualCamera) {
                        isNeedCreateNew = false;
                    } else {
                        isNeedCreateNew = true;
                    }
                } else if (componentGroupMap.get(ComponentGroupKey.CameraGroup) != null && componentGroupMap.get(ComponentGroupKey.CameraGroup).size() == 1) {
                    if (isDualCamera) {
                        isNeedCreateNew = true;
                    } else {
                        if (isSencondCamera) {
                            isNeedCreateNew = false;
                            oldComponent.setComponentIndex(1);
                        } else {
                            isNeedCreateNew = false;
                            oldComponent.setComponentIndex(0);
                        }
                    }
                } else {
                    isNeedCreateNew = true;
                }
            } else if (oldComponent == null || oldComponent.getClass() != cls) {
                isNeedCreateNew = true;
            } else {
                isNeedCreateNew = false;
            }
        } else {
            isNeedCreateNew = false;
        }
        DJILog.e(TAG, componentKey.toString() + " needCreateNew: " + isNeedCreateNew);
        if (isNeedCreateNew) {
            BaseComponent newComponent;
            // Collects every instance for the group map; it stays empty for keys that have no
            // group.
            List<BaseComponent> list = new ArrayList<>();
            try {
                // This first instance serves to test the class; for multi-instance classes it is
                // replaced by fresh instances created per index.
                newComponent = (BaseComponent) cls.newInstance();
                if (componentKey.equals(ComponentKey.BATTERY)) {
                    //判断是否为inspire2中两个battery的实现类
                    if (newComponent instanceof DualBattery) {
                        // Two batteries with indexes 0 and 1; the index-0 one becomes the
                        // componentMap entry.
                        for (int i = 0; i < 2; i++) {
                            BaseComponent baseComponent = (BaseComponent) cls.newInstance();
                            baseComponent.setComponentIndex(i);
                            list.add(baseComponent);
                        }
                        newComponent = list.get(0);
                        //判断是否为matrice600中6个battery的实现类
                    } else if (newComponent instanceof M600Battery && !(newComponent instanceof SparkBattery)) {
                        for (int i = 0; i < 6; i++) {
                            BaseComponent baseComponent = (BaseComponent) cls.newInstance();
                            baseComponent.setComponentIndex(i);
                            list.add(baseComponent);
                        }
                        newComponent = list.get(0);
                    } else {
                        // Any other battery class gives a one-element group.
                        list.add(newComponent);
                    }
                    //判断是否为M200中两个gimbal的实现类
                } else if (componentKey.equals(ComponentKey.GIMBAL)) {
                    //判断是否是双云台
                    if (newComponent instanceof DualGimbal) {
                        // Two gimbals with indexes 0 and 1 for DualGimbal; the first is stored in
                        // componentMap.
                        for (int i = 0; i < 2; i++) {
                            BaseComponent baseComponent = (BaseComponent) cls.newInstance();
                            baseComponent.setComponentIndex(i);
                            list.add(baseComponent);
                            DJILog.e(TAG, "checkComponent M200 gimbal class add " + baseComponent.getClass().getName());
                        }
                        newComponent = list.get(0);
                    } else {
                        list.add(newComponent);
                    }
                } else if (componentKey.equals(ComponentKey.CAMERA)) {
                    // A dual request creates two cameras with indexes 0 and 1. A single request
                    // sets index 1 only for the second position; otherwise the index is left as
                    // constructed.
                    if (isDualCamera) {
                        for (int i = 0; i < 2; i++) {
                            BaseComponent baseComponent = (BaseComponent) cls.newInstance();
                            baseComponent.setComponentIndex(i);
                            list.add(baseComponent);
                            DJILog.e(TAG, "checkComponent M200 camera class add " + baseComponent.getClass().getName());
                        }
                        newComponent = list.get(0);
                    } else {
                        if (isSencondCamera) {
                            newComponent.setComponentIndex(1);
                        }
                        list.add(newComponent);
                    }

                }
            } catch (Exception e) {
                DJILog.e(TAG, componentKey.toString() + DJILog.exceptionToString(e));
                return;
            }
            DJILog.d(TAG, "put component: " + newComponent.getClass().getName(), true, true);
            // The new component takes the map slot before the old group members are destroyed; the
            // old object is still passed to the listener afterwards.
            componentMap.put(componentKey, newComponent);
            // Grouped keys destroy every member of the previous group, which includes the old map
            // entry, and clear the cached getter list. Other keys destroy only the old component.
            if (componentKey.equals(ComponentKey.BATTERY)) {
                destroyComponent(ComponentGroupKey.BatteryGroup);
                componentGroupMap.put(ComponentGroupKey.BatteryGroup, list);
                batteries = null;
            } else if (componentKey.equals(ComponentKey.GIMBAL)) {
                destroyComponent(ComponentGroupKey.GimbalGroup);
                componentGroupMap.put(ComponentGroupKey.GimbalGroup, list);
                gimbals = null;
            } else if (componentKey.equals(ComponentKey.CAMERA)) {
                destroyComponent(ComponentGroupKey.CameraGroup);
                componentGroupMap.put(ComponentGroupKey.CameraGroup, list);
                cameras = null;
            } else if (oldComponent != null) {
                oldComponent.destroy();
            }
            // Notification goes through SDKCallbackDispatcher with the old component, which is
            // null on first creation.
            if (isNeedNotify && productListener != null) {
                SDKCallbackDispatcher.notifyComponentChange(productListener, componentKey, oldComponent, newComponent);
            }
        } else if (oldComponent != null) {
            oldComponent.checkConnection();
        }
    }

    /**
     * With notification off, as in the constructor's update, the state is only recorded. Otherwise
     * the listener hears only a change: a stored false with the cache now true sets the field to
     * true and posts onConnectivityChange(true) through SDKCallbackDispatcher.
     */
    private void checkoutConnectStatus(boolean isNeedNotify) {
        if (!isNeedNotify) {
            isConnected = isConnected();
        } else {
            if (isConnected != isConnected()) {
                isConnected = isConnected();
                if (productListener != null) {
                    SDKCallbackDispatcher.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            productListener.onConnectivityChange(isConnected);
                        }
                    });
                }
            }
        }
    }

    /**
     * 销毁component组中的每个component
     *
     * @param groupKey component组的关键字
     */
    private void destroyComponent(ComponentGroupKey groupKey) {
        // Destroys each member of the group but leaves the map entry; the caller puts the
        // replacement list right after.
        List<BaseComponent> componentGroup = componentGroupMap.get(groupKey);
        if (componentGroup != null) {
            for (BaseComponent baseComponent : componentGroup) {
                baseComponent.destroy();
            }
        }
    }

    //----------------------------------------------组件更新----------------------------------------------//

    /**
     * 更新Air Link组件。
     *
     * @param isNeedNotify 是否通知给外部开发者
     */
    private void updateAirLink(boolean isNeedNotify) {
        // Unlike the other components, the AirLink is built as a new object on every call and the
        // old one is neither reused nor destroyed, so a notified update always reports an AirLink
        // change. In every case shown, WiFiLink and SparkWiFiLink go in the first constructor
        // argument and LB1Link, LB2Link or OcuSyncLink in the second.
        AirLink airLink = null;
        DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
        switch (platformType) {
            case M600:
            case M600Pro:
                airLink = new AirLink(null, new LB2Link());
                break;
            case P3c:
            case P3w:
                airLink = new AirLink(new WiFiLink(), null);
                break;
            case P4:
            case Inspire:
            case P3s:
            case P3x:
            case M100:
                airLink = new AirLink(null, new LB1Link());
                break;
            case Spark:
            case FoldingDrone:
                // Spark and FoldingDrone choose by the current USB or WiFi mode, so a mode switch
                // gives a different link type on the next update.
                if (DJIUSBWifiSwitchManager.getInstance().isWifiMode()) {
                    airLink = new AirLink(new SparkWiFiLink(), null);
                } else {
                    airLink = new AirLink(null, new OcuSyncLink());
                }
                break;
            case Inspire2:
                airLink = new AirLink(null, new LB2Link());
                break;
            case M200:
            case M210:
            case M210RTK:
                airLink = new AirLink(null, new LB2Link());
                break;
            case OSMO:
                airLink = new AirLink(new WiFiLink(), null);
                break;
            case P4P:
            case P4A:
            case Unknown:
                airLink = new AirLink(null, new LB2Link());
                break;
            // Platforms not listed, such as OSMOMobile or None, leave the link null; null is still
            // stored and reported, and marks the air link as disconnected.
            default:
                break;
        }
        ConnectivityUtil.isAirlinkConnected = airLink != null;
        BaseComponent previousComponent = componentMap.get(ComponentKey.AIR_LINK);
        componentMap.put(ComponentKey.AIR_LINK, airLink);
        if (isNeedNotify && productListener != null) {
            SDKCallbackDispatcher.notifyComponentChange(productListener, ComponentKey.AIR_LINK, previousComponent, airLink);
        }
    }

    /**
     * 更新电池组件.
     *
     * @param isNeedNotify 是否通知给外部开发者
     */
    private void updateBattery(boolean isNeedNotify) {
        // Chooses the battery class by platform; the class then decides in checkComponent how many
        // batteries exist, e.g. DualBattery gives two and M600Battery six.
        Class<?> batteryClass = null;
        DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
        DataOsdGetPushCommon.DroneType droneType = DataOsdGetPushCommon.getInstance().getDroneType();
        switch (platformType) {
            case P4 :
                batteryClass = P3P4Battery.class;
                break;
            case M600 :
            case M600Pro:
                batteryClass = M600Battery.class;
                break;
            case P4A:
            case P4P:
            case P3x:
            case P3w:
            case P3s:
            case P3c:
                batteryClass = P3P4Battery.class;
                break;
            case FoldingDrone:
            case Spark:
                batteryClass = SparkBattery.class;
                break;
            case M100:
            case Inspire:
                batteryClass = InspireBattery.class;
                break;
            case OSMO:
            case OSMOMobile:
                batteryClass = OSMOBattery.class;
                break;
            case M200:
            case M210:
            case M210RTK:
                batteryClass = DualBattery.class;
                break;
            case Inspire2:
                batteryClass = DualBattery.class;
                break;
            // An unknown platform falls back to the drone type from the OSD push: A3 or N3 gives
            // A3Battery, A2 gives A2Battery, anything else no battery.
            case Unknown:
                if (droneType == DataOsdGetPushCommon.DroneType.A3 || droneType == DataOsdGetPushCommon.DroneType.N3) {
                    batteryClass = A3Battery.class;
                }else if(droneType == DataOsdGetPushCommon.DroneType.A2){
                    batteryClass = A2Battery.class;
                }
                break;
            default:
                break;
        }
        // The ConnectivityUtil flag records only whether a class was chosen, before checkComponent
        // runs, so it is set even if instantiation later fails.
        ConnectivityUtil.isBatteryConnected = batteryClass != null;
        checkComponent(ComponentKey.BATTERY, batteryClass, isNeedNotify);
    }

    /**
     * 更新相机组件。
     *
     * @param isNeedNotify 是否通知
     */
    private void updateCamera(boolean isNeedNotify) {
        // camcam becomes CameraImpl whenever a camera position is occupied and drives only the
        // connectivity flag; the creation itself happens in the checkComponent calls.
        Class<?> camcam = null;
        DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
        DJIComponentManager.CameraComponentType cameraType = DJIComponentManager.getInstance().getCameraComponentType(0);
        //M210系列分别检查两个相机位置
        if (platformType.equals(DJIComponentManager.PlatformType.M210RTK) || platformType.equals(DJIComponentManager.PlatformType.M210)) {
            DJIComponentManager.CameraComponentType cameraType1 = DJIComponentManager.getInstance().getCameraComponentType(1);
            if (cameraType != DJIComponentManager.CameraComponentType.None && cameraType1 != DJIComponentManager.CameraComponentType.None) {
                camcam = CameraImpl.class;
                checkComponent(ComponentKey.CAMERA, CameraImpl.class, isNeedNotify, true, false);
            } else if (cameraType != DJIComponentManager.CameraComponentType.None) {
                camcam = CameraImpl.class;
                checkComponent(ComponentKey.CAMERA, CameraImpl.class, isNeedNotify);
            } else if (cameraType1 != DJIComponentManager.CameraComponentType.None) {
                checkComponent(ComponentKey.CAMERA, CameraImpl.class, isNeedNotify, false, true);
                camcam = CameraImpl.class;
            }
        } else {
            // Other platforms look only at slot 0, and OSMOMobile never gets a camera here. A null
            // class makes checkComponent keep the old camera and only recheck its connection.
            if (cameraType != DJIComponentManager.CameraComponentType.None && platformType != DJIComponentManager.PlatformType.OSMOMobile) {
                camcam = CameraImpl.class;
            }
            checkComponent(ComponentKey.CAMERA, camcam, isNeedNotify);
        }
        ConnectivityUtil.isCameraConnected = !(camcam == null);
    }

    /**
     * 更新各个组件。<br>
     * 包含{@link Battery} 电池、<br>{@link Gimbal} 云台、<br>{@link RemoteController} 遥控器、<br>{@link FlightController} 飞行控制器。
     *
     * @param isNeedNotify 是否通知给外部开发者，在ProductChange的情况下，需要将变更通知给外部开发者。
     */
    private void updateComponent(boolean isNeedNotify) {

        // Connectivity is refreshed first, then each component in turn; each step sets its own
        // ConnectivityUtil flag and calls checkComponent on its own, except AirLink, which
        // replaces its object directly.
        checkoutConnectStatus(isNeedNotify);
        updateCamera(isNeedNotify);
        updateGimbal(isNeedNotify);
        updateFlightController(isNeedNotify);
        updateBattery(isNeedNotify);
        updateHandHeld(isNeedNotify);
        updateAirLink(isNeedNotify);
        updateRemoteController(isNeedNotify);
        updateMobileRemoteController(isNeedNotify);
    }

    /**
     * 更新各个组件。<br>
     * 包含{@link FlightController} 飞行控制器。
     *
     * @param isNeedNotify 是否通知给外部开发者，在ProductChange的情况下，需要将变更通知给外部开发者。
     */
    private void updateFlightController(boolean isNeedNotify) {
        // Picks the flight controller class by platform; a class equal to the stored one keeps the
        // existing controller, and a different class replaces and destroys it.
        Class<?> flightControllerClass = null;
        DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
        DataOsdGetPushCommon.DroneType droneType = DataOsdGetPushCommon.getInstance().getDroneType();

        switch (platformType) {
            case P4A:
            case P4P:
            case FoldingDrone:
            case Spark:
                flightControllerClass = CommonFlightController.class;
                break;
            case P4:
                flightControllerClass = P4FlightController.class;
                break;
            case P3s:
            case P3x:
            case Inspire:
            case M100:
            case P3c:
            case P3w:
                flightControllerClass = P3FlightController.class;
                break;
            case M200:
            case M210:
            case M210RTK:
                flightControllerClass = CommonFlightController.class;
                break;
            case M600:
            case M600Pro:
                flightControllerClass = M600FlightController.class;
                break;
            case Inspire2:
                flightControllerClass = CommonFlightController.class;
                break;
            // Unknown platforms use A3FlightController for A3 or N3 drone types and
            // FallbackFlightController for every other type, so an unknown platform always gets a
            // controller; None and unlisted platforms get none.
            case Unknown:
                if (droneType == DataOsdGetPushCommon.DroneType.A3 || droneType == DataOsdGetPushCommon.DroneType.N3) {
                    flightControllerClass = A3FlightController.class;
                } else {
                    flightControllerClass = FallbackFlightController.class;
                }
                break;
            case None:
                flightControllerClass = null;
                break;
            default:
                break;
        }
        ConnectivityUtil.isFlightControllerConnected = flightControllerClass != null;
        checkComponent(ComponentKey.FLIGHT_CONTROLLER, flightControllerClass, isNeedNotify);
    }

    /**
     * 更新各个组件。<br>
     * 包含{@link Gimbal} 云台。
     *
     * @param isNeedNotify 是否通知给外部开发者，在ProductChange的情况下，需要将变更通知给外部开发者。
     */
    private void updateGimbal(boolean isNeedNotify) {
        // A Ronin gimbal type overrides the platform; otherwise the platform decides. M200 gets a
        // single Inspire2Gimbal while M210 and M210RTK get DualGimbal, which checkComponent
        // expands into two gimbals.
        Class<?> gimbalClass = null;
        DJIComponentManager.GimbalComponentType gimbalType = DJIComponentManager.getInstance().getGimbalComponentType();
        DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
        switch (gimbalType) {
            case Ronin:
                gimbalClass = RoninGimbal.class;
                break;
            default:
                break;
        }
        if (gimbalClass == null) {
            switch (platformType) {
                case FoldingDrone:
                case Spark:
                    gimbalClass = SparkGimbal.class;
                    break;
                case P4P:
                case P4A:
                case P4:
                    gimbalClass = P4Gimbal.class;
                    break;
                case P3s:
                case P3x:
                case P3w:
                case P3c:
                    gimbalClass = P3Gimbal.class;
                    break;
                case M100:
                case Inspire:
                case M600:
                case M600Pro:
                    gimbalClass = InspireGimbal.class;
                    break;
                case M200:
                    gimbalClass = Inspire2Gimbal.class;
                    break;
                case M210:
                case M210RTK:
                    gimbalClass = DualGimbal.class;
                    break;
                case Inspire2:
                    gimbalClass = Inspire2Gimbal.class;
                    break;
                // On an unknown platform the gimbal is inferred from the camera type in slot 0:
                // the listed camera types give InspireGimbal, any other type no gimbal.
                case Unknown:
                    DJIComponentManager.CameraComponentType cameraType = DJIComponentManager.getInstance().getCameraComponentType(0);
                    switch (cameraType) {
                        case GD600:
                        case TAU640:
                        case TAU336:
                        case Z3:
                        case X5R:
                        case X5:
                        case X3:
                            gimbalClass = InspireGimbal.class;
                            break;
                        default:
                            break;
                    }
                    break;
                case OSMO:
                case OSMOMobile:
                    gimbalClass = OSMOGimbal.class;
                    break;
                default:
                    break;
            }
        }
        ConnectivityUtil.isGimbalConnected = gimbalClass != null;
        checkComponent(ComponentKey.GIMBAL, gimbalClass, isNeedNotify);
    }

    /**
     * 更新各个组件。<br>
     * 包含手持控制器。
     *
     * @param isNeedNotify 是否通知给外部开发者，在ProductChange的情况下，需要将变更通知给外部开发者。
     */
    private void updateHandHeld(boolean isNeedNotify) {
        // Only OSMO and OSMOMobile get a handheld controller; every other platform passes null, so
        // checkComponent keeps any earlier controller and only rechecks its connection.
        Class<?> gimbalClass = null;
        DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
        switch (platformType) {
            case OSMO:
                gimbalClass = OSMOHandheldController.class;
                break;
            case OSMOMobile:
                gimbalClass = OSMOMobileHandheldController.class;
                break;
        }
        ConnectivityUtil.isHandHeldConnected = gimbalClass != null;
        checkComponent(ComponentKey.HAND_HELD_CONTROLLER, gimbalClass, isNeedNotify);
    }

    /**
     * 更新各个组件。<br>
     * 包含{@link RemoteController} 遥控器。
     *
     * @param isNeedNotify 是否通知给外部开发者，在ProductChange的情况下，需要将变更通知给外部开发者。
     */
    private void updateRemoteController(boolean isNeedNotify) {
        // The class follows the remote controller type reported by DJIComponentManager, not the
        // platform type; Inspire and LB2 controllers share InspireRemoteController.
        Class<?> rcClass = null;
        DJIComponentManager.RcComponentType rcType = DJIComponentManager.getInstance().getRcComponentType();
        switch (rcType) {
            case P4A:
            case P4P:
            case P3P4:
            case P3w:
                rcClass = P3P4RemoteController.class;
                break;
            case Spark:
            case FoldingDrone:
                rcClass = SparkRemoteController.class;
                break;
            case P3c:
                rcClass = P3cRemoteController.class;
                break;
            case Inspire2:
                rcClass = Inspire2RemoteController.class;
                break;
            case Inspire:
            case LB2:
                rcClass = InspireRemoteController.class;
                break;
            default:
                break;
        }
        ConnectivityUtil.isRemoteControllerConnected = rcClass != null;
        checkComponent(ComponentKey.REMOTE_CONTROLLER, rcClass, isNeedNotify);
    }

    /**
     * 更新各个组件。<br>
     * 包含{@link MobileRemoteController} 移动端遥控器。
     *
     * @param isNeedNotify 是否通知给外部开发者，在ProductChange的情况下，需要将变更通知给外部开发者。
     */
    private void updateMobileRemoteController(boolean isNeedNotify) {
        // Only Spark and FoldingDrone get a mobile remote controller; for any other platform the
        // null class leaves an earlier one in place with a connection check.
        Class<?> rcClass = null;
        DJIComponentManager.PlatformType platformType = DJIComponentManager.getInstance().getPlatformType();
        switch (platformType) {
            case Spark:
            case FoldingDrone:
                rcClass = MobileRemoteController.class;
                break;
        }

        ConnectivityUtil.isMobileRemoteControllerConnected = rcClass != null;
        checkComponent(ComponentKey.MOBILE_REMOTE_CONTROLLER, rcClass, isNeedNotify);
    }


}
