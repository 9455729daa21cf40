/*
 * Creates the banner animations: fades between alpha 0 and 0.95 that last 500 ms, and a 500 ms
 * spin about the view's center. The fades use one shared interpolator, created on first use.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class BannerAnimations {

    private static AccelerateDecelerateInterpolator interpolator;

    /**
     * This is the delayed fade-out with its 5000 ms offset set to zero, so it starts at once.
     */
    public static Animation createFadeOut() {
        Animation fadeOut = createDelayedFadeOut();
        fadeOut.setStartOffset(0);
        return fadeOut;
    }

    public static Animation createDelayedFadeOut() {
        AlphaAnimation fadeOut = new AlphaAnimation(0.95f, 0f);
        fadeOut.setInterpolator(getInterpolator());
        fadeOut.setDuration(500);
        fadeOut.setStartOffset(5000);
        // Keeps the view at alpha 0 after the fade ends instead of restoring its earlier opacity.
        fadeOut.setFillAfter(true);
        return fadeOut;
    }

    public static Animation createFadeIn() {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 0.95f);
        fadeIn.setInterpolator(getInterpolator());
        fadeIn.setDuration(500);
        fadeIn.setFillAfter(true);
        return fadeIn;
    }

    public static RotateAnimation createRotation(int repeatCount) {
        RotateAnimation rotate = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The argument counts total turns, so one is subtracted: 3 gives a repeat count of 2,
        // which is three spins. Zero or less spins once.
        rotate.setRepeatCount((repeatCount > 0) ? repeatCount - 1 : 0);
        rotate.setDuration(500);
        return rotate;
    }

    protected static AccelerateDecelerateInterpolator getInterpolator() {
        if (interpolator == null) interpolator = new AccelerateDecelerateInterpolator();
        return interpolator;
    }

}
