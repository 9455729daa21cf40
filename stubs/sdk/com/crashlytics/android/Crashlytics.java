/*
 * Stand-in for the Crashlytics crash reporting kit (no registry serves it): once started through
 * io.fabric.sdk.android.Fabric it keeps the user id, custom keys and logged exceptions in memory
 * and in the log; before that every call is ignored, as with the real kit. Nothing leaves the
 * device.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {

    private static boolean started;
    private static String userIdentifier;
    private static final Map<String, Object> keys = new HashMap<String, Object>();
    private static final List<Throwable> loggedExceptions = new ArrayList<Throwable>();

    public void start() {
        started = true;
    }

    /**
     * Sets the user identifier sent with each report.
     */
    public static void setUserIdentifier(String identifier) {
        if (started) {
            userIdentifier = identifier;
        }
    }

    public static void logException(Throwable throwable) {
        if (started) {
            loggedExceptions.add(throwable);
            Log.w("Crashlytics", "non-fatal for " + userIdentifier, throwable);
        }
    }

    public static void setBool(String key, boolean value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    private static void setKey(String key, Object value) {
        if (started) {
            keys.put(key, value);
        }
    }

    /** Stand-in only: whether the kit was started. */
    public static boolean isStarted() {
        return started;
    }
}
