/*
 * Stand-in for the React Native package RNCameraPackage (a camera view): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package org.reactnative.camera;

import com.reactnativenavigation.StandInReactPackage;

public class RNCameraPackage extends StandInReactPackage {
}
