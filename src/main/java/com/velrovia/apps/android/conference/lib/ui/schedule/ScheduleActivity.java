/*
 * Shows a conference schedule as a pager of day pages, each holding a session list, with a side
 * drawer for conference, language and track filters and a segmented title control for a
 * favorites-only view. Filter choices are written to AppPreferences. Each day page's loader is
 * then restarted and builds its cursor from a fresh snapshot of those preferences, so every change
 * has to go through reloadLoaders or initLoader to take effect. A page's position in the pager is
 * also its loader id, which is how onLoadFinished finds the list to fill. The drawer is built in
 * onCreate but the pager only in onResume, so code touching schedulePager has to allow for it
 * still being null.
 */
package com.velrovia.apps.android.conference.lib.ui.schedule;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.cursor.CursorBaseAdapter;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.DatabaseManager;
import com.velrovia.apps.android.conference.lib.model.KeyValuePair;
import com.velrovia.apps.android.conference.lib.ui.common.adapter.DrawerListAdapter;
import com.velrovia.apps.android.conference.lib.ui.common.adapter.DrawerListAdapter.FilterItem;
import com.velrovia.apps.android.conference.lib.ui.common.widget.SegmentedGroup;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.ui.session.SessionDetailsActivity;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.StringUtil;
import com.velrovia.apps.android.conference.lib.utils.TimeUtil;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.analytics.LogReporter;
import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as the LoaderCallbacks for every day page, with page indexes used as loader ids.
 */
public class ScheduleActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private ViewPager schedulePager;

	private DrawerLayout drawerLayout;
	private StickyListHeadersListView filterList;
	// Although filterList uses an adapter, it's useful to also save the data
	// list to have random access to
	private List<FilterItem> filterItems;

	/**
	 * Index of the day page to show; -1 means none chosen yet, which lets setupPager jump to
	 * today. Kept across recreation under the key mCurrentItem and updated on page changes and
	 * before opening a session.
	 */
	private int currentPage = -1;

	/**
	 * Opened lazily by getDatabase and closed in onDestroy; getDatabase creates a new one after
	 * onDestroy has cleared it.
	 */
	private ConferenceDao database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);

		// Restores the page chosen before recreation; a missing key gives -1.
		if (savedInstanceState != null) {
			currentPage = savedInstanceState.getInt("mCurrentItem", -1);
		}

		// true lets the drawer re-apply the preselected conference when several exist; the pager
		// does not exist yet, so the reload this triggers does nothing.
		setupDrawer(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume so the day loaders restart with the current preferences each time
		// the screen returns.
		setupPager();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mCurrentItem", this.currentPage);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.logActivityEntered("ScheduleActivity", getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.logActivityStopped("ScheduleActivity", getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// getDatabase opens a fresh ConferenceDao if anything asks for one after this.
		if (this.database != null) {
			this.database.close();
			this.database = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open filter drawer first and leaves the activity only when the drawer is
		// already closed.
		if (this.drawerLayout.isDrawerOpen(this.filterList)) {
			this.drawerLayout.closeDrawer(this.filterList);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_schedule);

			// Home button
			ClickFeedback.setClickWithFeedback(
					findViewById(R.id.actionbar_home_button),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Hide the indicator dots
							((DotIndicatorPagerAdapter) schedulePager
									.getAdapter()).hideIndicator();

							Intent i = new Intent(ScheduleActivity.this,
									DashboardActivity.class);
							// CLEAR_TOP with SINGLE_TOP returns to an existing dashboard instance
							// and drops this screen from the stack, instead of stacking a new
							// dashboard.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
							AnalyticsTracker.trackHomeButton("ScheduleActivity");
						}
					});

			// Filter button
			ClickFeedback.setClickWithFeedback(
					findViewById(R.id.actionbar_filter_button),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (drawerLayout.isDrawerOpen(filterList)) {
								drawerLayout.closeDrawer(filterList);
							} else {
								drawerLayout.openDrawer(filterList);
							}
							AnalyticsTracker.trackFilterClicked("ScheduleActivity");
						}
					});
			SegmentedGroup group = (SegmentedGroup) findViewById(R.id.titleSegmented);

			// The saved favorites-only state is restored before the listener is attached; in the
			// other order this setChecked would run applyFilters and flip the stored preference.
			if (new AppPreferences(this).isShowingOnlyFavorites()) {
				RadioButton favButton = (RadioButton) group
						.findViewById(R.id.favoriteBtn);
				favButton.setChecked(true);
			}

			// Any change of the checked button toggles the stored favorites flag; applyFilters
			// does not read checkedId.
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					applyFilters();
				}
			});
			return true;
		}
		// Without an action bar no custom bar is installed and no menu is shown.
		return false;
	}

	/**
	 * Lazily creates the DAO shared by the loaders, list adapters and click handlers in this
	 * activity.
	 */
	private ConferenceDao getDatabase() {
		if (this.database == null) {
			this.database = new ConferenceDao(this);
		}
		return this.database;
	}

	/**
	 * Rebuilds the drawer entries from scratch in a fixed order: conference entries (only with
	 * more than one conference), language entries (only with more than one configured language),
	 * then track entries. Each populate method appends to filterItems and returns the index of its
	 * chosen entry within the whole combined list, which is why they share one list and run in
	 * this order. findPositionForIndex is false when called from onFilterSelected, which keeps the
	 * two methods from calling each other endlessly.
	 */
	private void setupDrawer(boolean findPositionForIndex) {
		this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.filterList = (StickyListHeadersListView) findViewById(R.id.left_drawer);

		List<Conference> conferences = getDatabase().getConferences();
		this.filterItems = new ArrayList<FilterItem>();

		int conferenceFilterIndex = -1;
		if (conferences.size() > 1) {
			conferenceFilterIndex = populateConferenceFilter(this,
					conferences, this.filterItems);
			this.filterList.setItemChecked(conferenceFilterIndex, true);
		}

		int languageFilterIndex = -1;
		// Languages are stored as one comma-separated preference; e.g. "all,en,fr" splits into
		// three keys, so the language group is shown.
		String[] appLanguages = TextUtils.split(new AppPreferences(this)
				.getLanguages(), ",");
		if (appLanguages.length > 1) {
			languageFilterIndex = populateLanguageFilter(this, appLanguages,
					this.filterItems);
			this.filterList.setItemChecked(languageFilterIndex, true);
		}

		int trackFilterIndex = populateTrackFilter(this, getSelectedTracks(),
				this.filterItems);

		// Load the data into the adapter
		this.filterList.setAdapter(new DrawerListAdapter(this, this.filterItems));

		if (conferenceFilterIndex >= 0) {
			this.filterList.setItemChecked(conferenceFilterIndex, true);
		}
		if (languageFilterIndex >= 0) {
			this.filterList.setItemChecked(languageFilterIndex, true);
		}
		this.filterList.setItemChecked(trackFilterIndex, true);
		this.filterList.setOnItemClickListener(new FilterItemClickListener());

		// Apply the preselected conference filter if multiple conferences were loaded
		if (findPositionForIndex && conferences.size() > 1) {
			onFilterSelected(conferenceFilterIndex);
		}
	}

	/**
	 * Returns the tracks of the stored conference, or of all conferences when the "all" key is
	 * stored; this decides which track entries the drawer lists.
	 */
	private List<KeyValuePair> getSelectedTracks() {
		String selectedConferenceKey = new AppPreferences(this)
				.getConferenceFilter();

		// Load the tracks
		if (selectedConferenceKey.equals("conference_filter_all")) {
			// Select all conferences
			return getDatabase().getTracks();
		} else {
			return getDatabase().getTracks(selectedConferenceKey);
		}
	}

	/**
	 * Adds an "all conferences" entry plus one entry per conference, sorted by a comparator given
	 * the plist's default conference id, and returns the index to check. The stored key wins, then
	 * the all entry if that key is stored, then the plist's default index unless it is -1, else
	 * the fallback below. Both flags false mark these as conference entries for onFilterSelected.
	 */
	public static int populateConferenceFilter(Context context,
			List<Conference> conferences, List<FilterItem> filterItems) {
		String selectedConferenceKey = new AppPreferences(context)
				.getConferenceFilter();
		FilterItem selectedItem = null;

		// Load the conferences
		List<FilterItem> sorted = new ArrayList<FilterItem>();
		FilterItem allItem = new FilterItem(R.string.conference_list_title, "conference_filter_all",
				context.getString(R.string.conference_list_all), false, false);

		sorted.add(allItem);
		for (Conference conference : conferences) {
			FilterItem item = new FilterItem(R.string.conference_list_title, conference.getKey(),
					conference.getName(), false, false);
			sorted.add(item);

			if (selectedConferenceKey.equals(conference.getKey())) {
				selectedItem = item;
			}
		}
		String defaultConferenceId = ConfAppPlistReader.getConferenceUniqueId(context.getResources());
		Collections.sort(sorted,
				DrawerListAdapter.conferenceComparator(defaultConferenceId));

		filterItems.addAll(sorted);

		// Find default selected position; a single conference selects the
		// first (and only) option unless another match is found
		int selectedIndex = conferences.size() == 1 ? 0 : conferences.size();
		if (selectedItem != null) {
			selectedIndex = filterItems.indexOf(selectedItem);
		} else if (selectedConferenceKey.equals(allItem.value)) {
			// Select ALL option
			selectedIndex = filterItems.indexOf(allItem);
		} else {
			// Reached only when the stored key matches neither a conference nor the all entry.
			Integer defaultSelectedIndex = ConfAppPlistReader
					.getDefaultSelectedIndex(context.getResources());
			if (defaultSelectedIndex != -1) {
				selectedIndex = defaultSelectedIndex;
			}
		}
		return selectedIndex;
	}

	/**
	 * Adds one entry per configured language key, naming the "all" key with a fixed string and the
	 * others from the plist, flagged (true, false) as language entries. Returns the stored
	 * language's index in the combined list, or that of the first sorted entry.
	 */
	private static int populateLanguageFilter(Context context,
			String[] appLanguages, List<FilterItem> filterItems) {
		String selectedLanguageKey = new AppPreferences(context)
				.getLanguageFilter();
		FilterItem selectedItem = null;

		// Load the languages
		List<FilterItem> sorted = new ArrayList<FilterItem>();

		List<String> settingLanguagesArray = Arrays.asList(appLanguages);
		// Arrays.asList is backed by appLanguages, so this sort also reorders the caller's array.
		Collections.sort(settingLanguagesArray);
		for (String languageKey : settingLanguagesArray) {
			String name = context.getString(R.string.language_list_all);
			if (!languageKey.equals("all")) {
				name = ConfAppPlistReader
						.getLanguageName(context.getResources(), languageKey);
			}
			FilterItem filterItem = new FilterItem(R.string.language_list_title, languageKey,
					name, true, false);
			sorted.add(filterItem);

			if (selectedLanguageKey.equals(languageKey)) {
				selectedItem = filterItem;
			}
		}

		Collections.sort(sorted, DrawerListAdapter.languageComparator());

		filterItems.addAll(sorted);

		// Find default selected position
		int selectedIndex;
		if (selectedItem != null) {
			selectedIndex = filterItems.indexOf(selectedItem);
		} else {
			// The index counts the entries added before this group; e.g. four conference entries
			// put the first language entry at index 4.
			selectedIndex = filterItems.indexOf(sorted.get(0));
		}
		return selectedIndex;
	}

	/**
	 * Adds an "all tracks" entry plus one entry per track, flagged (false, true) as track entries.
	 * Returns the stored track's index, the all entry's index when no track or the all key is
	 * stored, or 0 when the stored key names a track not in the list.
	 */
	private static int populateTrackFilter(Context context,
			List<KeyValuePair> tracks, List<FilterItem> filterItems) {
		String savedKey = new AppPreferences(context).getTrackFilter();
		// No stored track is treated as all tracks.
		if (savedKey == null || savedKey.isEmpty()) {
			savedKey = "track_filter_all";
		}

		// Load the tracks
		List<FilterItem> sorted = new ArrayList<FilterItem>();
		FilterItem defaultItem = new FilterItem(R.string.trackList_title, "track_filter_all",
				context.getString(R.string.trackList_allTracks), false, true);
		sorted.add(defaultItem);

		FilterItem savedFilterItem = null;
		for (KeyValuePair track : tracks) {
			FilterItem filterItem = new FilterItem(R.string.trackList_title, track.getKey(),
					track.getValue(), false, true);
			sorted.add(filterItem);

			if (savedKey.equals(track.getKey())) {
				savedFilterItem = filterItem;
			}
		}
		Collections.sort(sorted, DrawerListAdapter.trackComparator());
		filterItems.addAll(sorted);

		// Find default selected position
		int selectedIndex = 0;
		if (savedFilterItem != null) {
			selectedIndex = filterItems.indexOf(savedFilterItem);
		} else if (savedKey.equals(defaultItem.value)) {
			selectedIndex = filterItems.indexOf(defaultItem);
		}
		return selectedIndex;
	}

	private class FilterItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			onFilterSelected(position);
		}
	}

	/**
	 * Stores the clicked entry's choice and refreshes loaders and drawer. Entries with selected
	 * set go to the language filter, then entries with enabled set to the track filter, and the
	 * rest to the conference filter. Language and track choices close the drawer; a conference
	 * choice keeps it open, and the rebuilt drawer then lists that conference's tracks.
	 */
	private void onFilterSelected(int position) {
		FilterItem filter = this.filterItems.get(position);
		EventLogger.logDebug("ScheduleActivity", "filter: " + filter);

		String key = filter.value;
		AppPreferences preference = new AppPreferences(this);
		if (filter.selected) {
			preference.setLanguageFilter(key);
			this.drawerLayout.closeDrawer(this.filterList);
		} else if (filter.enabled) {
			preference.setTrackFilter(key);
			this.drawerLayout.closeDrawer(this.filterList);
		} else {
			// A new conference resets the track filter; the saved one, applied again on every
			// start, keeps it.
			boolean newConference = !key.equals(preference.getConferenceFilter());
			preference.setConferenceFilter(key);
			if (newConference) {
				preference.setTrackFilter("track_filter_all");
			}
		}
		// reloadLoaders makes every day loader read the new preference; setupDrawer(false)
		// rebuilds the entries and their checks without re-running this method.
		reloadLoaders();
		setupDrawer(false);
		AnalyticsTracker.trackFilterChoice(filter.enabled, filter.label);
	}

	/**
	 * Moves currentPage to today's page when today is a day after the conference start and not
	 * past its end. The loop steps one day (86400000 ms) at a time; e.g. for a span from the 10th
	 * to the 12th it checks the 11th as index 1 and the 12th as index 2, and leaves currentPage
	 * unchanged for the 10th or any day outside.
	 */
	private void selectTodayPage(String conferenceStartDate, String conferenceEndDate) {
		Calendar cal = Calendar.getInstance();
		int index = 0;
		Date startDate = TimeUtil.parseDate(conferenceStartDate);
		Date endDate = TimeUtil.parseDate(conferenceEndDate);

		while ((startDate.getTime() + 86400000) <= endDate
				.getTime()) {
			index++;
			startDate.setTime(startDate.getTime() + 86400000);
			Calendar compare = Calendar.getInstance();
			compare.setTime(startDate);
			// Only year, month and day are compared, so the time of day in either date does not
			// matter.
			if (cal.get(Calendar.YEAR) == compare.get(Calendar.YEAR)
					&& cal.get(Calendar.MONTH) == compare.get(Calendar.MONTH)
					&& cal.get(Calendar.DAY_OF_MONTH) == compare
							.get(Calendar.DAY_OF_MONTH)) {
				currentPage = index;
				break;
			}
		}
	}

	/**
	 * Builds day pages but installs them only while the pager has no adapter; on later resumes the
	 * existing pages stay and the new list only supplies day tags and indexes for restarting
	 * loaders.
	 */
	private void setupPager() {
		List<View> pages = createDayViews();

		// Set the ViewPager adapter into the pager
		this.schedulePager = (ViewPager) findViewById(R.id.schedulePager);
		if (this.schedulePager.getAdapter() == null) {
			final DotIndicatorPagerAdapter pagerAdapter = new DotIndicatorPagerAdapter(
					pages);
			this.schedulePager.setAdapter(pagerAdapter);
			this.schedulePager.setCurrentItem(currentPage);

			this.schedulePager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrollStateChanged(int state) {
						}

						@Override
						public void onPageScrolled(int position,
								float positionOffset, int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int position) {
							// Tracking the shown page keeps currentPage right for saved state and
							// for returning from a session.
							currentPage = position;
							pagerAdapter.showIndicatorAt(position);
						}
					});
			if (pagerAdapter.getCount() == 0) {
				LogReporter.logCorruptSchedule("ScheduleActivity",
						"Adapter count zero. No data to display");
			}
			// Show the first page settings
			pagerAdapter.showIndicatorAt(0);

			// Only without a restored or remembered page does the pager jump to today; if today is
			// not found, currentPage stays -1.
			if (currentPage == -1) {

				Conference conference = DatabaseManager.getInstance()
						.getConference(getDatabase(), this.getResources());
				// Select Today's date if found
				if (conference != null) {
					String startDate = conference.getStartDate();
					String endDate = conference.getEndDate();
					if (!startDate.isEmpty() && !endDate.isEmpty()) {
						selectTodayPage(startDate, endDate);
					}
				}
			}
			this.schedulePager.setCurrentItem(currentPage);
		}
		initLoaders(pages);
	}

	/**
	 * Each page's position becomes its loader id, and its tag (an ISO day, or null on the
	 * placeholder page) is passed to the loader as the day.
	 */
	private void initLoaders(List<View> pages) {
		for (View view : pages) {
			int pageIndex = pages.indexOf(view);
			initLoader((String) view.getTag(), pageIndex);
		}
	}

	/**
	 * restartLoader discards any loader with this id and calls onCreateLoader again, so the new
	 * FilteredCursorLoader reads the current preferences.
	 */
	protected void initLoader(String day, int index) {
		Bundle bundle = new Bundle();
		bundle.putString("day", day);
		getSupportLoaderManager().restartLoader(index, bundle, this);
	}

	/**
	 * Returns one page per calendar day from the stored conference's start date to its end date,
	 * each tagged with its ISO date. If any conference lacks loaded data it returns a single
	 * placeholder page; a null conference or blank dates return no pages, which setupPager reports
	 * as a corrupt schedule.
	 */
	private List<View> createDayViews() {
		ArrayList<String> dates = new ArrayList<String>();
		ArrayList<String> displayDates = new ArrayList<String>();
		Conference conference = DatabaseManager.getInstance().getConference(getDatabase(),
				this.getResources());
        if(conference == null) {
			LogReporter.logCorruptSchedule("ScheduleActivity",
					"Conference is null.");

            return new ArrayList<View>();
        }
		if (allConferencesEnabled()) {
			String startDate = conference.getStartDate();
			String endDate = conference.getEndDate();
			if (!startDate.isEmpty() && !endDate.isEmpty()) {
				Date startDateFormat = TimeUtil.parseDate(startDate);
				Date endDateFormat = TimeUtil.parseDate(endDate);
				dates.add(TimeUtil.formatIsoDate(startDateFormat));
				displayDates.add(TimeUtil.formatFullDate(startDateFormat));

				// Both lists grow in step, one ISO date and one display label per day; e.g. a
				// three-day conference gives three of each.
				while ((startDateFormat.getTime() + 86400000) <= endDateFormat
						.getTime()) {
					startDateFormat.setTime(startDateFormat.getTime()
							+ 86400000);

					dates.add(TimeUtil.formatIsoDate(startDateFormat));
					displayDates.add(TimeUtil.formatFullDate(startDateFormat));
				}
				// Formats the headers
				Iterator<String> dateIterator = dates.iterator();
				Iterator<String> displayIterator = displayDates.iterator();
				List<View> list = new ArrayList<View>();
				int count = 1;
				// The display iterator is handed to createDayView, which takes one label and
				// checks for more to decide whether this is the last day; the date iterator
				// advances alongside.
				while (displayIterator.hasNext()) {
					list.add(createDayView(dateIterator.next(),
							displayIterator, count++));
				}
				return list;
			} else {
				LogReporter.logCorruptSchedule("ScheduleActivity",
						"Cursor is empty.");
                return new ArrayList<View>();
			}
		} else {
			List<View> views = new ArrayList<View>();
			views.add(createEmptyDayView());
			return views;
		}
	}

	/**
	 * Inflates one day page; dayIndex counts from 1, while index counts from 0 and matches the
	 * pager position. The arrows move the pager one page. The left arrow is hidden on the first
	 * day and the right one once no labels remain; e.g. for three days page 0 has only a right
	 * arrow and page 2 only a left one.
	 */
	private View createDayView(String day, final Iterator<String> labels,
			final int dayIndex) {
		String label = labels.next();
		final int index = dayIndex - 1;
		View scheduleView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.schedule_list, null, true);
		TextView titleTextView = (TextView) scheduleView
				.findViewById(R.id.scheduleTitle);
		titleTextView.setText(label);

		final ImageView leftArrow = (ImageView) scheduleView
				.findViewById(R.id.scheduleLeft);
		if (dayIndex == 1) {
			leftArrow.setVisibility(View.INVISIBLE);
		} else {
			ClickFeedback.setClickWithFeedback(leftArrow,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							schedulePager.setCurrentItem(index - 1, true);
						}
					});
		}

		final ImageView rightArrow = (ImageView) scheduleView
				.findViewById(R.id.scheduleRight);
		if (labels.hasNext()) {
			ClickFeedback.setClickWithFeedback(rightArrow,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							schedulePager.setCurrentItem(index + 1, true);
						}
					});
		} else {
			// Hide the right arrow when you hit the last day
			rightArrow.setVisibility(View.INVISIBLE);
		}
		// The tag carries the day into initLoader and reloadLoaders.
		scheduleView.setTag(day);
		return scheduleView;
	}

	/**
	 * Single page titled sessionDateTBA_title, used while conference data is incomplete; both
	 * arrows are hidden and the null tag gives its loader a null day.
	 */
	private View createEmptyDayView() {
		View scheduleView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.schedule_list, null, true);
		TextView titleTextView = (TextView) scheduleView
				.findViewById(R.id.scheduleTitle);
		titleTextView.setText(R.string.sessionDateTBA_title);
		ImageView leftArrow = (ImageView) scheduleView
				.findViewById(R.id.scheduleLeft);
		leftArrow.setVisibility(View.INVISIBLE);
		ImageView rightArrow = (ImageView) scheduleView
				.findViewById(R.id.scheduleRight);
		rightArrow.setVisibility(View.INVISIBLE);
		scheduleView.setTag(null);
		return scheduleView;
	}

	/**
	 * Loader that snapshots the conference, language, track and favorites preferences when it is
	 * built, so a change only takes effect through a restarted loader.
	 */
	private static final class FilteredCursorLoader extends CursorBaseAdapter {

		private ConferenceDao sessionDatabase;
		private String conferenceFilter;
		private String languageFilter;
		private String trackFilter;
		private boolean favoritesOnly;
		private String day;

		public FilteredCursorLoader(Context context,
				ConferenceDao sessionDatabase, String day) {
			super(context);
			this.sessionDatabase = sessionDatabase;
			AppPreferences preference = new AppPreferences(context);
			this.conferenceFilter = preference.getConferenceFilter();
			languageFilter = preference.getLanguageFilter();
			this.trackFilter = preference.getTrackFilter();
			this.favoritesOnly = preference.isShowingOnlyFavorites();
			this.day = day;
		}

		@Override
		public Cursor buildCursor() {
			String languageKey = null;
			if (StringUtil.isPresent(languageFilter)
					&& !languageFilter.equals("all")) {
				languageKey = languageFilter;
			}

			if (this.conferenceFilter.equals("conference_filter_all")) {
				if (this.trackFilter.equals("track_filter_all")) {
					return sessionDatabase.getSessions(null, languageKey,
							null, this.favoritesOnly, day);
				} else {
					return sessionDatabase.getSessions(null, languageKey,
							this.trackFilter, this.favoritesOnly, day);
				}
			} else {
				if (this.trackFilter.equals("track_filter_all")) {
					return sessionDatabase.getSessions(this.conferenceFilter,
							languageKey, null, this.favoritesOnly, day);
				} else {
					return sessionDatabase.getSessions(this.conferenceFilter,
							languageKey, this.trackFilter, this.favoritesOnly,
							day);
				}
			}
		}

		@Override
		public Cursor loadInBackground() {
			return buildCursor();
		}
	}

	/**
	 * Called on each segmented-control change: flips the stored favorites-only flag, restarts the
	 * loaders with it and closes the drawer if it is open.
	 */
	protected void applyFilters() {
		AppPreferences preferences = new AppPreferences(this);
		preferences.toggleShowingOnlyFavorites();
		reloadLoaders();
		if (this.drawerLayout.isDrawerOpen(this.filterList)) {
			this.drawerLayout.closeDrawer(this.filterList);
		}
	}

	/**
	 * Restarts the loader of every page in the pager and scrolls each list back to its top; does
	 * nothing before setupPager has installed an adapter.
	 */
	private void reloadLoaders() {
		if (this.schedulePager != null
				&& this.schedulePager.getAdapter() != null) {
			DotIndicatorPagerAdapter adapter = (DotIndicatorPagerAdapter) this.schedulePager
					.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				initLoader((String) adapter.getPage(i).getTag(), i);
				ListView scheduleListView = getDayListView(i);
				scheduleListView.setSelectionAfterHeaderView();
			}
		}
	}

	/**
	 * True only when every stored conference has its data loaded; an empty conference list also
	 * gives true.
	 */
	private Boolean allConferencesEnabled() {
		Boolean allConferencesEnabled = true;
		ConferenceDao sessionDatabase = getDatabase();
		List<Conference> conferences = sessionDatabase.getConferences();
		for (Conference conference : conferences) {
			if (!conference.isDataLoaded()) {
				allConferencesEnabled = false;
			}
		}
		return allConferencesEnabled;
	}

	@Override
	public Loader<Cursor> onCreateLoader(
			int index, Bundle bundle) {
		// The bundle from initLoader holds the day tag, which is null for the placeholder page.
		String day = bundle.getString("day");
		return new FilteredCursorLoader(this, getDatabase(), day);
	}

	/**
	 * Fills the list of the page whose index equals the loader id. A cursor sets or reuses the
	 * list's adapter, swaps the cursor in and shows the list. A null cursor hides the list and
	 * shows a message naming the current track and, when one is set, the language, or a favorites
	 * message in favorites-only mode.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor data) {
		final int loaderId = loader.getId();
		ListView scheduleListView = getDayListView(loaderId);
        View tableView = (View) scheduleListView.getParent();
        final TextView emptyTextView = (TextView) tableView.findViewById(R.id.no_favorites_textview); 
        if(data != null) {
		ScheduleListAdapter adapter = (ScheduleListAdapter) scheduleListView
				.getAdapter();
		// The adapter is created once per list; later loads only swap cursors below.
		if (adapter == null) {
			adapter = new ScheduleListAdapter(getDatabase(), this, data);
			scheduleListView.setAdapter(adapter);
		}

            Log.d("ScheduleActivity", "Cursor Results: " + DatabaseUtils.dumpCursorToString(data));

		final DotIndicatorPagerAdapter pagerAdapter = (DotIndicatorPagerAdapter) this.schedulePager
				.getAdapter();

		scheduleListView.setItemsCanFocus(true);
		scheduleListView
		.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					android.widget.AdapterView<?> adapterView,
					View view, int position, long id) {

				// Hide the indicator dots
				pagerAdapter.hideIndicator();

				// Remembers the day so the pager returns to it when this screen resumes.
				currentPage = schedulePager.getCurrentItem();

				Intent i = new Intent(ScheduleActivity.this,
						SessionDetailsActivity.class);
				String sessionId = (String) view
						.getTag(R.id.TAG_SESSIONID);
				i.putExtra("sessionid", sessionId);
				startActivity(i);
				Cursor cursor;
				cursor = getDatabase().getSession(sessionId);

				// A missing session leaves the cursor null and skips the tracking.
				try {
					String sessionName = cursor
							.getString(cursor
									.getColumnIndex("name"));
					AnalyticsTracker.trackSessionView("ScheduleActivity",
							sessionName);
					cursor.close();
				} catch (NullPointerException e) {
					// No session data to track
				}
			}
		});

		adapter.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checks changed from code are ignored, so only a user tap writes a favorite; the
				// day's loader is then restarted so the list shows the new state.
				if (buttonView.isPressed()) {
					String sessionid = (String) buttonView.getTag();
					getDatabase().setFavorite("ScheduleActivity",
							sessionid, isChecked);
					String tag = (String) pagerAdapter.getPage(
							loaderId).getTag(); // Day
					initLoader(tag, loaderId);
				}
			}
		});
		// The new cursor is swapped in before time labels are built from it.
		adapter.changeCursor(data);
		adapter.buildTimeLabels();
        emptyTextView.setVisibility(View.GONE);
        scheduleListView.setVisibility(View.VISIBLE);
		// With incomplete conference data the time labels are cleared.
		if (!allConferencesEnabled()) {
				adapter.clearTimeLabels();
			}
        }
        else {

				AppPreferences preferences = new AppPreferences(this);

				if(!preferences.isShowingOnlyFavorites()) {

					String trackName = getString(R.string.trackList_allTracks);
					// Looks up the stored track key's label among the drawer entries; without a
					// match the all-tracks label is used.
					for (FilterItem item : filterItems) {
						if(item.value.equals(preferences.getTrackFilter())) {
							trackName = item.label;
							break;
						}
					}
					if (!preferences.getLanguageFilter().isEmpty() &&
							!preferences.getLanguageFilter().equals("all")) {
						String languageName = preferences.getLanguageFilter();
						emptyTextView.setText(String.format(getString(R.string.schedule_no_entries_with_language), trackName, ConfAppPlistReader.getLanguageName(getResources(), languageName)));
					} else {
						emptyTextView.setText(String.format(getString(R.string.schedule_no_entries), trackName));
					}
					emptyTextView.setVisibility(View.VISIBLE);
					scheduleListView.setVisibility(View.GONE);

				}
				else {
					emptyTextView.setText(R.string.favorites_no_entries);
					emptyTextView.setVisibility(View.VISIBLE);
					scheduleListView.setVisibility(View.GONE);
				}
			}
	}

	/**
	 * Releases the cursor from the page's adapter when its loader is reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int loaderId = loader.getId();
		ListView scheduleListView = getDayListView(loaderId);
		ScheduleListAdapter adapter = (ScheduleListAdapter) scheduleListView
				.getAdapter();
		if (adapter != null) {
			adapter.changeCursor(null);
		}
	}

	/**
	 * Relies on loader ids being page indexes and on the pager adapter already being installed.
	 */
	private ListView getDayListView(int loaderId) {
		DotIndicatorPagerAdapter adapter = (DotIndicatorPagerAdapter) this.schedulePager
				.getAdapter();
		View page = adapter.getPage(loaderId);
		ListView scheduleListView = (ListView) page
				.findViewById(R.id.scheduleList);
		return scheduleListView;
	}

}
