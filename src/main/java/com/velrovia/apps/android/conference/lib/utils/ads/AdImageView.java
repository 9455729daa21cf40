/*
 * A banner ad image view. Each constructor applies the same layout: the image is centered and
 * unscaled, with padding. A synchronized paused flag lets BannerController tell whether the banner
 * is hidden or showing.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velrovia.apps.android.conference.lib.utils.DeviceUtils;

public class AdImageView extends ImageView {

    /**
     * This starts false, so a new view counts as showing. showAt acts only once the flag is true,
     * and hideCurrent acts only while it is false.
     */
    private boolean paused = false;

    public AdImageView(Context context) {
        super(context);
        configure(this);
    }

    public AdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(this);
    }

    public AdImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure(this);
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    private static void configure(AdImageView view) {
        view.setScaleType(ScaleType.CENTER);
        view.setAdjustViewBounds(true);
        setPadding(view);
    }

    private static void setPadding(ImageView view) {
        // Padding is in raw pixels. It is 15 on each side and widens horizontally to 30 on
        // tablets; in the layout editor the phone value is used.
        int adPadding = 15;
        if (!view.isInEditMode() && DeviceUtils.isTablet(view.getContext())) {
            adPadding = 30;
        }
        view.setPadding(adPadding, 15, adPadding, 15);
    }

}
