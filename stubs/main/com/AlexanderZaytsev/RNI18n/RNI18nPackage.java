/*
 * Stand-in for the React Native package RNI18nPackage (localisation): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.AlexanderZaytsev.RNI18n;

import com.reactnativenavigation.StandInReactPackage;

public class RNI18nPackage extends StandInReactPackage {
}
