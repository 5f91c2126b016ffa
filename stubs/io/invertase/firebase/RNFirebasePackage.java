/*
 * Stand-in for the package of the Firebase app module, a React Native module that no registry serves for this build.
 * The app only hands it to the navigation host, so it holds nothing and starts nothing.
 */
package io.invertase.firebase;

import com.facebook.react.ReactPackage;

public class RNFirebasePackage implements ReactPackage {
}
