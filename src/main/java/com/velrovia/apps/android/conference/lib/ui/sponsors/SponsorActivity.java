/*
 * Shows the detail screen for one sponsor. The sponsor id and type label arrive as intent extras.
 * On every resume, and on every new intent delivered to the running activity, handleIntent passes
 * them on: it reads the sponsor row from ConferenceDao and fills the name, link, HTML description
 * and logo views. The link text and the logo both open the sponsor URL in a browser through a
 * shared listener factory, which adds an https scheme when none is given. Start and stop are
 * reported to AnalyticsTracker, and the action bar gets a centered title with home and back
 * buttons.
 */
package com.velrovia.apps.android.conference.lib.ui.sponsors;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.DeviceUtil;
import com.velrovia.apps.android.conference.lib.utils.StringUtil;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.image.DrawableManager;
import com.velrovia.apps.android.conference.mlc.R;

import java.net.URISyntaxException;

public class SponsorActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sponsordetails);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.logActivityEntered(SponsorActivity.class.getSimpleName(), getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.logActivityStopped(SponsorActivity.class.getSimpleName(), getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the database on every resume, so the screen reflects the most recently set
		// intent, including one stored by onNewIntent.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept, so the next onResume shows this sponsor again rather than the previous one.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Replaces the standard action bar content with a custom centered-title layout; the title,
		// home and back views can only be looked up after setCustomView has inflated it.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.actionbar_title_centered);
		TextView title = (TextView)findViewById(R.id.actionbar_title);
		title.setText(R.string.sessionDetail_title);

		ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent home = new Intent(v.getContext(), DashboardActivity.class);
				// CLEAR_TOP together with SINGLE_TOP returns to an existing dashboard instance and
				// finishes the screens above it, instead of stacking a new dashboard.
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(home);
				AnalyticsTracker.trackHomeButton(SponsorActivity.class.getSimpleName());
			}
		});

		ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_back_button), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SponsorActivity.this.onBackPressed();
			}
		});

		return true;
	}
	
	private void handleIntent(Intent intent) {
		// The two extras are handled separately: without uniqueId no sponsor is loaded, and
		// without sponsorType the type label keeps whatever text it already had.
		if (intent.hasExtra("uniqueId")) {
			String id = intent.getStringExtra("uniqueId");
			loadSponsor(id);
		}
		if (intent.hasExtra("sponsorType")) {
			String sponsorType = intent.getStringExtra("sponsorType");
			TextView sponsorTypeTextView = (TextView) findViewById(R.id.sponsorDetailPartnerType);
			sponsorTypeTextView.setText(sponsorType);
		}
	}

	/**
	 * Opens a fresh DAO for each load and closes it at the end, whether or not a row came back. A
	 * null cursor leaves the views unchanged. Columns are looked up by name, so the query must
	 * return name, details, imageUrl and url_target.
	 */
	private void loadSponsor(String id) {
		ConferenceDao sponsorDatabase = new ConferenceDao(this);
		Cursor sponsorResult = sponsorDatabase.getSponsor(id);
		if (sponsorResult != null) {
			String name = sponsorResult.getString(sponsorResult.getColumnIndex("name"));
			String details = sponsorResult.getString(sponsorResult.getColumnIndex("details"));
			String imageUrl = sponsorResult.getString(sponsorResult.getColumnIndex("imageUrl"));
			String sponsorUrl = sponsorResult.getString(sponsorResult.getColumnIndex("url_target"));

			showSponsor(name, details, imageUrl, sponsorUrl);
			// The cursor is closed only after its values have been copied into strings and handed
			// to showSponsor.
			sponsorResult.close();
		}
		sponsorDatabase.close();
	}
	
	private void showSponsor(String name, String details, String imageUrl, String url) {
		TextView sponsorName = (TextView)findViewById(R.id.sponsorDetailName);
		TextView sponsorUrl = (TextView)findViewById(R.id.sponsorUrl);
		WebView sponsorDescription = (WebView)findViewById(R.id.sponsorDescription);
		ImageView sponsorImage = (ImageView)findViewById(R.id.sponsorDetailImage);
		sponsorName.setText(name);
		sponsorUrl.setText(url);
		// The link text and the logo each get their own listener for the same URL.
		sponsorUrl.setOnClickListener(createUrlClickListener(url, this));
		DeviceUtil.loadHtmlInto(sponsorDescription, details);
		DrawableManager.getInstance().displayImage(imageUrl, sponsorImage);
		ClickFeedback.setClickWithFeedback(sponsorImage, createUrlClickListener(url, this));
	}

	/**
	 * Static and given the context explicitly, so the listener holds only the URL and that
	 * context. The URL is normalized at click time, not when the listener is built.
	 */
	private static View.OnClickListener createUrlClickListener(final String url, final Context context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String usedUrl = url;
				if (StringUtil.isPresent(usedUrl) && !usedUrl.contains("://")) {
					usedUrl = "https://" + usedUrl;
				}
				// If URLUtil rejects the result, nothing is opened and the value is reported to
				// EventLogger as a URISyntaxException that carries it in its reason text.
				if (URLUtil.isValidUrl(usedUrl)) {
					Intent openInBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(usedUrl));
					context.startActivity(openInBrowser);
				} else {
					EventLogger.logSevereException(SponsorActivity.class.getSimpleName(), new URISyntaxException("", "URL is '"+usedUrl+"'"));
				}
			}
		};
	}
	
}
