/*
 * Declares what the store of recorded locations offers: reading all records, the first one or a
 * limited batch, saving a fix or raw JSON, deleting, unlocking, clearing, counting, pruning by age
 * and closing; implementations decide how each is done.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * The store of recorded locations.
 */
public interface LocationDAO {
    List<LocationModel> all();

    /**
     * The limit is a boxed Integer, so callers may pass null; what null means is left to the
     * implementation.
     */
    List<LocationModel> allWithLocking(Integer limit);

    LocationModel first();

    String persist(JSONObject data);

    boolean persist(TSLocation location);

    boolean destroy(LocationModel record);

    void destroyAll(List<LocationModel> records);

    boolean unlock();

    boolean unlock(LocationModel record);

    boolean unlock(List<LocationModel> records);

    boolean clear();

    int count();

    void prune(int maxDays);

    void close();
}
