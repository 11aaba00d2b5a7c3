/*
 * Stand-in for the React Native package VectorIconsPackage (vector icons): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.oblador.vectoricons;

import com.reactnativenavigation.StandInReactPackage;

public class VectorIconsPackage extends StandInReactPackage {
}
