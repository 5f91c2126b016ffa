/*
 * Logs under one fixed tag through android.util.Log. Logger maps each level to Log.d, Log.i, Log.w
 * or Log.e. The static helpers only return the text with a bracketed label in front and write
 * nothing themselves, so a call reads logger.info(TSLog.ok(...)).
 */
package com.dorbefen.locationmanager.logger;

import android.util.Log;

/**
 * The library's log: {@link #logger} writes through android.util.Log under one tag, and the
 * static formatters mark a message with its kind.
 */
public class TSLog {
    public static final String TAG = "locationmanager";

    /**
     * One shared Logger with no state, so every caller writes through the same instance.
     */
    public static final Logger logger = new Logger();

    public static class Logger {
        public void debug(String message) { Log.d(TAG, message); }

        public void info(String message) { Log.i(TAG, message); }

        public void warn(String message) { Log.w(TAG, message); }

        public void error(String message) { Log.e(TAG, message); }

        public void error(String message, Throwable error) { Log.e(TAG, message, error); }
    }

    /**
     * For example, ok("started") returns "[ok] started"; nothing is logged until that text reaches
     * a Logger method.
     */
    public static String ok(String message) { return "[ok] " + message; }

    public static String info(String message) { return "[info] " + message; }

    public static String on(String message) { return "[on] " + message; }

    public static String off(String message) { return "[off] " + message; }

    public static String warn(String message) { return "[warn] " + message; }

    public static String error(String message) { return "[error] " + message; }
}
