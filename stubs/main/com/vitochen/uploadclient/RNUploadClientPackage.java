/*
 * Stand-in for the React Native package RNUploadClientPackage (uploads): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.vitochen.uploadclient;

import com.reactnativenavigation.StandInReactPackage;

public class RNUploadClientPackage extends StandInReactPackage {
}
