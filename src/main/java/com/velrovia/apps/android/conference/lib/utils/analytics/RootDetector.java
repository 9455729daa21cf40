/*
 * Judges whether the device is rooted from build tags and the presence of known files.
 * isDeviceRooted checks, in order: "test-keys" in the build tags, Superuser.apk under /system/app,
 * an extra check that returns false, and an su binary in eight directories. It stops at the first
 * check that succeeds, and each finding is passed to EventLogger.logDebug.
 */
package com.velrovia.apps.android.conference.lib.utils.analytics;

import android.os.Build;

import java.io.File;

public class RootDetector {
    /**
     * Tag passed to logDebug with each finding.
     */
    private static final String TAG = "e";

    public boolean isDeviceRooted() {
        return hasTestKeysTag()
                || hasSuperuserApk()
                || hasOtherRootSignal()
                || hasSuBinary();
    }

    private boolean hasTestKeysTag() {
        String tags = Build.TAGS;
        // A null tag string counts as no test keys.
        boolean hasTestTag = (tags != null && tags.contains("test-keys"));
        if (hasTestTag) {
            EventLogger.logDebug(TAG, "Contains Build Tag: " + "test-keys");
        }
        return hasTestTag;
    }

    private boolean hasSuperuserApk() {
        try {
            String superUserApkPath = "/system/app/Superuser.apk";
            File suApkFile = new File(superUserApkPath);
            boolean localeExists = suApkFile.exists();
            if (localeExists) {
                EventLogger.logDebug(TAG, "Found file: " + superUserApkPath);
            }
            return localeExists;
        } catch (Exception exception) {
            return false;
        }
    }

    private boolean hasSuBinary() {
        return hasBinaryInPaths("su");
    }

    private static boolean hasBinaryInPaths(String binaryName) {
        // Each location ends with a slash, so joining gives paths like "/system/xbin/su"; the loop
        // stops at the first file that exists.
        String[] possibleLocations = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for (String location : possibleLocations) {
            File file = new File(location + binaryName);
            if (file.exists()) {
                EventLogger.logDebug(TAG, "Found file: " + location + binaryName);
                return true;
            }
        }
        return false;
    }

    private boolean hasOtherRootSignal() {
        // No further checks are performed.
        return false;
    }
}
