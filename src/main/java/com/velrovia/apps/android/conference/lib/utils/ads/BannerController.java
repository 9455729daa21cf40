/*
 * Rotates a list of banner ads through one AdImageView. The constructor turns BannerItems into
 * BannerSlots, dropping any item whose drawable is missing or whose conference date is not today,
 * then displays the first slot. Each slot's animation set fades in, holds, then fades out. Its end
 * listener picks the next slot and calls displayAt again, which keeps the rotation going. showAt
 * and hideCurrent let a caller pause one controller and resume another at the same index, gated by
 * the view's paused flag.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.DatabaseManager;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.TimeUtil;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.LogReporter;

import java.util.ArrayList;
import java.util.List;

public class BannerController {

    private static final String LOG_TAG = "BannerUtil";
    private BannerSlot[] slots;
    private AdImageView imageView;

    /**
     * Index into slots of the banner on screen. The animation listener advances it and wraps it
     * around.
     */
    private int currentIndex = 0;
    // -1 repeats the banner rotation indefinitely, 0 shows a single banner once
    private int repeatCount = -1;

    private ConferenceDao imageHelper;

    public BannerController(AdImageView imageView, List<BannerItem> bannerItems, Context context, String packageName) {
        this.imageView = imageView;
        slots = buildSlots(bannerItems, context, packageName);
        initSlots(this.imageView.getContext(), slots);
        // With no banners the view is hidden and no animation is started.
        if (slots.length == 0) this.imageView.setVisibility(View.GONE);
        else {
        if (slots.length == 1) repeatCount = 0;
        displayAt(getCurrentIndex());
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void showCurrent() {
        showAt(getCurrentIndex());
    }

    /**
     * Resumes a paused view at the given index, which must lie within slots. If the view is not
     * paused, the call does nothing. Unlike displayAt, it records no impression.
     */
    public void showAt(int index) {
        if (imageView.isPaused()) {
            imageView.setPaused(false);
            setCurrentIndex(index);
            BannerSlot slot = getSlot(getCurrentIndex());
            imageView.setImageResource(slot.imageResId);
            imageView.setOnClickListener(slot.clickListener);
            if (slot.styled) ClickFeedback.applyTouchFeedback(imageView);
            else imageView.setOnTouchListener(noOpTouchListener());
            final AnimationSet animationSet = createAnimationSet(getCurrentIndex());
            imageView.startAnimation(animationSet);
        }
    }

    /**
     * Pauses the banner and fades it out if it is showing. Either way it returns the current
     * index, so a caller can resume another controller at the same banner.
     */
    public int hideCurrent() {
        if (!imageView.isPaused()) {
            imageView.setPaused(true);
            imageView.setAnimation(BannerAnimations.createFadeOut());
            imageView.setOnClickListener(null);
            imageView.setClickable(false);
        }
        return getCurrentIndex();
    }

    /**
     * Binds the slot's image, click and touch handling, and queues its animation set. The set's
     * end listener calls back here with the next index.
     */
    protected void displayAt(final int index) {
        BannerSlot slot = getSlot(index);

        imageView.setImageResource(slot.imageResId);
        imageView.setOnClickListener(slot.clickListener);
        imageView.setAnimation(createAnimationSet(index));
        if (slot.styled) ClickFeedback.applyTouchFeedback(imageView);
        else imageView.setOnTouchListener(noOpTouchListener());
        // Each automatic advance passes through here, so each one is counted as an impression.
        AnalyticsTracker.trackBannerImpression(LOG_TAG, index);
    }

    /**
     * Returns false so touches are not consumed and the click still fires. It also replaces any
     * feedback listener left from an earlier styled slot.
     */
    private View.OnTouchListener noOpTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        };
    }

    /**
     * The fade-in runs from 0 to 500 ms. When rotating, a fade-out runs from 5000 to 5500 ms, so
     * each banner stays about five and a half seconds. The false argument lets each fade keep its
     * own interpolator.
     */
    private AnimationSet createAnimationSet(int index) {
        AnimationSet animationSet = new AnimationSet(false);
        Animation fadeIn = BannerAnimations.createFadeIn();
        animationSet.addAnimation(fadeIn);
        // A lone banner (repeatCount 0) gets no fade-out, so it fills at alpha 0.95 and stays.
        if (repeatCount != 0) {
            Animation fadeOut = BannerAnimations.createDelayedFadeOut();
            animationSet.addAnimation(fadeOut);
        }
        animationSet.setRepeatCount(repeatCount);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(createAnimationListener(this, index));
        return animationSet;
    }

    // Advances to the next banner (wrapping around) when the current one has faded out
    private static Animation.AnimationListener createAnimationListener(final BannerController controller, final int index) {
        return new Animation.AnimationListener() {
            @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (controller.repeatCount != 0) {
                        if (controller.slots.length - 1 > index) {
                            controller.setCurrentIndex(index + 1);
                        } else {
                            controller.setCurrentIndex(0);
                        }
                        controller.displayAt(controller.getCurrentIndex());
                    }
                    }
                @Override
                public void onAnimationRepeat(Animation animation) {
                        }

            };
    }


    /**
     * Creates the DAO once per controller and reuses it for every item in buildSlots.
     */
    private ConferenceDao getImageHelper(Context context) {
        if (imageHelper == null) imageHelper = new ConferenceDao(context);
        return imageHelper;
    }

    /**
     * The order of checks matters. A missing drawable is reported as an error even for an expired
     * item, while an expired item with a valid image is only logged.
     */
    private BannerSlot[] buildSlots(List<BannerItem> imageItems, Context context, String packageName) {

        ArrayList<BannerSlot> slotList = new ArrayList<>();

        for (BannerItem imageItem : imageItems) {
            // getIdentifier returns 0 when no drawable of that name exists in the package, so 0
            // marks a missing image.
            int imageResId = getDrawableId(imageItem.imageName, context.getResources(), packageName);
            int fullImageResId = getDrawableId(imageItem.fullImageName, context.getResources(), packageName);
            boolean isInvalidImage = imageResId == 0;
            Conference conf = DatabaseManager.getInstance().getConference(getImageHelper(context), context.getResources());

            // Only items flagged for a check are limited to the conference day. If no conference
            // is stored, the item is kept.
            boolean isExpired = imageItem.requiresImageCheck && conf != null && !TimeUtil.isToday(conf.getDate());

            if (isInvalidImage) {
                String message = "Invalid banner for link: " + imageItem.linkUrl + ", image " + imageResId + ", full image " + fullImageResId;
                LogReporter.logReportError(LOG_TAG, new LogReporter.ReportException(message));
            }
            else if (isExpired) {
                Log.i(LOG_TAG, "Not showing banner + " + imageItem.linkUrl);
            }
            else {
                View.OnClickListener listener = createClickListener(imageItem.linkUrl, fullImageResId);
                // Styled means a tap does something, either opening a link or showing a full
                // image, so the slot gets touch feedback.
                BannerSlot slot = new BannerSlot(imageResId, listener, !imageItem.linkUrl.isEmpty() || fullImageResId != 0);
                slotList.add(slot);
            }
        }

        return toSlotArray(slotList);
    }

    private static BannerSlot[] toSlotArray(ArrayList<BannerSlot> list) {
        BannerSlot[] slotsArray = new BannerSlot[list.size()];
        list.toArray(slotsArray);
        return slotsArray;
    }

    // Opens the link directly, or the full-screen ad when a full image exists
    private static View.OnClickListener createClickListener(final String linkUrl, final int fullImageResId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With neither a full image nor a link, a tap does nothing.
                if (fullImageResId == 0) {
                    if (!linkUrl.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                        view.getContext().startActivity(intent);
                        AnalyticsTracker.trackBannerUrlOpened(LOG_TAG, linkUrl);
                    }
                }
                else {
                    Intent intent = new Intent(view.getContext(), FullScreenAdActivity.class);
                    // These extra keys must match the ones FullScreenAdActivity reads.
                    intent.putExtra("ad_fullscreen_image_res_id", fullImageResId);
                    intent.putExtra("ad_fullscreen_url", linkUrl);
                    // The view's context is cast to Activity right after starting, so this branch
                    // needs a view hosted in an Activity.
                    view.getContext().startActivity(intent);
                    ((Activity) view.getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    AnalyticsTracker.trackBannerAdOpened(LOG_TAG, linkUrl);
                }
            }
        };
    }

    private static int getDrawableId(String bannerAssetName, Resources resources, String packageName) {
        return resources.getIdentifier(bannerAssetName, "drawable", packageName);
    }

    /**
     * Expects an index within slots. On an empty array or a null entry, it reports an error and
     * returns a placeholder with image 0 and no click listener, so callers need no null check.
     */
    private BannerSlot getSlot(int index) {
        if (slots.length == 0 || slots[index] == null) {
            String message = "No banner at " + index + " of " + slots.length;
            LogReporter.logReportError(LOG_TAG, new LogReporter.ReportException(message));
            return new BannerSlot(0, null, false);
        }
        return slots[index];
    }

    private static void initSlots(Context context, BannerSlot[] bannerSlots) {
    }

    /**
     * Ad data for one banner. The constructor takes the image name before the link, which differs
     * from the field order.
     */
    public static class BannerItem {
        String linkUrl;
        String imageName;
        String fullImageName;
        boolean requiresImageCheck;

        public BannerItem(String imageName, String linkUrl, String fullImageName, boolean requiresImageCheck) {
            this.imageName = imageName;
            this.linkUrl = linkUrl;
            this.fullImageName = fullImageName;
            this.requiresImageCheck = requiresImageCheck;
        }
    }

    private class BannerSlot {

        protected int imageResId;
        /**
         * Whether the slot gets the shared touch feedback instead of the no-op touch listener.
         */
        protected boolean styled;
        protected View.OnClickListener clickListener;


        public BannerSlot(int imageResId, View.OnClickListener clickListener, boolean styled) {
            this.imageResId = imageResId;
            this.styled = styled;
            this.clickListener = clickListener;
        }
    }

}
