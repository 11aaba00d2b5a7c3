/*
 * Registers the DJI SDK once per process and caches the connected product for static accessors.
 * initDJISDKIfNeeded sets the initialized flag, then a background task calls registerApp with this
 * singleton as the callback. onRegister either starts the product connection and sets up
 * activation, or clears the flag and shows a toast. Connect and disconnect callbacks write the
 * shared product field, which getProduct otherwise fills from the SDK on demand. Every component
 * getter derives from that product and returns null when there is none.
 */
package com.valvalia.dronecapture.library.dji;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.widget.Toast;

import com.valvalia.dronecapture.library.R;

import dji.common.error.DJIError;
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
import dji.sdk.sdkmanager.DJISDKInitEvent;
import dji.sdk.sdkmanager.DJISDKManager;

import java.lang.ref.WeakReference;
import java.util.List;

import static com.valvalia.dronecapture.library.util.log.LogUtil.LOGD;
import static dji.common.error.DJISDKError.REGISTRATION_SUCCESS;

public class DJISDKManagerWrapper implements DJISDKManager.SDKManagerCallback,
        BaseComponent.ComponentListener {

    private static final String TAG = DJISDKManagerWrapper.class.getName();
    /**
     * Created eagerly; it is the callback passed to registerApp, so all SDK events arrive at this
     * one object.
     */
    private static final DJISDKManagerWrapper INSTANCE = new DJISDKManagerWrapper();

    /**
     * Weak so a stored Activity can still be collected; get() may return null, and onRegister
     * passes that result on as it is.
     */
    private static WeakReference<Context> mWeakContext = new WeakReference<>(null);
    /**
     * Read and written only through the synchronized accessors, which use the class lock. It is
     * set before registration completes and reset to false on failure, so a later call can retry.
     */
    private static boolean mSDKInitialized = false;
    @Nullable
    private static volatile BaseProduct mProduct;
    @Nullable
    private DJIActivationWrapper mActivationHelper;

    // Posted (debounced) on every connection or component change; currently does nothing.
    private Runnable mConnectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    @NonNull
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private DJISDKManagerWrapper() {
    }

    public static DJISDKManagerWrapper getInstance() {
        return INSTANCE;
    }

    @UiThread
    public static synchronized void initDJISDKIfNeeded(
            @NonNull Context context,
            InitializationListener listener) {
        // Stored even when already initialized, so later toasts use the most recent context.
        setContext(context);
        if (isSDKInitialized()) {
            LOGD(TAG, "Already Initialized");
            if (listener != null) {
                // Fires as soon as the flag is set, even while the first registration is still
                // pending, so it does not prove registration succeeded.
                listener.onFinished();
            }
            return;
        }
        // Set before the task starts; because the method is synchronized, a concurrent second call
        // returns early instead of starting another task.
        setSDKInitialized(true);
        LOGD(TAG, "DJI SDK Initialization: prepare");

        new InitDJISDKTask(listener).execute(context);
        LOGD(TAG, "DJI SDK Initialization: task created");
    }

    static void setContext(@NonNull Context context) {
        mWeakContext = new WeakReference<>(context);
    }

    public static synchronized boolean isSDKInitialized() {
        return mSDKInitialized;
    }

    private static synchronized void setSDKInitialized(boolean sdkInitialized) {
        mSDKInitialized = sdkInitialized;
    }

    @Nullable
    static BaseProduct getProduct() {
        // The SDK is queried only while the cache is empty; a null answer is not cached, so the
        // next call asks again.
        if(mProduct == null){
            synchronized (DJISDKManagerWrapper.class){
                if(mProduct == null) {
                    mProduct = DJISDKManager.getInstance().getProduct();
                }
            }
        }
        return mProduct;
    }

    @Nullable
    static Aircraft getAircraft() {
        BaseProduct product = getProduct();
        // instanceof is false for null, so a missing product also yields null.
        if (product instanceof Aircraft) {
            return (Aircraft) product;
        }
        return null;
    }

    @Nullable
    static Camera getCamera() {
        BaseProduct product = getProduct();
        return product == null ? null : product.getCamera();
    }

    @Nullable
    static FlightController getFlightController() {
        Aircraft aircraft = getAircraft();
        return aircraft == null ? null : aircraft.getFlightController();
    }

    @Nullable
    RemoteController getRemoteController() {
        Aircraft aircraft = getAircraft();
        return aircraft == null ? null : aircraft.getRemoteController();
    }

    @Nullable
    Battery getBattery() {
        BaseProduct product = getProduct();
        return product == null ? null : product.getBattery();
    }

    @Nullable
    static List<Battery> getBatteries() {
        BaseProduct product = getProduct();
        return product == null ? null : product.getBatteries();
    }

    @Nullable
    static Gimbal getGimbal() {
        BaseProduct product = getProduct();
        return product == null ? null : product.getGimbal();
    }

    @Nullable
    AirLink getAirLink() {
        BaseProduct product = getProduct();
        return product == null ? null : product.getAirLink();
    }

    @Nullable
    FlyZoneManager getFlyZoneManager() {
        // Comes from the SDK manager rather than the product, so it does not depend on a
        // connection.
        return DJISDKManager.getInstance().getFlyZoneManager();
    }

    @Nullable
    static MissionControl getMissionControl() {
        return DJISDKManager.getInstance().getMissionControl();
    }

    @Override
    public void onRegister(@Nullable DJIError error) {
        // Compares by identity with the success constant; any other value, null included, counts
        // as failure.
        if (error == REGISTRATION_SUCCESS) {
            // start connecting to the product
            DJISDKManager.getInstance().startConnectionToProduct();
            if (mActivationHelper == null) {
                mActivationHelper = new DJIActivationWrapper(mWeakContext.get());
                mActivationHelper.setup();
            }
        } else {
            // Clearing the flag lets a later initDJISDKIfNeeded call start registration again.
            setSDKInitialized(false);
            // Posted to the main looper, so the Toast is made on the main thread whichever thread
            // delivers this callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final Context context = mWeakContext.get();
                    if (context != null) {
                        Toast.makeText(context,
                                R.string.drone_reg_failed,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onProductConnect(BaseProduct product) {
        mProduct = product;
        notifyStatusChange();
    }

    @Override
    public void onComponentChange(BaseProduct.ComponentKey key,
                                  @Nullable BaseComponent oldComponent,
                                  @Nullable BaseComponent newComponent) {
        if (newComponent != null) {
            // Attaches this object to each new component so its connectivity changes also reach
            // onConnectivityChange.
            newComponent.setComponentListener(DJISDKManagerWrapper.this);
        }
        notifyStatusChange();
    }

    @Override
    public void onProductChanged(BaseProduct product) {
    }

    @Override
    public void onInitProcess(DJISDKInitEvent event, int totalProcess) {
    }

    @Override
    public void onDatabaseDownloadProgress(long current, long total) {
    }

    @Override
    public void onProductDisconnect() {
        // Clearing the cache makes the next getProduct query the SDK again.
        mProduct = null;
        notifyStatusChange();
    }

    @Override
    public void onConnectivityChange(boolean isConnected) {
        notifyStatusChange();
    }

    private void notifyStatusChange() {
        // Removing before posting debounces bursts: changes at 0, 200 and 400 ms run the runnable
        // once, at 900 ms.
        mHandler.removeCallbacks(mConnectionUpdateRunnable);
        mHandler.postDelayed(mConnectionUpdateRunnable, 500);
    }

    public interface InitializationListener {
        void onFinished();

        void onFailed(@NonNull String message);
    }

    /**
     * Static, so a pending task does not keep the wrapper's caller alive. It holds the listener
     * until the result is delivered: a caller's listener is often referenced nowhere else.
     */
    private static class InitDJISDKTask extends AsyncTask<Context, Void, String> {

        /**
         * May be null; onPostExecute checks before calling it.
         */
        InitializationListener mListener;

        InitDJISDKTask(InitializationListener listener) {
            mListener = listener;
        }

        @Override
        protected String doInBackground(Context... contexts) {
            LOGD(TAG, "DJI SDK Initialization: doInBackground");
            // execute always passes one context, but an empty call is reported as a failure
            // message.
            if (contexts.length < 1) {
                return "No Context";
            }
            try {
                LOGD(TAG, "DJI SDK Initialization: register started");
                DJISDKManager.getInstance().registerApp(
                        contexts[0].getApplicationContext(),
                        DJISDKManagerWrapper.getInstance());
                LOGD(TAG, "DJI SDK Initialization: register called");
            } catch (Error | Exception e) {
                e.printStackTrace();
                // The synchronized setter lets this background thread reset the flag so a later
                // call can retry.
                setSDKInitialized(false);
                // Falls back to toString when the throwable has no message, so onFailed never
                // receives null.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Null means only that registerApp returned; the real outcome arrives later through
            // onRegister.
            return null;
        }

        @Override
        protected void onPostExecute(@Nullable String message) {
            LOGD(TAG, "DJI SDK Initialization: onPostExecute");
            // Runs on the main thread, so the listener is called there.
            InitializationListener listener = mListener;
            if (listener != null) {
                if (message == null) {
                    listener.onFinished();
                } else {
                    listener.onFailed(message);
                }
            }
        }

    }

}
