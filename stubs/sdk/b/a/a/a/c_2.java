/*
 * Stand-in for the crash reporting SDK's starter (no registry serves it): it starts the kits it
 * is given. Nothing leaves the device.
 */
package b.a.a.a;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class c_2 {

    public static void a(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            kit.start();
        }
    }
}
