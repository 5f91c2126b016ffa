/*
 * Checks under Robolectric that the application the manifest names is MainApplication. It also
 * checks what the app reports: the extra React packages to load, the JS entry module, the debug
 * flag and the file provider authority. Packages are compared by class name and in order, so
 * adding, removing or reordering one in MainApplication fails this test until the list here
 * changes too.
 */
package jb.betteryouhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startsFromTheManifestAndHandsTheHostWhatItNeeds() {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class declared in the manifest, so this fails if the
        // manifest names another class.
        assertTrue(application instanceof MainApplication);
        MainApplication app = (MainApplication) application;

        // Compared by class name, since freshly made package instances would only equal
        // themselves.
        List<String> packages = new ArrayList<>();
        for (ReactPackage reactPackage : app.createAdditionalReactPackages()) {
            packages.add(reactPackage.getClass().getName());
        }
        assertEquals(Arrays.asList(
                "com.airbnb.android.react.maps.MapsPackage",
                "com.imagepicker.ImagePickerPackage",
                "com.inprogress.reactnativeyoutube.ReactNativeYouTube",
                "com.rnfs.RNFSPackage",
                "com.RNFetchBlob.RNFetchBlobPackage",
                "com.dylanvann.fastimage.FastImageViewPackage",
                "cl.json.RNSharePackage",
                "io.invertase.firebase.RNFirebasePackage",
                "io.invertase.firebase.messaging.RNFirebaseMessagingPackage",
                "io.invertase.firebase.notifications.RNFirebaseNotificationsPackage",
                "io.invertase.firebase.database.RNFirebaseDatabasePackage",
                "com.dorbefen.rnbackgroundgeolocation.RNBackgroundGeolocation",
                "com.dorbefen.rnbackgroundfetch.RNBackgroundFetchPackage",
                "com.learnium.RNDeviceInfo.RNDeviceInfo",
                "com.showlocationservicesdialogbox.LocationServicesDialogBoxPackage",
                "com.gettipsi.stripe.StripeReactPackage"), packages);
        assertEquals("index", app.getJSMainModuleName());
        // The app is expected to report false even when this test build runs.
        assertFalse(app.isDebug());
        // This is the authority the share module is told; it has to match the authority declared
        // for the app's FileProvider, and the comparison is case-sensitive.
        assertEquals("JB.BetterYouHF.provider", app.getFileProviderAuthority());
    }
}
