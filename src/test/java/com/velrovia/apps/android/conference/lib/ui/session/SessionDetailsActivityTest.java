/*
 * Robolectric tests for the session detail screen, run against a conference imported from the stub
 * server's JSON. Each test imports that data through ConferenceDownloader, opens
 * SessionDetailsActivity with a "sessionid" extra and reads its views. Favourites and evaluations
 * are checked twice: in the local store through ConferenceDao, and in the objects the stub Parse
 * server received. Views and uploads fill in after setup returns, so checks on them go through
 * waitUntil polling. The evaluation test moves session times relative to now and changes the
 * default time zone, and the @After method puts the zone back.
 */
package com.velrovia.apps.android.conference.lib.ui.session;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrovia.apps.android.conference.lib.AppTest;
import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.sync.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.ui.information.InformationActivity;
import com.velrovia.apps.android.conference.lib.ui.schedule.ScheduleActivity;
import com.velrovia.apps.android.conference.lib.ui.schedule.ScheduleActivityTest;
import com.velrovia.apps.android.conference.lib.ui.speakers.SpeakerDetailsActivity;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.mlc.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionDetailsActivityTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, before the test body runs; JUnit builds a fresh
     * instance for every test, so this is the zone that test started with.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        // Without this, the zones set in the evaluation test would stay in force for every later
        // test in the same JVM.
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void showsTheSessionItsSpeakersAndTheComposedShareText() throws Exception {
        importConference(StubServers.conference.getData());
        SessionDetailsActivity session = open("s1");
        // Header and speaker rows are filled after setup returns, so text read before both are
        // visible would come from empty views.
        waitUntil(() -> session.findViewById(R.id.sessionDetailHeader).getVisibility() == View.VISIBLE
                && session.findViewById(R.id.sessionDetailSpeakersLayout).getVisibility() == View.VISIBLE);
        assertEquals("Opening Keynote", text(session, R.id.sessionDetailTitle));
        assertEquals("Keynote", text(session, R.id.sessionDetailTrack));
        assertEquals("Room: Hall A (1)", text(session, R.id.sessionDetailLocation));
        // Only the part after " / " is compared, the start and end joined by " - "; whatever comes
        // before the slash is not checked.
        assertTrue(text(session, R.id.sessionDetailTime).endsWith(" / " + shownTime(10, 8) + " - " + shownTime(10, 9)));
        assertEquals("Speaker", text(session, R.id.sessionDetailSpeakersTitle));

        LinearLayout speakers = (LinearLayout) session.findViewById(R.id.sessionDetailSpeakersLayout);
        assertEquals("Anna Becker", ((TextView) speakers.getChildAt(0).findViewById(R.id.sessionSpeakerName)).getText().toString());
        // Tapping the first speaker row must start SpeakerDetailsActivity with that speaker's id
        // in the "speakerID" extra.
        speakers.getChildAt(0).performClick();
        Intent speaker = shadowOf(session).getNextStartedActivity();
        assertEquals(SpeakerDetailsActivity.class.getName(), speaker.getComponent().getClassName());
        assertEquals("sp1", speaker.getStringExtra("speakerID"));

        session.findViewById(R.id.actionbar_share_button).performClick();
        Intent share = shadowOf(session).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must match this whole string exactly, speaker name, title, hashtags and
        // link included.
        assertEquals("Check out Anna Becker's session: 'Opening Keynote' MLC 2027 in @mlc_conf "
                + "https://conference.example/sessions/s1 #mlc27 #mobile", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFavouriteSetOnAnyScreenIsStoredShownOnTheOthersAndSentToParse() throws Exception {
        importConference(StubServers.conference.getData());
        // With this conference filter the first schedule day lists three sessions, and the row at
        // position 2 is s2.
        new AppPreferences(context).setConferenceFilter("mlc-mobile");
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        ListView firstDay = ScheduleActivityTest.list(schedule, 0);
        waitUntil(() -> firstDay.getAdapter() != null && firstDay.getAdapter().getCount() == 3);
        // getView with a null convert view builds a fresh row for position 2, and pressing its
        // star acts like a tap in the list.
        press((ToggleButton) firstDay.getAdapter().getView(2, null, firstDay).findViewById(R.id.scheduleItemFav));
        // The local flag is checked at once with no wait, while the Parse upload is polled next;
        // the upload carries the id with an "mlc-" prefix.
        assertTrue(isFavorite("s2"));
        // favouriteState returns -1 until an upload for this id arrives, so the wait ends only
        // once state 1 is stored.
        waitUntil(() -> favouriteState("mlc-s2") == 1);

        SessionDetailsActivity session = open("s2");
        ToggleButton star = (ToggleButton) session.findViewById(R.id.sessionDetailFavorite);
        // The detail screen must show the favourite set on the schedule; the star is checked after
        // setup, hence the wait.
        waitUntil(star::isChecked);
        // Un-starring clears the local flag and sends state 0, so an object for this id stays on
        // the server with state 0 instead of disappearing.
        press(star);
        assertFalse(isFavorite("s2"));
        waitUntil(() -> favouriteState("mlc-s2") == 0);

        Intent intent = new Intent(context, SpeakerDetailsActivity.class).putExtra("speakerID", "sp2");
        SpeakerDetailsActivity speaker = Robolectric.buildActivity(SpeakerDetailsActivity.class, intent).setup().get();
        LinearLayout sessions = (LinearLayout) speaker.findViewById(R.id.speakerDetailSessions);
        // The three rows are the sessions of speaker sp2; the first row's star must be unchecked
        // and the third row is s4.
        waitUntil(() -> sessions.getChildCount() == 3);
        assertFalse(((ToggleButton) sessions.getChildAt(0).findViewById(R.id.scheduleItemFav)).isChecked());
        press((ToggleButton) sessions.getChildAt(2).findViewById(R.id.scheduleItemFav));
        assertTrue(isFavorite("s4"));
        waitUntil(() -> favouriteState("mlc-s4") == 1);
        // The star set from the speaker screen must also show on s4's own detail screen.
        ToggleButton s4Star = (ToggleButton) open("s4").findViewById(R.id.sessionDetailFavorite);
        waitUntil(s4Star::isChecked);
    }

    @Test
    public void evaluationNeedsEveryStarIsStoredSentLockedAndShownAgain() throws Exception {
        // All moved times are offsets from this one instant, so the headings checked below hold on
        // whatever day the test runs.
        Instant now = Instant.now();
        JSONObject data = new JSONObject(StubServers.conference.getData());
        JSONObject conference = data.getJSONArray("conference").getJSONObject(0);
        // The conference runs from two days before now to two days after, so the current time
        // falls inside it.
        conference.put("startDate", iso(now.minus(2, ChronoUnit.DAYS))).put("endDate", iso(now.plus(2, ChronoUnit.DAYS)));
        JSONArray sessions = data.getJSONArray("sessions");
        // Session 0 ends 47 hours ago, session 2 starts tomorrow, session 3 ended two hours ago
        // and session 4 starts in three hours; the others keep their stub times.
        sessions.getJSONObject(0).put("startDate", iso(now.minus(2, ChronoUnit.DAYS))).put("endDate", iso(now.minus(47, ChronoUnit.HOURS)));
        sessions.getJSONObject(2).put("startDate", iso(now.plus(1, ChronoUnit.DAYS))).put("endDate", iso(now.plus(25, ChronoUnit.HOURS)));
        sessions.getJSONObject(3).put("startDate", iso(now.minus(3, ChronoUnit.HOURS))).put("endDate", iso(now.minus(2, ChronoUnit.HOURS)));
        sessions.getJSONObject(4).put("startDate", iso(now.plus(3, ChronoUnit.HOURS))).put("endDate", iso(now.plus(4, ChronoUnit.HOURS)));
        // The data is imported only after the edits, so the screens read the moved times.
        importConference(data.toString());
        // The session's time and the device's clock are compared in one zone, whatever the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Each zone is set just before its screen opens, so s3 is judged under New York time and
        // s4 under Tokyo time.
        assertEquals(context.getString(R.string.sessionRating_heading_active), text(open("s3"), R.id.sessionDetailEvaluationHeader));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals(context.getString(R.string.sessionRating_heading_beforeActive), text(open("s4"), R.id.sessionDetailEvaluationHeader));
        // A device whose clock says 15:xx, after 14:00.
        int offset = Math.floorMod(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // The format %+03d always writes a sign and two digits, so 5 becomes GMT+05:00 and -8
        // becomes GMT-08:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));

        // s2 kept its stub times; with the clock at 15:xx it still shows the before-active
        // heading, and the row holding the submit button is hidden.
        SessionDetailsActivity later = open("s2");
        assertEquals(later.getString(R.string.sessionRating_heading_beforeActive), text(later, R.id.sessionDetailEvaluationHeader));
        assertEquals(View.GONE, ((View) later.findViewById(R.id.sessionDetail_submit).getParent()).getVisibility());

        SessionDetailsActivity past = open("s1");
        LinearLayout form = (LinearLayout) past.findViewById(R.id.sessionDetailEvaluationListLayout);
        Button submit = (Button) past.findViewById(R.id.sessionDetail_submit);
        assertEquals(past.getString(R.string.sessionRating_heading_active), text(past, R.id.sessionDetailEvaluationHeader));
        // Submit stays disabled until the ratings at children 0 and 2 are both set; the comment at
        // child 4 is not required for it.
        assertFalse(submit.isEnabled());
        ((RatingBar) form.getChildAt(0).findViewById(R.id.evaluation_rating)).setRating(4);
        assertFalse(submit.isEnabled());
        ((RatingBar) form.getChildAt(2).findViewById(R.id.evaluation_rating)).setRating(5);
        assertTrue(submit.isEnabled());
        ((EditText) form.getChildAt(4).findViewById(R.id.evaluation_comment)).setText("Great start");
        submit.performClick();

        // Submitting opens an alert with the conference evaluation message, and its positive
        // button leads to InformationActivity.
        AlertDialog survey = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(past.getString(R.string.conferenceEvalutionPopUp_message), shadowOf(survey).getMessage().toString());
        survey.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued by the click before the started activity and the locked form are
        // read.
        idle();
        assertEquals(InformationActivity.class.getName(), shadowOf(past).getNextStartedActivity().getComponent().getClassName());
        // After submission the form shows its submitted marker and its rating bars are disabled.
        assertEquals(View.VISIBLE, past.findViewById(R.id.sessionDetailEvaluationSubmitted).getVisibility());
        assertFalse(((RatingBar) form.getChildAt(0).findViewById(R.id.evaluation_rating)).isEnabled());
        // The uploaded object maps child 0 to sessionRatingQuestion1 and child 2 to
        // sessionRatingQuestion2, and the session id has the "mlc-" prefix.
        waitUntil(() -> StubServers.parse.objects("SessionRating").size() == 1);
        JSONObject rating = StubServers.parse.objects("SessionRating").get(0);
        assertEquals("mlc-s1", rating.getString("sessionId"));
        assertEquals(4, rating.getInt("sessionRatingQuestion1"));
        assertEquals(5, rating.getInt("sessionRatingQuestion2"));
        assertEquals("Great start", rating.getString("sessionRatingComments"));

        // A fresh screen for s1 must reload the saved answers and the marker, which shows the
        // evaluation was stored and is not just held by the first screen's views.
        SessionDetailsActivity reopened = open("s1");
        LinearLayout saved = (LinearLayout) reopened.findViewById(R.id.sessionDetailEvaluationListLayout);
        assertEquals(5f, ((RatingBar) saved.getChildAt(2).findViewById(R.id.evaluation_rating)).getRating(), 0f);
        assertEquals("Great start", ((EditText) saved.getChildAt(4).findViewById(R.id.evaluation_comment)).getText().toString());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.sessionDetailEvaluationSubmitted).getVisibility());
    }

    private SessionDetailsActivity open(String sessionId) {
        // The detail screen takes its session from the lower-case "sessionid" extra; setup takes
        // the activity through create, start and resume.
        Intent intent = new Intent(context, SessionDetailsActivity.class).putExtra("sessionid", sessionId);
        return Robolectric.buildActivity(SessionDetailsActivity.class, intent).setup().get();
    }

    private void importConference(String json) {
        // The result of importJson is asserted, so a failed import stops the test here instead of
        // showing up later as empty screens.
        assertTrue(new ConferenceDownloader(context).importJson(json));
    }

    private boolean isFavorite(String sessionId) {
        android.database.Cursor session = new ConferenceDao(context).getSession(sessionId);
        return ConferenceDao.isFavorite(session);
    }

    /**
     * Returns the state of the first SessionFavourite object with this id on the stub Parse
     * server, or -1 when none has arrived yet.
     */
    private static int favouriteState(String sessionId) throws Exception {
        for (JSONObject favourite : StubServers.parse.objects("SessionFavourite")) {
            if (favourite.getString("sessionId").equals(sessionId)) {
                return favourite.getInt("state");
            }
        }
        return -1;
    }

    /** A tap on the button, which is pressed while it toggles. */
    private static void press(ToggleButton button) {
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    private static String iso(Instant instant) {
        // Dropping the fraction leaves whole seconds, so the string has the form
        // yyyy-MM-ddTHH:mm:ssZ in UTC.
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
