/*
 * Stand-in for the React Native package RNAliyunOssPackage (cloud storage uploads): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.vitochen.alioss;

import com.reactnativenavigation.StandInReactPackage;

public class RNAliyunOssPackage extends StandInReactPackage {
}
