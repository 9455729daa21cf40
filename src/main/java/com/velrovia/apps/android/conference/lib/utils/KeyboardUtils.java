/*
 * Hides the soft keyboard using the window token of the activity's focused view, and does nothing
 * when no view has focus.
 */
package com.velrovia.apps.android.conference.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
  public static void hideKeyboard(Activity activity) {
    View focused = activity.getCurrentFocus();
    if (focused != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
  }
}
