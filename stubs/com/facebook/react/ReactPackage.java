/*
 * Stand-in for React Native's ReactPackage, the type of a native module's package. React Native is
 * the host framework of the app and no registry serves it for this build; nothing here calls a member.
 */
package com.facebook.react;

public interface ReactPackage {
}
