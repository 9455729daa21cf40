/*
 * Stand-in for the push SDK's payload (see aj): a() is the push's additional data.
 */
package com.onesignal;

import org.json.JSONObject;

public class ab {

    private final JSONObject data;

    public ab(JSONObject data) {
        this.data = data;
    }

    public JSONObject a() {
        return data;
    }
}
