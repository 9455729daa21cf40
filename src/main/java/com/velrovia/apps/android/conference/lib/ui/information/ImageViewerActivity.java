/*
 * Shows the conference floor plan as a zoomable image. On creation a FloorPlanLoader reads the
 * plan's URL from the conference record on the UI thread and fetches the bitmap through the shared
 * image cache in the background. It then shows the bitmap in the touch view. If no bitmap came
 * back, it shows a progress dialog while a reachability check on the same URL decides which
 * message replaces the image. Dialog id 1 ties showDialog, onCreateDialog and removeDialog
 * together, and onDestroy cancels the loader.
 */
package com.velrovia.apps.android.conference.lib.ui.information;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.DatabaseManager;
import com.velrovia.apps.android.conference.lib.sync.ReachabilityTask;
import com.velrovia.apps.android.conference.lib.ui.common.widget.TouchImageView;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.mlc.R;

public class ImageViewerActivity extends Activity {

	/**
	 * Held only so onDestroy can cancel it, and null once cancelled.
	 */
	private FloorPlanLoader loadTask;

	// Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageviewer);

		// A new loader is built on each creation, because an AsyncTask instance can be executed
		// only once.
		loadTask = new FloorPlanLoader();
		loadTask.execute();

	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.logActivityEntered("ImageViewerActivity", getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.logActivityStopped("ImageViewerActivity", getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			// cancel(false) does not interrupt a running fetch, but a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so showBitmap is not run against a destroyed
			// activity.
			loadTask.cancel(false);
			loadTask = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		// Without an action bar the method returns false, so no menu is shown and neither the
		// title nor the buttons are set up.
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_title_centered);
			TextView textView = (TextView) findViewById(R.id.actionbar_title);
			textView.setText(R.string.information_floorplanButton_title);

			ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent dashboardIntent = new Intent(v.getContext(), DashboardActivity.class);
					// CLEAR_TOP together with SINGLE_TOP brings an existing dashboard forward and
					// closes the activities above it, instead of stacking a new dashboard.
					dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(dashboardIntent);
					AnalyticsTracker.trackHomeButton("ImageViewerActivity");
				}
			});

			ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_back_button), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageViewerActivity.this.onBackPressed();
				}
			});

			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 is the loading dialog opened by showBitmap; removeDialog(1) there drops the cached
		// instance, so the next showDialog(1) builds a fresh one here.
		if (1 == id) {
			ProgressDialog progress = new ProgressDialog(this);
			String loadMsg = getString(R.string.imageviewer_dialog_load);
			progress.setMessage(loadMsg);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});

			// Only touches outside are blocked; the back key can still cancel the dialog, and the
			// cancel listener then does nothing.
			progress.setCanceledOnTouchOutside(false);
			EventLogger.logDialogShown("ImageViewerActivity", "", loadMsg);
			return progress;
		} else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Returns null when there is no conference record: getConference then yields null, and the
	 * chained getFloorPlanUrl call throws the caught NullPointerException. The DAO is opened for
	 * each call and closed before returning.
	 */
	private String loadFloorPlanUrl(ImageViewerActivity imageViewerActivity) {
		ConferenceDao dataSource = new ConferenceDao(imageViewerActivity);
		String floorPlanUrl = null;
		try {
			floorPlanUrl = DatabaseManager.getInstance().getConference(dataSource, imageViewerActivity.getResources()).getFloorPlanUrl();
		} catch (NullPointerException ex) {
			// Just leave it null.
		}
		dataSource.close();
		return floorPlanUrl;
	}

	/**
	 * Runs one fetch: onPreExecute on the UI thread fills floorPlanUrl, doInBackground reads it
	 * off that thread, and onPostExecute hands the result back on the UI thread.
	 */
	private class FloorPlanLoader extends AsyncTask<Void, Void, Bitmap> {
		private String floorPlanUrl;

		@Override
		protected void onPreExecute() {
			floorPlanUrl = loadFloorPlanUrl(ImageViewerActivity.this);

		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadBitmap(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		protected Bitmap loadBitmap(Void... params) {
			// A null result, whatever its cause, sends showBitmap down its message path.
			return DrawableManager.getInstance().getCachedBitmap(ImageViewerActivity.this, floorPlanUrl, true);
		}

		protected void showBitmap(final Bitmap bitmap) {
			final TextView emptyView = (TextView) findViewById(R.id.empty_textview);
			final TouchImageView imageView = (TouchImageView) findViewById(R.id.image_touchview);
			// For a null bitmap, the loading dialog stays up while the floor plan URL is pinged. A
			// reachable host means the plan itself is missing; an unreachable one means there is
			// no connection. Both paths dismiss the dialog and swap the image for the text view.
			if (bitmap == null) {
				showDialog(1);
				ReachabilityTask reachTask = new ReachabilityTask(ImageViewerActivity.this, floorPlanUrl, new ReachabilityTask.ReachabilityListener() {
					@Override
					public void onReachable() {
						removeDialog(1);
						emptyView.setText(R.string.floorplan_notavailable);
						emptyView.setVisibility(View.VISIBLE);
						imageView.setVisibility(View.GONE);
					}

					@Override
					public void onUnreachable() {
						removeDialog(1);
						emptyView.setText(R.string.noInternetConnectionError_message);
						emptyView.setVisibility(View.VISIBLE);
						imageView.setVisibility(View.GONE);
					}
				});
				reachTask.execute();
			} else {
				// Hides the empty text and reveals the image, whatever visibility the layout
				// starts with.
				emptyView.setVisibility(View.GONE);
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
			}

		}
	}
}
