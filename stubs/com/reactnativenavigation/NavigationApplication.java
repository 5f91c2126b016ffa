/*
 * Stand-in for React Native Navigation's NavigationApplication, the host of the React Native app,
 * which is not rebuilt here. On start it asks the app what the host and the share module would
 * ask it, and prints one line of what it got.
 */
package com.reactnativenavigation;

import android.app.Application;

import cl.json.ShareApplication;

import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

public abstract class NavigationApplication extends Application {

    public abstract boolean isDebug();

    public abstract List<ReactPackage> createAdditionalReactPackages();

    public abstract String getJSMainModuleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Reads the app's list without changing it: it may be fixed-size.
        List<String> packages = new ArrayList<>();
        for (ReactPackage reactPackage : createAdditionalReactPackages()) {
            packages.add(reactPackage.getClass().getName());
        }
        String authority = (this instanceof ShareApplication) ? ((ShareApplication) this).getFileProviderAuthority() : null;
        System.out.println("NavigationApplication: JS module \"" + getJSMainModuleName() + "\", debug " + isDebug()
                + ", packages " + packages + ", file provider authority \"" + authority + "\"");
    }
}
