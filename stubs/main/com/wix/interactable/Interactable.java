/*
 * Stand-in for the React Native package Interactable (interactable views): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.wix.interactable;

import com.reactnativenavigation.StandInReactPackage;

public class Interactable extends StandInReactPackage {
}
