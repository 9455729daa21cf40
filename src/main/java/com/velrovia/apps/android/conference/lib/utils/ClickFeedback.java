/*
 * Gives Buttons and ImageViews a pressed look by multiplying a light gray color filter onto them
 * while a finger is down, and removes it on release or cancel. Other view types still get the
 * touch listener, but it changes nothing on them.
 */
package com.velrovia.apps.android.conference.lib.utils;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.velrovia.apps.android.conference.mlc.R;

public class ClickFeedback {
  public static void setClickWithFeedback(View view, View.OnClickListener onClicklistener) {
    view.setOnClickListener(onClicklistener);
    applyTouchFeedback(view);
  }

  public static void applyTouchFeedback(View view) {
    Resources resources = view.getContext().getResources();
    // The tint color is read once, when the listener is attached, not on each touch.
    final int color = resources.getColor(R.color.lightgray);
    // Replaces any touch listener already set on the view.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View currentView, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            if (currentView instanceof Button) {
              Button button = (Button) currentView;
              // For a Button the filter goes on its background drawable, so the text stays
              // unchanged; an ImageView is filtered directly.
              button.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            } else if (currentView instanceof ImageView) {
              ImageView image = (ImageView) currentView;
              image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
            break;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            if (currentView instanceof Button) {
              Button button = (Button) currentView;
              button.getBackground().setColorFilter(null);
            } else if (currentView instanceof ImageView) {
              ImageView image = (ImageView) currentView;
              image.setColorFilter(null);
            }
            break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling, including
        // the click listener, still runs.
        return false;
      }
    });
  }
}
