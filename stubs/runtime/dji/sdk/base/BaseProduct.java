// Stand-in for the DJI SDK's BaseProduct: plain, lets the app run without an aircraft; not DJI's
// code. A stand-in product is powered from its construction: every TICK_MS, on the main looper, it
// lets each component advance and answer the callbacks the app registered on it.
package dji.sdk.base;

import android.os.Handler;
import android.os.Looper;

import dji.common.product.Model;
import dji.sdk.airlink.AirLink;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.gimbal.Gimbal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseProduct {
    public static final long TICK_MS = 100;

    private final Model model;
    private final Camera camera;
    private final Gimbal gimbal;
    private final List<Battery> batteries;
    protected final List<BaseComponent> components = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            for (BaseComponent component : components) {
                component.onTick(BaseProduct.this);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    protected BaseProduct(Model model, Camera camera, Gimbal gimbal, List<Battery> batteries) {
        this.model = model;
        this.camera = camera;
        this.gimbal = gimbal;
        this.batteries = Collections.unmodifiableList(new ArrayList<>(batteries));
        components.add(camera);
        components.add(gimbal);
        components.addAll(batteries);
        handler.postDelayed(tick, TICK_MS);
    }

    public Model getModel() {
        return model;
    }

    public Camera getCamera() {
        return camera;
    }

    public Gimbal getGimbal() {
        return gimbal;
    }

    public Battery getBattery() {
        return batteries.isEmpty() ? null : batteries.get(0);
    }

    public List<Battery> getBatteries() {
        return batteries;
    }

    /** The stand-in has no air link component. */
    public AirLink getAirLink() {
        return null;
    }

    public enum ComponentKey {
        CAMERA, GIMBAL, REMOTE_CONTROLLER, FLIGHT_CONTROLLER, BATTERY, AIR_LINK
    }
}
