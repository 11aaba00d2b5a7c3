/*
 * Stand-in for react-native-navigation v1's ActivityCallbacks (not served by any registry): the
 * activity events the host forwards to the app, each doing nothing until the app overrides it.
 */
package com.reactnativenavigation.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityCallbacks {
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
