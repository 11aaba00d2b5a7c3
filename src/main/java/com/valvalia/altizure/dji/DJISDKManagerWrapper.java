/*
 * Acts as the single link to the DJI SDK manager: it registers the app off the main thread,
 * receives SDK, product and component callbacks, and hands out the connected product's components.
 * initDJISDKIfNeeded marks initialization as started and runs registerApp in an AsyncTask, whose
 * outcome goes back through InitializationListener. onRegister then either starts the product
 * connection and sets up activation, or clears the flag and shows a toast. The product is cached
 * in a volatile field that onProductChange writes and getProduct fills lazily, and every component
 * getter starts from it. Product, component and connectivity changes are coalesced through a
 * main-thread handler.
 */
package com.valvalia.altizure.dji;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.widget.Toast;

import com.valvalia.altizure.R;
import com.valvalia.altizure.util.log.LogUtil;

import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.sdk.airlink.AirLink;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.flightcontroller.FlyZoneManager;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.mission.MissionControl;
import dji.sdk.products.Aircraft;
import dji.sdk.remotecontroller.RemoteController;
import dji.sdk.sdkmanager.DJISDKManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class DJISDKManagerWrapper implements DJISDKManager.SDKManagerCallback
                                    , BaseProduct.BaseProductListener
                                    , BaseComponent.ComponentListener{
    private static final String TAG = DJISDKManagerWrapper.class.getName();

    /**
     * Volatile because getProduct reads it outside the lock in its double check and
     * onProductChange writes it without the lock.
     */
    @Nullable
    private volatile BaseProduct mProduct;

    @Nullable
    private DJIActivationWrapper mActivationHelper;

    /**
     * Held weakly, so the context can be collected; every use reads it again and checks for null.
     */
    private WeakReference<Context> mWeakContext = new WeakReference<>(null);

    private boolean mSDKInitialized = false;

    /**
     * The holder class is initialized on the first call, which the JVM makes thread-safe, so
     * exactly one wrapper exists.
     */
    public static DJISDKManagerWrapper getInstance(){
        return DJIConnectionListenerHolder.INSTANCE;
    }

    private DJISDKManagerWrapper(){
    }

    private static class DJIConnectionListenerHolder {
        private static final DJISDKManagerWrapper INSTANCE = new DJISDKManagerWrapper();
    }

    @UiThread
    public synchronized void initDJISDKIfNeeded(@NonNull Context context, @Nullable InitializationListener listener){

        // The context is replaced on every call, even when already initialized, so later toasts
        // and activation use the most recent one.
        setContext(context);

        if(isSDKInitialized()){
            LogUtil.LOGD(TAG, "Already Initialized");

            if(listener != null){
                listener.onFinished();
            }

        } else {
            // Set before the task runs, so a second call while registration is in progress does
            // not start another task. The flag therefore means "started", and a later caller gets
            // onFinished immediately unless registration has failed.
            setSDKInitialized(true);

            LogUtil.LOGD(TAG, "DJI SDK Initialization: prepare");
            // The passed context becomes contexts[0] in doInBackground, where its application
            // context is given to the SDK.
            new InitDJISDKTask(listener).execute(context);
            LogUtil.LOGD(TAG, "DJI SDK Initialization: task created");
        }

    }

    void setContext(@NonNull Context context){
        mWeakContext = new WeakReference<>(context);
    }

    public synchronized boolean isSDKInitialized(){ return mSDKInitialized; }

    public synchronized void setSDKInitialized(boolean isInitialized){ mSDKInitialized = isInitialized; }

    public interface InitializationListener {

        void onFinished();

        void onFailed(@NonNull String failedMsg);

    }

    private static class InitDJISDKTask extends AsyncTask<Context, Void, String> {

        /**
         * Held weakly; if the listener is collected before onPostExecute, nobody is told, but a
         * failure still clears the initialized flag.
         */
        WeakReference<InitializationListener> mWeakListener;

        InitDJISDKTask(InitializationListener listener) {
            mWeakListener = new WeakReference<>(listener);
        }

        @Override
        protected String doInBackground(Context... contexts) {
            LogUtil.LOGD(TAG, "DJI SDK Initialization: doInBackground");

            if(contexts.length < 1){
                // Returned as an error message, so onPostExecute clears the flag and reports
                // failure.
                return "No Context";
            }

            String errorDescription = null;

            try {
                LogUtil.LOGD(TAG, "DJI SDK Initialization: register started");
                DJISDKManager.getInstance().registerApp(contexts[0].getApplicationContext(), DJISDKManagerWrapper.getInstance());
                LogUtil.LOGD(TAG, "DJI SDK Initialization: register called");
            }catch (Error | Exception err){
                err.printStackTrace();
                errorDescription = err.getMessage();
            }

            // Null only means registerApp returned without throwing; whether registration
            // succeeded arrives later through onRegister.
            return errorDescription;
        }

        @Override
        protected void onPostExecute(@Nullable String errorDescription) {
            LogUtil.LOGD(TAG, "DJI SDK Initialization: onPostExecute");

            if (errorDescription != null) {
                // Clearing the flag lets the next initDJISDKIfNeeded start a fresh task.
                DJISDKManagerWrapper.getInstance().setSDKInitialized(false);
            }

            InitializationListener listener = mWeakListener.get();

            if(listener != null) {
                if (errorDescription == null) {
                    listener.onFinished();
                } else {
                    listener.onFailed(errorDescription);
                }
            }
        }

    }


    private Runnable mConnectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // TODO new Status Notification
        }
    };

    @NonNull
    private Handler mHandler = new Handler(Looper.getMainLooper());

    // debounce status changes on the main thread
    private void notifyStatusChange() {
        // Example: three changes within 500 ms remove the pending run each time, so the runnable
        // executes once, 500 ms after the last change.
        mHandler.removeCallbacks(mConnectionUpdateRunnable);
        mHandler.postDelayed(mConnectionUpdateRunnable, 500);
    }




    @Override
    public void onRegister(@Nullable DJIError djiError) {

        // Compared by identity with the SDK's success constant; any other error, or null, takes
        // the failure branch.
        if (djiError == DJISDKError.REGISTRATION_SUCCESS) {

            DJISDKManager.getInstance().startConnectionToProduct();

            // The activation helper is built and set up only once; later successful registrations
            // keep the first one.
            if(mActivationHelper == null) {
                mActivationHelper = new DJIActivationWrapper(mWeakContext.get());
                mActivationHelper.setup();
            }

        } else {

            // Failure clears the flag so a later init call retries, and the toast is posted to the
            // main-thread handler.
            setSDKInitialized(false);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Context context = mWeakContext.get();
                    if(context != null) {
                        Toast.makeText(context, R.string.drone_reg_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

    }

    @Nullable
    BaseProduct getProduct() {
        // Only a non-null result is kept; while the SDK reports no product, each call asks it
        // again, and once set only onProductChange replaces the value.
        if (mProduct == null) {
            synchronized (DJISDKManagerWrapper.class) {
                if (mProduct == null) {
                    mProduct = DJISDKManager.getInstance().getProduct();
                }
            }
        }

        return mProduct;
    }

    @Nullable
    Aircraft getAircraft() {
        BaseProduct aircraft = getProduct();
        // A product that is not an Aircraft yields null, so the flight controller and remote
        // controller getters also return null for it.
        return (aircraft instanceof Aircraft) ? (Aircraft) aircraft : null;
    }

    @Nullable
    Camera getCamera() {
        BaseProduct camera = getProduct();
        return (camera != null) ? camera.getCamera() : null;
    }

    @Nullable
    FlightController getFlightController(){
        Aircraft aircraft = getAircraft();
        return (aircraft != null) ? aircraft.getFlightController() : null;
    }

    @Nullable
    RemoteController getRemoteController(){
        Aircraft aircraft = getAircraft();
        return (aircraft != null)
                ? aircraft.getRemoteController()
                : null;
    }

    @Nullable
    Battery getBattery(){
        BaseProduct baseProduct = getProduct();
        return (baseProduct != null) ? baseProduct.getBattery() : null;
    }

    @Nullable
    List<Battery> getBatteries(){
        BaseProduct baseProduct = getProduct();
        return (baseProduct != null) ? baseProduct.getBatteries() : null;
    }

    @Nullable
    Gimbal getGimbal() {
        BaseProduct baseProduct = getProduct();
        return (baseProduct != null) ? baseProduct.getGimbal() : null;
    }

    @Nullable
    AirLink getAirLink() {
        BaseProduct baseProduct = getProduct();
        return (baseProduct != null) ? baseProduct.getAirLink() : null;
    }

    @Nullable
    FlyZoneManager getFlyZoneManager(){
        // Fly zone and mission access come from the SDK manager directly, not from the cached
        // product.
        return DJISDKManager.getInstance().getFlyZoneManager();
    }

    @Nullable
    MissionControl getMissionControl() {
        return DJISDKManager.getInstance().getMissionControl();
    }

    @Override
    public void onProductChange(@Nullable BaseProduct oldProduct, @Nullable BaseProduct newProduct) {
        // A null product on disconnect clears the cache, so getProduct asks the SDK again;
        // registering as listener is what brings component and connectivity callbacks here.
        mProduct = newProduct;
        if(newProduct != null){
            newProduct.setBaseProductListener(this);
        }
        notifyStatusChange();
    }

    @Override
    public void onComponentChange(BaseProduct.ComponentKey componentKey, @Nullable BaseComponent oldComponent, @Nullable BaseComponent newComponent) {

        if(newComponent != null) {
            // Listening on each new component routes its connectivity changes to
            // onConnectivityChange.
            newComponent.setComponentListener(this);
        }

        notifyStatusChange();
    }

    @Override
    public void onConnectivityChange(boolean isConnected) {
        notifyStatusChange();
    }
}
