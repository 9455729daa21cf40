/*
 * Shows one full-screen ad image, launched by BannerController's click listener, with a skip
 * button that acts like Back. The image resource and an optional link come from intent extras. The
 * image is decoded against the screen width, and tapping it opens the link when one was given.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.DeviceUtils;
import com.velrovia.apps.android.conference.lib.utils.image.BitmapUtils;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.mlc.R;

public class FullScreenAdActivity extends Activity {

    private static final String LOG_TAG = "FullScreenAdActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_ad);
        setupSkipButton();
        loadFullScreenAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Entry and exit are logged with the launching intent on each start and stop.
        AnalyticsTracker.logActivityEntered(LOG_TAG, getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.logActivityStopped(LOG_TAG, getIntent());
    }

    private void loadFullScreenAd() {
        // A missing extra yields 0. The URL extra may be null or empty, and then the image gets no
        // click handler.
        final int imageResId = getIntent().getIntExtra("ad_fullscreen_image_res_id", 0);
        final String adUrl = getIntent().getStringExtra("ad_fullscreen_url");
        ImageView image = (ImageView) findViewById(R.id.fullscreen_ad_imageview);
        if (adUrl != null && !adUrl.isEmpty()) ClickFeedback.setClickWithFeedback(image, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                startActivity(intent);
                AnalyticsTracker.trackAdSelectedUrl(LOG_TAG, adUrl);
            }
        });

        try {
            int screenWidth = DeviceUtils.getScreenWidth(this);
            // Decoding is the step expected to run out of memory, so only it and setting the
            // bitmap sit in the try block.
            Bitmap bitmap = BitmapUtils.decodeResource(getResources(), imageResId, screenWidth);
            image.setImageBitmap(bitmap);
        } catch (OutOfMemoryError err) {
            // Image too large to decode: fall back to opening the ad's link directly, if it has one
            EventLogger.logDebug(LOG_TAG, "Couldn't decode fullscreen ad, launching browser with url " + adUrl);
            // Without a link there is no fallback, and the activity stays open with no bitmap set.
            if (adUrl != null && !adUrl.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                startActivity(intent);
            }
            EventLogger.logOutOfMemory(LOG_TAG, err, Thread.currentThread().getStackTrace()[2]);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setupSkipButton() {
        // Back finishes the activity by default, returning to the screen that launched it.
        View skipButton = findViewById(R.id.fullscreen_ad_skip_button);
        ClickFeedback.setClickWithFeedback(skipButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

}
