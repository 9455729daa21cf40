/*
 * Exercises PrivacyActivity, ImageViewerActivity with its TouchImageView floor plan, and
 * InformationActivity, after importing conference JSON directly through
 * ConferenceDownloader.importJson. The helpers build the input variants: withDates rewrites the
 * conference dates, showFloorPlan rewrites the image address, and touch builds one- and two-finger
 * MotionEvents on a shared, rising clock. The evaluation tests follow one path. The screen looks
 * in Parse for an AppUser row with this device's id. A submitted survey is stored locally first
 * and saved to Parse once Parse is reachable. The QR code view then turns from red to black.
 */
package com.velrovia.apps.android.conference.lib.ui.information;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.velrovia.apps.android.conference.lib.AppTest;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.model.DatabaseManager;
import com.velrovia.apps.android.conference.lib.sync.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.ui.common.widget.TouchImageView;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.mlc.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InformationActivityTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Saved when each test instance is built, so that restoreTimeZone can undo the UTC default set
     * by the evaluation test before the next test runs.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    /**
     * Time of the last synthetic touch. touch adds 20 ms on each call, so successive events always
     * arrive in rising time order.
     */
    private long eventTime;

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void privacyCheckboxesShowFlipAndTakeEffect() throws Exception {
        importConference(StubServers.conference.getData());
        AppPreferences prefs = new AppPreferences(context);
        // Set before the screen opens, so the checkbox states come from the stored preferences at
        // creation.
        prefs.setPrivacyAnalytics(true);
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertTrue(((CheckBox) privacy.findViewById(R.id.privacy_analytics_checkbox)).isChecked());
        assertFalse(((CheckBox) privacy.findViewById(R.id.privacy_survey_checkbox)).isChecked());

        // Ticking the survey box stores the flag at once and raises the privacy alert, while the
        // analytics click clears its flag.
        privacy.findViewById(R.id.privacy_survey_checkbox).performClick();
        assertTrue(prefs.isPrivacySurvey());
        assertEquals(privacy.getString(R.string.privacyAlert_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        privacy.findViewById(R.id.privacy_analytics_checkbox).performClick();
        assertFalse(prefs.isPrivacyAnalytics());
        privacy.findViewById(R.id.privacy_url_button).performClick();
        assertEquals("https://conference.example/privacy", shadowOf(privacy).getNextStartedActivity().getDataString());

        // With the survey box now ticked, the information screen hides its feedback block.
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertEquals(View.GONE, information.findViewById(R.id.information_feedback_layout).getVisibility());
    }

    @Test
    public void floorPlanShowsZoomsAndMovesOrSaysWhyItIsMissing() throws Exception {
        importConference(StubServers.conference.getData());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        TouchImageView plan = (TouchImageView) viewer.findViewById(R.id.image_touchview);
        // The plan loads in the background, so the test waits for a drawable before it reads the
        // fitted scale.
        waitUntil(() -> plan.getDrawable() != null);
        float fitted = values(plan)[Matrix.MSCALE_X];
        touch(plan, MotionEvent.ACTION_DOWN, 100, 150);
        // The pointer index sits in the action's upper bits: 1 shifted by
        // ACTION_POINTER_INDEX_SHIFT marks the second finger going down.
        touch(plan, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 260, 450);
        // Worked example: the fingers start 340 px apart (dx 160, dy 300) and end at (40,60) and
        // (320,600), 608 px apart (dx 280, dy 540). That is a spread of about 1.79, so the scale
        // must grow past 1.5 times the fitted scale.
        for (int step = 1; step <= 6; step++) {
            touch(plan, MotionEvent.ACTION_MOVE, 100 - 10 * step, 150 - 15 * step, 260 + 10 * step, 450 + 25 * step);
        }
        touch(plan, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 60, 320, 600);
        touch(plan, MotionEvent.ACTION_UP, 40, 60);
        assertTrue(values(plan)[Matrix.MSCALE_X] > fitted * 1.5f);
        // A one-finger drag 40 px to the right must move the image's x translation by exactly 40.
        float x = values(plan)[Matrix.MTRANS_X];
        touch(plan, MotionEvent.ACTION_DOWN, 100, 100);
        touch(plan, MotionEvent.ACTION_MOVE, 140, 100);
        touch(plan, MotionEvent.ACTION_UP, 140, 100);
        assertEquals(x + 40, values(plan)[Matrix.MTRANS_X], 0.01f);

        // A missing file on a reachable server gives the not-available text. An address that
        // nothing answers on gives the no-connection text. Both cases hide the touch view.
        TextView why = showFloorPlan(StubServers.conference.getOrigin() + "/images/no-such-plan.png");
        assertEquals(context.getString(R.string.floorplan_notavailable), why.getText().toString());
        why = showFloorPlan("http://127.0.0.1:9/images/offline-plan.png");
        assertEquals(context.getString(R.string.noInternetConnectionError_message), why.getText().toString());
    }

    @Test
    public void mapOpensTheVenueOrFallsBackToTheWebMap() throws Exception {
        importConference(StubServers.conference.getData());
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // With checkActivities on, Robolectric throws instead of starting an intent that no
        // registered activity resolves, so only the URIs registered here can be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("https://www.google.com/maps/place/Congress Center/@52.52,13.40");
        // At first only the web map link has a handler, so the click must fall back to it. Once
        // the geo URI also resolves, the same click opens the geo URI, whose query carries the
        // venue name and address.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser());
        information.findViewById(R.id.location_map).performClick();
        assertEquals(web, shadowOf(information).getNextStartedActivity().getData());

        Uri geo = Uri.parse("geo:52.52,13.40?q=Congress%20Center%2CMesseplatz%201%2CBerlin%2010115");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, geo), browser());
        information.findViewById(R.id.location_map).performClick();
        assertEquals(geo, shadowOf(information).getNextStartedActivity().getData());
    }

    @Test
    public void evaluationFollowsTheDatesAndItsSurveyShowsTheQrCodeUntilParseHasIt() throws Exception {
        // Fixes the default zone to UTC for this test only; restoreTimeZone puts the device zone
        // back.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Instant now = Instant.now();
        // Starting tomorrow: the heading shows the text for before the evaluation is active, and
        // the button is disabled.
        importConference(withDates(now.plus(1, ChronoUnit.DAYS), now.plus(2, ChronoUnit.DAYS)));
        InformationActivity before = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertEquals(before.getString(R.string.conferenceEvaluation_heading_beforeActive), text(before, R.id.information_feedback_header));
        assertFalse(before.findViewById(R.id.information_feedback).isEnabled());

        // Started three days ago and ended four hours ago: the whole feedback block is hidden.
        importConference(withDates(now.minus(3, ChronoUnit.DAYS), now.minus(4, ChronoUnit.HOURS)));
        clearStatics(DatabaseManager.class);
        InformationActivity past = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertEquals(View.GONE, past.findViewById(R.id.information_feedback_layout).getVisibility());

        // Started ten hours ago and ended four hours ago: the button is enabled after the screen's
        // background check, and the heading shows the active text.
        importConference(withDates(now.minus(10, ChronoUnit.HOURS), now.minus(4, ChronoUnit.HOURS)));
        clearStatics(DatabaseManager.class);
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        Button evaluate = (Button) information.findViewById(R.id.information_feedback);
        waitUntil(evaluate::isEnabled);
        assertEquals(information.getString(R.string.conferenceEvaluation_heading_active), text(information, R.id.information_feedback_header));

        // With Parse unreachable, the submission can only be kept locally. So the local flag, the
        // sent heading and the completed button title are set, while the server flag stays false.
        StubServers.parse.setAvailable(false);
        evaluate.performClick();
        AlertDialog survey = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("survey_conference", shadowOf(survey).getTitle().toString());
        survey.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AppPreferences prefs = new AppPreferences(information);
        assertTrue(prefs.isEvaluationSubmittedLocally());
        assertEquals(information.getString(R.string.conferenceEvaluation_heading_sent), text(information, R.id.information_feedback_header));
        assertEquals(information.getString(R.string.information_surveyButton_completedTitle), evaluate.getText().toString());

        // The latest dialog is now the QR code view. Its red background marks an evaluation that
        // is not yet on the server.
        LinearLayout qr = (LinearLayout) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals(information.getResources().getColor(android.R.color.holo_red_dark), ((ColorDrawable) qr.getBackground()).getColor());
        // The real sleep gives the failing save attempt time to finish before the server flag is
        // checked.
        Thread.sleep(1500);
        idle();
        assertFalse(prefs.isEvaluationSubmittedInServer());
        StubServers.parse.setAvailable(true);
        int black = information.getResources().getColor(android.R.color.black);
        // A save that races the screen's own evaluation check fails and is retried a second later,
        // so the clock moves on while the test waits, as a device's does.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return ((ColorDrawable) qr.getBackground()).getColor() == black;
        });
        // The background turns black only after the save, and the saved AppUser row carries
        // conferenceEvaluation true.
        assertTrue(prefs.isEvaluationSubmittedInServer());
        assertTrue(StubServers.parse.objects("AppUser").get(0).getBoolean("conferenceEvaluation"));
    }

    @Test
    public void anEvaluationAlreadyOnTheServerIsFoundOnOpening() throws Exception {
        importConference(StubServers.conference.getData());
        // A row keyed by this app's id with conferenceEvaluation true is what the opening check
        // looks for. Finding it sets both the local flag and the server flag.
        ParseObject user = new ParseObject("AppUser");
        user.put("uniqueDeviceIdentifier", ((MyApp) context).getAppId());
        user.put("conferenceEvaluation", true);
        user.save();
        Robolectric.buildActivity(InformationActivity.class).setup();
        AppPreferences prefs = new AppPreferences(context);
        waitUntil(() -> prefs.isEvaluationSubmittedLocally() && prefs.isEvaluationSubmittedInServer());
    }

    @Test
    public void withTheFeedbackBlockHiddenAnEvaluationOnTheServerIsStillFound() throws Exception {
        importConference(StubServers.conference.getData());
        AppPreferences prefs = new AppPreferences(context);
        // The survey flag hides the feedback block, yet the server check still runs and sets both
        // flags.
        prefs.setPrivacySurvey(true);
        ParseObject user = new ParseObject("AppUser");
        user.put("uniqueDeviceIdentifier", ((MyApp) context).getAppId());
        user.put("conferenceEvaluation", true);
        user.save();
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        waitUntil(() -> prefs.isEvaluationSubmittedLocally() && prefs.isEvaluationSubmittedInServer());
        idle();
        assertEquals(View.GONE, information.findViewById(R.id.information_feedback_layout).getVisibility());
    }

    @Test
    public void aScreenDestroyedByARotationStopsAskingParseForTheEvaluation() throws Exception {
        importConference(StubServers.conference.getData());
        ActivityController<InformationActivity> screen = Robolectric.buildActivity(InformationActivity.class).setup();
        // Waits until the screen has queried Parse at least once, so that destroy happens while
        // the repeated check is running.
        waitUntil(() -> StubServers.parse.queries("AppUser") > 0);
        screen.pause().stop().destroy();
        waitSeconds(3);
        // The first wait lets any query already started land. Equal counts across the next three
        // seconds then show that no query began after destroy.
        int asked = StubServers.parse.queries("AppUser");
        waitSeconds(3);
        assertEquals(asked, StubServers.parse.queries("AppUser"));
    }

    /** Lets the app's clock and the stand-in servers run for this many seconds. */
    private static void waitSeconds(int seconds) throws Exception {
        // Worked example: waitSeconds(3) gives three one-second looper advances and about 0.9 s of
        // real time for background threads.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
            idle();
        }
    }

    private void importConference(String json) {
        // Fails the test at once if importJson reports failure, before any screen reads the data.
        assertTrue(new ConferenceDownloader(context).importJson(json));
    }

    private static String withDates(Instant start, Instant end) throws Exception {
        JSONObject data = new JSONObject(StubServers.conference.getData());
        // Truncating to seconds makes Instant.toString print no fractional part.
        data.getJSONArray("conference").getJSONObject(0)
                .put("startDate", start.truncatedTo(ChronoUnit.SECONDS).toString())
                .put("endDate", end.truncatedTo(ChronoUnit.SECONDS).toString());
        return data.toString();
    }

    private TextView showFloorPlan(String url) throws Exception {
        JSONObject data = new JSONObject(StubServers.conference.getData());
        // Only imageUrl changes, so the viewer tries the given address, and the test waits for the
        // empty text to become visible.
        data.getJSONArray("conference").getJSONObject(0).put("imageUrl", url);
        importConference(data.toString());
        clearStatics(DatabaseManager.class);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        TextView empty = (TextView) viewer.findViewById(R.id.empty_textview);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, viewer.findViewById(R.id.image_touchview).getVisibility());
        return empty;
    }

    private static ResolveInfo browser() {
        // A ResolveInfo that names a package and an activity is enough for the package manager to
        // report a handler for the intent it is registered with.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.maps";
        info.activityInfo.name = "Maps";
        return info;
    }

    private void touch(View view, int action, float... xy) {
        // Each pair of values gives one pointer; a trailing odd value is dropped by the integer
        // division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the index, so the second finger keeps id 1 across its down, move
            // and up events.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        eventTime += 20;
        // Down time stays 0 and the precisions stay 1; only the event time, action and pointers
        // change between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, eventTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] values(View view) {
        // The image matrix's nine values in row-major order. Callers read MSCALE_X for the zoom
        // and MTRANS_X for the horizontal offset.
        float[] values = new float[9];
        ((android.widget.ImageView) view).getImageMatrix().getValues(values);
        return values;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
