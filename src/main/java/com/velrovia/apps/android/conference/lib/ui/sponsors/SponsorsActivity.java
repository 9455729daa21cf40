/*
 * Lists all sponsors grouped by type. The list adapter is built on the first resume from
 * ConferenceDao data, and tapping a row opens SponsorActivity with the sponsor's id and type name
 * as extras. One DAO instance is created lazily, shared with the adapter for its per-row lookups,
 * and closed only when the activity is destroyed. The action bar shows a centered title and a home
 * button, with the back button hidden.
 */
package com.velrovia.apps.android.conference.lib.ui.sponsors;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.List;
import java.util.Map;

public class SponsorsActivity extends Activity {
	
	/**
	 * Created on demand by getSponsorDatabase and reset to null in onDestroy, so read it through
	 * the getter rather than the field.
	 */
	private ConferenceDao sponsorDatabase;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sponsors);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.logActivityEntered(SponsorsActivity.class.getSimpleName(), getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.logActivityStopped(SponsorsActivity.class.getSimpleName(), getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadSponsors();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing here rather than in onStop keeps the DAO open for the adapter, which queries it
		// while rows are bound.
		if (sponsorDatabase != null) {
			sponsorDatabase.close();
			sponsorDatabase = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.actionbar_title_centered);
		TextView title = (TextView)findViewById(R.id.actionbar_title);
		title.setText(R.string.sponsorTypeList_title);

		ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent home = new Intent(v.getContext(), DashboardActivity.class);
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(home);
				AnalyticsTracker.trackHomeButton(SponsorsActivity.class.getSimpleName());
			}
		});
		// INVISIBLE hides the back button but keeps it taking up its layout space.
		findViewById(R.id.actionbar_back_button).setVisibility(View.INVISIBLE);
		return true;
	}
	
	protected ConferenceDao getSponsorDatabase() {
		if (sponsorDatabase == null) {
			sponsorDatabase = new ConferenceDao(this);
		}
		return sponsorDatabase;
	}

	private void loadSponsors() {
		ListView list = (ListView)findViewById(R.id.sponsorlist);
        SponsorAdapter adapter = (SponsorAdapter)list.getAdapter();
        // The adapter is built only once; later resumes find it in place and keep the existing
        // list rather than querying again.
        if (adapter == null) {
			List<Map<String, String>> sponsors = getSponsorDatabase().getSponsors();
			adapter = new SponsorAdapter(getSponsorDatabase(), sponsors);
        	list.setAdapter(adapter);
    		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> adapterView, View view, int position, long resourceId) {
                    SponsorsActivity activity = SponsorsActivity.this;
					@SuppressWarnings("unchecked") Map<String, String> sponsor = (Map<String, String>)adapterView.getItemAtPosition(position);
    				String sponsorId = sponsor.get("uniqueId");
    				String sponsorTypeId = sponsor.get("sponsorTypeId");
    				// The type name is resolved here, so SponsorActivity can show it without a
    				// lookup of its own.
    				String sponsorType = activity.getSponsorDatabase().getSponsorTypeName(sponsorTypeId);
    				Intent intent = new Intent(activity, SponsorActivity.class);
    				// These keys must match the ones SponsorActivity.handleIntent reads.
    				intent.putExtra("uniqueId", sponsorId);
    				intent.putExtra("sponsorType", sponsorType);
    				startActivity(intent);
    			}
    		});
        }
	}


}
