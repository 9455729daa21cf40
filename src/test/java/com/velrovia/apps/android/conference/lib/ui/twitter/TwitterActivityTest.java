/*
 * Robolectric tests for the tweet feed, driven through TwitterActivity's list adapter against the
 * stub Twitter server. openFeed waits for the first page: 15 tweets plus one trailing row. Drawing
 * that trailing row at position 15 asks for the next page. Each test then changes what the stub
 * serves, either a list with a new tweet in front or an error status, and checks the count and the
 * last tweet once that request ends. Items come back as Session objects holding the tweet's id and
 * text.
 */
package com.velrovia.apps.android.conference.lib.ui.twitter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.AppTest;
import com.velrovia.apps.android.conference.lib.model.Session;
import com.velrovia.apps.android.conference.lib.sync.ConferenceDownloader;
import com.velrovia.apps.android.conference.mlc.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TwitterActivityTest extends AppTest {

    @Test
    public void showsTheAccountsTweetsAndPagesOnWithoutRepeatsUntilAShortPage() throws Exception {
        ListView list = openFeed();
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("MLC Conference", text(newest, R.id.tweet_author));
        assertEquals("@mlc_conf", text(newest, R.id.tweet_author_account));
        assertEquals("Tweet 20 from MLC: see you in Berlin! #mlc27", text(newest, R.id.tweet_text));
        assertEquals("5 min", text(newest, R.id.tweet_time));
        ImageView image = (ImageView) newest.findViewById(R.id.tweet_img);
        // The author image loads after the text, hence the wait.
        waitUntil(() -> image.getDrawable() != null);

        // A new tweet moves the first page's last tweet onto the second page.
        JSONArray tweets = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/tweets.json")), "UTF-8"));
        // A copy of the newest tweet with a new id, marked one minute old.
        JSONObject fresh = new JSONObject(tweets.getJSONObject(0).toString()).put("id", 9999).put("minutes_ago", 1).put("text", "Doors open!");
        JSONArray newer = new JSONArray().put(fresh);
        for (int i = 0; i < tweets.length(); i++) {
            newer.put(tweets.get(i));
        }
        StubServers.twitter.setTweets(newer.toString());
        // Drawing the trailing row requests the next page.
        list.getAdapter().getView(15, null, list);
        // The first page held Tweet 20 down to Tweet 6. With the new tweet in front, a plain
        // offset would start again at Tweet 6, but the ids must stay unique. So the page adds
        // Tweet 5 to Tweet 1, giving 15 + 5 = 20, and all 20 items are tweets with no trailing row
        // left.
        waitUntil(() -> list.getAdapter().getCount() == 20);
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            ids.add(((Session) list.getAdapter().getItem(i)).getId());
        }
        // A repeated tweet would collapse in the set and leave fewer than 20.
        assertEquals(20, ids.size());
        assertEquals("Tweet 1 from MLC: see you in Berlin! #mlc27", ((Session) list.getAdapter().getItem(19)).getTitle());
    }

    @Test
    public void anErrorFromTheServerLeavesTheListAsItWas() throws Exception {
        ListView list = openFeed();
        StubServers.twitter.setErrorStatus(500);
        list.getAdapter().getView(15, null, list);
        // After the error the trailing row is gone and the 15 tweets remain, ending with Tweet 6.
        waitUntil(() -> list.getAdapter().getCount() == 15);
        assertEquals("Tweet 6 from MLC: see you in Berlin! #mlc27", ((Session) list.getAdapter().getItem(14)).getTitle());
    }

    private ListView openFeed() throws Exception {
        assertTrue(new ConferenceDownloader(RuntimeEnvironment.getApplication()).importJson(StubServers.conference.getData()));
        TwitterActivity feed = Robolectric.buildActivity(TwitterActivity.class).setup().get();
        ListView list = (ListView) feed.findViewById(R.id.twitter_list);
        ListAdapter adapter = list.getAdapter();
        // A single row means the first page is not there yet; drawing that row requests it, as the
        // trailing row does later.
        if (adapter.getCount() == 1) {
            adapter.getView(0, null, list);
        }
        // 15 tweets plus the trailing row.
        waitUntil(() -> adapter.getCount() == 16);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
