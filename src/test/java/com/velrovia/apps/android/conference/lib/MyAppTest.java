/*
 * Checks MyApp's start-up against its privacy preferences. With the defaults, the crash reporter,
 * the push tag, the survey and the Parse installation are all active. After process state is
 * cleared, all three privacy flags are set and onCreate runs again, the first three are off while
 * Parse still initializes.
 */
package com.velrovia.apps.android.conference.lib;

import com.apptentive.android.sdk.Apptentive;
import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;
import com.parse.ParseInstallation;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MyAppTest extends AppTest {

    @Test
    public void startsItsServicesAndSkipsEachOneWhosePrivacyFlagIsSet() throws Exception {
        final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertTrue(Crashlytics.isStarted());
        assertEquals("MLC", OneSignal.getTags().getString("conferenceKey"));
        assertTrue(canShowSurvey());
        // The installation reaches StubServers asynchronously, so the test waits for it to be
        // stored.
        waitUntil(() -> StubServers.parse.objects("_Installation").size() == 1);

        // Clearing first lets the second onCreate run as a new process would. The preferences are
        // set afterwards, and clearProcessState doesn't touch them.
        clearProcessState();
        AppPreferences prefs = new AppPreferences(app);
        prefs.setPrivacyIssues(true);
        prefs.setPrivacyNotifications(true);
        prefs.setPrivacySurvey(true);
        app.onCreate();

        assertFalse(Crashlytics.isStarted());
        assertFalse(OneSignal.getTags().has("conferenceKey"));
        assertFalse(canShowSurvey());
        // Parse always runs: the installation is only there once Parse is initialized.
        assertTrue(ParseInstallation.getCurrentInstallation().getInstallationId().length() > 0);
    }

    private static boolean canShowSurvey() throws Exception {
        // Apptentive answers through a callback, possibly later, so the answer is held in a
        // reference and waited for; null means no answer yet.
        final AtomicReference<Boolean> answer = new AtomicReference<>();
        Apptentive.queryCanShowInteraction("survey_conference", answer::set);
        waitUntil(() -> answer.get() != null);
        return answer.get();
    }
}
