/*
 * Starts the stand-in servers once per process with the sample data of stubs/data and points the
 * app at them through the settings it reads: conference.api.url, parse.server.url, twitter4j's
 * own restBaseURL and OAuth settings, and the survey stand-in's apptentive.surveys.
 */
package stubs;

import java.io.File;

public final class StubServers {

    public static ConferenceServer conference;
    public static ParseServer parse;
    public static TwitterServer twitter;

    /** Brings every server back to the sample data. */
    public static void reset() throws Exception {
        conference.reset();
        parse.reset();
        twitter.reset();
    }

    public static synchronized void start() throws Exception {
        if (conference != null) {
            return;
        }
        File data = new File("stubs/data");
        conference = new ConferenceServer(new File(data, "conference.json"), new File(data, "images"));
        parse = new ParseServer();
        twitter = new TwitterServer(new File(data, "tweets.json"), conference.getOrigin());

        System.setProperty("conference.api.url", conference.getApiUrl());
        System.setProperty("parse.server.url", parse.getUrl());
        System.setProperty("twitter4j.restBaseURL", twitter.getRestBaseUrl());
        System.setProperty("twitter4j.oauth.consumerKey", "stand-in-consumer-key");
        System.setProperty("twitter4j.oauth.consumerSecret", "stand-in-consumer-secret");
        System.setProperty("twitter4j.oauth.accessToken", "stand-in-access-token");
        System.setProperty("twitter4j.oauth.accessTokenSecret", "stand-in-access-token-secret");
        System.setProperty("apptentive.surveys", "survey_conference,survey_mobile,survey_cloud");
    }
}
