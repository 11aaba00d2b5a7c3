/*
 * Stand-in for the React Native package PickerPackage (an image picker): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.reactnative.ivpusic.imagepicker;

import com.reactnativenavigation.StandInReactPackage;

public class PickerPackage extends StandInReactPackage {
}
