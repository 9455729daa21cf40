/*
 * Styles the buttons inside a RadioGroup as a joined segmented control. Each child gets a
 * background that is filled with the tint color when checked and only outlined in it when not,
 * plus a text color list. Styling runs after inflation and again whenever setTintColor is called,
 * so children added later are not restyled until one of those happens. Left, middle and right
 * drawables are picked by position, and every child must be a Button whose drawables are
 * GradientDrawables.
 */
package com.velrovia.apps.android.conference.lib.ui.common.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;
import com.velrovia.apps.android.conference.mlc.R;

public class SegmentedGroup extends RadioGroup {

    /**
     * Defaults to opaque white until setTintColor is called; it fills checked backgrounds,
     * outlines unchecked ones and colors the text of unpressed, unchecked buttons.
     */
    private int tintColor = 0xFFFFFFFF;
    private int uncheckedTextColor;
    private int checkedTextColor;
    /**
     * Border width of 2dp in pixels, also used as a negative right margin so that neighbouring
     * buttons overlap by one border.
     */
    private int strokeWidth;
    private Resources resources;

    public SegmentedGroup(Context context) {
        super(context);
        resources = getResources();
        // Unchecked text takes the plist tint color, while checked text is black.
        uncheckedTextColor = ConfAppPlistReader.getTintColor( resources );
        checkedTextColor = resources.getColor(R.color.text_black);
        strokeWidth = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics() );
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();
        uncheckedTextColor = ConfAppPlistReader.getTintColor( resources );
        checkedTextColor = resources.getColor(R.color.text_black);
        strokeWidth = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics() );
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateChildren();
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        updateChildren();
    }

    private void updateChildren() {
        final int childCount = super.getChildCount();

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Pulling each right-hand margin in by strokeWidth makes adjacent borders overlap, so a
        // shared edge is not drawn twice as thick; the last child keeps its own layout params.
        params.setMargins(0, 0, -strokeWidth, 0);

        // With three children, child 0 gets the left shape, child 1 the middle and child 2 the
        // right; a single child gets the default shape, and an empty group is left alone.
        if (childCount > 1) {
            super.getChildAt(0).setLayoutParams(params);

            styleButton(getChildAt(0), R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);
            for (int i = 1; i < childCount-1; i++) {
                styleButton(getChildAt(i), R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle);
                super.getChildAt( i ).setLayoutParams( params );
            }
            styleButton(getChildAt( childCount-1 ), R.drawable.radio_checked_right, R.drawable.radio_unchecked_right);

            return;
        }
        if (childCount == 1) {
            styleButton(getChildAt(0), R.drawable.radio_checked_default, R.drawable.radio_unchecked_default);
        }
    }

    @TargetApi( Build.VERSION_CODES.JELLY_BEAN )
    private void styleButton(View btn, int checkedDrawableId, int uncheckedDrawableId) {
        Button button = (Button) btn;
        button.setTextColor( getTextColorStateList() );

        // mutate gives each button its own drawable state, so recoloring here does not change
        // other users of the same resource.
        Drawable checkedDrawable = resources.getDrawable(checkedDrawableId).mutate();
        Drawable uncheckedDrawable = resources.getDrawable(uncheckedDrawableId).mutate();
        ((GradientDrawable)checkedDrawable).setColor(tintColor);
        ((GradientDrawable)uncheckedDrawable).setStroke(strokeWidth, tintColor);

        StateListDrawable stateListDrawable = createStateDrawable(checkedDrawable, uncheckedDrawable);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(stateListDrawable);
        } else {
            button.setBackground(stateListDrawable);
        }
    }

    private static StateListDrawable createStateDrawable(Drawable checkedDrawable,
            Drawable unCheckedDrawable) {
        // A StateListDrawable uses the first entry whose state set matches, so the checked state
        // alone chooses between the two drawables here.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked},
                unCheckedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, checkedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, unCheckedDrawable);
        return stateListDrawable;
    }

    /**
     * Pressed buttons use checkedTextColor whether checked or not; unpressed checked ones use
     * uncheckedTextColor, and unpressed unchecked ones use tintColor.
     */
    private ColorStateList getTextColorStateList() {
        return new ColorStateList(
            new int[][]{
                new int[]{android.R.attr.state_pressed, android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed, -android.R.attr.state_checked},
                new int[]{-android.R.attr.state_pressed, android.R.attr.state_checked},
                new int[]{-android.R.attr.state_pressed, -android.R.attr.state_checked}
    },
            new int[]{checkedTextColor, checkedTextColor, uncheckedTextColor, tintColor}
        );
    }
}
