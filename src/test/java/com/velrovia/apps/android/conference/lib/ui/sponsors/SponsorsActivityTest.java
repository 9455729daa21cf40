/*
 * Robolectric test for the sponsor list and the sponsor detail screen on the stub conference. It
 * checks that a section title shows only on the first row of each sponsor type, and that a tap
 * passes the sponsor's id and type to SponsorActivity. The detail screen must open the sponsor
 * link from both the link text and the image. A running detail screen is also handed a second
 * sponsor through a new intent, and a sponsor with no link must start nothing.
 */
package com.velrovia.apps.android.conference.lib.ui.sponsors;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.AppTest;
import com.velrovia.apps.android.conference.lib.sync.ConferenceDownloader;
import com.velrovia.apps.android.conference.mlc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SponsorsActivityTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sponsorsAreGroupedByTypeAndOpenTheirScreenWhoseLinkOpens() throws Exception {
        assertTrue(new ConferenceDownloader(context).importJson(StubServers.conference.getData()));
        SponsorsActivity sponsors = Robolectric.buildActivity(SponsorsActivity.class).setup().get();
        ListView list = (ListView) sponsors.findViewById(R.id.sponsorlist);
        // Expected title and name for each row; null means the title view is hidden, as for
        // Cloudify, which shares AppWorks' type.
        String[][] rows = {{"Gold Partner", "AppWorks"}, {null, "Cloudify"}, {"Media Partner", "Dev Magazine"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.sponsorItemSectionTitle);
            // A hidden title counts as null, so text left in a hidden title view does not matter.
            assertEquals(rows[i][0], title.getVisibility() == View.VISIBLE ? title.getText().toString() : null);
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.sponsor_item_name)).getText().toString());
        }

        // Position 1 is Cloudify, id spo1, and its type travels with it as "sponsorType".
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(sponsors).getNextStartedActivity();
        assertEquals("spo1", intent.getStringExtra("uniqueId"));
        assertEquals("Gold Partner", intent.getStringExtra("sponsorType"));
        SponsorActivity sponsor = Robolectric.buildActivity(SponsorActivity.class, intent).setup().get();
        assertEquals("Cloudify", ((TextView) sponsor.findViewById(R.id.sponsorDetailName)).getText().toString());
        assertEquals("Gold Partner", ((TextView) sponsor.findViewById(R.id.sponsorDetailPartnerType)).getText().toString());
        assertTrue(shadowOf((android.webkit.WebView) sponsor.findViewById(R.id.sponsorDescription))
                .getLastLoadDataWithBaseURL().data.contains("<p>Cloud hosting.</p>"));
        // The link text and the image both open the sponsor's URL as the intent data.
        sponsor.findViewById(R.id.sponsorUrl).performClick();
        assertEquals("https://cloudify.example", shadowOf(sponsor).getNextStartedActivity().getDataString());
        sponsor.findViewById(R.id.sponsorDetailImage).performClick();
        assertEquals("https://cloudify.example", shadowOf(sponsor).getNextStartedActivity().getDataString());
        // This intent carries only the id, with no sponsorType extra.
        Intent appWorks = new Intent(context, SponsorActivity.class).putExtra("uniqueId", "spo2");
        // A sponsor screen on top is paused, gets the next sponsor as a new intent and resumes.
        SponsorActivity withScheme = Robolectric.buildActivity(SponsorActivity.class, intent).setup()
                .pause().newIntent(appWorks).resume().get();
        // The screen must read the new intent, so it shows AppWorks instead of the first sponsor.
        assertEquals("AppWorks", ((TextView) withScheme.findViewById(R.id.sponsorDetailName)).getText().toString());
        withScheme.findViewById(R.id.sponsorUrl).performClick();
        assertEquals("http://appworks.example", shadowOf(withScheme).getNextStartedActivity().getDataString());

        // Adapter items are maps keyed by field name; row 2, Dev Magazine, has no link.
        Map<?, ?> withoutLink = (Map<?, ?>) list.getAdapter().getItem(2);
        Intent magazine = new Intent(context, SponsorActivity.class).putExtra("uniqueId", (String) withoutLink.get("uniqueId"));
        SponsorActivity noLink = Robolectric.buildActivity(SponsorActivity.class, magazine).setup().get();
        noLink.findViewById(R.id.sponsorUrl).performClick();
        // With no link, tapping the link view starts no activity.
        assertNull(shadowOf(noLink).getNextStartedActivity());
    }
}
