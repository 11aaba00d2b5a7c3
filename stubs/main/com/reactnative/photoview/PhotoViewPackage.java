/*
 * Stand-in for the React Native package PhotoViewPackage (a photo view): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.reactnative.photoview;

import com.reactnativenavigation.StandInReactPackage;

public class PhotoViewPackage extends StandInReactPackage {
}
