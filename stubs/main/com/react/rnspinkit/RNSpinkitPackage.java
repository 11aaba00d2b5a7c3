/*
 * Stand-in for the React Native package RNSpinkitPackage (spinners): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.react.rnspinkit;

import com.reactnativenavigation.StandInReactPackage;

public class RNSpinkitPackage extends StandInReactPackage {
}
