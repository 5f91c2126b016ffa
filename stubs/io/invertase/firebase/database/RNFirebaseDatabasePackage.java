/*
 * Stand-in for the package of the Firebase database module, a React Native module that no registry serves for this build.
 * The app only hands it to the navigation host, so it holds nothing and starts nothing.
 */
package io.invertase.firebase.database;

import com.facebook.react.ReactPackage;

public class RNFirebaseDatabasePackage implements ReactPackage {
}
