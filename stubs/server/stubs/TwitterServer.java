/*
 * Stand-in for Twitter's REST API, statuses/user_timeline only: it answers by screen_name, page
 * and count from a tweets data file (newest first). A tweet's "minutes_ago" becomes its
 * created_at, ${server} in the data stands for the conference stand-in's address. A call without
 * an Authorization header is refused; setErrorStatus makes it answer with an error.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class TwitterServer extends LocalServer {

    private final File tweetsFile;
    private final String imageOrigin;
    private volatile JSONArray tweets;
    private volatile int errorStatus;

    public TwitterServer(File tweetsFile, String imageOrigin) throws Exception {
        this.tweetsFile = tweetsFile;
        this.imageOrigin = imageOrigin;
        reset();
    }

    /** Serves the tweets file again, without errors. */
    public void reset() throws Exception {
        setTweets(new String(Files.readAllBytes(tweetsFile.toPath()), "UTF-8").replace("${server}", imageOrigin));
        errorStatus = 0;
    }

    public void setTweets(String json) throws Exception {
        tweets = new JSONArray(json);
    }

    /** Answers every call with this HTTP status; 0 answers normally again. */
    public void setErrorStatus(int status) {
        errorStatus = status;
    }

    /** The value for twitter4j's restBaseURL setting. */
    public String getRestBaseUrl() {
        return getOrigin() + "/1.1/";
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals("/1.1/statuses/user_timeline.json")) {
            sendJson(exchange, 404, error("Sorry, that page does not exist"));
        } else if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            sendJson(exchange, 401, error("Could not authenticate you"));
        } else if (errorStatus != 0) {
            sendJson(exchange, errorStatus, error("Internal error"));
        } else {
            Map<String, String> params = queryParams(exchange);
            // Twitter caps count at 200, but here any count is used as given.
            int count = Integer.parseInt(params.getOrDefault("count", "20"));
            int page = Integer.parseInt(params.getOrDefault("page", "1"));
            SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            JSONArray timeline = new JSONArray();
            int index = 0;
            for (int i = 0; i < tweets.length(); i++) {
                JSONObject tweet = new JSONObject(tweets.getJSONObject(i).toString());
                if (tweet.getJSONObject("user").getString("screen_name").equalsIgnoreCase(params.get("screen_name"))) {
                    if (index >= (page - 1) * count && index < page * count) {
                        long created = System.currentTimeMillis() - tweet.getLong("minutes_ago") * 60000L;
                        tweet.put("created_at", twitterDate.format(new Date(created)));
                        tweet.put("id_str", String.valueOf(tweet.getLong("id")));
                        timeline.put(tweet);
                    }
                    index++;
                }
            }
            sendJson(exchange, 200, timeline);
        }
    }

    private static JSONObject error(String message) throws Exception {
        // Every error carries code 0, unlike Twitter, whose errors carry specific codes such as 34
        // for a page that does not exist.
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message).put("code", 0)));
    }
}
