/*
 * Stand-in for the package of the background geolocation module, a React Native module that no registry serves for this build.
 * The app only hands it to the navigation host, so it holds nothing and starts nothing.
 */
package com.dorbefen.rnbackgroundgeolocation;

import com.facebook.react.ReactPackage;

public class RNBackgroundGeolocation implements ReactPackage {
}
