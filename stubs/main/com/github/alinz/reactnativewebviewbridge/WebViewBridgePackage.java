/*
 * Stand-in for the React Native package WebViewBridgePackage (a web view bridge): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.github.alinz.reactnativewebviewbridge;

import com.reactnativenavigation.StandInReactPackage;

public class WebViewBridgePackage extends StandInReactPackage {
}
