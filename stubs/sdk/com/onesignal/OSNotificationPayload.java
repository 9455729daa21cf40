/*
 * Stand-in for the OneSignal SDK's payload (see OneSignal): additionalData is the push's data.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public final JSONObject additionalData;

    public OSNotificationPayload(JSONObject additionalData) {
        this.additionalData = additionalData;
    }
}
