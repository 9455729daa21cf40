/*
 * Stand-in for the OneSignal SDK's notification (see OneSignal): payload is the push's payload.
 */
package com.onesignal;

public class OSNotification {

    public final OSNotificationPayload payload;

    public OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
