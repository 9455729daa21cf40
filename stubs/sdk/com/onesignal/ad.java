/*
 * Stand-in for the push SDK's notification (see aj): d is its payload.
 */
package com.onesignal;

public class ad {

    public final ab d;

    public ad(ab payload) {
        this.d = payload;
    }
}
