/*
 * Robolectric tests for the remote log lines and the Parse analytics objects. Log lines written
 * through EventLogger are read back as JSON from AndroidLogger's list of lines. The privacy issues
 * flag in AppPreferences must stop those lines and logo-click tracking alike. The Parse objects
 * are read from the stub server, where repeated logo clicks must raise the count on one object and
 * repeated user saves must leave a single user.
 */
package com.velrovia.apps.android.conference.lib.utils.analytics;

import com.logentries.logger.AndroidLogger;
import com.velrovia.apps.android.conference.lib.AppTest;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AnalyticsTrackerTest extends AppTest {

    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    @Test
    public void remoteLogLinesCarryTheCommonParamsAndTheIssuesFlagStopsThemAll() throws Exception {
        EventLogger.logWarning("Test", "Slow network");
        // The newest line is the last in the list.
        JSONObject line = new JSONObject(AndroidLogger.getLines().get(AndroidLogger.getLines().size() - 1));
        // The log field joins the level and the message with a hyphen.
        assertEquals("warning-Slow network", line.getString("log"));
        assertEquals(app.getAppId(), line.getString("uniqueDeviceIdentifier"));
        assertEquals(MyApp.getDeviceModel(), line.getString("deviceData"));
        assertEquals("MLC 1.0 (1)", line.getString("appVersion"));
        assertEquals("MLC", line.getString("conferenceKey"));
        assertTrue(line.has("deviceTime"));

        new AppPreferences(app).setPrivacyIssues(true);
        // The count is taken once the flag is set, and none of the three calls below may add a
        // line.
        int seen = AndroidLogger.getLines().size();
        EventLogger.logWarning("Test", "Slow network");
        EventLogger.reportErrorMessage("Test", "Broken");
        AnalyticsTracker.trackConferenceLogoClick("Test", "https://conference.example");
        assertEquals(seen, AndroidLogger.getLines().size());
    }

    @Test
    public void advertisementCountsAndTheAppUserArePinnedAndSavedCountingUpOneObject() throws Exception {
        AnalyticsTracker.trackConferenceLogoClick("DashboardActivity", "https://conference.example");
        waitUntil(() -> clicks() == 1);
        AnalyticsTracker.trackConferenceLogoClick("DashboardActivity", "https://conference.example");
        waitUntil(() -> clicks() == 2);
        // Two clicks update one AdvertisementCount object instead of adding a second.
        assertEquals(1, StubServers.parse.objects("AdvertisementCount").size());

        AnalyticsTracker.saveAppUser("Test");
        waitUntil(() -> StubServers.parse.objects("AppUser").size() == 1);
        AnalyticsTracker.saveAppUser("Test");
        // There is no value to wait for when nothing should change, so a fixed pause and a looper
        // drain give the second save time to reach the stub.
        Thread.sleep(500);
        idle();
        List<JSONObject> users = StubServers.parse.objects("AppUser");
        assertEquals(1, users.size());
        assertEquals(app.getAppId(), users.get(0).getString("uniqueDeviceIdentifier"));
    }

    private static long clicks() throws Exception {
        List<JSONObject> counts = StubServers.parse.objects("AdvertisementCount");
        // Reads clicked from the newest object, or 0 before any has arrived.
        return counts.isEmpty() ? 0 : counts.get(counts.size() - 1).getLong("clicked");
    }
}
