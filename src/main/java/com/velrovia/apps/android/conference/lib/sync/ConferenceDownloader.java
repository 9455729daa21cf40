/*
 * Imports one conference JSON document into the local database through ConferenceDao and records
 * the languages found in AppPreferences. importJson drives everything in a fixed order: it
 * snapshots the stored session, speaker and sponsor IDs, opens the database, and saves
 * conferences, sessions, session types, speakers, tracks, sponsors, sponsor types and optional
 * breaks. Each save method removes the ID it writes from the matching snapshot list, so the IDs
 * still left at the end belong to records missing from the new JSON, and those rows are deleted.
 * Relation tables and tracks are cleared and rebuilt on each import instead of being matched by
 * ID. Any JSONException stops the remaining steps, and the import then reports false.
 */
package com.velrovia.apps.android.conference.lib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.schema.SessionConferenceColumns;
import com.velrovia.apps.android.conference.lib.schema.SessionSpeakerColumns;
import com.velrovia.apps.android.conference.lib.schema.SessionTrackColumns;
import com.velrovia.apps.android.conference.lib.schema.SpeakerConferenceColumns;
import com.velrovia.apps.android.conference.lib.schema.TrackConferenceColumns;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.StringUtil;
import com.velrovia.apps.android.conference.lib.utils.TimeUtil;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.analytics.LogReporter;
import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the JSON got from the API.
 */
public class ConferenceDownloader {

    /**
     * Log tag shared by every debug, error and content-error message in this class.
     */
    private static final String TAG = "Downloader";

    /**
     * Holds the one-time cleanup flag and the stored language list.
     */
    private final AppPreferences settings;

    /**
     * Opened and closed by importJson, and also closed at the end of loadExistingIds.
     */
    private final ConferenceDao database;

    /**
     * Read from the app's plist resources. Sponsors and sponsor-type orders are kept only when
     * their conferenceId string contains this value.
     */
    private final String conferenceId;

    /**
     * Appended to the conference website URL before it is stored.
     */
    private final String websiteUrlSuffix;

    /**
     * Stored session IDs not yet seen in the current import. They are filled by loadExistingIds
     * and shrunk by saveSession, and the IDs that remain are deleted.
     */
    private List<String> sessionIds;

    /**
     * Stored speaker IDs not yet seen in the current import. saveSpeaker removes each ID it
     * writes.
     */
    private List<String> speakerIds;

    /**
     * Stored sponsor IDs not yet seen in the current import. Sponsors filtered out by conferenceId
     * stay in this list and are therefore deleted.
     */
    private List<String> sponsorIds;

    /**
     * Creates a download for the conference JSON.
     */
    public ConferenceDownloader(final Context context) {
        // Both the preferences and the DAO are bound to the given context. The database is not
        // opened here.
        settings = new AppPreferences(context);
        database = new ConferenceDao(context);
        conferenceId = ConfAppPlistReader.getConferenceUniqueId(context.getResources());
        websiteUrlSuffix = ConfAppPlistReader.getUtm(context.getResources());
    }

    /**
     * Puts data from JSONObject into database.
     * 
     * @param responseString
     *            JSON formatted string to be parsed and saved into the database
     * @return true if successfully saved into database
     */
    public boolean importJson(final String responseString) {
        // Becomes true only after every step, including the deletions, finishes without a
        // JSONException.
        boolean isSavedInTheDatabase = false;

        try {
            // Must run before any save, because the save methods remove IDs from these lists. The
            // lists are rebuilt on each call, so nothing carries over from an earlier import.
            loadExistingIds();
            resetDatabaseIfNeeded();

            EventLogger.logDebug(TAG, "opening db");
            // The database is opened only after loadExistingIds, which closes it when it finishes
            // reading.
            database.open();

            final JSONObject json = new JSONObject(responseString);
            // The "conference" key may hold a single object or an array. json.get throws if the
            // key is missing, and any other value type leaves the array null so that no conference
            // is saved.
            final JSONArray conferences = toJsonArray(json.get("conference"));

            // Sessions are read before conferences are saved, because a conference without dates
            // takes its start and end from them.
            final JSONArray sessions = json.getJSONArray("sessions");
            EventLogger.logDebug(TAG, "Going for conference");
            saveConferences(conferences, sessions);

            EventLogger.logDebug(TAG, "Going for sessions");
            // Clears the session relation tables and rebuilds them from this array.
            saveSessions(sessions);

            EventLogger.logDebug(TAG, "Going for sessionTypes");
            saveSessionTypes(json.getJSONArray("sessionTypes"));

            EventLogger.logDebug(TAG, "Going for speakers");
            saveSpeakers(json.getJSONArray("speakers"));

            EventLogger.logDebug(TAG, "Going for tracks");
            saveTracks(json.getJSONArray("tracks"));

            EventLogger.logDebug(TAG, "Going for sponsors");
            // Only sponsors whose conferenceId contains this app's conference ID are saved. The
            // others stay in sponsorIds and get deleted below.
            saveSponsors(json.getJSONArray("sponsors"), conferenceId);

            EventLogger.logDebug(TAG, "Going for sponsor-types");
            saveSponsorTypes(json.getJSONArray("sponsor-types"), conferenceId);

            // Breaks are optional at the top level, unlike the other sections, which getJSONArray
            // requires and which throw if absent.
            if (json.has("breaks")) {
                saveBreaks(json.getJSONArray("breaks"));
            } else {
                EventLogger.logDebug(TAG, "No breaks found in JSON's first level");
            }

            // Deletes the stored rows whose IDs never appeared in this import. For example, if the
            // database held s1 and s2 and the JSON contains only s1, s2 is deleted. A
            // JSONException earlier skips these deletions, so a failed import never removes data.
            database.deleteIds(sessionIds, "session", "uniqueId");
            database.deleteIds(speakerIds, "speaker", "uniqueId");
            database.deleteIds(sponsorIds, "sponsor", "uniqueId");

            isSavedInTheDatabase = true;
        } catch (final JSONException e) {
            EventLogger.reportException(TAG, e);
            EventLogger.logSevereException(TAG, e);
        }

        EventLogger.logDebug(TAG, "closing db");
        // Runs on success and after a caught JSONException, so the database is closed in both
        // cases.
        database.close();

        EventLogger.logDebug(TAG, "putJsonInDatabase finished. Saved: "
                + isSavedInTheDatabase);

        return isSavedInTheDatabase;
    }

    /**
     * Once, deletes speakers and sessions if duplicate speakers are stored.
     */
    private void resetDatabaseIfNeeded() {
        // Runs once per install. The flag is set even when no duplicates were found, so the
        // duplicate check never repeats.
        if (settings.isCleanedUpSessions() == false) {
            if (database.hasDuplicateSpeakers()) {
                // Removes the speakers and sessions so that this import writes them back fresh.
                database.deleteSpeakersAndSessions();
            }

            settings.setCleanedUpSessions(true);
        }
    }

    /**
     * Gets the versionCode of the JSON conference file.
     * 
     * @return versionCode
     * @throws JSONException
     *             if the string is no JSON object or lacks the versionCode
     */
    public static int getVersionCode(final String responseString) throws JSONException {
        // Static so that the version can be checked without building a downloader or touching the
        // database.
        final JSONObject json = new JSONObject(responseString);
        // getInt throws when versionCode is missing or not a number, as the javadoc's
        // JSONException states.
        return json.getInt("versionCode");
    }

    private void saveConferences(final JSONArray conferences,
            final JSONArray sessions) throws JSONException {
        if (conferences != null) {

            for (int i = 0; i < conferences.length(); i++) {
                final JSONObject conference = conferences.getJSONObject(i);

                // isNull is true both for a missing key and for an explicit JSON null.
                String confStart = conference.isNull("startDate") ? null : conference.getString("startDate");
                String confEnd = conference.isNull("endDate") ? null : conference.getString("endDate");

                // Without start or end date, the dates are taken from the
                // sessions array of the main JSON.
                if (confStart == null || confEnd == null) {
                    confStart = findConferenceStart(sessions);
                    confEnd = findConferenceEnd(sessions);
                }

                // A findConferenceStart or findConferenceEnd exception, such as for an empty
                // sessions array, reaches importJson and aborts the import.
                saveConference(confStart, confEnd, conference);
            }
        }
    }

    private void saveConference(final String conferenceStart, final String conferenceEnd,
            final JSONObject conference) throws JSONException {
        if (conference != null) {
            final ContentValues conValues = new ContentValues();

            // These getString calls make uniqueId, name and shortname required, and a missing key
            // aborts the whole import.
            conValues.put("uniqueId", conference.getString("uniqueId"));
            conValues.put("name", conference.getString("name"));
            conValues.put("shortname", conference.getString("shortname"));

            conValues.put("startDate", conferenceStart);
            conValues.put("endDate", conferenceEnd);

            // A conference without this flag is stored as finalised.
            conValues.put("sessionDatesFinalised",
                    conference.optBoolean("sessionDatesFinalised", true));

            // Street, zipCode, city and locationName are required as well.
            conValues.put("street", conference.getString("street"));
            conValues.put("zipCode", conference.getString("zipCode"));
            conValues.put("city", conference.getString("city"));

            conValues.put("locationName", conference.getString("locationName"));
            // Missing coordinates are stored as empty strings rather than omitted.
            conValues.put("locationLat", conference.optString("locationLat", ""));
            conValues.put("locationLong", conference.optString("locationLong", ""));

            if (!conference.isNull("websiteUrl")) {
                // For example, a URL ending in "/" combined with a suffix starting with "?" gives
                // "…/?…", which the next line turns into "…?…". The replace acts on every "/?" in
                // the string, not just the joint.
                String websiteUrl = conference.getString("websiteUrl") + websiteUrlSuffix;
                // Removes the slash before the query string.
                websiteUrl = websiteUrl.replace("/?", "?");
                conValues.put("websiteUrl", websiteUrl);
            }

            EventLogger.logDebug(TAG, "conValues: " + conValues);

            // The account is stored whatever its form. A missing leading "@" is only reported as a
            // content error.
            putOptionalString("twitterAccount", conValues, "twitterAccount", conference);
            if (!conference.isNull("twitterAccount")) {
                final String twitterAccount = conference.getString("twitterAccount");
                if (!twitterAccount.startsWith("@")) {
                    LogReporter.logContentError(TAG,
                            "Twitter Account Error: No \"@\" at the start of the twitter account: "
                                    + twitterAccount);
                }
            }

            putOptionalString("imageUrl", conValues, "imageUrl", conference);

            if (conference.isNull("hashtag")) {
                EventLogger.logDebug(TAG, "hashtag not in JSON.");
            } else {
                // hashtag must be a JSON array, and getJSONArray throws on a plain string. For
                // example, ["a","b"] is stored as "a,b".
                final String hashtag = joinArray(conference.getJSONArray("hashtag"));
                conValues.put("hashtag", hashtag);
            }

            database.saveConference(conValues);
        }
    }

    private void saveSessions(final JSONArray sessions) throws JSONException {
        if (sessions != null) {

            // All three relation tables are emptied first, so that after the loop they hold only
            // the links present in this JSON.
            database.deleteSessionConferences();
            database.deleteSessionSpeakers();
            database.deleteSessionTracks();

            // Collects each distinct language once, in the order it first appears.
            final ArrayList<String> languages = new ArrayList<String>();

            for (int i = 0; i < sessions.length(); i++) {
                final JSONObject session = sessions.getJSONObject(i);

                saveSession(session);

                if (session != null && !session.isNull("language")
                        && !languages.contains(session.getString("language"))) {
                    languages.add(session.getString("language"));
                }
            }

            // The preference is written only when more than one language exists, and "all" is
            // added last. For example, de, en gives "de,en,all". With zero or one language, the
            // earlier stored value stays.
            if (languages.size() > 1) {
                languages.add("all");
                settings.setLanguages(TextUtils.join(",", languages));
            }
        }
    }

    private void saveSession(final JSONObject session) throws JSONException {
        if (session != null) {
            final ContentValues session_values = new ContentValues();

            // uniqueId, name, startDate and endDate are required. The other fields are copied only
            // when present.
            final String sessionId = session.getString("uniqueId");
            session_values.put("uniqueId", sessionId);

            session_values.put("name", session.getString("name"));
            session_values.put("startDate", session.getString("startDate"));
            session_values.put("endDate", session.getString("endDate"));
            putOptionalString("roomName", session_values, "roomName",
                    session);
            putOptionalString("roomFloor", session_values, "roomFloor",
                    session);
            putOptionalString("areaName", session_values, "areaName",
                    session);
            putOptionalString("areaColor", session_values, "areaColor",
                    session);

            putOptionalString("details", session_values, "details", session);

            putOptionalString("type", session_values, "type", session);

            putOptionalString("url", session_values, "url", session);

            putOptionalString("language", session_values, "language", session);

            database.saveSession(session_values);

            // Removes one occurrence of the ID, which keeps this session out of the deletions in
            // importJson.
            sessionIds.remove(sessionId);

            // The conferenceId, speakersUniqueIds and tracksUniqueIds arrays are all required,
            // because saveRelations uses getJSONArray, which throws when a key is absent.
            saveRelations(session, sessionId, "conferenceId", "conferenceId",
                    "sessionId", "sessionconference",
                    SessionConferenceColumns.COLUMNS);

            saveRelations(session, sessionId, "speakersUniqueIds", "speakerId",
                    "sessionId", "sessionspeaker",
                    SessionSpeakerColumns.COLUMNS);

            saveRelations(session, sessionId, "tracksUniqueIds", "trackId",
                    "sessionId", "sessiontrack",
                    SessionTrackColumns.COLUMNS);

            ignoreDetails(session, "details");
        }
    }

    private void saveSessionTypes(final JSONArray sessionTypes) throws JSONException {
        if (sessionTypes != null) {
            for (int i = 0; i < sessionTypes.length(); i++) {
                saveSessionType(sessionTypes.getJSONObject(i));
            }
        }
    }

    private void saveSessionType(final JSONObject sessionType) throws JSONException {
        if (sessionType != null) {

            final ContentValues sessionTypeValues = new ContentValues();
            sessionTypeValues.put("uniqueId", sessionType.getString("uniqueId"));
            sessionTypeValues.put("name", sessionType.getString("name"));

            putOptionalString("imageUrl", sessionTypeValues, "imageUrl", sessionType);

            // Session types are not matched against stored IDs, so none are deleted by importJson.
            database.saveSessionType(sessionTypeValues);
        }
    }

    private void saveSpeakers(final JSONArray speakers) throws JSONException {
        if (speakers != null) {
            // Only the speaker-conference links are cleared. Speaker rows are kept and updated,
            // and the stale ones are removed later through speakerIds.
            database.deleteSpeakerConferences();
            for (int i = 0; i < speakers.length(); i++) {
                saveSpeaker(speakers.getJSONObject(i));
            }
        }
    }

    private void saveSpeaker(final JSONObject speaker) throws JSONException {
        if (speaker != null) {
            final ContentValues speakerValues = new ContentValues();

            final String speakerId = speaker.getString("uniqueId");
            speakerValues.put("uniqueId", speakerId);

            putOptionalString("firstName", speakerValues, "firstName", speaker);
            putOptionalString("lastName", speakerValues, "lastName", speaker);
            putOptionalString("imageUrl", speakerValues, "imageUrl", speaker);
            putOptionalString("details", speakerValues, "details", speaker);
            putOptionalString("company", speakerValues, "company", speaker);

            // Removing the ID before or after the save makes no difference, because the list is
            // consulted only at the end of importJson.
            speakerIds.remove(speakerId);
            database.saveSpeaker(speakerValues);

            saveRelations(speaker, speakerId, "conferenceId", "conferenceId",
                    "speakerId", "speakerconference",
                    SpeakerConferenceColumns.COLUMNS);

            ignoreDetails(speaker, "details");
        }
    }

    private void saveTracks(final JSONArray tracks) throws JSONException {
        if (tracks != null) {
            // Tracks are replaced wholesale together with their conference links, so they need no
            // ID list.
            database.deleteTracks();
            database.deleteTrackConferences();
            for (int i = 0; i < tracks.length(); i++) {
                saveTrack(tracks.getJSONObject(i));
            }
        }
    }

    private void saveTrack(final JSONObject track) throws JSONException {
        if (track != null) {
            final ContentValues track_values = new ContentValues();
            track_values.put("name", track.getString("name"));

            final String trackId = track.getString("uniqueId");
            track_values.put("uniqueId", trackId);

            if (!track.isNull("order")) {
                // The JSON key "order" is stored in the orderNr column. getInt throws if the value
                // is not numeric.
                track_values.put("orderNr", track.getInt("order"));
            }

            putOptionalString("details", track_values, "details", track);

            database.saveTrack(track_values);

            saveRelations(track, trackId, "conferenceId", "conferenceId",
                    "trackId", "trackconference",
                    TrackConferenceColumns.COLUMNS);
        }
    }

    private void saveSponsors(final JSONArray sponsors, final String conferenceId)
            throws JSONException {
        if (sponsors != null) {
            for (int i = 0; i < sponsors.length(); i++) {
                saveSponsor(sponsors.getJSONObject(i), conferenceId);
            }
        }
    }

    private void saveSponsor(final JSONObject sponsor, final String conferenceId)
            throws JSONException {
        // A substring test on the sponsor's conferenceId string. For example, "a,b" passes for the
        // IDs "a" and "b". conferenceId is required, since getString throws when it is missing.
        if (sponsor != null
                && sponsor.getString("conferenceId").contains(conferenceId)) {
            final ContentValues sponsorValues = new ContentValues();

            final String sponsorId = sponsor.getString("uniqueId");
            sponsorValues.put("uniqueId", sponsorId);

            putOptionalString("name", sponsorValues, "name", sponsor);
            putOptionalString("details", sponsorValues, "details", sponsor);
            putOptionalString("imageUrl", sponsorValues, "imageUrl", sponsor);

            putOptionalString("url_title", sponsorValues, "url_title", sponsor);
            putOptionalString("url_target", sponsorValues, "url_target", sponsor);

            sponsorIds.remove(sponsorId);
            database.saveSponsor(sponsorValues);

            // Required array. Each type ID produces one sponsor-to-type link row through
            // saveSponsorTypeLink.
            final JSONArray sponsorTypes = sponsor.getJSONArray("sponsortype_unique_ids");
            for (int j = 0; j < sponsorTypes.length(); j++) {
                final String sponsorTypeId = sponsorTypes.getString(j);
                final ContentValues values = new ContentValues();
                values.put("sponsorId", sponsorId);
                values.put("sponsorTypeId", sponsorTypeId);

                database.saveSponsorTypeLink(values);
            }

            ignoreDetails(sponsor, "details");
        }
    }

    private void saveSponsorTypes(final JSONArray sponsorTypes, final String conferenceId)
            throws JSONException {

        if (sponsorTypes != null) {
            final List<String> orderIds = new ArrayList<String>();
            for (int i = 0; i < sponsorTypes.length(); i++) {
                final JSONObject sponsorType = sponsorTypes.getJSONObject(i);

                if (sponsorType != null) {
                    final ContentValues sponsorValues = new ContentValues();
                    sponsorValues.put("uniqueId", sponsorType.getString("uniqueId"));
                    putOptionalString("name", sponsorValues, "name", sponsorType);
                    // Unlike the track order, this value is copied as a string.
                    putOptionalString("orderNr", sponsorValues, "order", sponsorType);

                    // Every sponsor type is saved, but only the order values of types belonging to
                    // this conference are collected for the duplicate check. conferenceId is read
                    // only when order is present.
                    if (!sponsorType.isNull("order")
                            && sponsorType.getString("conferenceId").contains(conferenceId)) {
                        orderIds.add(sponsorType.getString("order"));
                    }

                    database.saveSponsorType(sponsorValues);
                }
            }

            // Reports duplicate order values among the sponsor types of this
            // conference.
            final HashSet<String> orderIdsSet = new HashSet<String>(orderIds);
            // A set smaller than the list means a repeated order. For example, "1","2","1" gives a
            // set of size 2 against a list of 3, and the whole sponsorTypes array is logged.
            if (orderIdsSet.size() < orderIds.size()) {
                LogReporter.logContentError(TAG, "SponsorType Order Error: " + sponsorTypes);
            }
        }
    }

    @Deprecated
    private void saveBreaks(final JSONArray breaks) throws JSONException {
        if (breaks != null) {
            for (int i = 0; i < breaks.length(); i++) {
                saveBreak(breaks.getJSONObject(i));
            }
        }
    }

    /**
     * Saves a break as a session of the type "break".
     */
    @Deprecated
    private void saveBreak(final JSONObject jObject) throws JSONException {
        if (jObject != null) {
            final ContentValues breakValues = new ContentValues();
            breakValues.put("uniqueId", jObject.getString("uniqueId"));
            putOptionalString("name", breakValues, "name", jObject);
            putOptionalString("startDate", breakValues, "startDate", jObject);
            putOptionalString("endDate", breakValues, "endDate", jObject);
            putOptionalString("details", breakValues, "details", jObject);
            // The fixed type marks the row as a break inside the session table.
            breakValues.put("type", "break");
            database.saveSession(breakValues);
        }
    }

    private void saveRelations(final JSONObject json, final String uniqueId, final String jsonKey,
            final String remoteKeyForContentValues,
            final String localKeyForContentValues, final String tableName, final String[] cols)
            throws JSONException {
        // The array is required, and each element is read as a string ID.
        final JSONArray remoteIds = json.getJSONArray(jsonKey);

        for (int i = 0; i < remoteIds.length(); i++) {
            final String remoteId = remoteIds.getString(i);
            final ContentValues relationValues = new ContentValues();
            // For example, for session s1 with speakersUniqueIds ["a","b"], the sessionspeaker
            // table receives (sessionId s1, speakerId a) and (s1, b). Both key columns are passed
            // to upsert as the match keys.
            relationValues.put(localKeyForContentValues, uniqueId);
            relationValues.put(remoteKeyForContentValues, remoteId);
            database.upsert(relationValues, tableName, cols,
                    localKeyForContentValues, remoteKeyForContentValues);
        }
    }

    /**
     * Determines the start of the conference as the earliest start date of all
     * sessions.
     * 
     * @throws JSONException
     *             if no start date could be found
     */
    private static String findConferenceStart(final JSONArray sessions) throws JSONException {
        String ret = null; // return value
        Date earliestStart = null;

        // Rejects a null or empty array up front, because there would be no date to pick.
        if (sessions == null || sessions.length() == 0) {
            throw new JSONException("Could not get conference start from " + sessions);
        }

        for (int i = 0; i < sessions.length(); i++) {
            final JSONObject session = sessions.getJSONObject(i);

            if (session != null) {
                // Every session needs a startDate here, and the date string itself is returned,
                // not a reformatted one.
                final String start = session.getString("startDate");
                final Date startDate = TimeUtil.parseDate(start);

                // Keeps the earliest start date seen so far.
                if (earliestStart == null) {
                    // The earliest date is held as a copy, so the later setTime calls change only
                    // this copy.
                    earliestStart = new Date(startDate.getTime());
                    ret = start;
                }
                // The comparison is strict, so on a tie the first session's string wins. For
                // starts of 10:00, 09:00 and 09:00, the first 09:00 string is returned.
                if (startDate.before(earliestStart)) {
                    earliestStart.setTime(startDate.getTime());
                    ret = start;
                }
            }
        }

        // A missing result is reported as a JSONException so that importJson handles it like
        // malformed JSON.
        if (StringUtil.isPresent(ret)) {
            EventLogger.logDebug(TAG, "Conference start set to " + ret);
        } else {
            throw new JSONException("Could not get conference start from " +
                    sessions);
        }

        return ret;
    }

    /**
     * The counterpart for
     * {@link ConferenceDownloader#findConferenceStart(JSONArray)}. Gives the last
     * end date of all sessions, which is assumed as the end date of the conference.
     * 
     * @param sessions
     *            sessions array of the main JSON
     * @return end date of the conference
     * @throws JSONException
     *             if no end date could be found
     */
    private static String findConferenceEnd(final JSONArray sessions)
            throws JSONException {
        // Mirrors findConferenceStart but keeps the latest endDate, using after() instead of
        // before().
        Date latestEnd = null;
        String ret = null;

        if (sessions == null || sessions.length() == 0) {
            throw new JSONException("Could not get conference end from " + sessions);
        }

        for (int i = 0; i < sessions.length(); i++) {
            final JSONObject session = sessions.getJSONObject(i);
            if (session != null) {
                final String end = session.getString("endDate");
                final Date endDate = TimeUtil.parseDate(end);

                if (latestEnd == null) {
                    latestEnd = new Date(endDate.getTime());
                    ret = end;
                }
                // The comparison is strict, so equal end times keep the string of the first
                // session that had them.
                if (endDate.after(latestEnd)) {
                    latestEnd.setTime(endDate.getTime());
                    ret = end;
                }
            }

        }

        if (StringUtil.isPresent(ret)) {
            EventLogger.logDebug(TAG, "Conference end set to " + ret);
        } else {
            throw new JSONException(
                    "Could not get conference end from " + sessions);
        }

        return ret;

    }

    /**
     * Copies the string at the JSON key into the content values, unless it is
     * missing or null.
     */
    private static void putOptionalString(final String ContentValuesKey,
            final ContentValues contentvalues, final String JSONObjectKey, final JSONObject json)
            throws JSONException {
        // A missing key and an explicit null are both skipped, which leaves the column out of the
        // content values entirely.
        if (json.isNull(JSONObjectKey)) {
            EventLogger.logDebug(TAG, "Not in JSON: " + JSONObjectKey);
        } else {
            contentvalues.put(ContentValuesKey, json.getString(JSONObjectKey));
        }
    }

    /**
     * Joins the elements' string forms with commas and no trailing separator. An empty array gives
     * an empty string.
     */
    private static String joinArray(final JSONArray array) throws JSONException {
        final StringBuilder sb = new StringBuilder();

        for (int j = 0; j < array.length(); j++) {
            sb.append(array.get(j));
            if (j + 1 < array.length()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Reads the IDs of the stored sessions, speakers and sponsors. The IDs left
     * over after the import are deleted from the database.
     */
    private void loadExistingIds() {
        // Fresh lists are created on each call, so IDs from an earlier import are never reused.
        sessionIds = new ArrayList<String>();
        speakerIds = new ArrayList<String>();
        sponsorIds = new ArrayList<String>();

        final Cursor sessionC = database.getNonBreakSessions();
        final Cursor speakerC = database.getSpeakersCursor();
        final Cursor sponsorC = database.getSponsorIdsCursor();

        String id;

        if (sessionC != null) {
            // Each row's uniqueId is read by absolute position. A row whose move fails is skipped.
            for (int i = 0; i < sessionC.getCount(); i++) {
                if (sessionC.moveToPosition(i)) {
                    id = sessionC.getString(sessionC.getColumnIndex("uniqueId"));
                    sessionIds.add(id);
                }
            }
            // Each cursor is closed as soon as its IDs are copied.
            sessionC.close();
        }

        if (speakerC != null) {
            for (int i = 0; i < speakerC.getCount(); i++) {
                if (speakerC.moveToPosition(i)) {
                    id = speakerC.getString(speakerC.getColumnIndex("uniqueId"));
                    speakerIds.add(id);
                }
            }
            speakerC.close();
        }

        if (sponsorC != null) {
            for (int i = 0; i < sponsorC.getCount(); i++) {
                if (sponsorC.moveToPosition(i)) {
                    id = sponsorC.getString(sponsorC.getColumnIndex("uniqueId"));
                    sponsorIds.add(id);
                }
            }
            sponsorC.close();
        }

        // Closes the database after reading. importJson reopens it before saving.
        database.close();
    }

    /**
     * Either converts the object to JSON array or null.
     * 
     * @return JSONArray
     */
    private static JSONArray toJsonArray(final Object value) {
        JSONArray array = null;

        try {
            // An array is returned as it is.
            if (value instanceof JSONArray) {
                array = (JSONArray) value;

            } else if (value instanceof JSONObject) {
                // A single object is wrapped by rebuilding it as text. For example, {"a":1}
                // becomes the one-element array [{"a":1}].
                array = new JSONArray("[" + value.toString() + "]");
                EventLogger.logDebug(TAG, "Forcing JSON object to be an array: " + array);

            } else {
                EventLogger.logVerbose(TAG, "Neither JSONObject nor JSONArray: " + value);
            }
        } catch (JSONException e) {
            // A parse failure is logged, not rethrown, and the method then returns null.
            EventLogger.logThrowable(TAG, e);
        }

        return array;
    }

    /**
     * Details are currently not stored.
     */
    private void ignoreDetails(final JSONObject json, final String jsonKey) {
    }

}
