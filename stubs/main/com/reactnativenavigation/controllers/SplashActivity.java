/*
 * Stand-in for react-native-navigation v1's SplashActivity (not served by any registry): the
 * launch activity of the React Native host. The JavaScript screens it would start are not part of
 * this code; it shows the app's name and hands every activity result to the host's callbacks.
 */
package com.reactnativenavigation.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.reactnativenavigation.NavigationApplication;

public abstract class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView splash = new TextView(this);
        splash.setText(getApplicationInfo().loadLabel(getPackageManager()));
        splash.setGravity(Gravity.CENTER);
        setContentView(splash);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NavigationApplication.instance.getActivityCallbacks().onActivityResult(requestCode, resultCode, data);
    }
}
