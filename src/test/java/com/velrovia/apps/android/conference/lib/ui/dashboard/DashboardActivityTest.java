/*
 * Runs DashboardActivity under Robolectric against the conference data served by StubServers. It
 * checks the first-start conference selector, the first download with its error and retry dialogs,
 * the new downloads on resume caused by a version or a token, the countdown and tiles built from
 * the conference record, and the rotating ad banner with its full-screen ad. Each test builds the
 * screen through start(), which keeps the controller so that later steps can pause, resume or
 * destroy that same instance. Tests poll the shared AppPreferences and ConferenceDao with
 * waitUntil until the background download lands.
 */
package com.velrovia.apps.android.conference.lib.ui.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.AppTest;
import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.ads.AdImageView;
import com.velrovia.apps.android.conference.lib.utils.ads.FullScreenAdActivity;
import com.velrovia.apps.android.conference.mlc.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardActivityTest extends AppTest {

    /**
     * Set by start(), so every lifecycle call in a test acts on the screen that start() built
     * last.
     */
    private ActivityController<DashboardActivity> controller;

    @Test
    public void firstStartShowsTheSelectorAndTheChoiceSetsTheConferenceFilter() throws Exception {
        DashboardActivity dashboard = start();
        AlertDialog selector = null;
        // Other dialogs, such as the setup progress dialog, are shown too. Only an AlertDialog
        // with a list view counts as the selector, and the last one found wins. If none is found,
        // selector stays null and the count check fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                selector = (AlertDialog) dialog;
            }
        }
        assertEquals(2, selector.getListView().getAdapter().getCount());
        assertEquals("Cloud Days", selector.getListView().getAdapter().getItem(1));

        // Picking index 1 must store the display name and the mlc-cloud filter key, and reset the
        // track filter to all tracks.
        shadowOf(selector).clickOnItem(1);
        AppPreferences prefs = new AppPreferences(dashboard);
        assertEquals("Cloud Days", prefs.getConferenceSelected());
        assertEquals("mlc-cloud", prefs.getConferenceFilter());
        assertEquals("track_filter_all", prefs.getTrackFilter());
    }

    @Test
    public void firstDownloadShowsTheSetupDialogAndAnErrorAnswerOffersToTryAgain() throws Exception {
        // A 500 answer from the conference server makes the first download fail, so the retry
        // dialog appears while the schedule layout stays hidden.
        StubServers.conference.setErrorStatus(500);
        DashboardActivity dashboard = start();
        ProgressDialog setup = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps the last ProgressDialog shown, which is the setup dialog that the first
            // download raises.
            setup = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : setup;
        }
        assertEquals(dashboard.getString(R.string.initialSetupAlert_message), shadowOf(setup).getMessage());

        waitUntil(() -> dialogSaying(dashboard.getString(R.string.retryDataError_message)) != null);
        assertEquals(View.GONE, dashboard.findViewById(R.id.schedule_layout).getVisibility());

        // Clearing the error status before pressing retry lets the second attempt succeed. Version
        // 3 is what the unchanged served data yields, and the next test raises it to 4.
        StubServers.conference.setErrorStatus(0);
        dialogSaying(dashboard.getString(R.string.retryDataError_message))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppPreferences prefs = new AppPreferences(dashboard);
        waitUntil(() -> prefs.isDownloadFinished() && prefs.getVersion() == 3);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.schedule_layout).getVisibility());
        assertNull(shadowOf(dashboard).getDialogById(1)); // DIALOG_INITIAL_SETUP
    }

    @Test
    public void onResumeAHigherVersionIsDownloadedAndRowsTheNewDataLacksAreDeleted() throws Exception {
        DashboardActivity dashboard = start();
        AppPreferences prefs = new AppPreferences(dashboard);
        waitUntil(() -> prefs.isDownloadFinished() && prefs.getVersion() == 3);

        // Raising versionCode from 3 to 4 is what makes the resume check download again. The
        // assertions expect the entry removed at index 6 of sessions to be s6, so its row must be
        // deleted while rows still present, such as s5, stay.
        JSONObject newer = new JSONObject(StubServers.conference.getData()).put("versionCode", 4);
        newer.getJSONArray("sessions").remove(6);
        StubServers.conference.setData(newer.toString());
        // Pausing and resuming the same instance reruns the version check made in onResume.
        controller.pause().resume();
        waitUntil(() -> prefs.getVersion() == 4);
        assertNull(new ConferenceDao(dashboard).getSession("s6"));
        assertNotNull(new ConferenceDao(dashboard).getSession("s5"));
    }

    @Test
    public void aNewAppTokenClearsTheStoredDataBeforeTheDownload() throws Exception {
        DashboardActivity dashboard = start();
        AppPreferences prefs = new AppPreferences(dashboard);
        waitUntil(() -> prefs.isDownloadFinished() && prefs.getVersion() == 3);
        ConferenceDao dao = new ConferenceDao(dashboard);
        // The favourite mark on s2 shows whether the stored rows survive the token change.
        dao.setFavorite("test", "s2", true);
        // A stored token that differs from the app's own makes the resume path wipe the stored
        // data and download it again, after which the token reads mlc-token-1 once more.
        prefs.setAppToken("token-of-another-conference");

        controller.pause().resume();
        waitUntil(() -> prefs.getAppToken().equals("mlc-token-1") && prefs.getVersion() == 3);
        // s2 is absent while the tables are cleared and refilled, so the test waits for it. Its
        // favorite column of 0 shows that the mark was not carried over.
        waitUntil(() -> dao.getSession("s2") != null);
        assertEquals(0, dao.getSession("s2").getInt(dao.getSession("s2").getColumnIndex("favorite")));
    }

    @Test
    public void countdownTilesLogoAndTicketsFollowTheConferenceData() throws Exception {
        JSONObject data = new JSONObject(StubServers.conference.getData());
        // An empty sponsors array and a missing twitterAccount must hide those two tiles while the
        // speakers tile stays visible.
        data.remove("sponsors");
        data.put("sponsors", new org.json.JSONArray());
        // Worked example: 9 days, 5 hours and 30 minutes ahead reads as 1 week 2 days and 5 hours.
        // The extra 30 minutes keep the hour count at 5 while the download runs. Truncating to
        // seconds gives an ISO text without a fraction.
        Instant start = Instant.now().plus(Duration.ofDays(9).plusHours(5).plusMinutes(30)).truncatedTo(ChronoUnit.SECONDS);
        data.getJSONArray("conference").getJSONObject(0).remove("twitterAccount");
        data.getJSONArray("conference").getJSONObject(0).put("startDate", start.toString());
        StubServers.conference.setData(data.toString());
        DashboardActivity dashboard = start();
        AppPreferences prefs = new AppPreferences(dashboard);
        waitUntil(() -> prefs.isDownloadFinished() && prefs.getVersion() == 3);

        String countdown = ((TextView) dashboard.findViewById(R.id.countdown_textView)).getText().toString();
        // The start's month may be absent or present in the pattern, so the check holds for any
        // range the served dates give. The dash and the newline before the countdown must match
        // literally.
        assertTrue(countdown, countdown.matches("\\d+( \\w+)? – \\d+ \\w+ \\d{4}\\nStarts in 1 week 2 days and 5 hours"));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.speakers_layout).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.sponsors_layout).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.twitter_layout).getVisibility());

        dashboard.findViewById(R.id.logo).performClick();
        assertEquals("https://conference.example?utm_source=app", shadowOf(dashboard).getNextStartedActivity().getDataString());
        dashboard.findViewById(R.id.tickets_layout).performClick();
        Intent tickets = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("https://conference.example/tickets", tickets.getDataString());
    }

    @Test
    public void countdownCountsWholeDaysWithoutHoursAndTheRangeEndsInTheEndDatesYear() throws Exception {
        JSONObject data = new JSONObject(StubServers.conference.getData());
        // 3 days and 30 minutes ahead gives no week part, and the hours are still printed even
        // when they are 0.
        Instant start = Instant.now().plus(Duration.ofDays(3).plusMinutes(30)).truncatedTo(ChronoUnit.SECONDS);
        data.getJSONArray("conference").getJSONObject(0).put("startDate", start.toString());
        StubServers.conference.setData(data.toString());
        DashboardActivity dashboard = start();
        AppPreferences prefs = new AppPreferences(dashboard);
        waitUntil(() -> prefs.isDownloadFinished() && prefs.getVersion() == 3);
        TextView countdown = (TextView) dashboard.findViewById(R.id.countdown_textView);
        assertTrue(countdown.getText().toString(), countdown.getText().toString().endsWith("\nStarts in 3 days and 0 hours"));

        // A range that crosses the year end shows the start's day and month with no year, and the
        // year only once, after the end date.
        dashboard.startCountdown("2027-12-30T08:00:00Z", "2028-01-02T16:00:00Z");
        idle();
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("30 Dec – 2 Jan 2028\n"));

        // The countdown stops with the screen.
        controller.pause().stop().destroy();
        // Blanking the text and then running two minutes of main looper time shows whether any
        // countdown tick still writes to the view after destroy.
        countdown.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("", countdown.getText().toString());
    }

    @Test
    public void bannersRotateAndAFullImageOpensTheFullScreenAd() throws Exception {
        DashboardActivity dashboard = start();
        AdImageView ads = (AdImageView) dashboard.findViewById(R.id.dashboard_ads);
        // The banner alternates between the two drawables, one step for each completed animation.
        assertEquals(R.drawable.banner_mobile, shadowOf(ads.getDrawable()).getCreatedFromResId());
        playAnimation(ads);
        assertEquals(R.drawable.banner_cloud, shadowOf(ads.getDrawable()).getCreatedFromResId());
        playAnimation(ads);
        assertEquals(R.drawable.banner_mobile, shadowOf(ads.getDrawable()).getCreatedFromResId());

        ads.performClick();
        Intent adIntent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FullScreenAdActivity.class.getName(), adIntent.getComponent().getClassName());
        FullScreenAdActivity ad = Robolectric.buildActivity(FullScreenAdActivity.class, adIntent).setup().get();
        ImageView image = (ImageView) ad.findViewById(R.id.fullscreen_ad_imageview);
        assertEquals(320, image.getDrawable().getIntrinsicWidth());
        // Tapping the full image opens the ad's link, and the skip button finishes the ad screen.
        image.performClick();
        assertEquals("https://conference.example/mobile?utm_source=app", shadowOf(ad).getNextStartedActivity().getDataString());
        ad.findViewById(R.id.fullscreen_ad_skip_button).performClick();
        assertTrue(ad.isFinishing());
    }

    /** Draws the frames of the view's animation to its end, as the display does. */
    private static void playAnimation(View view) {
        // The first getTransformation call fixes the animation's start at now. The second, 6000 ms
        // later, lies past its end, so the animation completes and the banner swap on completion
        // runs. This only works while 6000 ms exceeds the animation's duration.
        long now = AnimationUtils.currentAnimationTimeMillis();
        view.getAnimation().getTransformation(now, new Transformation());
        view.getAnimation().getTransformation(now + 6000, new Transformation());
    }

    private DashboardActivity start() {
        // setup() runs create, start, resume and visible, so the work of onCreate and onResume,
        // such as the first-start dialogs, has run before the test looks.
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        return controller.get();
    }

    private static AlertDialog dialogSaying(String message) {
        // Only a dialog that is still showing counts, so a dismissed retry dialog from an earlier
        // attempt does not match. String.valueOf turns a missing message into the text null
        // instead of throwing. The method returns null when nothing matches, which is what the
        // waitUntil callers poll on.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
