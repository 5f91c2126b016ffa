/*
 * Runs TSGeofence.Builder.build on the plain JVM. It checks that stored extras text is parsed,
 * that null extras stay null, and both ways build refuses its input.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TSGeofenceTest {

    @Test
    public void buildKeepsTheStoredExtras() throws Exception {
        TSGeofence geofence = new TSGeofence.Builder().setIdentifier("home").setRadius(200).setExtras("{\"floor\":3}").build();
        assertEquals("home", geofence.getIdentifier());
        assertEquals(3, geofence.getExtras().getInt("floor"));
        // Null extras text must give null extras, not an empty object.
        assertNull(new TSGeofence.Builder().setIdentifier("home").setExtras(null).build().getExtras());
    }

    @Test(expected = TSGeofence.Exception.class)
    public void buildRefusesAnEmptyIdentifier() throws Exception {
        // The identifier check rejects an empty string, not just null.
        new TSGeofence.Builder().setIdentifier("").setRadius(200).build();
    }

    @Test(expected = TSGeofence.Exception.class)
    public void buildRefusesExtrasThatAreNoJsonObject() throws Exception {
        // Text that is not a JSON object reaches the JSONObject parser and comes back as
        // TSGeofence.Exception.
        new TSGeofence.Builder().setIdentifier("home").setExtras("floor 3").build();
    }
}
