/*
 * Stand-in for the package of the fast image module, a React Native module that no registry serves for this build.
 * The app only hands it to the navigation host, so it holds nothing and starts nothing.
 */
package com.dylanvann.fastimage;

import com.facebook.react.ReactPackage;

public class FastImageViewPackage implements ReactPackage {
}
