/*
 * Stand-in for the OneSignal SDK's opened-push result (see OneSignal): notification is the push
 * the user opened.
 */
package com.onesignal;

public class OSNotificationOpenResult {

    public final OSNotification notification;

    public OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
