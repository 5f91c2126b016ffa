/*
 * Checks under Robolectric that TSConfig keeps a plugin state for each event and falls back to its
 * defaults for keys never set.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {

    @Test
    public void keepsThePluginStateAndGivesTheDefaults() {
        TSConfig config = TSConfig.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, config.getPluginForEvent("enabled"));
        config.setPluginForEvent(1, "enabled");
        assertEquals(1, config.getPluginForEvent("enabled"));
        // A different event name maps to a different key, plugin.other, so it still reads the
        // default 0.
        assertEquals(0, config.getPluginForEvent("other"));

        assertEquals("ASC", config.getLocationsOrderDirection());
        assertEquals(-1, config.getMaxRecordsToPersist());
    }
}
