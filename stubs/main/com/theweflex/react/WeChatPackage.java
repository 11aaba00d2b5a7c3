/*
 * Stand-in for the React Native package WeChatPackage (a messaging sign-in): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.theweflex.react;

import com.reactnativenavigation.StandInReactPackage;

public class WeChatPackage extends StandInReactPackage {
}
