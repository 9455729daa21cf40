/*
 * Shows a pushed message in a dialog titled with the app label and finishes the activity whether
 * the user taps OK or cancels, so the dialog-only screen doesn't stay behind. Start and stop are
 * reported to AnalyticsTracker under the fixed name "AlertActivity".
 */
package com.velrovia.apps.android.conference.lib.ui.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.mlc.R;

/**
 * Shows the message of a push notification, which MyApp.showPushAlert puts under
 * "push_message_key". Closing the dialog closes the screen.
 */
public class AlertActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("push_message_key");
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_label)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.logActivityEntered("AlertActivity", getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.logActivityStopped("AlertActivity", getIntent());
	}
}
