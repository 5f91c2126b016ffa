/*
 * Decides whether the license check passes and keeps a positive answer for the life of the single
 * instance. checkLicense reads a plugin type from TSConfig and maps PLUGIN_ENABLED to a meta-data
 * key. verifySignature then hashes that key with the package name and compares the result with the
 * meta-data value stored under the key. If that fails, isDebuggable offers a second route, and its
 * own answer is cached separately. applyPluginState writes PLUGIN_ENABLED into TSConfig only once
 * checkLicense passes, and every literal is produced at run time by StringDecoderHelper.decrypt
 * followed by StringDecoder.decrypt.
 */
package com.dorbefen.locationmanager.a;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Checks a hash declared in the application's meta-data against the package name.
 * Debuggable builds always pass.
 */
public class LicenseChecker {

    /**
     * checkLicense maps this plugin type to a meta-data key, and applyPluginState stores it. Any
     * other positive type leaves the key null, so only the debuggable route can pass.
     */
    public static final int PLUGIN_ENABLED = 1;
    /**
     * Created lazily; getInstance reads it without a lock, and createInstance writes it under the
     * class lock.
     */
    private static LicenseChecker instance = null;
    private static final String encodedKeyOne = StringDecoder.decrypt(StringDecoderHelper.decrypt(""));
    private static final String encodedKeyTwo = StringDecoder.decrypt(StringDecoderHelper.decrypt(""));
    private static final String encodedKeyThree = StringDecoder.decrypt(StringDecoderHelper.decrypt(""));

    /**
     * True when the license is verified
     */
    private Boolean verified = false;

    /**
     * Cached result of isDebuggable; it stays null until the first lookup, after which the package
     * manager is not asked again.
     */
    private Boolean debuggable = null;

    /**
     * The unlocked null check avoids synchronization after creation, and createInstance repeats
     * the check under the lock so racing first callers still end with one instance.
     */
    public static LicenseChecker getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Joins reason and message with a decoded separator into one warning line sent through TSLog.
     */
    private void logWarning(String reason, String message) {
        TSLog.logger.warn(TSLog.error(reason + StringDecoder.decrypt(StringDecoderHelper.decrypt("")) + message));
    }

    /**
     * Returns true only when the meta-data value under encodedKey equals the computed digest,
     * ignoring case. A missing value, an unavailable digest algorithm or a mismatch each log a
     * warning and return false.
     */
    private boolean verifySignature(Context context, String encodedKey) {
        String key = encodedKey;
        String packageName = context.getPackageName();
        String metaDataSignature = readMetaData(context, key);
        if (metaDataSignature == null) {
            logWarning(
                StringDecoder.decrypt(StringDecoderHelper.decrypt("")) + key,
                StringDecoder.decrypt(StringDecoderHelper.decrypt("")) +
                        key +
                StringDecoder.decrypt(StringDecoderHelper.decrypt(""))
            );
            return false;
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(StringDecoder.decrypt(StringDecoderHelper.decrypt("")));
        } catch (Exception e) {
            logWarning(
                    StringDecoder.decrypt(StringDecoderHelper.decrypt("")) + key,
                    packageName
            );
            return false;
        }
        try {
            // The digest input combines the key, the package name and decoded separators, so the
            // same key yields a different expected value for each package.
            String dataToDigest = key + StringDecoder.decrypt(StringDecoderHelper.decrypt("")) + packageName + StringDecoder.decrypt(StringDecoderHelper.decrypt("")) + StringDecoder.decrypt(StringDecoderHelper.decrypt(""));
            byte[] digestBytes = messageDigest.digest(dataToDigest.getBytes(StringDecoder.decrypt(StringDecoderHelper.decrypt(""))));
            // BigInteger(1, ...) reads the digest as an unsigned number. The width placed in the
            // pattern is twice the byte count, so a 32-byte digest puts 64 there and leading zero
            // digits are kept.
            String digested = String.format(StringDecoder.decrypt(StringDecoderHelper.decrypt("")) + (digestBytes.length * 2) + StringDecoder.decrypt(StringDecoderHelper.decrypt("")), new BigInteger(1, digestBytes));

            if (digested.equalsIgnoreCase(metaDataSignature)) {
                return true;
            }
        } catch (Exception e) {
            // Encoding or formatting failures are logged here and then reach the mismatch warning
            // below.
            TSLog.logger.error(TSLog.error(StringDecoder.decrypt(StringDecoderHelper.decrypt(""))));
        }
        logWarning(
                StringDecoder.decrypt(StringDecoderHelper.decrypt("")) + key,
                packageName
        );
        return false;
    }

    /**
     * Synchronized on the class so that concurrent first calls from getInstance create exactly one
     * instance.
     */
    private static synchronized LicenseChecker createInstance() {
        if (instance == null) {
          instance = new LicenseChecker();
        }
        return instance;
    }

    /**
     * Returns null when the package cannot be found, when the application has no meta-data bundle
     * or when the key is absent; otherwise it returns the stored string.
     */
    private String readMetaData(Context context, String key) {
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (appInfo.metaData == null) {
            return null;
        }
        String value = appInfo.metaData.getString(key);
        if (value == null) {
            return null;
        } else {
            return value;
        }
    }

    /**
     * Reads a static int flag from ApplicationInfo by reflection and tests it against the
     * application's flags. Any lookup or reflection failure counts as not debuggable, and whatever
     * result is reached is cached.
     */
    private boolean isDebuggable(Context ctx) {
        boolean debuggable;
        if (this.debuggable != null) return this.debuggable;

        try {
            String packageName = ctx.getPackageName();
            Field f = ApplicationInfo.class.getDeclaredField(StringDecoder.decrypt(StringDecoderHelper.decrypt("")));
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            // The field is static, so the object passed to getInt is ignored.
            int flags = f.getInt(f);
            debuggable = 0 != (appInfo.flags & flags);
        } catch (PackageManager.NameNotFoundException e) {
            debuggable = false;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            debuggable = false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            debuggable = false;
        }

        this.debuggable = debuggable;

        return this.debuggable;
    }

    /**
     * Stores the plugin state in the config when the license check passes.
     */
    public void applyPluginState(Context context, int pluginState) {
        // Nothing is written to the config unless the license already passes.
        if (!checkLicense(context)) {
            return;
        }

        switch (pluginState) {
            case PLUGIN_ENABLED: {
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_ENABLED, StringDecoder.decrypt(StringDecoderHelper.decrypt("")));
            }
        }

    }

    /**
     * Checks the license; a positive result is kept for later calls.
     */
    public boolean checkLicense(Context context) {
        // Once verified is true, the config and meta-data are never read again; a false result is
        // recomputed on every call.
        if (!verified) {
            int pluginType = TSConfig.getInstance(context).getPluginForEvent(StringDecoder.decrypt(StringDecoderHelper.decrypt("")));

            String encodedKey = null;
            // A type of zero or less skips signature checking entirely, leaving only the
            // debuggable route.
            if (pluginType > 0) {
                switch (pluginType) {
                    case PLUGIN_ENABLED: {
                        encodedKey = StringDecoder.decrypt(StringDecoderHelper.decrypt(""));
                    }
                }

                if (encodedKey != null) {
                    verified = verifySignature(context, encodedKey);
                }
            }

            // The debuggable check runs only after signature verification fails, and a pass from
            // it is kept just like a verified signature.
            if (!verified && isDebuggable(context)) {
                verified = true;
            }
        }
        return verified;
    }
}
