/*
 * Turns UI actions into analytics events and keeps per-device counters and user records in Parse.
 * Most public track methods put a source and value into a new map and pass it to sendTrackedEvent.
 * That method returns when isPrivacyAnalytics() is true and otherwise merges in the common device
 * and conference parameters from buildCommonParams. trackEvent also writes a JSON line to
 * Logentries through EventLogger.buildLogLine, gated by isPrivacyIssues(). The save and fetch
 * methods run Parse queries in the background and finish in callbacks, creating missing records
 * through ParseLocalStore. The conference key is cached after the first non-null read from the
 * plist.
 */
package com.velrovia.apps.android.conference.lib.utils.analytics;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.logentries.logger.AndroidLogger;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.velrovia.apps.android.conference.lib.AppPackageSuffix;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.TimeUtil;
import com.velrovia.apps.android.conference.lib.utils.plist.PlistParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helps classes to track events.
 */
public class AnalyticsTracker {

    /**
     * Stays null until getConferenceKey gets a non-null value from PlistParser, so a null result
     * is read again on the next call.
     */
    private static String cachedConferenceKey;

    /**
     * Wraps trackAdvertisementClick
     *
     * @param conferenceUrl Given conferenceUrl may be null, and that is handled by trackAdvertisementClick
     */
    public static void trackConferenceLogoClick(String source, String conferenceUrl) {
        // The action key goes on both the event and the local AdvertisementCount record, so logo
        // clicks are counted apart from share clicks.
        String conferenceLogoClicked = "ConferenceLogoClicked";
        trackAdvertisementClick(source, conferenceUrl, conferenceLogoClicked);
    }

    /**
     * Wraps trackAdUrlOpened
     */
    public static void trackAdSelectedUrl(String source, String url) {
        trackAdUrlOpened(source, url);
    }

    /**
     * Wraps trackAdvertisementClick
     */
    public static void trackShareButtonClick(String source, String url) {
        trackAdvertisementClick(source, url, "ShareButtonClicked");
    }

    /**
     * Only the message reaches the TweetButtonSelected event as its value.
     */
    public static void trackTweetButton(String source, String message) {
        trackTweetButtonSelected(message);
    }


    /**
     * Update or create the click count of an advertisement url in the local store,
     * track the event and save eventually.
     */
    private static void trackAdvertisementClick(final String source, final String url, final String actionKey) {
        // A null url becomes "" so the event message and the url filter below always have a value;
        // logo clicks without a conference url are all counted under "".
        final String finalUrl;
        if (url != null) {
            finalUrl = url;
        } else {
            finalUrl = "";
        }
        // The event is reported before the counter lookup, so it is recorded even if the query or
        // the pin fails later.
        trackEvent(source, actionKey, finalUrl);

        // Reads only the local datastore and matches on the five fields that a new record gets
        // from createParseObject and the puts below. The next click with the same source, url and
        // action therefore finds the pinned record and increments it instead of starting another
        // one.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AdvertisementCount")
                .fromLocalDatastore()
                .whereEqualTo("uniqueDeviceIdentifier", MyApp.getInstance().getAppId())
                .whereEqualTo("deviceData", MyApp.getDeviceModel())
                .whereEqualTo("url", finalUrl)
                .whereEqualTo("class", source)
                .whereEqualTo("event", actionKey);
        GetCallback<ParseObject> getCallback = new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // If there is no matching Advert, or the fetch failed,
                // then build a new instance.
                if (object == null || e != null) {
                    // A new record already carries the device identifier, device model, device
                    // type and conference key from createParseObject; only the click-specific
                    // fields are added here.
                    object = ParseLocalStore.createParseObject("AdvertisementCount");
                    object.put("url", finalUrl);
                    object.put("class", source);
                    object.put("event", actionKey);
                }

                // Increment the click on the advertisement
                object.increment("clicked");

                // Attempt to store locally and save eventually.
                ParseLocalStore.pinAndSaveEventually(source, object);
            }
        };
        // The lookup runs in the background and the callback pins the record. The pin is what lets
        // this local-datastore query find the record on the next click.
        query.getFirstInBackground(getCallback);
    }

    public static void trackMenuItem(String menuItem) {
        trackMenuItemSelected(menuItem);
    }

    public static void trackHomeButton(String source) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        sendTrackedEvent("Home Button", params);
    }

    public static void trackFilterClicked(String source) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);

        sendTrackedEvent("Filter Clicked", params);
    }

    /**
     * trackFilter true files the choice under "Track" and false under "Conference"; for example
     * (false, "Summit") sends type=Conference and value=Summit.
     */
    public static void trackFilterChoice(boolean trackFilter, String filterChoiceValue) {
        String filterGroup = "Track";
        if (!trackFilter) {
            filterGroup = "Conference";
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("type", filterGroup);
        params.put("value", filterChoiceValue);
        sendTrackedEvent("Filter Choice", params);
    }


    public static void trackSurveyPrompt(String source) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", source);
        sendTrackedEvent("Survey Prompt", params);
    }

    /**
     * true sends FavouritesViewed and false sends FavouritesUnviewed; both carry only the common
     * parameters.
     */
    public static void trackFavouritesView(boolean viewState) {
        if (viewState) {
            trackFavouritesViewed();
        } else {
            trackFavouritesUnviewed();
        }
    }

    public static void trackSessionView(String source, String sessionName) {
        sendSessionDetailViewed(source, sessionName);
    }

    public static void trackSpeakerView(String source, String speakerName) {
        sendSpeakerDetailViewed(source, speakerName);
    }

    public static void sendSessionDetailViewed(String source, String sessionName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        params.put("value", sessionName);
        sendTrackedEvent("SessionDetailViewed", params);
    }

    public static void trackMenuItemSelected(String linkText) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("value", linkText);
        sendTrackedEvent("MenuItemSelected", params);
    }

    /**
     * The empty map still gets the common parameters in addDefaultParams, so the event carries
     * device, version, conference key and time.
     */
    public static void trackMapViewed() {
        Map<String, String> params = new HashMap<String, String>();
        sendTrackedEvent("MapViewed", params);
    }

    public static void trackFloorplanViewed() {
        Map<String, String> params = new HashMap<String, String>();
        sendTrackedEvent("FloorplanViewed", params);
    }

    public static void trackPrivacyViewed() {
        Map<String, String> params = new HashMap<String, String>();
        sendTrackedEvent("PrivacyViewed", params);
    }

    public static void sendSpeakerDetailViewed(String source, String speakerName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        params.put("value", speakerName);
        sendTrackedEvent("SpeakerDetailViewed", params);
    }

    public static void trackTwitterFeedViewed() {
        Map<String, String> params = new HashMap<String, String>();
        sendTrackedEvent("TwitterFeedViewed", params);
    }

    public static void trackTweetButtonSelected(String buttonText) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("value", buttonText);
        sendTrackedEvent("TweetButtonSelected", params);
    }

    public static void trackFavouritesViewed() {
        Map<String, String> params = new HashMap<String, String>();
        sendTrackedEvent("FavouritesViewed", params);
    }

    public static void trackFavouritesUnviewed() {
        Map<String, String> params = new HashMap<String, String>();
        sendTrackedEvent("FavouritesUnviewed", params);
    }

    public static void trackSessionFavourited(String source) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        sendTrackedEvent("SessionFavourited", params);
    }

    public static void trackSessionUnfavourited(String source) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        sendTrackedEvent("SessionUnfavourited", params);
    }

    public static void trackBannerImpression(String source, int sponsoredSessionIndex) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        // Parameters are all strings, so index 3 is sent as "3".
        params.put("value", "" + sponsoredSessionIndex);
        sendTrackedEvent("BannerImpression", params);
    }

    public static void trackBannerUrlOpened(String source, String url) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        params.put("value", url);
        sendTrackedEvent("BannerSelectedURLOpened", params);
    }

    public static void trackBannerAdOpened(String source, String url) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        params.put("value", url);
        sendTrackedEvent("BannerSelectedAdOpened", params);
    }

    public static void trackAdUrlOpened(String source, String url) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        params.put("value", url);
        sendTrackedEvent("AdSelectedURLOpened", params);


    }

    /**
     * Save the AppUser object on local storage. (PINNED)
     */
    public static void saveAppUser(final String source) {
        // Looks up this device's AppUser in the local datastore only; a missing record and a
        // failed lookup both lead to a new one.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AppUser")
                .fromLocalDatastore()
                .whereEqualTo("uniqueDeviceIdentifier", MyApp.getInstance().getAppId());
        GetCallback<ParseObject> callback = new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (object == null || e != null) {
                    // The object does not currently exist, or the fetch failed; create it.
                    object = ParseLocalStore.createParseObject("AppUser");
                }

                // Set on found records too, so an existing AppUser gets the current device model
                // each time this runs.
                object.put("uniqueDeviceIdentifier", MyApp.getInstance().getAppId());
                // Reporting device model
                object.put("deviceData", MyApp.getDeviceModel());

                ParseLocalStore.pinAndSaveEventually(source, object);
            }
        };
        query.getFirstInBackground(callback);
    }

    /**
     * Find or create the parse object for the session,
     * increment the state, and save eventually (when there is connection)
     *
     * @param isStarred     , or is to be "starred" as "favourite"
     */
    public static void saveSessionFavourite(final String source, final String sessionSuffix,
                                            final String sessionName, final String speakerName,
                                            final boolean isStarred) {

        // Joins the short package name and the suffix with a dash, e.g. "conf" and "42" give
        // "conf-42", so the same suffix under another package name gives a different id.
        final String sessionId = AppPackageSuffix.getShortPackageName(MyApp.getInstance()) + "-" + sessionSuffix;
        // Unlike the advertisement and AppUser lookups, this query is not limited to the local
        // datastore, and it filters only on sessionId, so the record matched does not depend on
        // the device.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("SessionFavourite")
                .whereEqualTo("sessionId", sessionId);
        GetCallback<ParseObject> callback = new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {

                // Only a new record gets the session and speaker names; an existing one keeps the
                // names it was created with.
                if (object == null || e != null) {
                    // The object does not currently exist, create it.
                    object = ParseLocalStore.createParseObject("SessionFavourite");

                    // keyed by sessionId
                    object.put("sessionId", sessionId);
                    object.put("sessionName", sessionName);
                    object.put("speakerName", speakerName);
                }

                // Favouriting adds 1 to state and unfavouriting subtracts 1, so a star followed by
                // an unstar leaves the count unchanged. The analytics event is sent from the
                // callback, after the lookup finishes.
                int incrementValue = 1;
                if (!isStarred) {
                    incrementValue = -1;
                    trackSessionUnfavourited(source);
                } else {
                    trackSessionFavourited(source);
                }

                // Increment when favourited, decrement when un-favourited.
                object.increment("state", incrementValue);

                SaveCallback saveCallback = new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            EventLogger.logSevereException(source, e);
                        }
                    }
                };
                // Saved without a pin, so the record is not kept in the local datastore; save
                // errors go to logSevereException.
                object.saveEventually(saveCallback);
            }
        };

        query.getFirstInBackground(callback);
    }

    /**
     * Save a rating that the user gave for a given session.
     *
     * @param ratings answers keyed by the index of their key
     * @param keys    the rating keys; the last one is the free-text comment
     */
    public static void saveSessionRating(final String source, final String sessionSuffix,
                                         final String sessionName, final String speakerName,
                                         HashMap<Integer, String> ratings, List<String> keys) {

        // Uses the same package-name-dash-suffix id as saveSessionFavourite, so ratings and
        // favourites of a session share an id.
        final String sessionId = AppPackageSuffix.getShortPackageName(MyApp.getInstance())
                + "-" + sessionSuffix;
        // Each call creates a new SessionRating record; earlier ratings for the session are not
        // looked up or replaced.
        ParseObject object = ParseLocalStore.createParseObject("SessionRating");
        object.put("sessionId", sessionId);
        object.put("sessionName", sessionName);
        object.put("speakerName", speakerName);

        // Each ratings key is an index into keys, and its answer is stored under the key string at
        // that index. An index outside keys throws IndexOutOfBoundsException.
        for (Integer key : ratings.keySet()) {

            String indexKey = keys.get(key);
            // The position decides the stored type. With keys [speed, clarity, comment], index 2
            // stores the comment text and indexes 0 and 1 store integers.
            int index = keys.indexOf(indexKey);
            // The last key is the free-text comment
            if (index == keys.size() - 1) {
                // Paragraph input from user
                String paragraph = ratings.get(key);
                object.put(indexKey, paragraph);
            } else {
                // Non-comment answers must be integer text: "4" is stored as 4, while "four"
                // throws NumberFormatException before saveEventually is reached.
                object.put(indexKey, Integer.valueOf(ratings.get(key)));
            }
        }

        object.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    EventLogger.logSevereException(source, e);
                }
            }
        });
    }

    /**
     * From list of speakers, create &-delimeted string
     *
     * @param speakers
     * @return SpeakerName&SpeakerName&...
     */
    public static String buildQueryString(List<Speaker> speakers) {
        // Adds "&" after every speaker except the last. Speakers named A and B give "A&B", one
        // speaker gives just the name, and an empty list gives "".
        String presenters = "";
        for (Speaker speaker : speakers) {
            presenters = presenters + speaker.getFullName();
            if (speakers.indexOf(speaker) < speakers.size() - 1) {
                presenters += "&";
            }
        }
        return presenters;
    }

    // Marks the AppUser as having evaluated the conference.
    public static void saveEvaluation(final SaveCallback callback) {
        // Queries the server rather than the local datastore and creates the AppUser if it is
        // missing. The caller's callback goes to saveInBackground, so the caller learns when the
        // flag is stored.
        ParseQuery.getQuery("AppUser")
                .whereEqualTo("uniqueDeviceIdentifier", MyApp.getInstance().getAppId())
                .getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (object == null || e != null) {
                            // The object does not currently exist, or the fetch failed; create it.
                            object = ParseLocalStore.createParseObject("AppUser");
                        }

                        object.put("conferenceEvaluation", true);
                        object.saveInBackground(callback);
                    }
                });
    }

    /**
     * Receives fetchEvaluation's outcome on one of two paths: a stored flag, or no record or no
     * flag.
     */
    public abstract static class EvaluationListener {
        public abstract void onEvaluationResult(boolean evaluated);

        public abstract void onNoEvaluation();

    }

    /**
     * Fetch whether the AppUser has evaluated the conference.
     */

    public static void fetchEvaluation(final EvaluationListener listener) {
        ParseQuery.getQuery("AppUser")
                .whereEqualTo("uniqueDeviceIdentifier", MyApp.getInstance().getAppId())
                .getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        // No object and a record without conferenceEvaluation both go to
                        // onNoEvaluation. Only a stored flag, true or false, reaches
                        // onEvaluationResult.
                        if (object != null && object.containsKey("conferenceEvaluation")) {
                            boolean evaluationStatus = object.getBoolean("conferenceEvaluation");
                            listener.onEvaluationResult(evaluationStatus);
                        } else {
                            listener.onNoEvaluation();
                        }
                    }
                });
    }

    /**
     * LOG THE ACTIVITY
     */

    /**
     * log activity entry
     *
     * @param source - class name
     * @param intent
     */
    public static void logActivityEntered(String source, Intent intent) {
        // When isPrivacyIssues() is true, nothing is logged and no Crashlytics key is set.
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        String intentString = describeIntent(intent);
        // The source is followed by " with " and the intent description. A null intent gives ""
        // from describeIntent, so no suffix is added.
        String logMessage = "Entered Activity: " + source
                + (!intentString.isEmpty() ? (" with " + intentString) : intentString);

        EventLogger.logLastEnteredActivity(source, logMessage);
    }

    /**
     * log activity stopped
     *
     * @param source - class name
     * @param intent
     */
    public static void logActivityStopped(String source, Intent intent) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        // Builds the message the same way as logActivityEntered, but stores it as the last stopped
        // activity.
        String intentString = describeIntent(intent);
        String logMessage = "Activity stopped: " + source
                + (!intentString.isEmpty() ? (" with " + intentString) : intentString);
        EventLogger.logLastStoppedActivity(source, logMessage);
    }

    /**
     * Record the first launch and the jailbreak state in the preferences.
     */
    public static void recordInstallState(String source, final AppPreferences appPreferences, Intent intent) {
        // Set the keys for if its the first launch and if is jailbroken.
        if (appPreferences.isFirstTimeLaunch()) {
            // The flag is cleared before logging, so the first-install event goes out only on the
            // first call that sees it set.
            appPreferences.setFirstTimeLaunch(false);
            EventLogger.logFirstInstall(source, "firstTimeInstalled");
        }

        // Log jailbreak
        boolean jailbrokenStatus = new RootDetector().isDeviceRooted();
        // The root check runs on every call but is reported only when it differs from the stored
        // value. It is then stored, so the same status is not reported again.
        if (jailbrokenStatus != appPreferences.isDeviceJailbroken()) {
            appPreferences.setDeviceJailbroken(jailbrokenStatus);
            EventLogger.logJailbreakStatus(source, jailbrokenStatus);
        }
    }

    public static void logInstallReferrer(String source, Intent intent) {
        // Collects campaign and referrer extras: utm_source "x" and referrer "y" give " Campaign:
        // x referrer: y".
        String outcome = "";
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("utm_source")) {
                    outcome += " Campaign: " + bundle.get("utm_source") + " ";
                }
                if (bundle.containsKey("referrer")) {
                    outcome += "referrer: " + bundle.get("referrer");
                }
            }
        }
        // Nothing is reported when neither extra is present or when the intent or its extras are
        // null.
        if (!outcome.isEmpty()) {
            AnalyticsTracker.trackEvent(source, "installReferrer", outcome);
        }
    }


    /**
     * Reports an event to Logentries and to the event tracker.
     */
    @Deprecated
    protected static void trackEvent(String source, String actionKey, String eventMessage) {
        // isPrivacyIssues() stops the whole call; the tracked-event part is also separately gated
        // by isPrivacyAnalytics() inside sendTrackedEvent.
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        sendLogentriesEvent(source, actionKey, eventMessage);

        Map<String, String> params = new HashMap<String, String>();
        // The message goes under the "MESSAGE" key and actionKey becomes the event category.
        params.put("MESSAGE", eventMessage);
        sendTrackedEvent(actionKey, params);
    }

    private static void sendLogentriesEvent(String source, String eventTitle, String message) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        try {
            MyApp app = MyApp.getInstance();
            // A logger is obtained with the app config on every call; an IOException from it or
            // from log() goes only to the Android log under the source tag.
            AndroidLogger logger = AndroidLogger.createInstance(app, false, true, false,
                    null, 0, app.getAppConfig(), true);

            // The line holds "event" mapped to eventTitle-message, e.g. "ConferenceLogoClicked-"
            // for a logo click without a url.
            String logLine = EventLogger.buildLogLine("event", app.getAppId(), MyApp.getDeviceModel(), source,
                    eventTitle, message, app.getVersionLabel(), AnalyticsTracker.getConferenceKey(app.getResources()));
            logger.log(logLine);
        } catch (IOException e) {
            Log.e(source, "Logentries crashes the app with an invalid token", e);
        }
    }

    /**
     * Merges the common parameters into the caller's map unless isPrivacyAnalytics() is true.
     */
    private static void sendTrackedEvent(String category, Map<String, String> params) {
        // A set privacy_analytics flag turns tracked events off.
        if (new AppPreferences(MyApp.getInstance()).isPrivacyAnalytics()) {
            return;
        }
        addDefaultParams(params);
    }

    /**
     * Adds the common device and conference parameters to the event parameters.
     *
     * @param params
     */
    private static void addDefaultParams(Map<String, String> params) {
        MyApp instance = MyApp.getInstance();
        Map<String, String> customParams = buildCommonParams(instance.getAppId(),
                MyApp.getDeviceModel(), instance.getVersionLabel(), AnalyticsTracker.getConferenceKey(instance.getResources()));

        // putAll overwrites caller keys of the same name. The five common keys plus source and
        // value make seven, which stays under the limit checked below.
        params.putAll(customParams);

        // An event allows at most 10 parameters.
        if (params.size() > 10) {
            EventLogger.logVerbose("Tracker", params.size() + " parameters in event. Exceeded limit: " + params);
        }
    }


    /**
     * Builds the five parameters shared by tracked events, Logentries lines and network error
     * lines. deviceTime comes from TimeUtil when the map is built, so each event carries its own
     * time.
     */
    protected static Map<String, String> buildCommonParams(String appId, String deviceModel, String versionLabel,
                                                           String conferenceKey) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uniqueDeviceIdentifier", appId);
        params.put("deviceData", deviceModel);
        // Reporting app version
        params.put("appVersion", versionLabel);
        // Conference identifier
        params.put("conferenceKey", conferenceKey);

        String currentTimestamp = TimeUtil.getCurrentTimestamp();
        params.put("deviceTime", currentTimestamp);

        return params;
    }

    /**
     * Describes the intent by its extras, or by the intent itself when it has none.
     *
     * @param intent
     * @return the description, empty for a null intent
     */
    public static String describeIntent(Intent intent) {
        String intentDescription = "";
        if (intent != null) {
            if (intent.getExtras() != null)
                intentDescription = intent.getExtras().toString();
            else
                intentDescription = intent.toString();
        }
        return intentDescription;
    }

    protected static String getConferenceKey(Resources resources) {
        // The plist is read only while the cache is null.
        if (cachedConferenceKey == null) {
            cachedConferenceKey = PlistParser.getConferenceKey(resources);
        }
        return cachedConferenceKey;
    }
}
