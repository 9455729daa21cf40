/*
 * Puts images into ImageViews from URLs or drawable resources, backed by an in-memory LRU cache,
 * ImageCache files on disk and the network, in that lookup order. showImage tags the view with the
 * URL, then loadAsync either uses a memory-cached bitmap at once or shows the placeholder and
 * starts a DownloadThread; that thread runs fetchBitmap off the calling thread and posts the
 * result to an ImageHandler, which writes it to disk and sets it only if the view's tag still
 * equals the URL. Tag checks keep a reused view from showing an image requested for an earlier
 * URL. Resource bitmaps share the memory cache under their resource id as a string.
 */
package com.velrovia.apps.android.conference.lib.utils.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.LruCache;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.model.ScheduleEntry;
import com.velrovia.apps.android.conference.lib.sync.InternetHelper;
import com.velrovia.apps.android.conference.lib.utils.DeviceUtils;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.mlc.R;

public final class DrawableManager {

    /**
     * Created on the first getInstance call and returned by every later one; the memory cache
     * lives as long as this instance.
     */
    private static DrawableManager instance;


    /**
     * Tag given to views with no valid URL, so a download still pending for an earlier URL no
     * longer matches and is not shown.
     */
    private String defaultTag = "no_tag";

    private final LruCache<String, Bitmap> memoryCache = createMemoryCache();

    private static LruCache<String, Bitmap> createMemoryCache() {
        // Limits are in kilobytes: a 256 MB heap gives 262144 K and a cache of 32768 K.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        log("Total RAM: " + maxMemory + "K");
        log("Creating a cached map of size: " + cacheSize);

        return new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return sizeOfEntry(key, bitmap);
            }

            protected int sizeOfEntry(String key, Bitmap bitmap) {
                // Kilobytes, matching the unit of the cache limit; a bitmap under 1 KB counts as
                // 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private DrawableManager() {
    }

    public static DrawableManager getInstance() {
        if (instance == null) {
            instance = new DrawableManager();
        }
        return instance;
    }

    public void displaySpeakerImage(String imageUrl, ImageView imageView) {
        showImage(imageUrl, R.drawable.speaker_dummy, imageView, true);
    }

    public void displayImage(String imageUrl, ImageView imageView) {
        showImage(imageUrl, 0, imageView, false);
    }
    
    public void displayImageWithoutPlaceholder(String imageUrl, ImageView imageView) {
        showImage(imageUrl, 0, imageView, false);
    }

    private void showImage(String imageUrl, int placeholderResourceId, ImageView imageView,
                           boolean scale) {
        // The placeholder is loaded whenever one is given, because it is either shown directly
        // below or reused by loadAsync.
        Bitmap bitmap = null;
        if (placeholderResourceId > 0) {
            bitmap = loadResourceBitmap(imageView.getResources(), placeholderResourceId, scale);
        }

        // The tag must be set before loadAsync, since both the memory-hit path and the later
        // handler compare against it.
        if (imageUrl != null && isValidUrl(imageUrl)) {
            imageView.setTag(imageUrl);
            loadAsync(imageUrl, imageView, placeholderResourceId, scale);
        } else {
            imageView.setTag(defaultTag);
            // Sets the placeholder, or null when none was requested, which clears any earlier
            // image from the view.
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Runs synchronously on the calling thread and may reach the network through fetchBitmap. A
     * bitmap that was fetched but has no disk copy yet is also written to disk; the result is null
     * for an invalid URL or when every source fails.
     */
    public Bitmap getCachedBitmap(Context context, String imageUrl, boolean scale) {
        Bitmap bitmap = null;
        if (imageUrl != null && isValidUrl(imageUrl)) {
            bitmap = fetchBitmap(context, imageUrl, scale);
            Bitmap storedBmp = ImageCache.loadBitmap(context, imageUrl, scale);

            if (bitmap != null && storedBmp == null) {
                ImageCache.saveBitmap(context, imageUrl, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * A break entry shows the break icon, an entry whose detail is a valid URL loads that URL with
     * the session icon as placeholder, and any other entry shows the session icon. With no entry,
     * a non-null trackId gets a gray square plus an info log, and otherwise the session icon is
     * shown. Each direct branch sets a tag so a pending download cannot overwrite it.
     */
    public void displaySessionIcon(ImageView imageView, ScheduleEntry entry, String trackId) {
        Resources resources = imageView.getContext().getResources();
        int defaultResourceId = R.drawable.session_icon;
        int breakResourceId = R.drawable.break_icon;

        if (entry != null) {
            if (entry.isBreak()) {
                imageView.setTag(String.valueOf(breakResourceId));
                imageView.setImageBitmap(getResourceBitmap(resources, breakResourceId, false));
            } else if (URLUtil.isValidUrl(entry.getDetail())) {
                showImage(entry.getDetail(), defaultResourceId, imageView, false);
            } else {
                imageView.setTag(String.valueOf(defaultResourceId));
                imageView.setImageBitmap(getResourceBitmap(resources, defaultResourceId, false));
            }

        } else if (trackId != null) {
            // If session type is not valid return gray image
            int colorId = R.color.gray;
            imageView.setTag(String.valueOf(colorId));
            imageView.setImageBitmap(BitmapUtils.createColorBitmap(resources.getColor(colorId)));

            EventLogger.logInfo("SessionType", "SessionTypeId: " + trackId +
                    " not registered as valid Id!!");
        } else {
            imageView.setTag(String.valueOf(defaultResourceId));
            imageView.setImageBitmap(getResourceBitmap(resources, defaultResourceId, false));
        }
    }

    private Bitmap getResourceBitmap(Resources resources, int resourceId, boolean scale) {
        return loadResourceBitmap(resources, resourceId, scale);
    }


    /**
     * Wraps URLUtil.isValidUrl so that rejected URLs are written to the debug log.
     */
    private static boolean isValidUrl(String url) {
        if (URLUtil.isValidUrl(url)) {
            return true;
        } else {
            log("Invalid URL: " + url);
            return false;
        }
    }

    /**
     * The placeholder is set again here so the view does not keep its previous bitmap while the
     * download runs.
     */
    private void loadAsync(String url, ImageView imageView, int placeholderResourceId,
                           boolean scale) {
        if (isCached(url)) {
            setBitmapIfTagMatches(url, imageView, getCached(url));
            imageView.setVisibility(View.VISIBLE);
        } else {
            if (placeholderResourceId > 0) {
                imageView.setImageBitmap(loadResourceBitmap(imageView.getResources(),
                        placeholderResourceId, scale));
            }
            // The Handler binds to the Looper of the thread calling loadAsync, so the result is
            // delivered on that thread rather than on the download thread.
            ImageHandler handler = new ImageHandler(url, imageView);
            new DownloadThread(imageView.getContext(), url, scale, handler).start();
        }
    }

    /**
     * Non-static so run can call the enclosing instance's fetchBitmap and fill the shared memory
     * cache.
     */
    private class DownloadThread extends Thread {
        private final Context context;
        private final String url;
        private final boolean scale;
        private final Handler handler;

        public DownloadThread(Context context, String url, boolean scale, Handler handler) {
            this.context = context;
            this.url = url;
            this.scale = scale;
            this.handler = handler;
        }

        @Override
        public void run() {
            Bitmap bmp = fetchBitmap(context, url, scale);
            // The bitmap, which may be null, travels in the message's obj field under what code 1.
            Message message = handler.obtainMessage(1, bmp);
            handler.sendMessage(message);
        }

    }

    private static class ImageHandler extends Handler {
        private final String url;
        private final ImageView imageView;

        public ImageHandler(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public void handleMessage(Message message) {
            Bitmap bitmap = (Bitmap) message.obj;
            // saveBitmap returns at once for a null bitmap, and setBitmapIfTagMatches then leaves
            // the view unchanged.
            ImageCache.saveBitmap(imageView.getContext(), this.url, bitmap);
            setBitmapIfTagMatches(this.url, imageView, bitmap);
        }
    }

    /**
     * Memory is checked first, then the disk file, then the network; bitmaps found on disk or
     * downloaded are put in the memory cache so the next call returns from memory. Returns null
     * when all three fail.
     */
    protected Bitmap fetchBitmap(Context context, String imageUrl, boolean scale) {
        if (isCached(imageUrl)) {
            return getCached(imageUrl);
        } else {
            Bitmap bitmap = ImageCache.loadBitmap(context, imageUrl, scale);

            if (bitmap != null) {
                putInCache(imageUrl, bitmap);
            } else {
                byte[] bytes = InternetHelper.fetchImage(context, imageUrl);
                bitmap = decodeBytes(bytes, scale);
                if (bitmap != null) {
                    putInCache(imageUrl, bitmap);
                }
            }
            return bitmap;
        }
    }

    /**
     * Treats the bytes as URL-safe Base64 text unless they start with the PNG signature byte or
     * cannot be decoded as Base64, in both of which cases the raw bytes are decoded directly. An
     * OutOfMemoryError during decoding is logged and gives null.
     */
    private static Bitmap decodeImageBytes(byte[] imageBytes, boolean scale) {
        Bitmap bmp = null;
        try {
            byte[] decoded;
            try {
                decoded = Base64.decode(imageBytes, Base64.URL_SAFE);

                // PNG signature starts with 0x89: such bytes are an image already.
                if (imageBytes[0] == (byte) 0x89) {
                    decoded = imageBytes;
                }
            } catch (IllegalArgumentException e) {
                decoded = imageBytes;

                EventLogger.logDebug(TAG, "Decoding failed: " + e.getMessage() + ". Trying without decoding.");
            }

            // With scale on, the bitmap is decoded as RGB_565 through BitmapUtils; otherwise
            // BitmapFactory's default options apply.
            if (scale) {
                bmp = BitmapUtils.decodeByteArray(decoded);
            } else {
                bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            }
        } catch (OutOfMemoryError err) {
            EventLogger.logOutOfMemory(TAG, err, Thread.currentThread().getStackTrace()[2]);
        }
        return bmp;
    }

    /**
     * Scaled and unscaled versions share one cache key, so whichever is loaded first for a
     * resource is what later calls get back. The scaled path passes DeviceUtils.getScreenSize as
     * the width limit for downsampling. An OutOfMemoryError is logged and gives null.
     */
    protected Bitmap loadResourceBitmap(Resources resources, int resourceId, boolean scale) {
        String cacheKey = String.valueOf(resourceId);
        Bitmap bmp = null;
        if (isCached(cacheKey)) {
            bmp = getCached(cacheKey);
        } else {
            try {
                if (scale) {
                    bmp = BitmapUtils.decodeResource(resources, resourceId,
                            DeviceUtils.getScreenSize(MyApp.getInstance().getApplicationContext()));
                } else {
                    bmp = BitmapFactory.decodeResource(resources, resourceId);
                }
                if (bmp != null) {
                    putInCache(cacheKey, bmp);
                }
            } catch (OutOfMemoryError err) {
                EventLogger.logOutOfMemory(TAG, err, Thread.currentThread().getStackTrace()[2]);
            }
        }
        return bmp;
    }

    /**
     * The tag is cast to String, so views handled here must carry String tags; the image and
     * visibility change only when the tag equals the given one and the bitmap is non-null.
     */
    protected static void setBitmapIfTagMatches(String tag, ImageView imageView,
                                                Bitmap bitmap) {


        if (((String) imageView.getTag()).equals(tag)) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void putInCache(String key, Bitmap bitmap) {
        // The lock makes the check and the put one step across the download threads; the first
        // bitmap stored for a key is kept, and later ones are ignored.
        synchronized (memoryCache) {
            if (!isCached(key) && bitmap != null) {
                memoryCache.put(key, bitmap);
                log("added to cache map: " + key);
                log("mMemoryCache size: " + memoryCache.size());
                log("   Cache max size: " + memoryCache.maxSize());
            }
        }
    }

    private boolean isCached(String key) {
        return getCached(key) != null;
    }

    private Bitmap getCached(String key) {
        return memoryCache.get(key);
    }

    public void clearCache() {
        synchronized (memoryCache) {
            memoryCache.evictAll();
        }
    }

    protected Bitmap decodeBytes(byte[] imageBytes, boolean scale) {
        Bitmap bmp = null;
        // A null array, as when the fetch from the network fails, gives a null bitmap without
        // decoding.
        if(imageBytes != null) {
            bmp = decodeImageBytes(imageBytes, scale);
        }
        return bmp;
    }

    private static final String TAG = "DrawableManager";

    private static void log(String msg) {
        EventLogger.logDebug(TAG, msg);
    }
}
