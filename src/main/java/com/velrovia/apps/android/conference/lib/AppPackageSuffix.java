package com.velrovia.apps.android.conference.lib;

/**
 * This short class contains part of the Package name of the app
 * and just to be able to know in run time.
 */
public class AppPackageSuffix {

    private static String  shortPackageName;

    /** Every single Conference app has a unique package name,
     * this method returns only the last part after the last dot.
     * The result is computed once and cached.
     * @param app Instance of the current application
     * @return Part of the Package Name of the app
     */
    public static String getShortPackageName(MyApp app) {

        // The first call fixes the value. Later calls ignore app. For "a.b.c" the result is "c",
        // and a name without dots is returned whole.
        if (shortPackageName == null) {
            // Divide the package name based on dots
            String[] parts = app.getPackageName().split("\\.");
            shortPackageName = parts[parts.length - 1];
        }

        return shortPackageName;
    }


}
