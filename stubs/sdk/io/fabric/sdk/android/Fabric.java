/*
 * Stand-in for the Fabric SDK's starter (no registry serves it): it starts the kits it is given.
 * Nothing leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            kit.start();
        }
    }
}
