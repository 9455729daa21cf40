/*
 * Builds a list scroll listener that moves a rotating banner between two ad views when the user
 * flings. A controller on the scrolling view starts at once. A second controller, on the fixed
 * view, is made on the first fling. Each fling hides the banner on one view and resumes the other
 * view at the same index, with the scroll direction deciding which is which.
 */
package com.velrovia.apps.android.conference.lib.utils.ads;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;

import java.util.List;

public class BannerScrollListener  {

    private enum ScrollDirection {UP, DOWN, NONE}

    // On a fling, hands the current banner over between the fixed and the scrolling ad view
    private static AbsListView.OnScrollListener createListener(final AdImageView adView, final List<BannerController.BannerItem> bannerItems, final Context context, final String packageName, final BannerController animator) {
        return  new AbsListView.OnScrollListener() {

            // Controller for the fixed view, created on the first fling. Building it also displays
            // its first banner.
            private BannerController scrollController;

            // The first-visible position seen at the last state change. A higher position now
            // means DOWN and a lower one means UP; an equal one keeps the previous direction.
            private int lastFirstVisible;
            private ScrollDirection direction = ScrollDirection.NONE;
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    final int first = view.getFirstVisiblePosition();
                    if (first > lastFirstVisible) direction = ScrollDirection.DOWN;
                    else if (first < lastFirstVisible) direction = ScrollDirection.UP;
                    lastFirstVisible = first;

                    switch (scrollState)
                    {
                        case SCROLL_STATE_IDLE:
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL:
                            break;
                        case SCROLL_STATE_FLING:
                            // Flinging up hides the fixed view's banner and shows the same index
                            // on the scrolling view. Flinging down does the reverse.
                            if (direction == ScrollDirection.UP) {
                                if (scrollController == null) scrollController = new BannerController(adView, bannerItems, context, packageName);
                                final int topIndex = scrollController.hideCurrent();
                                animator.showAt(topIndex);
                            }
                            else if (direction == ScrollDirection.DOWN){
                                if (scrollController == null) scrollController = new BannerController(adView, bannerItems, context, packageName);
                                final int topIndex = animator.hideCurrent();
                                scrollController.showAt(topIndex);
                            }

                            break;

                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                }

            };
    }

    public static AbsListView.OnScrollListener createScrollListener(AdImageView fixedAdView, AdImageView scrollingAdImageView, Context context, String packageName) {

        List<BannerController.BannerItem> bannerItems = ConfAppPlistReader.getAdvertisements(context.getResources());
        AbsListView.OnScrollListener listener = null;

        // Needs at least two ads. With one or none, both views are hidden and null is returned, so
        // callers must handle a missing listener.
        if (bannerItems.size() > 1) {
            BannerController scrollingAnimator = new BannerController(scrollingAdImageView, bannerItems, context, packageName);
            listener = createListener(fixedAdView, bannerItems, context, packageName, scrollingAnimator);
        } else {
            fixedAdView.setVisibility(View.GONE);
            scrollingAdImageView.setVisibility(View.GONE);
        }

        return listener;
    }

}
