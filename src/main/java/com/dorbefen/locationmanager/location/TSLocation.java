/*
 * Wraps an Android Location with a random UUID and a UTC ISO-8601 timestamp, both fixed at
 * construction. renderJson then puts those two values beside the fix's coordinates as one JSON
 * object for storage.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix as the library records it.
 */
public class TSLocation {
    private Location location;
    private String uuid;
    private String timestamp;

    public TSLocation(Location location) {
        this.location = location;
        // A fresh random id for each wrapper, so wrapping the same fix twice gives two distinct
        // records.
        this.uuid = UUID.randomUUID().toString();
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Needed because the 'Z' in the pattern is a literal, not a zone; without UTC the local
        // time would carry a Z suffix.
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = iso8601.format(new Date(location.getTime()));
    }

    public String getUUID() { return uuid; }

    /**
     * @return the fix time, ISO-8601 in UTC
     */
    public String getTimestamp() { return timestamp; }

    /**
     * Nests six values from the fix under "coords"; the bearing is written under the key heading.
     */
    public JSONObject renderJson(TSConfig config) throws JSONException {
        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());
        coords.put("speed", location.getSpeed());
        coords.put("heading", location.getBearing());
        coords.put("altitude", location.getAltitude());

        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("timestamp", timestamp);
        json.put("coords", coords);
        return json;
    }
}
