/*
 * Stand-in for the push SDK's opened-push result (see aj): d is the push's payload.
 */
package com.onesignal;

public class aa {

    public final ab d;

    public aa(ab payload) {
        this.d = payload;
    }
}
