package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings, kept in the app's SharedPreferences.
 */
public class TSConfig {
    private static volatile TSConfig instance;

    private static final String KEY_ACTIVITY_RECOGNITION_INTERVAL = "activityRecognitionInterval";
    private static final String KEY_LOCATIONS_ORDER_DIRECTION = "locationsOrderDirection";
    private static final String KEY_MAX_RECORDS_TO_PERSIST = "maxRecordsToPersist";
    private static final String KEY_PLUGIN_PREFIX = "plugin.";

    private SharedPreferences preferences;

    private TSConfig(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private static synchronized TSConfig createInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    public static TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    /**
     * @return milliseconds between activity detections
     */
    public long getActivityRecognitionInterval() {
        return preferences.getLong(KEY_ACTIVITY_RECOGNITION_INTERVAL, 10000);
    }

    /**
     * @return ASC or DESC, the order in which stored locations are read
     */
    public String getLocationsOrderDirection() {
        return preferences.getString(KEY_LOCATIONS_ORDER_DIRECTION, "ASC");
    }

    /**
     * @return how many locations the store keeps at most; -1 for no limit
     */
    public int getMaxRecordsToPersist() {
        return preferences.getInt(KEY_MAX_RECORDS_TO_PERSIST, -1);
    }

    public void setPluginForEvent(int state, String event) {
        preferences.edit().putInt(KEY_PLUGIN_PREFIX + event, state).apply();
    }

    /**
     * @return the state stored for the event, 0 when none is
     */
    public int getPluginForEvent(String event) {
        return preferences.getInt(KEY_PLUGIN_PREFIX + event, 0);
    }
}
