/*
 * Per-product cache holding one component of each kind under its key, plus a camera list that
 * provides a second camera slot. initComponents must run before getComponent asks for camera index
 * 1, because it fills that list. getInstance reaches the shared product through the cache center.
 * release frees the keyed components and the extra camera, then clears the entries.
 */
package dji.internal.cache;

import dji.internal.cache.base.KeyedCache;
import dji.internal.cache.component.Battery;
import dji.internal.cache.component.Camera;
import dji.internal.cache.component.FlightController;
import dji.internal.cache.component.Gimbal;
import dji.internal.cache.component.RemoteController;

import java.util.ArrayList;
import java.util.List;

public class SdkCacheProduct extends KeyedCache<SdkCacheProduct.Key> {
    private List<Camera> cameras;

    public enum Key {
        Battery(Battery.class),
        Camera(Camera.class),
        FlightController(FlightController.class),
        Gimbal(Gimbal.class),
        RemoteController(RemoteController.class);
        
        private Class clazz;

        private Key(Class clazz) {
            this.clazz = clazz;
        }

        public Class getComponentClass() {
            return this.clazz;
        }
    }

    public static SdkCacheProduct getInstance() {
        return (SdkCacheProduct) SdkCacheCenter.getInstance().getValue(SdkCacheCenter.Key.Product);
    }

    /**
     * A negative index gives null and index 0 gives the keyed component. Index 1 works only for
     * Camera and comes from the list. For example, (Camera, 1) returns the extra camera, while
     * (Gimbal, 1) returns null.
     */
    public Object getComponent(Key key, int index) {
        if (index < 0) {
            return null;
        }
        if (index == 0) {
            return getValue(key);
        }
        if (key == Key.Camera && index == 1) {
            return this.cameras.get(1);
        }
        return null;
    }

    public void initComponents() {
        for (Key key : Key.values()) {
            Class clazz = key.getComponentClass();
            try {
                // Each component class is built reflectively through its no-argument constructor.
                // If creation or init throws, the trace is printed, that key gets no stored
                // component, and the loop continues with the next key.
                SdkCacheComponent component = (SdkCacheComponent) clazz.newInstance();
                component.init();
                putValue(key, component);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Index 0 is the cached primary camera, index 1 an additional camera.
        this.cameras = new ArrayList();
        this.cameras.add((Camera) getValue(Key.Camera));
        // This camera is not held under a key, so it is initialised here and released separately.
        Camera extraCamera = new Camera();
        extraCamera.init();
        this.cameras.add(extraCamera);
    }

    public void release() {
        Key[] values = Key.values();
        for (Key key : values) {
            Object component = getValue(key);
            // The instanceof check skips empty keys and any value that is not a cache component.
            if (component != null && (component instanceof SdkCacheComponent)) {
                ((SdkCacheComponent) component).release();
            }
        }
        if (this.cameras != null && this.cameras.size() > 1 && this.cameras.get(1) != null) {
            this.cameras.get(1).release();
        }
        // Entries are cleared only after every component has been released.
        clear();
    }
}
