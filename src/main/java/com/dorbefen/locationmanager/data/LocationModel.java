/*
 * Holds one stored location record (id, uuid, timestamp and parsed JSON payload) and forwards
 * unlock and destroy requests to the LocationDAO given at construction, passing itself. The
 * constructor picks the JSON type from the payload's first character; on a parse error it logs the
 * error and json stays null.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {
    public Integer id = null;
    public Object json = null;
    public boolean destroyed = false;

    private LocationDAO dao = null;

    private String uuid;

    private String timestamp;

    public LocationModel(LocationDAO locationDAO, Integer locationId, String uuid, String timestamp, String jsonData) {
        this.dao = locationDAO;
        this.id = locationId;
        this.uuid = uuid;
        this.timestamp = timestamp;
        try {
            // Stored JSON is either an object or an array
            char firstChar = jsonData.charAt(0);
            // Any other first character raises a JSONException so it lands in the same catch; an
            // empty payload instead throws StringIndexOutOfBoundsException from charAt, which is
            // not caught here.
            if (firstChar == '{') {
                this.json = new JSONObject(jsonData);
            } else if (firstChar == '[') {
                this.json = new JSONArray(jsonData);
            } else {
                throw new JSONException(StringCipher.decrypt(EncodedStrings.decode("")));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(StringCipher.decrypt(EncodedStrings.decode("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    public Integer getId() { return this.id; }

    public String getUUID() { return this.uuid; }

    public String getTimestamp() { return this.timestamp;}

    public Object getJson() { return this.json; }

    public Boolean unlock() { return dao.unlock(this); }

    public Boolean destroy() {
        this.destroyed = true;
        return dao.destroy(this);
    }
}
