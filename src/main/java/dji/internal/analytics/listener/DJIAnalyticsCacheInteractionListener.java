/*
 * Turns SDK cache action, getter and setter calls into analytics events. Each callback builds a
 * metadata map from the called name, the component index and, when a sub-component key is given,
 * its name and index. It then asks the throttling manager whether that name should be tracked, and
 * only then hands the event to the analytics engine. Value changes are received but produce no
 * event. One shared instance is created when the class loads and is returned by getInstance.
 */
package dji.internal.analytics.listener;

import dji.internal.analytics.DJIAnalyticsEngine;
import dji.internal.logics.ThrottlingManager;
import dji.sdksharedlib.listener.DJISDKCacheInteractionListener;

import java.util.HashMap;
import java.util.Map;

public class DJIAnalyticsCacheInteractionListener implements DJISDKCacheInteractionListener {
    public static final String COMPONENT_INDEX = "componentIndex";
    public static final String SUB_COMPONENT_INDEX = "subComponentIndex";
    public static final String SUB_COMPONENT_NAME = "subComponentName";
    private static DJIAnalyticsCacheInteractionListener ourInstance = new DJIAnalyticsCacheInteractionListener();

    private DJIAnalyticsCacheInteractionListener() {
    }

    public static DJIAnalyticsCacheInteractionListener getInstance() {
        return ourInstance;
    }

    @Override
    public void onActionCall(String componentCategoryKey, int componentIndex, String subComponentCategoryKey, int subComponentIndex, String actionCallName, Object... args) {
        // The category key does not go into the map; it is passed to track as its own argument.
        // The map is built before the throttle check, so it is also built for events that are
        // dropped.
        Map metaData = metaDataWithKeyPath("actionName", componentIndex, subComponentCategoryKey, subComponentIndex, actionCallName);
        if (ThrottlingManager.getInstance().shouldTrackThisEventWithKey(actionCallName)) {
            DJIAnalyticsEngine.getInstance().track("Action", componentCategoryKey, metaData);
        }
    }

    @Override
    public void onGetterCall(String componentCategoryKey, int componentIndex, String subComponentCategoryKey, int subComponentIndex, String getterName) {
        Map metaData = metaDataWithKeyPath("propertyName", componentIndex, subComponentCategoryKey, subComponentIndex, getterName);
        if (ThrottlingManager.getInstance().shouldTrackThisEventWithKey(getterName)) {
            DJIAnalyticsEngine.getInstance().track("PropertyGet", componentCategoryKey, metaData);
        }
    }

    @Override
    public void onSetterCall(String componentCategoryKey, int componentIndex, String subComponentCategoryKey, int subComponentIndex, String setterName, Object value) {
        Map metaData = metaDataWithKeyPath("propertyName", componentIndex, subComponentCategoryKey, subComponentIndex, setterName);
        if (ThrottlingManager.getInstance().shouldTrackThisEventWithKey(setterName)) {
            DJIAnalyticsEngine.getInstance().track("PropertySet", componentCategoryKey, metaData);
        }
    }

    /**
     * Left empty, so value changes are never tracked.
     */
    @Override
    public void onValueChange(String componentCategoryKey, int componentIndex, String subComponentCategoryKey, int subComponentIndex, String fieldKey, Object oldValue, Object newValue) {
    }

    /**
     * With a null sub-component key, the sub-component index is ignored. For example,
     * ("propertyName", 0, null, 3, "X") yields {propertyName=X, componentIndex=0}. A non-null key
     * also adds subComponentName and subComponentIndex=3.
     */
    private Map<String, Object> metaDataWithKeyPath(String keyPath, int componentIndex, String subComponentKey, int subComponentIndex, String key) {
        Map<String, Object> metaData = new HashMap();
        if (subComponentKey != null) {
            metaData.put(keyPath, key);
            metaData.put(COMPONENT_INDEX, Integer.valueOf(componentIndex));
            metaData.put(SUB_COMPONENT_NAME, subComponentKey);
            metaData.put(SUB_COMPONENT_INDEX, Integer.valueOf(subComponentIndex));
        } else {
            metaData.put(keyPath, key);
            metaData.put(COMPONENT_INDEX, Integer.valueOf(componentIndex));
        }
        return metaData;
    }
}
