package com.dorbefen.locationmanager.scheduler;

/**
 * Hands a hidden literal on, unchanged, to the decryptor that unwraps it.
 */
public class ScheduleAlarmReceiver$ScheduleAlarmReceiver {
    static final String getState(String value) {
        return value;
    }
}
