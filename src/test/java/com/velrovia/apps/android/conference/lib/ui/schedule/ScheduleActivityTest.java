/*
 * Opens ScheduleActivity on imported conference data and checks several parts of it: the day
 * pager, the rows its list adapter builds, row recycling, the arrow buttons with their dot toast,
 * and the filter drawer with the favourites toggle. It also checks that these choices survive in a
 * newly opened screen. The static helpers read state through the pager's DotIndicatorPagerAdapter
 * pages. page gives a day's view, list gives its ListView, and titles gives the session names in
 * the adapter's cursor. drawerItems and clickDrawerItem find and press drawer rows by their label.
 */
package com.velrovia.apps.android.conference.lib.ui.schedule;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.AppTest;
import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.sync.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.mlc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleActivityTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test and selects Mobile Days, its mlc-mobile filter and all tracks, which
     * the expected titles depend on; the result of importJson is not checked here.
     */
    @Before
    public void importConference() throws Exception {
        new ConferenceDownloader(context).importJson(StubServers.conference.getData());
        AppPreferences prefs = new AppPreferences(context);
        prefs.setConferenceSelected("Mobile Days");
        prefs.setConferenceFilter("mlc-mobile");
        prefs.setTrackFilter("track_filter_all");
    }

    @Test
    public void eachConferenceDayHasAPageOfItsSessionsInTimeOrder() throws Exception {
        ConferenceDao dao = new ConferenceDao(context);
        // Marking s2 a favourite before the screen opens is what the visible star on the keynote
        // row reflects.
        dao.setFavorite("test", "s2", true);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        ViewPager pager = (ViewPager) schedule.findViewById(R.id.schedulePager);
        // One page per conference day, each listing that day's sessions in time order.
        assertEquals(3, pager.getAdapter().getCount());
        waitUntil(() -> titles(schedule, 0).size() == 3);
        assertEquals(Arrays.asList("Opening Keynote", "Coffee break", "Kotlin Coroutines in Practice"), titles(schedule, 0));
        assertEquals(Arrays.asList("Jetpack Compose Workshop"), titles(schedule, 1));
        assertEquals(Arrays.asList("Architecture Patterns for Apps"), titles(schedule, 2));

        ListView firstDay = list(schedule, 0);
        // Rows built straight from the adapter without a convertView give fresh views to read.
        View keynote = firstDay.getAdapter().getView(0, null, firstDay);
        assertEquals(shownTime(10, 8) + " - " + shownTime(10, 9), text(keynote, R.id.scheduleItemTimeRow));
        assertEquals("Room: Hall A (1)", text(keynote, R.id.row2text));
        assertEquals("Anna Becker", text(keynote, R.id.row1text));
        assertEquals(View.VISIBLE, keynote.findViewById(R.id.scheduleItemFav).getVisibility());
        assertEquals(R.drawable.flag_en, shadowOf(((android.widget.ImageView) keynote.findViewById(R.id.scheduleItemLanguageImg)).getDrawable()).getCreatedFromResId());
        View coffee = firstDay.getAdapter().getView(1, null, firstDay);
        assertEquals(View.INVISIBLE, coffee.findViewById(R.id.scheduleItemFav).getVisibility());
        // Locations are formatted per row: the keynote shows a Room label with a number in
        // parentheses, and this row shows a wing name and room code.
        assertEquals("North Wing: 2.01", text(firstDay.getAdapter().getView(2, null, firstDay), R.id.row2text));

        // A recycled row drops the flag its new session lacks, and its star, still pressed from a
        // tap, toggles no session when the row is rebound to a starred one.
        keynote.findViewById(R.id.scheduleItemFav).setPressed(true);
        // Rebinding the pressed keynote view to the coffee break, which has no language, must
        // clear the flag image rather than keep the English one.
        View recycled = firstDay.getAdapter().getView(1, keynote, firstDay);
        assertNull(((android.widget.ImageView) recycled.findViewById(R.id.scheduleItemLanguageImg)).getDrawable());
        firstDay.getAdapter().getView(2, recycled, firstDay);
        assertFalse(ConferenceDao.isFavorite(dao.getSession("b1")));

        View firstPage = page(schedule, 0);
        // The first page hides its left arrow and the last page hides its right arrow. The right
        // arrow moves the pager on and shows a toast with one dot per page.
        assertEquals(View.INVISIBLE, firstPage.findViewById(R.id.scheduleLeft).getVisibility());
        firstPage.findViewById(R.id.scheduleRight).performClick();
        assertEquals(1, pager.getCurrentItem());
        ViewGroup dots = (ViewGroup) ShadowToast.getLatestToast().getView();
        assertEquals(3, dots.getChildCount());
        page(schedule, 1).findViewById(R.id.scheduleLeft).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, page(schedule, 2).findViewById(R.id.scheduleRight).getVisibility());
    }

    @Test
    public void drawerFiltersAndFavouritesChangeTheListAndSurviveReopening() throws Exception {
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        waitUntil(() -> titles(schedule, 0).size() == 3);
        // Conference, language and track entries follow in that order, and the drawer labels must
        // match this list exactly.
        List<String> drawer = drawerItems(schedule);
        assertEquals(Arrays.asList("MLC 2027", "Mobile Days", "Cloud Days", "All conferences", "All languages",
                "Deutsch", "English", "All tracks", "Android", "Architecture"), drawer);

        clickDrawerItem(schedule, "Deutsch");
        waitUntil(() -> titles(schedule, 0).equals(Arrays.asList("Kotlin Coroutines in Practice")));
        clickDrawerItem(schedule, "Architecture");
        // Deutsch combined with Architecture matches nothing, so the list is hidden and the empty
        // text names both filters.
        waitUntil(() -> titles(schedule, 0).isEmpty() && list(schedule, 0).getVisibility() == View.GONE);
        assertEquals("No sessions in Architecture in Deutsch.", text(page(schedule, 0), R.id.no_favorites_textview));

        clickDrawerItem(schedule, "All tracks");
        // Choosing Cloud Days adds that conference's tracks to the drawer, which is why Cloud can
        // be clicked although it is absent from the list above. Its session sits on the second
        // day.
        clickDrawerItem(schedule, "Cloud Days");
        waitUntil(() -> titles(schedule, 1).equals(Arrays.asList("Kubernetes Security")));
        clickDrawerItem(schedule, "Cloud");

        // No favourites exist in this filtered set, so the favourites view shows its empty text.
        schedule.findViewById(R.id.favoriteBtn).performClick();
        waitUntil(() -> list(schedule, 1).getVisibility() == View.GONE);
        assertEquals(schedule.getString(R.string.favorites_no_entries), text(page(schedule, 1), R.id.no_favorites_textview));

        // A fresh screen must restore the favourites toggle and each checked drawer row from the
        // stored choices.
        ScheduleActivity reopened = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        assertEquals(true, ((android.widget.RadioButton) reopened.findViewById(R.id.favoriteBtn)).isChecked());
        reopened.findViewById(R.id.allBtn).performClick();
        waitUntil(() -> titles(reopened, 1).equals(Arrays.asList("Kubernetes Security")));
        StickyListHeadersListView filters = (StickyListHeadersListView) reopened.findViewById(R.id.left_drawer);
        assertEquals(true, filters.getWrappedList().isItemChecked(drawerItems(reopened).indexOf("Cloud Days")));
        assertEquals(true, filters.getWrappedList().isItemChecked(drawerItems(reopened).indexOf("Deutsch")));
        assertEquals(true, filters.getWrappedList().isItemChecked(drawerItems(reopened).indexOf("Cloud")));
    }

    static View page(ScheduleActivity schedule, int index) {
        ViewPager pager = (ViewPager) schedule.findViewById(R.id.schedulePager);
        return ((DotIndicatorPagerAdapter) pager.getAdapter()).getPage(index);
    }

    public static ListView list(ScheduleActivity schedule, int index) {
        return (ListView) page(schedule, index).findViewById(R.id.scheduleList);
    }

    static List<String> titles(ScheduleActivity schedule, int index) {
        List<String> titles = new ArrayList<>();
        ScheduleListAdapter adapter = (ScheduleListAdapter) list(schedule, index).getAdapter();
        // A missing adapter or a hidden list reads as no titles. So waiting on the size waits for
        // the load, and an empty filter result compares equal to an empty list.
        if (adapter != null && list(schedule, index).getVisibility() == View.VISIBLE) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Cursor row = (Cursor) adapter.getItem(i);
                titles.add(row.getString(row.getColumnIndex("name")));
            }
        }
        return titles;
    }

    static List<String> drawerItems(ScheduleActivity schedule) {
        StickyListHeadersListView filters = (StickyListHeadersListView) schedule.findViewById(R.id.left_drawer);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < filters.getAdapter().getCount(); i++) {
            // Labels come from each adapter item's toString, which is the text clickDrawerItem
            // searches for.
            items.add(filters.getAdapter().getItem(i).toString());
        }
        return items;
    }

    static void clickDrawerItem(ScheduleActivity schedule, String label) {
        StickyListHeadersListView filters = (StickyListHeadersListView) schedule.findViewById(R.id.left_drawer);
        int position = drawerItems(schedule).indexOf(label);
        // The position is also passed as the row id to performItemClick on the wrapped list.
        filters.getWrappedList().performItemClick(null, position, position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
