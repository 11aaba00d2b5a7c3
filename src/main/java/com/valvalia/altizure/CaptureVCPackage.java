/*
 * Offers React Native exactly one native module, a NativeBridge built on the given context, and no
 * JavaScript modules or view managers. The tests fetch that module under the name RNBridge.
 */
package com.valvalia.altizure;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands React Native the "RNBridge" module, through which JavaScript opens the drone capture view.
 */
public class CaptureVCPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit type witness makes this a List<NativeModule> rather than a
        // List<NativeBridge>. A fresh bridge is made on each call.
        return Collections.<NativeModule>singletonList(new NativeBridge(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
