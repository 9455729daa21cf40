/*
 * Adapts a fixed list of page views to a ViewPager and can pop up a short toast showing a row of
 * dot views for the current page. The constructor takes its Context from the first page and builds
 * the toast and dot views once. With an empty list, both stay null, so showIndicatorAt and
 * hideIndicator do nothing. Each page view is its own key: instantiateItem adds it to the
 * container and returns it, isViewFromObject compares by identity, and destroyItem removes it
 * again.
 */
package com.velrovia.apps.android.conference.lib.ui.schedule;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velrovia.apps.android.conference.lib.ui.common.widget.DotRowFactory;

import java.util.List;

/**
 * Pager adapter for paged content that can show a 'dot' row page indicator
 * in a toast.
 */
public class DotIndicatorPagerAdapter extends PagerAdapter {

    // Collection of pages to display
    private List<View> pages;

    // Collection of view indicators for pages
    private View[] dotViews;
    // Toast to display dot pages indicator view
    private Toast pageToast;

    /**
     * The list is kept by reference, so later changes to it change getCount and the pages served.
     * It must be non-null, because isEmpty is called on it.
     */
    public DotIndicatorPagerAdapter(List<View> pages) {
        this.pages = pages;
        if (!this.pages.isEmpty()) {
            // Setup page indicators
            Context context = pages.get(0).getContext();
            this.initIndicator(context);
        }
    }

    private void initIndicator(Context context) {
        pageToast = new Toast(context);
        pageToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        pageToast.setDuration(Toast.LENGTH_SHORT);

        // Create dot view collection, or set to nothing
        dotViews = DotRowFactory.createDotRow(context, pages.size());
    }

    /**
     * selectedPosition indexes dotViews directly, so it must lie within dotViews' length. When
     * there are no dot views, the toast is shown with whatever view it already holds.
     */
    public void showIndicatorAt(int selectedPosition) {
        if (pageToast != null) {
            if (dotViews != null && dotViews.length != 0) {
                pageToast.setView(dotViews[selectedPosition]);
            }

            pageToast.show();
        }
    }

    public void hideIndicator() {
        if (pageToast != null) {
            pageToast.cancel();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches only when it is the same object that instantiateItem returned for it.
        return view == ((View) object);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(pages.get(position));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public View getPage(int position) {
        return pages.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getPage(position);
        container.addView(view, 0);
        return view;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the adapter saves no state of its own across a save and restore.
        return null;
    }

}
