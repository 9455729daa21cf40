/*
 * Imports the sample conference JSON from StubServers with ConferenceDownloader.importJson and
 * reads it back through ConferenceDao: the conference, sessions filtered by day and conference,
 * speakers, tracks and sponsors. Two tests edit the JSON first. Removing the speakers section
 * makes importJson return false. Removing the conference's dates makes the import take them from
 * the sessions. The ids helper reads a cursor column into a list and closes the cursor.
 */
package com.velrovia.apps.android.conference.lib.sync;

import android.content.Context;
import android.database.Cursor;

import com.velrovia.apps.android.conference.lib.AppTest;
import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.KeyValuePair;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConferenceDownloaderTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void importedJsonIsReadBackByTheDao() throws Exception {
        assertTrue(new ConferenceDownloader(context).importJson(StubServers.conference.getData()));
        ConferenceDao dao = new ConferenceDao(context);

        Conference conference = dao.getConference("mlc-2027");
        assertEquals("MLC 2027", conference.getName());
        assertEquals("@mlc_conf", conference.getTwitterHandle());
        // The stored comma-joined hashtag text comes back split, in its original order.
        assertEquals(Arrays.asList("mlc27", "mobile"), conference.getHashtags());
        // The query string stays part of the stored website URL.
        assertEquals("https://conference.example?utm_source=app", conference.getWebsiteUrl());
        assertEquals(3, dao.getConferences().size());

        // Sample session dates are relative to today in UTC, so the first day is ten days ahead.
        // LocalDate.toString gives the yyyy-MM-dd form.
        String firstDay = LocalDate.now(ZoneOffset.UTC).plusDays(10).toString();
        // The expected lists also pin the DAO's order. Narrowing to "mlc-mobile" drops s3 and
        // keeps the other three in the same order.
        assertEquals(Arrays.asList("s1", "b1", "s2", "s3"), ids(dao.getSessions(null, null, null, false, firstDay), "uniqueId"));
        assertEquals(Arrays.asList("s1", "b1", "s2"), ids(dao.getSessions("mlc-mobile", null, null, false, firstDay), "uniqueId"));
        // A plain case-sensitive order would put "de Vries" after "Zimmer", so this expects an
        // order that ignores case.
        assertEquals(Arrays.asList("Albrecht", "Becker", "de Vries", "Zimmer"), ids(dao.getSpeakersCursor(), "lastName"));
        assertEquals("Droidworks", dao.getSpeaker("sp2").getCompany());

        List<String> mobileTracks = new ArrayList<>();
        for (KeyValuePair track : dao.getTracks("mlc-mobile")) {
            mobileTracks.add(track.getValue());
        }
        assertEquals(Arrays.asList("Android", "Architecture"), mobileTracks);

        List<Map<String, String>> sponsors = dao.getSponsors();
        assertEquals(3, sponsors.size());
        assertEquals("Gold Partner", dao.getSponsorTypeName("gold"));
        assertEquals(2, dao.getSponsorTypeOrder("media"));
    }

    @Test
    public void jsonWithoutARequiredSectionIsNotImported() throws Exception {
        JSONObject json = new JSONObject(StubServers.conference.getData());
        json.remove("speakers");
        assertFalse(new ConferenceDownloader(context).importJson(json.toString()));
    }

    @Test
    public void aConferenceWithoutDatesTakesThemFromItsSessions() throws Exception {
        JSONObject json = new JSONObject(StubServers.conference.getData());
        // The conference section is an array; only its first object loses its dates.
        json.getJSONArray("conference").getJSONObject(0).remove("startDate");
        json.getJSONArray("conference").getJSONObject(0).remove("endDate");
        assertTrue(new ConferenceDownloader(context).importJson(json.toString()));
        Conference conference = new ConferenceDao(context).getConference("mlc-2027");
        // The expected dates are session 0's start and session 6's end, so the sample data must
        // have those as the earliest start and the latest end.
        assertEquals(json.getJSONArray("sessions").getJSONObject(0).getString("startDate"), conference.getStartDate());
        assertEquals(json.getJSONArray("sessions").getJSONObject(6).getString("endDate"), conference.getEndDate());
    }

    private static List<String> ids(Cursor cursor, String column) {
        List<String> values = new ArrayList<>();
        // Assumes the cursor already sits on its first row. It reads from the current position
        // until past the last row, then closes the cursor.
        while (!cursor.isAfterLast()) {
            values.add(cursor.getString(cursor.getColumnIndex(column)));
            cursor.moveToNext();
        }
        cursor.close();
        return values;
    }
}
