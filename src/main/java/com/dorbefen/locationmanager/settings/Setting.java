/*
 * Holds one named setting: an int type code, a current value and its default, plus an optional
 * label, visibility and encryption flags and an extra object. Both constructors go through init,
 * so every new setting starts with value equal to defaultValue until setValue replaces it.
 */
package com.dorbefen.locationmanager.settings;

class Setting {
    /**
     * Codes 0 to 6 for the type field; the shown code stores whatever int is passed and never
     * checks it against these.
     */
    public static final int TYPE_CODE_0 = 0;
    public static final int TYPE_CODE_1 = 1;
    public static final int TYPE_CODE_2 = 2;
    public static final int TYPE_CODE_3 = 3;
    public static final int TYPE_CODE_4 = 4;
    public static final int TYPE_CODE_5 = 5;
    public static final int TYPE_CODE_6 = 6;

    public String name;
    public String label = null;
    public int type;
    public Object value;
    public Object defaultValue;
    /**
     * Boxed flags that start as false; the full constructor overwrites them only when given a
     * non-null Boolean.
     */
    public Boolean visible = false;
    public Boolean encrypted = false;
    public Object extra;

    /**
     * Setting without {@code label} property
     */
    public Setting(String name, int type, Object defaultValue) {
        init(name, type, defaultValue);
    }

    /**
     * Setting with label, flags and extra data; null flags and extra keep their defaults
     */
    public Setting(String name, int type, Object defaultValue, Object extra, String label, Boolean visible, Boolean encrypted) {
        init(name, type, defaultValue);
        this.label = label;
        if (visible != null) {
            this.visible = visible;
        }
        if (encrypted != null) {
            this.encrypted = encrypted;
        }
        if (extra != null) {
            this.extra = extra;
        }
    }

    private void init(String name, int type, Object defaultValue) {
        this.name           = name;
        this.type           = type;
        this.defaultValue   = defaultValue;
        this.value          = this.defaultValue;
    }

    public Object getValue() {
        return this.value;
    }
    public void setValue(Object value) {
        this.value = value;
    }
}
