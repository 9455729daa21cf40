/*
 * Lists speakers in a sticky-header list, optionally limited to one conference chosen from a side
 * drawer. onCreate builds the drawer. The first onResume wires item clicks and the ad banners,
 * then starts loader 0, whose onCreateLoader reads the saved conference filter and returns a
 * SpeakerCursorLoader that builds the speaker cursor in the background. onLoadFinished creates a
 * SpeakerAdapter for the first cursor and passes later cursors to changeCursor. Picking a drawer
 * entry saves the filter to AppPreferences, restarts the loader and rebuilds the drawer.
 */
package com.velrovia.apps.android.conference.lib.ui.speakers;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.cursor.CursorBaseAdapter;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.ui.common.adapter.DrawerListAdapter;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.ui.schedule.ScheduleActivity;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.ads.AdImageView;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerScrollListener;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SpeakersActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set to false by the first onResume, so later resumes neither register the listeners again
     * nor reload the list.
     */
    private boolean firstResume = true;
    private DrawerLayout drawerLayout;
    private StickyListHeadersListView drawerList;
    /**
     * Filled only when there is more than one conference, and the click listener that reads it is
     * attached only in that case too.
     */
    private List<DrawerListAdapter.FilterItem> drawerItems;

    private ConferenceDao dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speakers);
        setupDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is only set up and loaded on the first resume
        if (!firstResume) {
            return;
        } else {
            firstResume = false;
        }

        setupSpeakerList();

        // restartLoader discards any earlier loader with id 0, so a fresh cursor is built for the
        // current filter.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.logActivityEntered("SpeakersActivity", getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.logActivityStopped("SpeakersActivity", getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (dataManager != null) {
            dataManager.close();
            dataManager = null;
        }

        firstResume = true;
    }

    @Override
    public void onBackPressed() {
        // Back is taken by the drawer branch when isDrawerOpen returns true for drawerList. Only
        // otherwise does the normal back handling run.
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            super.onBackPressed();
        }
    }

    //==== ACTION BAR ====//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_title_centered_with_filter);
            TextView title = (TextView) findViewById(R.id.actionbar_title);
            title.setText(R.string.speakerList_title);

            View homeButton = findViewById(R.id.actionbar_home_button);
            ClickFeedback.setClickWithFeedback(homeButton, new View.OnClickListener() {

                public void onClick(View view) {
                    Intent intent = new Intent(SpeakersActivity.this, DashboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    AnalyticsTracker.trackHomeButton("SpeakersActivity");
                }

            });

            View filterButton = findViewById(R.id.actionbar_filter_button);
            // Uses the same more-than-one-conference test as setupDrawer, so the button toggles
            // the drawer only when the drawer is unlocked. INVISIBLE keeps the button's space in
            // the layout.
            if (getDataManager().getConferences().size() > 1) {
                ClickFeedback.setClickWithFeedback(filterButton, new View.OnClickListener() {

                    public void onClick(View view) {
                        if (drawerLayout.isDrawerOpen(drawerList)) {
                            drawerLayout.closeDrawer(drawerList);
                        } else {
                            drawerLayout.openDrawer(drawerList);
                        }
                        AnalyticsTracker.trackFilterClicked("SpeakersActivity");
                    }

                });
            } else {
                filterButton.setVisibility(View.INVISIBLE);
            }

            return true;
        } else {
            return false;
        }
    }

    //==== DATABASE ====//

    private ConferenceDao getDataManager() {
        if (dataManager == null) {
            dataManager = new ConferenceDao(this);
        }
        return dataManager;
    }

    //==== DRAWER HANDLING =====//

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (StickyListHeadersListView) findViewById(R.id.left_drawer);

        List<Conference> conferences = getDataManager().getConferences();
        if (conferences.size() > 1) {
            // Get the list of conferences
            drawerItems = new ArrayList<>();
            // populateConferenceFilter fills drawerItems and returns the index to mark, which is
            // passed to drawerList.setItemChecked next.
            int selectedIndex = ScheduleActivity.populateConferenceFilter(this, conferences, drawerItems);
            // setupDrawer runs again after each selection, so the list and adapter are rebuilt and
            // the returned index is marked again.
            drawerList.setAdapter(new DrawerListAdapter(this, drawerItems));
            drawerList.setItemChecked(selectedIndex, true);
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
        } else {
            // There is only one conference, disable the drawer
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            onDrawerItemSelected(position);
        }

    }

    private void onDrawerItemSelected(int position) {
        // Reads the entry before setupDrawer below replaces drawerItems with a new list.
        DrawerListAdapter.FilterItem item = drawerItems.get(position);
        String filter = item.value;

        AppPreferences prefs = new AppPreferences(this);
        // The filter has to be saved before restartLoader, because onCreateLoader reads it back
        // from AppPreferences to build the new loader.
        prefs.setConferenceFilter(filter);

        getSupportLoaderManager().restartLoader(0, /* no args */ null, this);
        setupDrawer();

        drawerLayout.closeDrawer(drawerList);
    }

    //==== SPEAKERS LIST HANDLING ====//

    private void setupSpeakerList() {
        StickyListHeadersListView lv = (StickyListHeadersListView) findViewById(R.id.speakerlist);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The id comes from the keyed tag that SpeakerAdapter.bindView sets on each row.
                String speakerId = (String) v.getTag(R.id.TAG_SPEAKERID);

                Intent intent = new Intent(SpeakersActivity.this, SpeakerDetailsActivity.class);
                intent.putExtra("speakerID", speakerId);
                startActivity(intent);
                // The speaker is looked up again only to get the full name for analytics; a
                // missing speaker skips the tracking, but the details screen still opens.
                Speaker speaker = getDataManager().getSpeaker(speakerId);
                if (speaker != null) {
                    AnalyticsTracker.trackSpeakerView("SpeakersActivity", speaker.getFullName());
                }
            }

        });

        AdImageView top = (AdImageView) findViewById(R.id.speakers_top_adimageview);
        AdImageView bottom = (AdImageView) findViewById(R.id.speakers_bottom_adimageview);
        // Scrolling the list drives the top and bottom ad banners.
        lv.setOnScrollListener(BannerScrollListener.createScrollListener(top, bottom, this, getPackageName()));
    }

    private static final class SpeakerCursorLoader extends CursorBaseAdapter {

        private ConferenceDao dataManager;
        /**
         * Fixed when the loader is built, so a changed filter takes effect only through a new
         * loader from restartLoader.
         */
        private final String conferenceFilter;

        public SpeakerCursorLoader(Context context,
                                   ConferenceDao dataManager,
                                   String conferenceFilter) {
            super(context);
            this.dataManager = dataManager;
            this.conferenceFilter = conferenceFilter;
        }

        //==== Background Thread ====//

        @Override
        public Cursor loadInBackground() {
            return buildCursor();
        }

        @Override
        public Cursor buildCursor() {
            // "conference_filter_all" selects every speaker; any other value is passed to the
            // query as the conference to filter by.
            if (this.conferenceFilter.equals("conference_filter_all")) {
                return dataManager.getSpeakersCursor();
            } else {
                return dataManager.getSpeakersCursor(this.conferenceFilter);
            }
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Prepare the query
        final String conferenceFilter = new AppPreferences(this).getConferenceFilter();
        return new SpeakerCursorLoader(this, getDataManager(), conferenceFilter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            StickyListHeadersListView list = (StickyListHeadersListView) findViewById(R.id.speakerlist);
            SpeakerAdapter adapter = (SpeakerAdapter) list.getAdapter();
            // The first non-null cursor creates the adapter. Passing that same cursor to
            // changeCursor leaves it open, because swapping a cursor for itself returns nothing to
            // close. Each later cursor replaces the old one, which changeCursor closes, and
            // reaches the indexer.
            if (adapter == null) {
                adapter = new SpeakerAdapter(this, data);
                list.setAdapter(adapter);
            }
            adapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        StickyListHeadersListView lv = (StickyListHeadersListView) findViewById(R.id.speakerlist);
        SpeakerAdapter adapter = (SpeakerAdapter) lv.getAdapter();
        if (adapter != null) {
            // Drops the cursor before the loader releases it, which empties the list and clears
            // the indexer's cursor.
            adapter.changeCursor(null);
        }
    }

}
