/*
 * Represents an aircraft product. It returns its flight controller, mobile remote controller and
 * remote controller by looking each up in the componentMap inherited from BaseProduct. It reads
 * and writes the aircraft name through flight-controller data requests. Each request reports back
 * asynchronously, and the outcome goes to the caller through SDKCallbackDispatcher, either as a
 * value or as a DJIError mapped from the failure code.
 */
package dji.sdk.products;

import android.support.annotation.NonNull;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.Ccode;
import dji.midware.data.model.P3.DataFlycGetPlaneName;
import dji.midware.data.model.P3.DataFlycSetPlaneName;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mobilerc.MobileRemoteController;
import dji.sdk.remotecontroller.RemoteController;

import java.util.List;

public class Aircraft extends BaseProduct {
    private static final String TAG = "Aircraft";

    private List<Battery> batteries = null;

    @Override
    public void destroy() {
        super.destroy();
    }

    public FlightController getFlightController() {
        // The cast throws ClassCastException if the map holds an object of another type under this
        // key.
        return (FlightController) componentMap.get(ComponentKey.FLIGHT_CONTROLLER);
    }

    public MobileRemoteController getMobileRemoteController() {
        return (MobileRemoteController) componentMap.get(ComponentKey.MOBILE_REMOTE_CONTROLLER);
    }

    @Override
    public void getName(final CommonCallbacks.CompletionCallbackWith<String> callback) {
        // The read goes through the shared singleton request. On success the name is fetched from
        // that same instance's state rather than from the data argument.
        DataFlycGetPlaneName.getInstance().start(new DataCallback() {
            @Override
            public void onSuccess(Object data) {
                String name = DataFlycGetPlaneName.getInstance().getName();
                SDKCallbackDispatcher.dispatch(callback, name);
            }

            @Override
            public void onFailure(Ccode ccode) {
                // Failure codes from the request are converted into a DJIError before they are
                // handed to the caller.
                SDKCallbackDispatcher.dispatch(callback, DJIError.getDJIError(ccode));
            }
        });
    }

    public RemoteController getRemoteController() {
        return (RemoteController) componentMap.get(ComponentKey.REMOTE_CONTROLLER);
    }

    @Override
    public void setName(@NonNull String name, final CommonCallbacks.CompletionCallback callback) {
        // A new request object is built on every call and carries the name to send, unlike
        // getName's shared instance.
        DataFlycSetPlaneName task = new DataFlycSetPlaneName();
        task.setPlaneName(name).start(new DataCallback() {
            @Override
            public void onSuccess(Object data) {
                // Success is reported as a null error.
                SDKCallbackDispatcher.dispatch(callback, null);
            }

            @Override
            public void onFailure(Ccode ccode) {
                SDKCallbackDispatcher.dispatch(callback, DJIError.getDJIError(ccode));
            }
        });
    }
}
