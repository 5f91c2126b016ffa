package com.dorbefen.locationmanager.data;

/**
 * Hands a hidden literal on, unchanged, to the decryptor that unwraps it.
 */
public class EncodedStrings {
    static final String decode(String value) {
        return value;
    }
}
