/*
 * Wraps a fixed GPS fix in TSLocation, renders it to JSON text and builds a LocationModel from
 * that text. It then checks that the model gives back the same uuid, timestamp and coordinates.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLocationTest {

    @Test
    public void aRecordedFixReadsBackAsTheStoreKeepsIt() throws Exception {
        Location fix = new Location("gps");
        // The time carries 123 ms, showing that milliseconds survive in the .SSS part of the
        // timestamp.
        fix.setTime(1700000000123L);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.25);
        TSLocation location = new TSLocation(fix);
        assertEquals("2023-11-14T22:13:20.123Z", location.getTimestamp());

        String stored = location.renderJson(TSConfig.getInstance(RuntimeEnvironment.getApplication())).toString();
        // The rendered JSON text goes in as the last argument; it is what getJson parses back
        // below.
        LocationModel record = new LocationModel(null, 1, location.getUUID(), location.getTimestamp(), stored);
        JSONObject json = (JSONObject) record.getJson();
        assertEquals(location.getUUID(), json.getString("uuid"));
        assertEquals(location.getTimestamp(), json.getString("timestamp"));
        // A delta of 0 demands exact equality; 45.5 and -73.25 are exact binary fractions, so the
        // round trip through text loses nothing.
        assertEquals(45.5, json.getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(-73.25, json.getJSONObject("coords").getDouble("longitude"), 0);

        // Text holding a JSON array must come back as a JSONArray, so the type getJson returns
        // follows the stored text.
        assertTrue(new LocationModel(null, 2, "b", "t", "[" + stored + "]").getJson() instanceof JSONArray);
    }
}
