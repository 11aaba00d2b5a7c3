/*
 * Stand-in for the React Native package FBSDKPackage (Facebook sign-in and sharing for
 * JavaScript): not served in a form that runs here; its JavaScript side is not part of this code,
 * so it hands the host no modules. It keeps the CallbackManager the app shares with MainActivity.
 */
package com.facebook.reactnative.androidsdk;

import com.facebook.CallbackManager;
import com.reactnativenavigation.StandInReactPackage;

public class FBSDKPackage extends StandInReactPackage {
    private final CallbackManager callbackManager;

    public FBSDKPackage(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }
}
