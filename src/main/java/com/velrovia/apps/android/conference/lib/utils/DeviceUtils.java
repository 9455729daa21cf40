/*
 * Reads the screen's size class and pixel dimensions from the context's current resources, so the
 * results follow rotation and configuration changes.
 */
package com.velrovia.apps.android.conference.lib.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DeviceUtils {
  /**
   * Large and extra-large screens count as tablets.
   */
  public static boolean isTablet(Context context) {
    // Masking keeps only the size bits. The size constants rise from small to extra large, so ">=
    // LARGE" covers both large and extra large.
    int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public static int getScreenWidth(Context context) {
    // Width in the current orientation, unlike getScreenSize, which returns the longer side
    // whatever the rotation.
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  /**
   * The longer side of the screen in pixels.
   */
  public static int getScreenSize(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return Math.max(metrics.widthPixels, metrics.heightPixels);
  }
}
