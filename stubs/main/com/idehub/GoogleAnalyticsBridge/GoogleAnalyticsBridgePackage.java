/*
 * Stand-in for the React Native package GoogleAnalyticsBridgePackage (analytics): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.idehub.GoogleAnalyticsBridge;

import com.reactnativenavigation.StandInReactPackage;

public class GoogleAnalyticsBridgePackage extends StandInReactPackage {
}
