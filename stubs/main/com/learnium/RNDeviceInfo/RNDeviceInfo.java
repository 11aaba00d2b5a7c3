/*
 * Stand-in for the React Native package RNDeviceInfo (device information): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.learnium.RNDeviceInfo;

import com.reactnativenavigation.StandInReactPackage;

public class RNDeviceInfo extends StandInReactPackage {
}
