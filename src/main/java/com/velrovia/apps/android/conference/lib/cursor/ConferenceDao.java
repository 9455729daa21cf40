/*
 * Reads and writes the conference app's SQLite data through one shared SQLiteDatabase handle,
 * which ConferenceDatabaseHelper opens when first needed. Read methods go through queryTable,
 * which opens the database if needed and returns a cursor already on its first row, or null when
 * nothing matched. Methods that build lists walk that cursor and close it; methods that return a
 * Cursor leave closing to the caller. Import methods (save*, upsert, delete*) use db without
 * opening it, so open() must come first, and each write runs in its own transaction that logs
 * failures instead of rethrowing them. hasDuplicateSpeakers, deleteSpeakersAndSessions and
 * cleanDatabase close the handle when they finish, so call open() again after them before any
 * further import writes.
 */
package com.velrovia.apps.android.conference.lib.cursor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.velrovia.apps.android.conference.lib.database.ConferenceDatabaseHelper;
import com.velrovia.apps.android.conference.lib.schema.SessionColumns;
import com.velrovia.apps.android.conference.lib.schema.SessionTypeTable;
import com.velrovia.apps.android.conference.lib.schema.SpeakerColumns;
import com.velrovia.apps.android.conference.lib.schema.SponsorTable;
import com.velrovia.apps.android.conference.lib.schema.SponsorTypeTable;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.KeyValuePair;
import com.velrovia.apps.android.conference.lib.model.ScheduleEntry;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.utils.StringUtil;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.analytics.LogReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Commonly used DML operations are handled by this DAO.
 * <p/>
 * Always open the db before using any other method, and always close it when you're done.
 * <p/>
 * Methods that return {@link Cursor}s return them handling position and closure by their own.
 * They return the first row if there are results, or null otherwise.
 */
public class ConferenceDao {
    /**
     * Joins are built without spaces, e.g. "st.trackId=s.uniqueId".
     */
    private static final String EQUALS_OP = "=";
    /**
     * Created once in the constructor and kept for the life of the DAO; each reopen asks it for a
     * fresh writable database.
     */
    private ConferenceDatabaseHelper dbHelper;
    /**
     * Shared by every method; null until the first open, and left non-null but closed after
     * closeDatabase, which openDatabase detects through isOpen().
     */
    private SQLiteDatabase db;

    /**
     * Only builds the helper; nothing is opened until open() or the first query.
     */
    public ConferenceDao(Context ctx) {
        dbHelper = new ConferenceDatabaseHelper(ctx);
    }

    public void open() {
        openDatabase();
    }

    public void close() {
        closeDatabase();
    }

    /**
     * Checks both null and isOpen() so a handle closed earlier is replaced, while repeated calls
     * on an open handle do nothing.
     */
    private void openDatabase() {
        EventLogger.logDebug("Dao", "openDatabase()");
        if (db == null || !db.isOpen()) {
            EventLogger.logDebug("Dao", "opening db");
            db = dbHelper.getWritableDatabase();
            EventLogger.logDebug("Dao", "db opened");
        }
    }

    /**
     * The guard lets close be called any number of times, including before the first open.
     */
    private void closeDatabase() {
        EventLogger.logDebug("Dao", "closeDatabase()");
        if (db != null && db.isOpen()) {
            EventLogger.logDebug("Dao", "closing db");
            db.close();
            EventLogger.logDebug("Dao", "db closed");
        }
    }

    /**
     * Reads the favorite column of the cursor's current row, so the cursor must select that column
     * and sit on a row; getSessions and getSessionsForSpeaker both include it. Any non-zero value
     * counts, so a stored 1 gives true and 0 gives false.
     */
    public static boolean isFavorite(Cursor sessionsCrsr) {
        return sessionsCrsr.getInt(sessionsCrsr.getColumnIndex("favorite")) != 0;
    }

    /**
     * Gets the Conference with the given id.
     *
     * @param uniqueId The id of the conference.
     * @return The Conference with the given id, null if not found.
     */
    public Conference getConference(String uniqueId) {
        // Loads every conference through getConferences and returns the first whose id equals the
        // argument, so the cost grows with the size of the table.
        for (Conference conf : getConferences()) {
            if (conf.getUniqueId().equals(uniqueId)) {
                return conf;
            }
        }
        EventLogger.logVerbose("Dao", "No conference found with id " + uniqueId);
        return null;
    }

    public List<Conference> getConferences() {
        List<Conference> confs = new ArrayList<Conference>();

        // Null columns select every column, which readConference needs; a null cursor means the
        // table is empty and the list stays empty.
        Cursor cur = queryTable("conference", null, null, null);
        if (cur != null) {
            // queryTable has already moved to the first row, so each pass reads the current row
            // before advancing.
            while (!cur.isAfterLast()) {
                confs.add(readConference(cur));
                cur.moveToNext();
            }
            cur.close();
        }

        return confs;
    }

    /**
     * Maps the current row to a Conference; every column looked up must exist except
     * sessionDatesFinalised, which is checked separately.
     */
    private Conference readConference(Cursor cur) {
        Conference conf = new Conference();
        conf.setUniqueId(cur.getString(cur.getColumnIndex("uniqueId")));
        conf.setName(cur.getString(cur.getColumnIndex("name")));
        conf.setShortName(cur.getString(cur.getColumnIndex("shortname")));
        conf.setStartDate(cur.getString(cur.getColumnIndex("startDate")));
        conf.setEndDate(cur.getString(cur.getColumnIndex("endDate")));
        // An absent column gives index -1 and the conference counts as finalised; otherwise only a
        // stored 1 is true, so 0 or 2 both give false.
        if (cur.getColumnIndex("sessionDatesFinalised") == -1) {
            conf.setSessionDatesFinalised(true); // column may be missing
        } else {
            conf.setSessionDatesFinalised(cur.getInt(cur.getColumnIndex("sessionDatesFinalised")) == 1);
        }
        conf.setWebsiteUrl(cur.getString(cur.getColumnIndex("websiteUrl")));
        conf.setTwitterAccount(cur.getString(cur.getColumnIndex("twitterAccount")));
        conf.setHashtag(cur.getString(cur.getColumnIndex("hashtag")));
        conf.setStreet(cur.getString(cur.getColumnIndex("street")));
        conf.setZipCode(cur.getString(cur.getColumnIndex("zipCode")));
        conf.setCity(cur.getString(cur.getColumnIndex("city")));
        conf.setLocationName(cur.getString(cur.getColumnIndex("locationName")));
        conf.setLocationLat(cur.getString(cur.getColumnIndex("locationLat")));
        conf.setLocationLong(cur.getString(cur.getColumnIndex("locationLong")));
        conf.setImageUrl(cur.getString(cur.getColumnIndex("imageUrl")));
        return conf;
    }

    /**
     * Produces one map per sponsor-to-type link: the outer cursor walks sponsor rows and, for
     * each, an inner cursor walks sponsorType link rows whose sponsorId equals that sponsor's
     * uniqueId. A sponsor linked to two types yields two maps that differ only in sponsorTypeId,
     * and a sponsor with no links yields none.
     */
    public List<Map<String, String>> getSponsors() {
        Cursor sponsorsCrsr = queryTable("sponsor", new String[]{"_id", "uniqueId", "name", "imageUrl", "url_target"});
        ArrayList<Map<String, String>> sponsors = new ArrayList<Map<String, String>>();

        if (sponsorsCrsr != null) {
            while (!sponsorsCrsr.isAfterLast()) {
                String id = sponsorsCrsr.getString(sponsorsCrsr.getColumnIndex("uniqueId"));
                // escapeQuotes doubles quotes inside the id, so O'Neil becomes the literal
                // 'O''Neil'.
                String selection = "sponsorId = '" + escapeQuotes(id) + "'";
                Cursor sponsorTypesCrsr = queryTable("sponsorType", SponsorTypeTable.COLUMNS, selection);
                if (sponsorTypesCrsr != null) {
                    while (!sponsorTypesCrsr.isAfterLast()) {
                        // The outer cursor stays on the same sponsor row for the whole inner loop,
                        // so these values are the same for every link of one sponsor.
                        String name = sponsorsCrsr.getString(sponsorsCrsr.getColumnIndex("name"));
                        String imageUrl = sponsorsCrsr.getString(sponsorsCrsr.getColumnIndex("imageUrl"));
                        String urlTarget = sponsorsCrsr.getString(sponsorsCrsr.getColumnIndex("url_target"));
                        String sponsorTypeId = sponsorTypesCrsr.getString(sponsorTypesCrsr.getColumnIndex("sponsorTypeId"));
                        Map<String, String> sponsor = new HashMap<String, String>();
                        sponsor.put("uniqueId", id);
                        sponsor.put("name", name);
                        sponsor.put("imageUrl", imageUrl);
                        sponsor.put("url_target", urlTarget);
                        sponsor.put("sponsorTypeId", sponsorTypeId);
                        sponsors.add(sponsor);
                        sponsorTypesCrsr.moveToNext();
                    }
                    sponsorTypesCrsr.close();
                }
                sponsorsCrsr.moveToNext();
            }
            sponsorsCrsr.close();
        }
        onSponsorsLoaded(sponsors);
        return sponsors;
    }

    /**
     * Looks up a row in sponsorTypes, the table saveSponsorType fills, by its uniqueId and returns
     * its name, or an empty string when no row matches.
     */
    public String getSponsorTypeName(String id) {
        String name = "";
        String selection = "uniqueId = '" + escapeQuotes(id) + "'";
        Cursor crsr = queryTable("sponsorTypes", new String[]{"uniqueId", "name"}, selection);
        if (crsr != null) {
            int nameColumIndex = crsr.getColumnIndex("name");
            // queryTable returns a cursor only when at least one row matched, and the first row's
            // name is used.
            if (nameColumIndex >= 0 && crsr.getCount() > 0) {
                name = crsr.getString(nameColumIndex);
                crsr.close();
            }
        }
        // A stored name that is itself empty is reported the same way as a missing row.
        if (name.isEmpty()) {
            LogReporter.logContentError("Dao", "Couldn't get name for sponsortypeid  " + id);
        }
        return name;
    }

    /**
     * -1 marks a missing row; a stored orderNr of -1 cannot be told apart from that and is logged
     * as missing too.
     */
    public int getSponsorTypeOrder(String id) {
        int nbr = -1;
        String selection = "uniqueId = '" + escapeQuotes(id) + "'";
        Cursor crsr = queryTable("sponsorTypes", new String[]{"uniqueId", "orderNr"}, selection);
        if (crsr != null) {
            int colIndex = crsr.getColumnIndex("orderNr");
            if (colIndex >= 0 && crsr.getCount() > 0) {
                nbr = crsr.getInt(colIndex);
            }
            crsr.close();
        }
        if (nbr == -1) {
            LogReporter.logContentError("Dao", "Couldn't get order for sponsorTypeId " + id);
        }
        return nbr;
    }

    private void onSponsorsLoaded(ArrayList<Map<String, String>> sponsors) {

    }

    /**
     * Passing null drops the conference filter, so every track is returned.
     */
    public List<KeyValuePair> getTracks() {
        return getTracks(null);
    }

    /**
     * With no conferenceId this reads the track table alone; with one it joins track to the
     * trackconference link table. For conferenceId c1 the selection becomes st.trackId=s.uniqueId
     * AND st.conferenceId='c1'.
     */
    public List<KeyValuePair> getTracks(String conferenceId) {
        String table = "track";
        String[] cols = new String[]{"_id", "name", "uniqueId", "orderNr"};
        String selection = null;

        if (StringUtil.isPresent(conferenceId)) {
            table = "track s, trackconference st";
            // Columns carry the s alias so they come from the track table in the join; readTrack
            // looks them up by bare name in both forms.
            cols = new String[]{"s._id", "s.uniqueId", "s.name", "s.orderNr"};
            selection = "st.trackId" + EQUALS_OP + "s.uniqueId AND st.conferenceId" + EQUALS_OP + "'" + escapeQuotes(conferenceId) + "'";
        }

        // Tracks come back sorted by orderNr, lowest first.
        Cursor cur = queryTable(table, cols, selection, "orderNr ASC");
        List<KeyValuePair> tracks = new ArrayList<KeyValuePair>();

        if (cur != null) {
            while (!cur.isAfterLast()) {
                tracks.add(readTrack(cur));
                cur.moveToNext();
            }
            cur.close();
        }

        return tracks;
    }

    /**
     * The key is the track's uniqueId and the value its display name.
     */
    private KeyValuePair readTrack(Cursor cur) {
        KeyValuePair kvp = new KeyValuePair();
        kvp.setKey(cur.getString(cur.getColumnIndex("uniqueId")));
        kvp.setValue(cur.getString(cur.getColumnIndex("name")));
        return kvp;
    }

    /**
     * Null means no conference filter: every speaker is returned.
     */
    public Cursor getSpeakersCursor() {
        return getSpeakersCursor(null);
    }

    /**
     * Joins speakerconference when a conference id is given, like getTracks. The returned cursor
     * sits on its first row, is null when no speaker matched, and must be closed by the caller.
     */
    public Cursor getSpeakersCursor(String conferenceId) {
        String table = "speaker";
        String[] cols = new String[]{"_id", "uniqueId", "firstName", "company",
                "lastName", "imageUrl"};
        String selection = null;

        if (StringUtil.isPresent(conferenceId)) {
            table = "speaker s, speakerconference st";
            cols = new String[]{"s._id", "s.uniqueId", "s.firstName", "s.company",
                    "s.lastName", "s.imageUrl"};
            selection = "st.speakerId" + EQUALS_OP + "s.uniqueId AND st.conferenceId" + EQUALS_OP + "'" + escapeQuotes(conferenceId) + "'";
        }

        // last names are sorted case-insensitively
        return queryTable(table, cols, selection, "lastName COLLATE NOCASE ASC");
    }

    /**
     * Finds speakers linked to the session through sessionspeaker. Sorting uses plain ASC, so
     * unlike getSpeakersCursor it is case-sensitive. details is not selected, so readSpeaker
     * leaves it unset.
     */
    public List<Speaker> getSessionSpeakers(String sessionId) {
        String table = "speaker s, sessionspeaker st";
        String[] cols = new String[]{"s._id", "s.uniqueId", "s.firstName", "s.lastName", "s.company", "s.imageUrl"};
        String selection = "st.speakerId" + EQUALS_OP + "s.uniqueId AND st.sessionId" + EQUALS_OP + "'" + escapeQuotes(sessionId) + "'";
        Cursor cur = queryTable(table, cols, selection, "s.lastName ASC");
        List<Speaker> speakers = new ArrayList<Speaker>();

        if (cur != null) {
            while (!cur.isAfterLast()) {
                Speaker speaker = readSpeaker(cur);
                speakers.add(speaker);
                cur.moveToNext();
            }
            cur.close();
        }

        return speakers;
    }

    /**
     * Reads only the cursor's first row; null comes back when no speaker has that uniqueId.
     */
    public Speaker getSpeaker(String uniqueId) {
        String selection = "uniqueId = '" + escapeQuotes(uniqueId) + "'";
        Cursor crsr = queryTable("speaker", SpeakerColumns.COLUMNS, selection);
        if (crsr != null) {
            Speaker speaker = readSpeaker(crsr);
            crsr.close();
            return speaker;
        }
        return null;
    }


    /**
     * Static so callers holding any speaker cursor can reuse it. details is optional because list
     * queries do not select it, while the other columns must be present.
     */
    public static Speaker readSpeaker(Cursor cur) {
        Speaker speaker = new Speaker(cur.getString(cur.getColumnIndex("uniqueId")));
        speaker.setFirstName(cur.getString(cur.getColumnIndex("firstName")));
        speaker.setLastName(cur.getString(cur.getColumnIndex("lastName")));
        int detailsIndex = cur.getColumnIndex("details");
        if (detailsIndex > -1) {
            speaker.setDetails(cur.getString(detailsIndex));
        }
        speaker.setCompany(cur.getString(cur.getColumnIndex("company")));
        speaker.setImageUrl(cur.getString(cur.getColumnIndex("imageUrl")));
        return speaker;
    }

    /**
     * Gets all sessions but breaks.
     *
     * @return Cursor containing all sessions but breaks.
     * @deprecated use {@link #getSessions(java.lang.String, java.lang.String, java.lang.String, boolean, String)} instead
     */
    @Deprecated
    public Cursor getNonBreakSessions() {
        // UPPER on both sides makes the comparison case-insensitive, so sessions of type Break or
        // BREAK are also left out.
        return queryTable("session", null, toUpper("type") + "!=" + toUpper("'break'"), "startDate ASC, endDate ASC");
    }

    /**
     * Gets the sessions that fit the given parameters.
     *
     * @param date          This is used to filter out only the sessions for one day.
     * @return Cursor on the first matching session, or null if there is none.
     * @see #getNonBreakSessions()
     */
    public Cursor getSessions(String conferenceId, String languageCode, String trackId, boolean favoritesOnly, String date) {
        // Default column list for the single-table form; querySessions replaces it with
        // alias-qualified names when it joins.
        String[] cols = SessionColumns.COLUMNS;
        String selection = toUpper("type") + "!=" + toUpper("'break'");
        // A date replaces the break filter entirely with a substring match, so any session whose
        // startDate text contains the given string is kept, breaks included.
        if (date != null) {
            selection = "startDate LIKE '%" + escapeQuotes(date) + "%'";
        }
        return querySessions(conferenceId, languageCode, trackId, favoritesOnly, "startDate ASC, endDate ASC", cols, "session", selection);
    }

    /**
     * Starts from the caller's selection and appends AND clauses. A conference id alone joins
     * sessionconference as st; a track id alone joins sessiontrack as sessionTrackAlias; both join
     * all three tables.
     */
    private Cursor querySessions(String conferenceId, String languageCode, String trackId, boolean favoritesOnly, String orderBy, String[] cols, String table, String selection) {
        if (StringUtil.isPresent(conferenceId) || StringUtil.isPresent(trackId)) {
            cols = new String[]{"s._id", "s.uniqueId", "s.name", "s.startDate",
                    "s.endDate", "s.type", "s.roomName",
                    "s.roomFloor", "s.areaName",
                    "s.areaColor", "s.language", "s.favorite"};
            if (StringUtil.isPresent(conferenceId)) {
                table = "session s, sessionconference st";
                selection += " AND st.sessionId" + EQUALS_OP + "s.uniqueId AND st.conferenceId" + EQUALS_OP + "'" + escapeQuotes(conferenceId) + "'";
            }
            if (StringUtil.isPresent(trackId)) {
                // The contains check tells whether the conference join was already added, so the
                // track join is appended to it instead of replacing it.
                table = (table.contains("session s, ") ? table + ", sessiontrack sessionTrackAlias" : "session s, sessiontrack sessionTrackAlias");
                selection += " AND " + " sessionTrackAlias.sessionId" + EQUALS_OP + "s.uniqueId AND " + " sessionTrackAlias.trackId" + EQUALS_OP + "'" + escapeQuotes(trackId) + "'";
            }
        }
        // favorite and language are unqualified and are appended in every form, joined or not.
        if (favoritesOnly) selection += " AND favorite = 1";
        if (StringUtil.isPresent(languageCode)) selection += " AND language = '" + escapeQuotes(languageCode) + "'";
        return queryTable(table, cols, selection, orderBy);
    }

    /**
     * Returns the cursor on the matching session, or null; the caller closes it.
     */
    public Cursor getSession(String sessionId) {
        String selection = "uniqueId = '" + escapeQuotes(sessionId) + "'";
        return queryTable("session", SessionColumns.COLUMNS, selection);
    }

    /**
     * Selects favorite so the rows work with isFavorite; results are ordered by start, then end
     * time.
     */
    public Cursor getSessionsForSpeaker(String speakerId) {
        String table = "session s, sessionspeaker st";
        String[] columns = {"s._id", "s.uniqueId", "s.type", "s.name", "s.favorite",
                "s.startDate", "s.endDate", "s.language"};
        String selection = "st.sessionId" + EQUALS_OP + "s.uniqueId AND st.speakerId" + EQUALS_OP + "'" + escapeQuotes(speakerId) + "'";
        return queryTable(table, columns, selection, "s.startDate ASC, s.endDate ASC");
    }

    /**
     * Returns the first stored type whose id equals the argument exactly. break is matched
     * case-insensitively only as a fallback, as a ScheduleEntry with no label or image; anything
     * else unmatched gives null.
     */
    public ScheduleEntry getSessionType(String type) {
        List<ScheduleEntry> sessionTypes = getSessionTypes();
        for (ScheduleEntry nt : sessionTypes) {
            if (nt.getType().equals(type)) {
                return nt;
            }
        }
        // "break" is known even without a stored type
        if ("break".equalsIgnoreCase(type)) {
            return new ScheduleEntry("break", null, null);
        }
        EventLogger.logDebug("Dao", "No session type found with id " + type);
        return null;
    }

    public List<ScheduleEntry> getSessionTypes() {
        Cursor cur = queryTable("sessionType", SessionTypeTable.COLUMNS, null, null);
        List<ScheduleEntry> sessionTypes = new ArrayList<ScheduleEntry>();

        if (cur != null) {
            while (!cur.isAfterLast()) {
                sessionTypes.add(readSessionType(cur));
                cur.moveToNext();
            }
            cur.close();
        }

        return sessionTypes;
    }

    /**
     * The type id comes from uniqueId and the label from name.
     */
    private ScheduleEntry readSessionType(Cursor cur) {
        String type = cur.getString(cur.getColumnIndex("uniqueId"));
        String typeLabel = cur.getString(cur.getColumnIndex("name"));
        String imageUrl = cur.getString(cur.getColumnIndex("imageUrl"));
        return new ScheduleEntry(type, typeLabel, imageUrl);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getSponsorIdsCursor() {
        return queryTable("sponsor", new String[]{"_id", "uniqueId"}, null, null);
    }

    /**
     * Same cursor rules as the other lookups: first row or null, and the caller closes it.
     */
    public Cursor getSponsor(String uniqueId) {
        String selection = "uniqueId = '" + escapeQuotes(uniqueId) + "'";
        return queryTable("sponsor", SponsorTable.COLUMNS, selection);
    }

    /**
     * Convenience overloads fill the missing selection and order with null, meaning no filter and
     * default order.
     */
    private Cursor queryTable(String table, String[] cols) {
        return queryTable(table, cols, null);
    }

    private Cursor queryTable(String table, String[] cols, String selection) {
        return queryTable(table, cols, selection, null);
    }

    /**
     * Queries the given table with the given parameters.
     *
     * @param table Table to be queried.
     * @param cols  Columns to be retrieved.
     * @param sel   Selection clause.
     * @param order Order clause.
     * @return Cursor, in the first row, with the data, or null if there is no data.
     */
    private Cursor queryTable(String table, String[] cols, String sel, String order) {
        // Reopens the handle if it is closed, so reads keep working after close(), unlike the
        // import writes.
        openDatabase();
        // No selection arguments are passed, so the selection string must already contain escaped
        // literals.
        Cursor cur = db.query(table, cols, sel, null, null, null, order);
        if (cur == null) {
            EventLogger.logDebug("Dao", "Cursor null for selection " + sel + " in table " + table);
        } else if (!cur.moveToFirst()) { // empty result set
            cur.close();
            EventLogger.logDebug("Dao", "Cursor empty for selection " + sel + " in table " + table);
            return null;
        }
        return cur;
    }

    /**
     * Wraps any SQL expression, whether a column name or a quoted literal, in UPPER(...).
     */
    private static String toUpper(String s) {
        return "UPPER(" + s + ")";
    }

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeQuotes(String value) {
        // A null value stays null, so concatenating it into a clause yields the text null inside
        // the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    // IMPORT

    public void upsert(ContentValues values, String tableName, String[] columns, String key1, String key2) {
        boolean found = existsForKeys(values, tableName, columns, key1, key2);
        insertInTransaction(values, tableName, found);
    }

    /**
     * Treats the pair sponsorId and sponsorTypeId as the key of the sponsorType link table, so
     * saving the same pair twice stores one row.
     */
    public void saveSponsorTypeLink(ContentValues values) {
        boolean found = existsForKeys(values, "sponsorType", SponsorTypeTable.COLUMNS, "sponsorId", "sponsorTypeId");
        insertInTransaction(values, "sponsorType", found);
    }

    /**
     * When the row already exists the transaction ends without being marked successful; nothing
     * was written, so nothing is lost.
     */
    private void insertInTransaction(ContentValues values, String tableName, boolean rowAlreadyExists) {
        try {
            db.beginTransaction();
            if (!rowAlreadyExists) {
                db.insert(tableName, null, values);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each save method updates the row whose uniqueId matches, or inserts one when none does.
     */
    public void saveSponsor(ContentValues values) {
        upsertByKey(values, "sponsor", "uniqueId");
    }

    /**
     * Writes to sponsorTypes, the table of type names and orders, not to the sponsorType link
     * table.
     */
    public void saveSponsorType(ContentValues values) {
        upsertByKey(values, "sponsorTypes", "uniqueId");
    }

    public void saveConference(ContentValues values) {
        upsertByKey(values, "conference", "uniqueId");
    }

    public void saveSpeaker(ContentValues values) {
        upsertByKey(values, "speaker", "uniqueId");
    }

    public void saveSession(ContentValues values) {
        upsertByKey(values, "session", "uniqueId");
    }

    public void saveSessionType(ContentValues values) {
        upsertByKey(values, "sessionType", "uniqueId");
    }

    public void saveTrack(ContentValues values) {
        upsertByKey(values, "track", "uniqueId");
    }

    /**
     * Removes every session-to-conference link in one transaction; it fails as a whole or succeeds
     * as a whole.
     */
    public void deleteSessionConferences() {
        try {
            db.beginTransaction();
            db.delete("sessionconference", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    public void deleteSessionSpeakers() {
        try {
            db.beginTransaction();
            db.delete("sessionspeaker", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    public void deleteSessionTracks() {
        try {
            db.beginTransaction();
            db.delete("sessiontrack", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    public void deleteSpeakerConferences() {
        try {
            db.beginTransaction();
            db.delete("speakerconference", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    public void deleteTrackConferences() {
        try {
            db.beginTransaction();
            db.delete("trackconference", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    public void deleteTracks() {
        try {
            db.beginTransaction();
            db.delete("track", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The existence check runs before the transaction begins, then one update or one insert runs
     * inside it. A missing key reads as null, so the check looks for the literal text null.
     */
    private void upsertByKey(ContentValues values, String tableName, String keyName) {
        String keyValue = values.getAsString(keyName);
        boolean found = existsInTable(keyValue, tableName, keyName);
        try {
            db.beginTransaction();
            if (found) {
                db.update(tableName, values, (keyName + "='" + escapeQuotes(values.getAsString(keyName)) + "'"), null);
            } else {
                db.insert(tableName, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Both key values must match for a row to count as existing.
     */
    private boolean existsForKeys(ContentValues values, String tableName, String[] columns, String key1, String key2) {
        String selection = key1 + "='" + escapeQuotes(values.getAsString(key1)) + "' AND " + key2 + "='" + escapeQuotes(values.getAsString(key2)) + "'";
        return hasRows(tableName, columns, selection);
    }

    private boolean existsInTable(String id, String tableName, String idName) {
        String selection = idName + "='" + escapeQuotes(id) + "'";
        String[] columns = new String[]{idName};
        return hasRows(tableName, columns, selection);
    }

    /**
     * Counts rows directly on db rather than going through queryTable, so it neither reopens the
     * database nor returns null for an empty result.
     */
    private boolean hasRows(String tableName, String[] columns, String selection) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(tableName);
        Cursor cur = sqLiteQueryBuilder.query(db, columns, selection, null, null, null, null);
        boolean found = (cur.getCount() > 0);
        cur.close();
        return found;
    }

    /**
     * Each id is deleted in its own transaction, so one failure does not undo the others; an empty
     * list does nothing. The final log reports the list size, not the number of rows actually
     * removed.
     */
    public void deleteIds(List<String> ids, String tableName, String keyName) {
        if (!ids.isEmpty()) {
            EventLogger.logDebug("Dao", "Deleting this IDs from table " + tableName + ": " + ids);
            for (String id : ids) {
                try {
                    db.beginTransaction();
                    String clause = keyName + " = '" + escapeQuotes(id) + "'";
                    db.delete(tableName, clause, null);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    EventLogger.logSevereException("Dao", e);
                } finally {
                    db.endTransaction();
                }
            }
            EventLogger.logDebug("Dao", ids.size() + " IDs were deleted.");
        }
    }

    /**
     * Compares the number of distinct first-and-last-name pairs with the total row count. Ten rows
     * with nine distinct pairs returns true, even when the two rows have different uniqueIds.
     */
    public boolean hasDuplicateSpeakers() {
        boolean isDuplicate = false;
        openDatabase();
        Cursor speakersDistinctCrsr = db.rawQuery("SELECT DISTINCT firstName,lastName FROM speaker", null);
        Cursor speakersCrsr = db.query("speaker", null, null, null, null, null, null);
        if (speakersDistinctCrsr.getCount() != speakersCrsr.getCount()) {
            LogReporter.logReportError("Dao", new LogReporter.ReportException(speakersDistinctCrsr.getCount() + " unique-all " + speakersCrsr.getCount()));
            isDuplicate = true;
        }
        speakersDistinctCrsr.close();
        speakersCrsr.close();
        closeDatabase();
        return isDuplicate;
    }

    /**
     * Both tables are emptied in one transaction, so a failure leaves both intact; link tables
     * such as sessionspeaker are not touched.
     */
    public void deleteSpeakersAndSessions() {
        openDatabase();
        try {
            EventLogger.logDebug("Dao", "deleting Speakers And Sessions");
            db.beginTransaction();
            db.delete("session", null, null);
            db.delete("speaker", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
        EventLogger.logDebug("Dao", "Speakers And Sessions deleted");
        closeDatabase();

    }


    /**
     * Empties every table in ConferenceDatabaseHelper.TABLE_NAMES within one transaction, so a
     * failure on any table leaves all of them unchanged.
     */
    public void cleanDatabase() {
        openDatabase();
        try {
            EventLogger.logDebug("Dao", "cleaning Database");
            db.beginTransaction();
            for (String t : ConferenceDatabaseHelper.TABLE_NAMES) {
                db.delete(t, null, null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
        EventLogger.logDebug("Dao", "cleaned Database");
        closeDatabase();
    }

    /**
     * Updates the favorite flag of the session whose uniqueId equals key, then reports the change
     * to analytics. confId is used only for analytics.
     */
    public void setFavorite(String confId, String key, boolean val) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("favorite", Boolean.valueOf(val));

        try {
            EventLogger.logDebug("Dao", "setting a favorite");
            db.beginTransaction();
            String clause = "uniqueId = '" + escapeQuotes(key) + "'";
            db.update("session", values, clause, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            EventLogger.logSevereException("Dao", e);
        } finally {
            db.endTransaction();
        }
        // Re-reads the session to get its name for analytics; for an unknown key getSession
        // returns null, and the resulting NullPointerException is caught and logged, so no
        // analytics event is sent.
        Cursor crsr = getSession(key);
        try {
            AnalyticsTracker.saveSessionFavourite(confId, key, crsr.getString(crsr.getColumnIndex("name")), AnalyticsTracker.buildQueryString(getSessionSpeakers(key)), val);
            crsr.close();
        } catch (NullPointerException e) {
            EventLogger.logSevereException("Dao", e);
        }
    }
}
