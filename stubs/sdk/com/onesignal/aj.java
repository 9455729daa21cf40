/*
 * Stand-in for the push notification SDK (no registry serves it). It keeps the handlers and tags
 * the app registers; deliverReceived and deliverOpened hand a push to those handlers on the main
 * thread, as the device does when one arrives or is tapped. No server is contacted.
 */
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class aj {

    /** How a push that arrives while the app is in front is shown. */
    public enum l { None, InAppAlert, Notification }

    /** Called when the user opens a push. */
    public interface k {
        void a(aa result);
    }

    /** Called when a push arrives. */
    public interface j {
        void a(ac notification);
    }

    private static k openedHandler;
    private static j receivedHandler;
    private static boolean initialized;
    private static boolean locationShared = true;
    private static final Map<String, Object> tags = new HashMap<String, Object>();

    public static Builder b(Context context) {
        return new Builder();
    }

    public static class Builder {
        private k opened;
        private j received;

        public Builder a(l displayOption) {
            return this;
        }

        public Builder a(k handler) {
            opened = handler;
            return this;
        }

        public Builder a(j handler) {
            received = handler;
            return this;
        }

        public Builder a(boolean unsubscribeWhenNotificationsAreDisabled) {
            return this;
        }

        public void a() {
            openedHandler = opened;
            receivedHandler = received;
            initialized = true;
        }
    }

    /** Adds the tags to this device's tags. */
    public static void a(JSONObject newTags) {
        for (Iterator<String> keys = newTags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            tags.put(key, newTags.opt(key));
        }
    }

    /** Whether the device location is shared with the push service. */
    public static void c(boolean shared) {
        locationShared = shared;
    }

    /** Stand-in only: the tags this device carries. */
    public static JSONObject getTags() {
        return new JSONObject(tags);
    }

    /** Stand-in only: a push with this data arrives, if the SDK was started. */
    public static void deliverReceived(final JSONObject data) {
        if (initialized && receivedHandler != null) {
            final j handler = receivedHandler;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.a(new ac(new ad(new ab(data))));
                }
            });
        }
    }

    /** Stand-in only: the user opens a push with this data, if the SDK was started. */
    public static void deliverOpened(final JSONObject data) {
        if (initialized && openedHandler != null) {
            final k handler = openedHandler;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.a(new aa(new ab(data)));
                }
            });
        }
    }
}
