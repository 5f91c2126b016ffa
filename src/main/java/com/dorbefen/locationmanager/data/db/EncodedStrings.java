package com.dorbefen.locationmanager.data.db;

/**
 * Hands a hidden literal on, unchanged, to the decryptor that unwraps it.
 */
public class EncodedStrings {
    static final String resolve(String value) {
        return value;
    }
}
