/*
 * Keeps up to ten CachedObject records keyed by serial number, in insertion order, and persists
 * them as one JSON string in preferences under KEY_STORE_SN. The constructor loads any stored JSON
 * into the map. Later additions, removals and state changes exist only in memory until save writes
 * the map back, or removes the stored entry when the map is empty. Every method that touches the
 * map holds the same ReentrantLock. The map is also reassigned to Gson's plain LinkedHashMap on
 * load, so the lock, not the synchronized wrapper, is what guards access.
 */
package dji.sdk.realname.aircraftbinding;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dji.common.realname.AircraftBindingState;
import dji.midware.util.PreferencesHelper;
import dji.sdk.sdkmanager.DJISDKManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cache objects manager
 */

public class CacheObjectManager {

    /**
     * This is the cap enforced by addObject, which evicts the oldest-inserted entry once the map
     * goes above it.
     */
    private static final int MAX_OBJECT_COUNTS = 10;
    private static final String KEY_STORE_SN = "KEY_STORE_SN";
    private Context context = DJISDKManager.getInstance().getContext();
    /**
     * The synchronized wrapper only applies until getObjects replaces the map with the
     * deserialized one.
     */
    private Map<String, CachedObject> cacheObjects = Collections.synchronizedMap(new LinkedHashMap<String, CachedObject>());


    private CacheObjectManager() {
        // Loading from preferences happens once here. If nothing is stored, getObjects returns
        // null without assigning, and the empty map above is kept.
        getObjects();
    }

    public static CacheObjectManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Although this is declared after the constructor, field initializers run before the
     * constructor body, so the lock exists when getObjects uses it.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Clears both the in-memory map and the stored JSON, whereas the other mutators change memory
     * only until save runs.
     */
    private void removeAllObjects() {
        this.lock.lock();
        try {
            if (this.cacheObjects != null) {
                this.cacheObjects.clear();
            }

            PreferencesHelper.remove(this.context, KEY_STORE_SN);
        } finally {
            this.lock.unlock();
        }
    }


    // Add object, if cache count is over 10, remove first object
    public void addObject(CachedObject object) {
        if (object != null) {
            this.lock.lock();
            try {
                if (this.cacheObjects == null) {
                    this.cacheObjects = new LinkedHashMap<String, CachedObject>();
                }
                // Putting an existing serial number replaces its object but keeps its original
                // insertion position, so an update does not protect that entry from eviction.
                this.cacheObjects.put(object.sn, object);

                // For example, with ten entries, adding an eleventh serial number makes the size
                // 11. That exceeds 10, so the first-inserted entry is dropped and the size returns
                // to 10. Re-adding a known serial number leaves the size at 10, and nothing is
                // removed.
                if (this.cacheObjects.size() > MAX_OBJECT_COUNTS) {
                    Map.Entry<String, CachedObject> firstObject = this.cacheObjects.entrySet().iterator().next();
                    String firstKey = firstObject.getKey();
                    this.cacheObjects.remove(firstKey);
                }
            } finally {
                this.lock.unlock();
            }
        }

    }


    public List<CachedObject> getFilterObjects() {
        List<CachedObject> resultList = new ArrayList<CachedObject>();
        this.lock.lock();
        try {
            if (this.cacheObjects != null) {
                for (CachedObject object : this.cacheObjects.values()) {
                    // Only objects still waiting to sync (INITIAL or SYNC_NEEDED) are collected.
                    // The list is new, but its elements are the same objects held in the map.
                    if ((object.syncState == CacheObjectSyncState.SYNC_NEEDED) || object.syncState == CacheObjectSyncState.INITIAL) {
                        resultList.add(object);
                    }
                }
            }
        } finally {
            this.lock.unlock();
        }
        return resultList;

    }

    public CachedObject getObjectWithSn(String sn) {
        this.lock.lock();
        try {
            // Returns null when the map is empty or the serial number is absent.
            if ((this.cacheObjects != null) && (this.cacheObjects.size() > 0)) {
                if (this.cacheObjects.containsKey(sn)) {
                    return this.cacheObjects.get(sn);
                }
            }
        } finally {
            this.lock.unlock();
        }
        return null;
    }


    public LinkedHashMap<String, CachedObject> getObjects() {
        this.lock.lock();
        try {
            String jsonString = PreferencesHelper.getString(this.context, KEY_STORE_SN, null);
            if (jsonString != null && jsonString.length() != 0) {
                // TypeToken captures the generic map type so Gson builds CachedObject values
                // instead of generic maps.
                Type type = new TypeToken<LinkedHashMap<String, CachedObject>>() {
                }.getType();
                Gson gson = new GsonBuilder()
                        .enableComplexMapKeySerialization()
                        .setPrettyPrinting()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                LinkedHashMap<String, CachedObject> result = gson.fromJson(jsonString, type);
                this.cacheObjects = result;
                return result;
            }
            // When nothing is stored, the current in-memory map is left untouched and null is
            // returned.
            return null;
        } finally {
            this.lock.unlock();
        }
    }


    public boolean removeObjectWithSN(String sn) {
        // A null or empty serial number returns false without taking the lock. A successful
        // removal is not persisted until save is called.
        if (!TextUtils.isEmpty(sn)) {
            this.lock.lock();
            try {
                if (this.cacheObjects != null && this.cacheObjects.size() > 0) {
                    if (this.cacheObjects.containsKey(sn)) {
                        this.cacheObjects.remove(sn);
                        return true;
                    }
                }
            } finally {
                this.lock.unlock();
            }
        }
        return false;
    }

    public boolean resetObjectsToSyncNeeded() {
        boolean haveObjectNeedReset = false;
        this.lock.lock();
        try {
            if (this.cacheObjects != null) {
                for (CachedObject object : this.cacheObjects.values()) {
                    // Every object that is not BOUND is marked SYNC_NEEDED, which puts it back
                    // into getFilterObjects. For example, with three objects of which one is
                    // BOUND, two are reset and the method returns true. It returns false only when
                    // none are reset.
                    if (object.aircraftBindingState != AircraftBindingState.BOUND) {
                        object.syncState = CacheObjectSyncState.SYNC_NEEDED;
                        haveObjectNeedReset = true;
                    }
                }
            }
        } finally {
            this.lock.unlock();
        }

        return haveObjectNeedReset;
    }

    public void save() {
        this.lock.lock();
        try {
            // An empty map is not written as JSON; the stored copy is removed instead.
            if (this.cacheObjects != null && this.cacheObjects.size() > 0) {
                // This uses the same Gson settings as getObjects, so saved dates and map keys read
                // back in the same form.
                Gson gson = new GsonBuilder()
                        .enableComplexMapKeySerialization()
                        .setPrettyPrinting()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String jsonString = gson.toJson(this.cacheObjects);
                PreferencesHelper.putString(this.context, KEY_STORE_SN, jsonString);
            } else {
                PreferencesHelper.remove(this.context, KEY_STORE_SN);
            }
        } finally {
            this.lock.unlock();
        }
    }

    private static class SingletonHolder {
        private static final CacheObjectManager instance = new CacheObjectManager();
    }
}
