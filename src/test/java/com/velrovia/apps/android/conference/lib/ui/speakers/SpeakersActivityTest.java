/*
 * Robolectric tests for the speaker list and the speaker detail screen, each starting from the
 * stub conference imported in the @Before method. The list tests read last names straight from the
 * adapter's cursor rows through lastNames. They check the sort order, the letter headers, the
 * section index and the reload after a drawer pick. The detail test waits for the loaded image and
 * the session rows and follows a session tap. Views fill in after setup, so checks go through
 * waitUntil polling.
 */
package com.velrovia.apps.android.conference.lib.ui.speakers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.AppTest;
import com.velrovia.apps.android.conference.lib.sync.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.ui.session.SessionDetailsActivity;
import com.velrovia.apps.android.conference.mlc.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SpeakersActivityTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void importConference() {
        // Runs before each test, so every test starts with the stub conference stored; the
        // blank-name test then imports an edited copy on top.
        assertTrue(new ConferenceDownloader(context).importJson(StubServers.conference.getData()));
    }

    @Test
    public void speakersAreSortedUnderLetterHeadersAndTheConferenceFilterReloadsThem() throws Exception {
        SpeakersActivity speakers = Robolectric.buildActivity(SpeakersActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) speakers.findViewById(R.id.speakerlist);
        // lastNames returns an empty list while the adapter is unset, so the wait keeps polling
        // until all four speakers are there.
        waitUntil(() -> lastNames(list).size() == 4);
        // The order ignores case: "de Vries" falls between Becker and Zimmer.
        assertEquals(Arrays.asList("Albrecht", "Becker", "de Vries", "Zimmer"), lastNames(list));
        SpeakerAdapter adapter = (SpeakerAdapter) list.getAdapter();
        // The header keeps the case of the name's first letter, so position 2 shows "d".
        assertEquals("d", ((TextView) adapter.getHeaderView(2, null, list.getWrappedList())
                .findViewById(R.id.item_drawer_list_header_textview)).getText().toString());
        // The header id of row 0, Albrecht, equals the char 'A' taken as a number.
        assertEquals(adapter.getHeaderId(0), 'A');
        // Sections follow the letters of this string, where index 0 is the blank section; 'Z' is
        // at index 26 and maps to position 3, Zimmer.
        assertEquals(3, adapter.getPositionForSection(" ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('Z')));

        StickyListHeadersListView drawer = (StickyListHeadersListView) speakers.findViewById(R.id.left_drawer);
        assertEquals("Cloud Days", drawer.getAdapter().getItem(2).toString());
        // Picking the third drawer entry, Cloud Days, reloads the list for that conference, and de
        // Vries drops out.
        drawer.getWrappedList().performItemClick(null, 2, 2);
        waitUntil(() -> lastNames(list).equals(Arrays.asList("Albrecht", "Becker", "Zimmer")));

        // After filtering, row 2 is Zimmer, and tapping it opens the details with id sp4.
        list.getWrappedList().performItemClick(adapter.getView(2, null, list.getWrappedList()), 2, 2);
        Intent speaker = shadowOf(speakers).getNextStartedActivity();
        assertEquals("sp4", speaker.getStringExtra("speakerID"));
    }

    @Test
    public void aSpeakerWithoutALastNameIsListedUnderTheBlankHeader() throws Exception {
        JSONObject data = new JSONObject(StubServers.conference.getData());
        // Speaker 3 gets an empty last name.
        data.getJSONArray("speakers").getJSONObject(3).put("lastName", "");
        assertTrue(new ConferenceDownloader(context).importJson(data.toString()));
        SpeakersActivity speakers = Robolectric.buildActivity(SpeakersActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) speakers.findViewById(R.id.speakerlist);
        // The empty name sorts ahead of every letter.
        waitUntil(() -> lastNames(list).equals(Arrays.asList("", "Albrecht", "Becker", "de Vries")));
        // Drains the main looper before the header view is built.
        idle();
        // The blank header shows a single space, matching index 0 of the section string.
        assertEquals(" ", ((TextView) ((SpeakerAdapter) list.getAdapter()).getHeaderView(0, null, list.getWrappedList())
                .findViewById(R.id.item_drawer_list_header_textview)).getText().toString());
    }

    @Test
    public void speakerDetailsShowTheBioImageAndSessionsThatOpen() throws Exception {
        Intent intent = new Intent(context, SpeakerDetailsActivity.class).putExtra("speakerID", "sp2");
        SpeakerDetailsActivity speaker = Robolectric.buildActivity(SpeakerDetailsActivity.class, intent).setup().get();
        assertEquals("Jonas de Vries", text(speaker, R.id.speakerDetailName));
        assertEquals("Droidworks", text(speaker, R.id.speakerDetailCompany));
        // The bio is loaded into the WebView as HTML data, so the check reads what was last loaded
        // there.
        assertTrue(shadowOf((android.webkit.WebView) speaker.findViewById(R.id.speakerDetailDesc))
                .getLastLoadDataWithBaseURL().data.contains("<p>Jonas teaches Kotlin.</p>"));
        ImageView image = (ImageView) speaker.findViewById(R.id.speakerDetailImg);
        // The image arrives later. pixel returns 0 for a missing or non-bitmap drawable, and 0
        // never passes, since blue 0 is not above red 0 plus 100.
        waitUntil(() -> Color.blue(pixel(image)) > Color.red(pixel(image)) + 100);

        LinearLayout sessions = (LinearLayout) speaker.findViewById(R.id.speakerDetailSessions);
        waitUntil(() -> sessions.getChildCount() == 3);
        // Three sessions take the plural section title; sp4, with one session below, takes the
        // singular.
        assertEquals(speaker.getString(R.string.speakerDetail_sectionTitle_sessions), text(speaker, R.id.speakerDetailSessionsTitle));
        View compose = sessions.getChildAt(2);
        assertEquals("Jetpack Compose Workshop", ((TextView) compose.findViewById(R.id.scheduleItemSessionTitle)).getText().toString());
        assertTrue(((TextView) compose.findViewById(R.id.row2text)).getText().toString().endsWith(" / " + shownTime(11, 8) + " - " + shownTime(11, 11)));
        assertEquals(View.VISIBLE, compose.findViewById(R.id.scheduleItemFav).getVisibility());
        assertTrue(((ImageView) compose.findViewById(R.id.scheduleItemSessionImg)).getDrawable() != null);
        // Tapping the row opens SessionDetailsActivity with the session id in the lower-case
        // "sessionid" extra.
        compose.performClick();
        Intent session = shadowOf(speaker).getNextStartedActivity();
        assertEquals(SessionDetailsActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("s4", session.getStringExtra("sessionid"));

        Intent single = new Intent(context, SpeakerDetailsActivity.class).putExtra("speakerID", "sp4");
        SpeakerDetailsActivity tom = Robolectric.buildActivity(SpeakerDetailsActivity.class, single).setup().get();
        waitUntil(() -> ((LinearLayout) tom.findViewById(R.id.speakerDetailSessions)).getChildCount() == 1);
        assertEquals(tom.getString(R.string.speakerDetail_sectionTitle_session), text(tom, R.id.speakerDetailSessionsTitle));
    }

    private static int pixel(ImageView image) {
        android.graphics.drawable.Drawable drawable = image.getDrawable();
        // Samples the pixel at 48,48 of a bitmap drawable; any other drawable, or none, gives 0.
        return drawable instanceof android.graphics.drawable.BitmapDrawable
                ? ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap().getPixel(48, 48) : 0;
    }

    private static List<String> lastNames(StickyListHeadersListView list) {
        List<String> names = new ArrayList<>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each adapter item is used as a Cursor, and lastName is read from it straight
                // away.
                Cursor row = (Cursor) list.getAdapter().getItem(i);
                names.add(row.getString(row.getColumnIndex("lastName")));
            }
        }
        return names;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
