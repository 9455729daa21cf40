/*
 * Stores bitmaps as PNG files in the app's cache directory and reads them back, naming each file
 * from the last path segment of its URL plus the URL's query. saveBitmap first deletes files for
 * the same image name that carry a different query, then writes the file only if it is not already
 * there. loadBitmap searches the cache directory for the derived name and decodes the file, as
 * RGB_565 through BitmapUtils when scale is set. All members are static.
 */
package com.velrovia.apps.android.conference.lib.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class ImageCache {

    private static final String TAG = "c";

    private ImageCache() {
    }

    public static void saveBitmap(Context context, String url, Bitmap bitmap) {
        if (bitmap == null) return;
        File cacheDir = getCacheDirectory(context);

        // Stale copies are removed before the existence check, so an image whose query changed is
        // written under its new name.
        deleteStaleFiles(cacheDir, url);

        File file = getCacheFile(cacheDir, url);
        if (!file.exists()) {
            writeBitmap(bitmap, file);
        }
    }

    /**
     * Matching is by substring: for a new URL ending in logo.png?v=4, a file named logo.png_v=3
     * contains logo.png but not v=4 and is deleted. Nothing is deleted when the new URL has no
     * query or the directory cannot be listed.
     */
    private static void deleteStaleFiles(File directory, String url) {
        URI uri = URI.create(url);

        if (uri == null) return;

        String path = uri.getPath();

        if (path == null) return;

        // Strip path from last slash, with this the url "http://0.0.0.0/images/text.png" becomes "text.png"
        if (path.contains("/")) {
            path = path.substring(path.lastIndexOf("/") + 1);
        }

        String newQuery = uri.getQuery();
        File[] files = directory.listFiles();
        if (files == null || newQuery == null) return;
        for (File file : files) {
            if (file == null || file.isDirectory()) continue;
            if (file.getName().contains(path) && !file.getName().contains(newQuery)) {
                file.delete();
            }
        }
    }

    private static File getCacheFile(File directory, String url) {
        String fileName = getFileName(url);
        return new File(directory, fileName);
    }

    private static String getFileName(String url) {
        URI uri = URI.create(url);
        String fileName = uri.getPath() + "_" + uri.getQuery();
        File file = new File(fileName);

        return file.getName();
    }

    private static File getCacheDirectory(Context context) {
        String cacheDirName = context.getCacheDir().getPath();
        File cacheDir = new File(cacheDirName);

        // The directory comes from Context.getCacheDir and is created here only if it is absent.
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        return cacheDir;
    }

    private static void writeBitmap(Bitmap bmp, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            EventLogger.logSevereException(TAG, e);
        } catch (IOException e) {
            EventLogger.logSevereException(TAG, e);
        }
    }

    private static class FileFinder {
        private static List<File> foundFiles = new ArrayList<File>();

        /**
         * Returns the first file directly inside the directory whose name equals filename exactly,
         * or null.
         */
        static File findFile(File directory, String filename) {
            File[] files = directory.listFiles();
            if (null != files) {
                for (File file : files) {
                    //if file is a directory perform search
                    if (file.isDirectory())
                        findFile(file, filename); // recursive call
                    else if (file.getName().equals(filename)) {
                        return file;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns null when no cached file matches the name derived from the URL. The scaled path
     * calls BitmapUtils.decodeFile, which does not catch OutOfMemoryError, while the unscaled path
     * catches it and gives null.
     */
    public static Bitmap loadBitmap(Context context, String url, boolean scale) {
        File cacheDir = context.getCacheDir();
        File cacheFile = null;

        cacheFile = FileFinder.findFile(new File(cacheDir.getPath()), getFileName(url));

        if (cacheFile != null) {
            final Bitmap bitmap;
            if (scale) {
                bitmap = BitmapUtils.decodeFile(cacheFile.getPath());
            } else {
                bitmap = decodeFile(cacheFile.getPath());
            }
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Decodes with BitmapFactory defaults; an OutOfMemoryError is logged and null is returned.
     */
    private static Bitmap decodeFile(final String markerFile) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(markerFile);
        } catch (OutOfMemoryError err) {
            EventLogger.logOutOfMemory(TAG, err, Thread.currentThread().getStackTrace()[2]);
        }
        return bitmap;
    }

}
