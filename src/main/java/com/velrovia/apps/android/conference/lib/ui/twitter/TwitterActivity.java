/*
 * Shows the conference's Twitter timeline. onCreate reads the conference through ConferenceDao and
 * DatabaseManager and strips a leading "@" from its handle. It then hands the bare name, an empty
 * TweetAdapter and twitter4j's shared client to a TweetTimelineAdapter, which becomes the list's
 * adapter. The action bar shows the handle as a centred custom title with home and back buttons.
 * The DAO opened in onCreate is closed in onDestroy, and start and stop are logged to
 * AnalyticsTracker.
 */
package com.velrovia.apps.android.conference.lib.ui.twitter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.DatabaseManager;
import com.velrovia.apps.android.conference.lib.model.Session;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.ArrayList;

import twitter4j.TwitterFactory;

/**
 * The conference account's timeline. The list starts with only the end row, which loads the
 * first page; twitter4j's own settings give the server and the credentials.
 */
public class TwitterActivity extends Activity {

	private ConferenceDao dataSource;
	private String twitterHandle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter);

		dataSource = new ConferenceDao(this);
		twitterHandle = DatabaseManager.getInstance().getConference(dataSource, getResources()).getTwitterHandle();
		// The title keeps the handle as stored, such as "@mlc_conf", while the adapter gets
		// "mlc_conf".
		String userName = twitterHandle.startsWith("@") ? twitterHandle.substring(1) : twitterHandle;

		TweetAdapter tweets = new TweetAdapter(this, new ArrayList<Session>());
		ListView list = (ListView) findViewById(R.id.twitter_list);
		list.setAdapter(new TweetTimelineAdapter(this, tweets, 0, userName, TwitterFactory.getSingleton()));
		AnalyticsTracker.trackTwitterFeedViewed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.logActivityEntered("TwitterActivity", getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.logActivityStopped("TwitterActivity", getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dataSource.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		// With no action bar, returning false means no menu is shown. The callback adds no menu
		// items; it only sets up the custom bar.
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_title_centered);
			((TextView) findViewById(R.id.actionbar_title)).setText(twitterHandle);

			ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent dashboardIntent = new Intent(v.getContext(), DashboardActivity.class);
					// Together these flags return to an existing dashboard and close the screens
					// above it, instead of stacking a new dashboard.
					dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(dashboardIntent);
					AnalyticsTracker.trackHomeButton("TwitterActivity");
				}
			});

			ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_back_button), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The back button behaves exactly like the system back key.
					onBackPressed();
				}
			});
			return true;
		}
		return false;
	}
}
