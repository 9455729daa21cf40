/*
 * Provides a persistent per-install device identifier and a helper that shows an HTML fragment in
 * a WebView. getDeviceId first reads an id stored by this app. If there is none, it looks for one
 * stored by any installed app in the package list, and only if none is found does it generate a
 * random UUID. The id it ends with is stored under user_identifier. Reading another app's value
 * goes through createPackageContext and the same SharedPreferences lookup used for this app.
 */
package com.velrovia.apps.android.conference.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;

import java.util.UUID;

public class DeviceUtil {
  public static String getDeviceId(Context context) {
    String uuid = readStoredUuid(context);
    // An empty result means nothing is stored, since readStoredUuid uses the empty string as its
    // default.
    if (uuid.isEmpty()) {
      uuid = findUuidFromOtherApps(context);
      if (uuid.isEmpty()) {
        uuid = UUID.randomUUID().toString();
        storeUuid(context, uuid);
      } else {
        // An id taken from another app is copied into this app's own preferences, so later calls
        // find it in the first read.
        storeUuid(context, uuid);
      }
    }
    return uuid;
  }

  private static String findUuidFromOtherApps(Context context) {
    // Packages are tried in array order, and the first one holding a non-empty id wins.
    for (String appPackage : knownAppPackages) {
      if (isPackageInstalled(context, appPackage)) {
        try {
          Context otherContext = context.createPackageContext(appPackage, 0);
          String uuid = readStoredUuid(otherContext);
          if (!uuid.isEmpty()) {
            EventLogger.logDebug("DeviceUtil", appPackage + " had a UUID, using it.");
            return uuid;
          }
        } catch (PackageManager.NameNotFoundException e) {
          // Thrown if the package cannot be opened even though it was just found installed; the
          // loop then moves on to the next package.
          EventLogger.logSevereException("DeviceUtil", e);
        }
      }
    }
    return "";
  }

  private static boolean isPackageInstalled(Context context, String packagename) {
    PackageManager pm = context.getPackageManager();
    PackageInfo info = null;
    try {
      info = pm.getPackageInfo(packagename, 0);
    } catch (PackageManager.NameNotFoundException e) {
      EventLogger.logVerbose("DeviceUtil", packagename + " not installed: " + e.getMessage());
    }

    // getPackageInfo throws NameNotFoundException for a package that is not installed, which
    // leaves info null.
    return info != null;
  }

  private static final String[] knownAppPackages = new String[]{
          "com.velrovia.apps.android.conference.mtc",
          "com.velrovia.apps.android.conference.iot",
          "com.velrovia.apps.android.conference.basta",
          "com.velrovia.apps.android.conference.jsdays",
          "com.velrovia.apps.android.conference.jaxlondon",
          "com.velrovia.apps.android.conference.ipc",
          "com.velrovia.apps.android.conference.ijs",
          "com.velrovia.apps.android.conference.devopscon",
          "com.velrovia.apps.android.conference.bgf",
          "com.velrovia.apps.android.conference.jax",
          "com.velrovia.apps.android.conference.webinale",
  };

  public static String readStoredUuid(Context context) {
    // MODE_WORLD_READABLE throws a SecurityException from Android N on, so MODE_PRIVATE is used
    // there; storeUuid chooses the mode the same way.
    SharedPreferences sharedPreferences = context.getSharedPreferences("", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE));
    return sharedPreferences.getString("user_identifier", "");
  }

  public static void storeUuid(Context context, String uuid) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE));
    // apply() writes asynchronously, so the value is visible in memory at once but may not be on
    // disk yet.
    sharedPreferences.edit().putString("user_identifier", uuid).apply();
  }

  public static void loadHtmlInto(WebView webView, String html) {
    // Both null and the literal string "null" are replaced by empty content, following
    // StringUtil.isPresent.
    String wrappedHtml = wrapInBody(StringUtil.isPresent(html) ? html : "");
    webView.loadDataWithBaseURL(null, wrappedHtml, "text/html", "utf-8", null);
    webView.setFocusable(false);
    // setTextZoom takes a percentage, so tablets get 149 percent and other devices 112 percent.
    int textZoom = DeviceUtils.isTablet(webView.getContext()) ? 149 : 112;
    webView.getSettings().setTextZoom(textZoom);
  }

  private static String wrapInBody(String content) {
    return "<body style='margin:0;padding:0;'>" + content + "</body>";
  }
}
