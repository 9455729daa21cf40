/*
 * Stand-in for the push SDK's received notification (see aj): a is the notification.
 */
package com.onesignal;

public class ac {

    public final ad a;

    public ac(ad notification) {
        this.a = notification;
    }
}
