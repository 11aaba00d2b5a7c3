/*
 * Caches flight controller parameters identified by enum keys, each mapped to a named parameter,
 * and reads and writes them through parameter get and set commands. Read requests are posted to a
 * handler on a background looper, which groups them by key. At most 200 ms after the first
 * request, it sends one get command for all distinct parameter names, then stores each result and
 * notifies the waiting callbacks. Only that handler thread reads or replaces the pending map.
 * Writes are type checked, converted to numbers and sent one at a time, and the cache is updated
 * when the controller confirms. A platform event of None clears the cache.
 */
package dji.internal.cache.component;

import android.os.Handler;
import android.os.Message;

import dji.common.error.DJIError;
import dji.internal.cache.ComponentCache;
import dji.internal.cache.SdkCacheProduct;
import dji.internal.cache.callback.CacheCallbacks;
import dji.midware.callback.DataCallback;
import dji.midware.component.DJIComponentManager;
import dji.midware.data.config.P3.Ccode;
import dji.midware.data.manager.P3.ParamInfoManager;
import dji.midware.data.model.P3.DataFlycGetParams;
import dji.midware.data.model.P3.DataFlycSetParams;
import dji.midware.data.params.P3.ParamInfo;
import dji.midware.util.BackgroundLooper;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlightController extends ComponentCache<FlightController.Key> {
    /**
     * Handler message codes: MSG_REQUEST carries a PendingRequest to queue, and MSG_FLUSH sends
     * the queued batch.
     */
    private static final int MSG_REQUEST = 0;
    private static final int MSG_FLUSH = 1;

    /**
     * Parameter limits that getRange copies from the controller's stored parameter info.
     */
    public static class Range {
        public Number min;
        public Number max;

        public Range(Number min, Number max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Each constant names a flight controller parameter. LimitHeight uses the string constructor,
     * so it holds numbers, has push support off, and has getter and setter support on.
     */
    public enum Key {
        LimitHeight("g_config.flying_limit.max_height_0"),
        ;

        private boolean supportPush = false;
        private boolean supportGetter = true;
        private boolean supportSetter = true;
        private Class valueClass;
        /**
         * Parameter name sent to the controller. Constants built without one hold null here, and
         * requestGet and requestSet then skip them without calling the callback.
         */
        private String name;

        Key(String name) {
            this.valueClass = Number.class;
            this.name = name;
        }

        Key() {
            this.valueClass = Number.class;
        }

        Key(Class valueClass) {
            this.valueClass = valueClass;
        }

        Key(Class valueClass, boolean supportPush) {
            this.supportPush = supportPush;
            this.valueClass = valueClass;
        }

        Key(Class valueClass, boolean supportPush, boolean supportGetter, boolean supportSetter) {
            this.supportPush = supportPush;
            this.supportGetter = supportGetter;
            this.supportSetter = supportSetter;
            this.valueClass = valueClass;
        }

        public boolean isPushSupported() {
            return this.supportPush;
        }

        public boolean isGetterSupported() {
            return this.supportGetter;
        }

        public boolean isSetterSupported() {
            return this.supportSetter;
        }

        public String getParamName() {
            return this.name;
        }

        public Class getValueClass() {
            return this.valueClass;
        }
    }

    /**
     * Message payload that bundles a key with its callback so the request can be queued on the
     * handler thread.
     */
    private static class PendingRequest {
        public Key key;
        public CacheCallbacks.GetCallback<Key> callback;

        public PendingRequest(Key key, CacheCallbacks.GetCallback<Key> callback) {
            this.key = key;
            this.callback = callback;
        }
    }

    /**
     * Callbacks waiting for the next batch read, grouped by key. A flush hands the whole map to
     * the batch callback and starts a fresh one.
     */
    private HashMap<Key, List<CacheCallbacks.GetCallback<Key>>> pendingGets = new HashMap<Key, List<CacheCallbacks.GetCallback<Key>>>();

    /**
     * Bound to the background looper, so enqueueRequest and flushPendingGets run one at a time on
     * that thread.
     */
    private Handler handler = new Handler(BackgroundLooper.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST:
                    enqueueRequest((PendingRequest) msg.obj);
                    break;
                case MSG_FLUSH:
                    flushPendingGets();
                    break;
                default:
                    break;
            }
        }
    };

    private void enqueueRequest(PendingRequest request) {
        if (request != null) {
            // The key entry is created even when the callback is null, so a get with no listener
            // still puts its parameter into the next batch.
            if (!pendingGets.containsKey(request.key)) {
                pendingGets.put(request.key, new ArrayList<CacheCallbacks.GetCallback<Key>>());
            }

            if (request.callback != null) {
                pendingGets.get(request.key).add(request.callback);
            }

            // Requests arriving within 200 ms are read in one batch
            // The first request starts the timer and later requests join that batch, so a flush
            // always follows within 200 ms of the first pending request.
            if (!handler.hasMessages(MSG_FLUSH)) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_FLUSH), 200);
            }
        }
    }

    /**
     * Can be called from any thread, because it only posts a message. The request joins the
     * pending map later, on the handler thread.
     */
    private void scheduleGet(Key key, CacheCallbacks.GetCallback<Key> callback) {
        Message msg = handler.obtainMessage(MSG_REQUEST);
        msg.obj = new PendingRequest(key, callback);
        handler.sendMessage(msg);
    }

    /**
     * Booleans are sent as 1 or 0 and numbers as given. Any other type fails with
     * COMMON_UNSUPPORTED and no command is sent.
     */
    private void applySet(Key key, Object value, CacheCallbacks.SetCallback<Key> callback) {
        DataFlycSetParams action = new DataFlycSetParams();

        if (value instanceof Number) {
            action.setParam(key.getParamName(), (Number)value);
        } else if (value instanceof Boolean) {
            boolean b = (Boolean)value;
            if (b) {
                action.setParam(key.getParamName(), 1);
            } else {
                action.setParam(key.getParamName(), 0);
            }
        } else {
            if (callback != null) {
                callback.onFailure(DJIError.COMMON_UNSUPPORTED);
            }
            return;
        }

        action.start(new SetCallback2(key, value, callback));
    }

    /**
     * Holds the map of the batch it was created for, so callbacks queued after the flush are not
     * affected by this batch's result.
     */
    private class BatchGetCallback implements DataCallback {
        private HashMap<Key, List<CacheCallbacks.GetCallback<Key>>> pendingGets;

        public BatchGetCallback(HashMap<Key, List<CacheCallbacks.GetCallback<Key>>> gets) {
            this.pendingGets = gets;
        }

        @Override
        public void onFailure(Ccode ccode) {
            for (Map.Entry<Key, List<CacheCallbacks.GetCallback<Key>>> entry : pendingGets.entrySet()) {
                Key key = entry.getKey();
                List<CacheCallbacks.GetCallback<Key>> callbacks = entry.getValue();
                for (CacheCallbacks.GetCallback<Key> callback : callbacks) {
                    // A failed batch read fails every waiting callback of every key with the same
                    // converted error, and nothing is cached.
                    callback.onFailure(DJIError.getDJIError(ccode));
                }
            }
        }

        @Override
        public void onSuccess(Object o) {
            for (Map.Entry<Key, List<CacheCallbacks.GetCallback<Key>>> entry : pendingGets.entrySet()) {
                Key key = entry.getKey();
                List<CacheCallbacks.GetCallback<Key>> callbacks = entry.getValue();
                // After the command succeeds, each value is read from ParamInfoManager by
                // parameter name rather than from the result object.
                ParamInfo info = ParamInfoManager.read(key.getParamName());
                if (key.getValueClass() == Boolean.class) {
                    // Boolean keys turn a stored 1 into true and any other number into false, so 0
                    // or 2 both give false.
                    Boolean v = info.value.intValue() == 1;
                    updateFetchedValue(key, v);
                } else {
                    updateFetchedValue(key, info.value);
                }
                for (CacheCallbacks.GetCallback<Key> callback : callbacks) {
                    // Callbacks fire after updateFetchedValue, so a listener reading the cache
                    // inside onSuccess sees the fetched value.
                    callback.onSuccess();
                }
            }
        }
    }

    private class SetCallback2 implements DataCallback {

        private Key key;
        private Object value;
        private CacheCallbacks.SetCallback<Key> callback;

        public SetCallback2(Key key, Object value, CacheCallbacks.SetCallback<Key> callback) {
            this.key = key;
            this.value = value;
            this.callback = callback;
        }

        @Override
        public void onFailure(Ccode ccode) {
            if (callback != null) {
                callback.onFailure(DJIError.getDJIError(ccode));
            }
        }

        @Override
        public void onSuccess(Object o) {
            // The cache is updated before the callback runs, and also when no callback was given.
            updateSetValue(key, value);
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    public static FlightController getInstance() {
        return (FlightController) SdkCacheProduct.getInstance().getComponent(SdkCacheProduct.Key.FlightController);
    }

    private void flushPendingGets() {
        // Several keys could share one parameter name. The set sends each name only once, so two
        // keys on one name produce a single entry.
        Set<Map.Entry<Key, List<CacheCallbacks.GetCallback<Key>>>> set = pendingGets.entrySet();
        Set<String> keys = new HashSet<String>();
        for (Map.Entry<Key, List<CacheCallbacks.GetCallback<Key>>> entry : set) {
            String paramName = entry.getKey().getParamName();
            if (!keys.contains(paramName)) {
                keys.add(paramName);
            }
        }

        String[] strings = new String[keys.size()];
        keys.toArray(strings);

        // The current map goes to the callback and a new one replaces it, so requests queued after
        // this point wait for the next flush.
        DataFlycGetParams.getInstance().setInfos(strings).start(new BatchGetCallback
                (pendingGets));
        pendingGets = new HashMap<Key, List<CacheCallbacks.GetCallback<Key>>>();
    }

    @Override
    public Object get(final Key key) {
        Object value = null;
        if (key != null) {
            // Keys without push support start a background read with no callback and return the
            // currently cached value at once. The fetched value only shows up on a later get.
            if (!key.isPushSupported()) {
                requestGet(key, (CacheCallbacks.GetCallback<Key>) null);
            }
            value = super.get(key);
        }
        return value;
    }

    @Override
    public void requestGet(final Key key, final CacheCallbacks.GetCallback<Key> callback) {
        // Keys without a parameter name are dropped, and their callback is never called.
        if (key.getParamName() != null) {
            scheduleGet(key, callback);
        }
    }

    @Override
    public void requestSet(final Key key, final Object value, final CacheCallbacks.SetCallback<Key> callback) {
        // isInstance accepts any subclass, so Integer, Float and Double all pass for a Number key.
        // The callback is used without a null check on these rejection paths, so it must not be
        // null here.
        if (key == null || value == null || !key.getValueClass().isInstance(value)) {
            callback.onFailure(DJIError.COMMON_PARAM_ILLEGAL);
        } else {
            if (!key.isSetterSupported()) {
                callback.onFailure(DJIError.COMMON_UNSUPPORTED);
                return;
            }
            // With no parameter name, nothing is sent and the callback is not called.
            if (key.getParamName() != null) {
                applySet(key, value, callback);
            }
        }
    }
    /**
     * Returns null for a null or Boolean key, or when no parameter info is stored for the name.
     * Otherwise it copies min and max from the stored info.
     */
    public Range getRange(Key key) {
        if (key == null || key.getValueClass() == Boolean.class) {
            return null;
        }
        ParamInfo info = ParamInfoManager.read(key.getParamName());
        if (info != null) {
            return new Range(info.range.min, info.range.max);
        }
        return null;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DJIComponentManager.PlatformType type) {
        // Only a None platform type clears cached values; other platform types leave them in
        // place.
        if (type == DJIComponentManager.PlatformType.None) {
            this.clearCache();
        }
    }
}
