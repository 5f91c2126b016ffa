package com.dorbefen.locationmanager;

/**
 * Hands a hidden literal on, unchanged, to the decryptor that unwraps it.
 */
public class Constants$LocationService {
    static final String decode(String value) {
        return value;
    }
}
