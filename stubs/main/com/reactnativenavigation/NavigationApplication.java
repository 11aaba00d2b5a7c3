/*
 * Stand-in for react-native-navigation v1's NavigationApplication (not served by any registry).
 * React Native cannot run here: its bridge needs Android native libraries and the JavaScript
 * bundle is not part of this code. This plain host keeps what the app hands it: it forwards every
 * activity's lifecycle to the ActivityCallbacks the app sets, keeps the current activity in its
 * React context as the host does, and hands out the native modules of the app's React packages
 * by name, as the JavaScript side would find them.
 */
package com.reactnativenavigation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.reactnativenavigation.controllers.ActivityCallbacks;
import java.util.List;

public abstract class NavigationApplication extends Application {
    public static NavigationApplication instance;

    private ActivityCallbacks activityCallbacks = new ActivityCallbacks();
    private ReactApplicationContext reactContext;

    public abstract boolean isDebug();

    public abstract List<ReactPackage> createAdditionalReactPackages();

    public String getJSMainModuleName() {
        return "index";
    }

    public void setActivityCallbacks(ActivityCallbacks activityCallbacks) {
        this.activityCallbacks = activityCallbacks;
    }

    public ActivityCallbacks getActivityCallbacks() {
        return activityCallbacks;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        reactContext = new ReactApplicationContext(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCallbacks.onActivityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCallbacks.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                reactContext.onResume(activity);
                activityCallbacks.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                reactContext.onPause();
                activityCallbacks.onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCallbacks.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityCallbacks.onActivityDestroyed(activity);
            }
        });
    }

    /**
     * The native module that JavaScript would reach as NativeModules.name, from the app's packages;
     * null when no package hands out a module of that name.
     */
    public NativeModule getNativeModule(String name) {
        for (ReactPackage reactPackage : createAdditionalReactPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (module.getName().equals(name)) {
                    return module;
                }
            }
        }
        return null;
    }
}
