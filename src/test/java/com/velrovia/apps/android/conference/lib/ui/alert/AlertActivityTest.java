/*
 * Drives push notifications through OneSignal's delivery calls and checks how they reach
 * AlertActivity. A received push with a body starts the alert screen at once. An opened push
 * starts it only after the main looper has run for a second, and a push without a body starts
 * nothing. The started intent carries the body under push_message_key, and AlertActivity shows it
 * in a dialog whose positive button finishes the screen.
 */
package com.velrovia.apps.android.conference.lib.ui.alert;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.onesignal.OneSignal;
import com.velrovia.apps.android.conference.lib.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AlertActivityTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPushWithABodyShowsItsMessageReceivedAtOnceOpenedAfterASecond() throws Exception {
        // The push checks below only start once the device carries the MLC value under the
        // conferenceKey tag.
        assertEquals("MLC", OneSignal.getTags().getString("conferenceKey"));

        OneSignal.deliverReceived(new JSONObject().put("body", "Keynote moved to Hall B"));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("Keynote moved to Hall B", opened.getStringExtra("push_message_key"));
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, opened).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Keynote moved to Hall B", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(true, alert.isFinishing());

        OneSignal.deliverOpened(new JSONObject().put("body", "Lunch is served"));
        idle();
        // Null here proves that the opened path delays its start. idleFor then moves the paused
        // main looper's clock on by one second, so the delayed start runs.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Lunch is served", shadowOf(app).getNextStartedActivity().getStringExtra("push_message_key"));

        OneSignal.deliverOpened(new JSONObject().put("title", "No body"));
        OneSignal.deliverReceived(new JSONObject().put("title", "No body"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
