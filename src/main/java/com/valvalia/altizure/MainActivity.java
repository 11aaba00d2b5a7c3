/*
 * Acts as the launch activity on top of the navigation library's splash activity. It locks
 * orientation by screen size and forwards activity results to the shared Facebook callback
 * manager. Through the static Opened flag, an instance created after an earlier one was destroyed
 * presses back once on its first resume.
 */
package com.valvalia.altizure;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.valvalia.altizure.util.ScreenSizeUtil;
import com.reactnativenavigation.controllers.SplashActivity;

public class MainActivity extends SplashActivity {
    private static final String TAG = MainActivity.class.getName();
    /**
     * Static, so it outlives the instance: onDestroy sets it true, and the next instance's
     * onResume in the same process reads it and clears it.
     */
    protected static boolean Opened = false;
    private static final int OVERLAY_PERMISSION_REQ_CODE = 2;

    protected String getMainComponentName() {
        return "Altizure";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Large and extra-large screen layouts get landscape that follows the user's rotation and
        // everything else gets fixed portrait; MainApplication's created callback applies the same
        // rule again.
        if (ScreenSizeUtil.isLarge(this)) {
            Log.wtf(TAG, "navigate it is a tablet activity");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            Log.wtf(TAG, "navigate it is a phone activity");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Log.wtf(TAG, "navigate whether the app is opened " + Opened);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the callback manager that MainApplication also hands to FBSDKPackage, so
        // both work with one object.
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);

        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(this);
            }
        }
    }

    @Override
    protected void onResume() {
        Log.wtf(TAG, "navigate the test resume");
        super.onResume();

        if (Opened) {
            Log.wtf(TAG, "navigate after opened");
            onBackPressed();
            Opened = false;
        }
    }

    @Override
    protected void onPause() {
        Log.wtf(TAG, "navigate the test pause");
        super.onPause();
    }

    @Override protected void onDestroy() {
        Log.wtf(TAG, "navigate the test destroy");
        super.onDestroy();
        Opened = true;
    }
}
