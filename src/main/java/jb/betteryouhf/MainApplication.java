/*
 * Sets up the Android application for a React Native app on top of the navigation library's base
 * class. It lists the native module packages made available to JavaScript, names the JavaScript
 * entry module and reports the debug flag. It also gives the file provider authority that the
 * share package uses to hand files to other apps.
 */
package jb.betteryouhf;

import cl.json.RNSharePackage;
import cl.json.ShareApplication;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.airbnb.android.react.maps.MapsPackage;
import com.dylanvann.fastimage.FastImageViewPackage;
import com.facebook.react.ReactPackage;
import com.gettipsi.stripe.StripeReactPackage;
import com.imagepicker.ImagePickerPackage;
import com.inprogress.reactnativeyoutube.ReactNativeYouTube;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.reactnativenavigation.NavigationApplication;
import com.rnfs.RNFSPackage;
import com.showlocationservicesdialogbox.LocationServicesDialogBoxPackage;
import com.dorbefen.rnbackgroundfetch.RNBackgroundFetchPackage;
import com.dorbefen.rnbackgroundgeolocation.RNBackgroundGeolocation;

import io.invertase.firebase.RNFirebasePackage;
import io.invertase.firebase.database.RNFirebaseDatabasePackage;
import io.invertase.firebase.messaging.RNFirebaseMessagingPackage;
import io.invertase.firebase.notifications.RNFirebaseNotificationsPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends NavigationApplication implements ShareApplication {

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add to it; a new native package
     * must be added to this list.
     */
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
            new MapsPackage(),
            new ImagePickerPackage(),
            new ReactNativeYouTube(),
            new RNFSPackage(),
            new RNFetchBlobPackage(),
            new FastImageViewPackage(),
            new RNSharePackage(),
            new RNFirebasePackage(),
            new RNFirebaseMessagingPackage(),
            new RNFirebaseNotificationsPackage(),
            new RNFirebaseDatabasePackage(),
            new RNBackgroundGeolocation(),
            new RNBackgroundFetchPackage(),
            new RNDeviceInfo(),
            new LocationServicesDialogBoxPackage(),
            new StripeReactPackage()
        );
    }


    @Override
    public List<ReactPackage> createAdditionalReactPackages() {
        // Passes every package from getPackages to the navigation base class.
        return getPackages();
    }
    

    @Override
    public String getFileProviderAuthority() {
        // This authority is used for shared file URIs and must equal the one declared for the
        // app's FileProvider.
        return "JB.BetterYouHF.provider";
    }

    @Override
    public String getJSMainModuleName() {
        // The bundle entry point is the module named index.
        return "index";
    }

	@Override
	public boolean isDebug() {
    // Returns false whatever the build type, so debug mode is always off.
    return false;
	}
   
}
