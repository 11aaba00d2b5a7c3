/*
 * Stand-in for the React Native package BraintreePackage (payments): not served in a form that runs here; its
 * JavaScript and native sides are not part of this code, so it hands the host no modules.
 */
package com.pw.droplet.braintree;

import com.reactnativenavigation.StandInReactPackage;

public class BraintreePackage extends StandInReactPackage {
}
