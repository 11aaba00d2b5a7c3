/*
 * Base invocation handler for component proxies that maps annotated interface methods to analytics
 * event descriptions. On construction it stores the shared context and asks the subclass for its
 * custom interceptor and annotated interface. It then scans that interface's declared methods
 * once. Each tracking annotation yields an EventData holding an event name, a metadata key and a
 * value, stored under the method name. Methods marked for custom interception instead go into a
 * separate name set. Subclasses supply the category key and, since invoke is not defined here, the
 * invocation logic itself.
 */
package dji.internal.analytics.proxy;

import android.content.Context;
import android.text.TextUtils;

import dji.internal.analytics.annotation.TrackAction;
import dji.internal.analytics.annotation.TrackBooleanGetter;
import dji.internal.analytics.annotation.TrackByCustomInterceptor;
import dji.internal.analytics.annotation.TrackDeprecated;
import dji.internal.analytics.annotation.TrackGetter;
import dji.internal.analytics.annotation.TrackSetter;
import dji.internal.analytics.proxy.interceptor.DJIBaseInvocationCustomInterceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class DJIBaseComponentProxy implements InvocationHandler {
    private static final boolean activated = true;
    private static final String BOOLEAN_GETTER_PREFIX = "is";
    private static final String DEX_DIRECTORY = "dx";
    private static final String GETTER_PREFIX = "get";
    private static final int MAX_FREQUENCY = 2;
    private static final long MIN_ELLAPSED_TIME = 500;
    private static final String SETTER_PREFIX = "set";
    protected static final String TAG = DJIBaseComponentProxy.class.getSimpleName();
    /**
     * Static, so each new proxy replaces the context seen by all proxies.
     */
    protected static Context context;
    protected Set<String> customMethodLookUpTable;
    protected DJIBaseInvocationCustomInterceptor customInterceptor;
    protected Map<String, EventData> eventLookUpTable;
    protected boolean isMaxFrequencyEnabled = false;
    protected long lasInterceptTime = 0;
    protected Class<?> realClass;

    /**
     * Describes one tracked method: the event type, the metadata key, and the property or action
     * name stored under that key.
     */
    public static class EventData {
        String eventName;
        String extraKey;
        String extraValue;

        public EventData(String eventName, String extraKey, String extraValue) {
            this.eventName = eventName;
            this.extraKey = extraKey;
            this.extraValue = extraValue;
        }
    }

    protected abstract Class getAnnotatedClass();

    protected abstract String getCategoryKeyForComponent();

    protected abstract DJIBaseInvocationCustomInterceptor getCustomInterceptor();

    /**
     * The abstract getCustomInterceptor and getAnnotatedClass run here, before the subclass
     * constructor body. Their implementations therefore cannot rely on instance fields the
     * subclass sets in its own constructor.
     */
    public DJIBaseComponentProxy(Class<?> realClass, Context context) {
        DJIBaseComponentProxy.context = context;
        this.realClass = realClass;
        this.customInterceptor = getCustomInterceptor();
        populateLookUpTableFromInterface(getAnnotatedClass());
    }

    public Class<?> getRealClass() {
        return this.realClass;
    }

    /**
     * Both tables are replaced with new empty ones on every call, so a rescan drops earlier
     * entries.
     */
    protected void populateLookUpTableFromInterface(Class annotatedClass) {
        this.eventLookUpTable = new HashMap();
        this.customMethodLookUpTable = new HashSet();
        // getDeclaredMethods covers only methods declared on this interface, not inherited ones.
        // Entries are keyed by name alone, so overloads share one entry and a later one overwrites
        // an earlier one.
        for (Method method : annotatedClass.getDeclaredMethods()) {
            String eventName = "";
            String exraKey = "";
            String extraValue = "";
            if (method.getAnnotations() != null) {
                if (method.getAnnotations().length > 0) {
                    Annotation annotation = null;
                    // Annotations are checked in a fixed order: getter, boolean getter, setter,
                    // action, deprecated, custom. A method carrying several gets only the first
                    // match.
                    if (method.getAnnotation(TrackGetter.class) != null) {
                        annotation = method.getAnnotation(TrackGetter.class);
                        eventName = "PropertyGet";
                        exraKey = "propertyName";
                        extraValue = ((TrackGetter) annotation).propertyName();
                        // An empty propertyName falls back to a name derived from the method name.
                        if (TextUtils.isEmpty(extraValue)) {
                            extraValue = extractExtraValueFromGetterMethodName(method.getName());
                        }
                    } else if (method.getAnnotation(TrackBooleanGetter.class) != null) {
                        annotation = method.getAnnotation(TrackBooleanGetter.class);
                        eventName = "PropertyGet";
                        exraKey = "propertyName";
                        extraValue = ((TrackBooleanGetter) annotation).propertyName();
                        if (TextUtils.isEmpty(extraValue)) {
                            extraValue = extractExtraValueFromBooleanGetterMethodName(method.getName());
                        }
                    } else if (method.getAnnotation(TrackSetter.class) != null) {
                        annotation = method.getAnnotation(TrackSetter.class);
                        eventName = "PropertySet";
                        exraKey = "propertyName";
                        extraValue = ((TrackSetter) annotation).propertyName();
                        if (TextUtils.isEmpty(extraValue)) {
                            extraValue = extractExtraValueFromSetterMethodName(method.getName());
                        }
                    } else if (method.getAnnotation(TrackAction.class) != null) {
                        annotation = method.getAnnotation(TrackAction.class);
                        eventName = "Action";
                        exraKey = "actionName";
                        extraValue = ((TrackAction) annotation).actionName();
                        if (TextUtils.isEmpty(extraValue)) {
                            extraValue = extractExtraValueFromActionMethodName(method.getName());
                        }
                    } else if (method.getAnnotation(TrackDeprecated.class) != null) {
                        annotation = method.getAnnotation(TrackDeprecated.class);
                        eventName = "DeprecatedCall";
                        exraKey = "methodName";
                        extraValue = ((TrackDeprecated) annotation).methodName();
                        if (TextUtils.isEmpty(extraValue)) {
                            // Deprecated methods with no methodName reuse the action fallback,
                            // i.e. the full method name.
                            extraValue = extractExtraValueFromActionMethodName(method.getName());
                        }
                    } else if (method.getAnnotation(TrackByCustomInterceptor.class) != null) {
                        // This branch leaves annotation null, so custom-intercepted methods appear
                        // only in the name set, never in the event table.
                        this.customMethodLookUpTable.add(method.getName());
                    }
                    if (annotation != null) {
                        this.eventLookUpTable.put(method.getName(), new EventData(eventName, exraKey, extraValue));
                    }
                }
            }
        }
    }

    /**
     * Drops the first three characters, so getAltitude becomes "Altitude". A name shorter than
     * three characters would throw.
     */
    private String extractExtraValueFromGetterMethodName(String methodName) {
        return methodName.substring("get".length(), methodName.length());
    }

    /**
     * Boolean getters keep the full name, so isFlying stays "isFlying".
     */
    private String extractExtraValueFromBooleanGetterMethodName(String methodName) {
        return methodName;
    }

    /**
     * setAltitude becomes "Altitude", the same property name its getter yields.
     */
    private String extractExtraValueFromSetterMethodName(String methodName) {
        return methodName.substring("set".length(), methodName.length());
    }

    private String extractExtraValueFromActionMethodName(String methodName) {
        return methodName;
    }

    /**
     * Only sets the flag to true; nothing here turns it back off.
     */
    protected void turnOnThrottle() {
        this.isMaxFrequencyEnabled = true;
    }
}
