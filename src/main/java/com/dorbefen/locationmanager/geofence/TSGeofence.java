/*
 * Holds one geofence: its identifier, centre, radius, notification flags, loitering delay and
 * extras. Instances come only from Builder.build, since the constructor is private. The builder
 * collects values through chained setters and keeps the extras as text, parsing it into a
 * JSONObject only when built. A missing identifier or unparsable extras therefore surfaces as
 * TSGeofence.Exception at build time, not when the value is set. No other value is checked.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular region to watch, as the geofence store keeps it.
 */
public class TSGeofence {
    private String identifier;
    private float radius;
    private double latitude;
    private double longitude;
    private boolean notifyOnEntry;
    private boolean notifyOnExit;
    private boolean notifyOnDwell;
    private int loiteringDelay;
    private JSONObject extras;

    /**
     * Takes the extras already parsed by build, so a geofence never holds unparsed text; every
     * other field is copied from the builder as it stands.
     */
    private TSGeofence(Builder builder, JSONObject extras) {
        this.identifier = builder.identifier;
        this.radius = builder.radius;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.notifyOnEntry = builder.notifyOnEntry;
        this.notifyOnExit = builder.notifyOnExit;
        this.notifyOnDwell = builder.notifyOnDwell;
        this.loiteringDelay = builder.loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() { return identifier; }
    public float getRadius() { return radius; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    /**
     * Returns the field itself, not a copy, so changes made by the caller show in this geofence.
     */
    public JSONObject getExtras() { return extras; }

    /**
     * Thrown by {@link Builder#build()} when the geofence can't be made.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) { super(message); }
    }

    /**
     * Fields start at Java defaults: radius and coordinates 0, every notify flag false, delay 0
     * and extras null. A geofence built with only an identifier thus watches a zero-radius circle
     * at 0,0 and notifies on nothing.
     */
    public static class Builder {
        private String identifier;
        private float radius;
        private double latitude;
        private double longitude;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private String extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setNotifyOnEntry(boolean notifyOnEntry) { this.notifyOnEntry = notifyOnEntry; return this; }
        public Builder setNotifyOnExit(boolean notifyOnExit) { this.notifyOnExit = notifyOnExit; return this; }
        public Builder setNotifyOnDwell(boolean notifyOnDwell) { this.notifyOnDwell = notifyOnDwell; return this; }
        public Builder setLoiteringDelay(int loiteringDelay) { this.loiteringDelay = loiteringDelay; return this; }

        /**
         * @param extras the stored JSON text of the extras, or null for none
         */
        public Builder setExtras(String extras) { this.extras = extras; return this; }

        /**
         * The identifier is checked first, so an empty identifier is refused even when the extras
         * text is also invalid.
         */
        public TSGeofence build() throws TSGeofence.Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new TSGeofence.Exception("A geofence needs an identifier");
            }
            try {
                // Null extras give a null field rather than an empty object; text that is not a
                // JSON object, such as "floor 3", makes the JSONObject constructor throw.
                return new TSGeofence(this, (extras != null) ? new JSONObject(extras) : null);
            } catch (JSONException e) {
                // Wraps the parse error in the geofence's own checked type, keeping only its
                // message, so callers handle a single exception type.
                throw new TSGeofence.Exception(e.getMessage());
            }
        }
    }
}
