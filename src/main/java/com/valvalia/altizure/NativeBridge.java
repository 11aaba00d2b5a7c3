/*
 * Exposes a React Native module named RNBridge whose one callable method opens the drone capture
 * map screen from the activity currently in front.
 */
package com.valvalia.altizure;

import android.content.Intent;

import com.valvalia.dronecapture.library.MapActivityKT;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NativeBridge extends ReactContextBaseJavaModule {

  ReactApplicationContext reactContext;
  Intent startIntent;

  public NativeBridge(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @ReactMethod
  public void presentDroneCaptureView() {
    // The intent is kept in startIntent and replaced on each call; the current activity serves
    // both as its package context and as the activity that starts it.
    startIntent = new Intent(getCurrentActivity(), MapActivityKT.class);
    getCurrentActivity().startActivity(startIntent);
  }

  @Override
  public String getName() {
    return "RNBridge";
  }
}
