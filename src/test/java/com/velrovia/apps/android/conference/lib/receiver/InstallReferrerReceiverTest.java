/*
 * Sends install-referrer broadcasts to the application and checks what AndroidLogger records. A
 * broadcast with utm_source and referrer yields one installReferrer- event carrying both values;
 * one with neither extra yields no event. referrerEvents joins the suffixes of matching events
 * logged from a given line on, so an empty result means no event.
 */
package com.velrovia.apps.android.conference.lib.receiver;

import android.content.Intent;

import com.logentries.logger.AndroidLogger;
import com.velrovia.apps.android.conference.lib.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class InstallReferrerReceiverTest extends AppTest {

    @Test
    public void aReferrerBroadcastBecomesTheInstallReferrerEventAndOneWithoutItTracksNothing() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("utm_source", "newsletter").putExtra("referrer", "partner-site"));
        idle();
        assertEquals(" Campaign: newsletter referrer: partner-site", referrerEvents(0));

        // Counts the lines already logged, so the second check ignores the first broadcast's
        // event.
        int seen = AndroidLogger.getLines().size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("campaign", "ignored"));
        idle();
        assertEquals("", referrerEvents(seen));
    }

    private static String referrerEvents(int from) throws Exception {
        String events = "";
        for (String line : AndroidLogger.getLines().subList(from, AndroidLogger.getLines().size())) {
            // optString gives "" for lines without an event, which the prefix test then skips.
            String event = new JSONObject(line).optString("event");
            if (event.startsWith("installReferrer-")) {
                events += event.substring("installReferrer-".length());
            }
        }
        return events;
    }
}
