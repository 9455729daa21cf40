/*
 * Stand-in for the OneSignal push notification SDK (its push service and the device's push
 * delivery can't be had here). It keeps the handlers and tags the app registers; deliverReceived
 * and deliverOpened hand a push to those handlers on the main thread, as the device does when one
 * arrives or is tapped. No server is contacted.
 */
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OneSignal {

    /** How a push that arrives while the app is in front is shown. */
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    /** Called when a push arrives. */
    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    /** Called when the user opens a push. */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;
    private static boolean initialized;
    private static boolean locationShared = true;
    private static final Map<String, Object> tags = new HashMap<String, Object>();

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        private NotificationOpenedHandler opened;
        private NotificationReceivedHandler received;

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            openedHandler = opened;
            receivedHandler = received;
            initialized = true;
        }
    }

    /** Adds the tags to this device's tags. */
    public static void sendTags(JSONObject newTags) {
        for (Iterator<String> keys = newTags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            tags.put(key, newTags.opt(key));
        }
    }

    /** Whether the device location is shared with the push service. */
    public static void setLocationShared(boolean shared) {
        locationShared = shared;
    }

    /** Stand-in only: the tags this device carries. */
    public static JSONObject getTags() {
        return new JSONObject(tags);
    }

    /** Stand-in only: a push with this data arrives, if the SDK was started. */
    public static void deliverReceived(final JSONObject data) {
        if (initialized && receivedHandler != null) {
            final NotificationReceivedHandler handler = receivedHandler;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.notificationReceived(new OSNotification(new OSNotificationPayload(data)));
                }
            });
        }
    }

    /** Stand-in only: the user opens a push with this data, if the SDK was started. */
    public static void deliverOpened(final JSONObject data) {
        if (initialized && openedHandler != null) {
            final NotificationOpenedHandler handler = openedHandler;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.notificationOpened(new OSNotificationOpenResult(
                            new OSNotification(new OSNotificationPayload(data))));
                }
            });
        }
    }
}
