/*
 * Creates and rebuilds the app's SQLite schema through SQLiteOpenHelper. onCreate runs every
 * statement in CREATE_STATEMENTS in array order. onUpgrade runs every DROP_STATEMENTS entry,
 * resets stored preferences and then calls onCreate, so any version change discards all stored
 * rows instead of migrating them. TABLE_NAMES, CREATE_STATEMENTS and DROP_STATEMENTS list the same
 * thirteen tables in the same order. A table that is created but has no drop statement would
 * survive an upgrade and make the following create fail.
 */
package com.velrovia.apps.android.conference.lib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrovia.apps.android.conference.lib.schema.SessionTypeTable;
import com.velrovia.apps.android.conference.lib.schema.SponsorTable;
import com.velrovia.apps.android.conference.lib.schema.SponsorTypeTable;
import com.velrovia.apps.android.conference.lib.schema.SponsorTypesTable;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.mlc.R;

public class ConferenceDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Every table the helper creates, listed in the same order as the create and drop arrays.
     */
    public static String[] TABLE_NAMES = {"sponsor","sponsorType", "sponsorTypes","conference", "session","sessionType", "speaker",
            "speakerconference", "track", "trackconference", "sessionconference", "sessionspeaker", "sessiontrack"};

    /**
     * The link tables hold ids as plain text columns with no foreign key constraints. Because
     * nothing depends on another table existing first, the order of these statements does not
     * affect creation.
     */
    private static String[] CREATE_STATEMENTS = {SponsorTable.CREATE_TABLE, SponsorTypeTable.CREATE_TABLE, SponsorTypesTable.CREATE_TABLE,
            "create table conference( _id integer primary key autoincrement, name text not null, shortname text not null, uniqueId text not null, " +
                    "startDate text not null, endDate text not null, sessionDatesFinalised integer, websiteUrl text, twitterAccount text, hashtag text, " +
                    "street text, zipCode text, city text, locationName text, locationLat text, locationLong text, imageUrl text );",
            "create table session( _id integer primary key autoincrement, uniqueId text not null, name text not null, startDate text not null, " +
                    "endDate text not null, type text, details text, roomName text, roomFloor text, areaName text, areaColor text, url text, " +
                    "language text, favorite BOOLEAN );",
            SessionTypeTable.CREATE_TABLE,
            "create table speaker( _id integer primary key autoincrement, uniqueId text not null, firstName text not null, lastName text not null, " +
                    "company text not null, details text, imageUrl text );",
            "create table speakerconference( _id integer primary key autoincrement, speakerId text not null, conferenceId text not null);",
            "create table track( _id integer primary key autoincrement, uniqueId text not null, name text not null, details text, orderNr integer );",
            "create table trackconference( _id integer primary key autoincrement, trackId text not null, conferenceId text not null);",
            "create table sessionconference( _id integer primary key autoincrement, sessionId text not null, conferenceId text not null);",
            "create table sessionspeaker( _id integer primary key autoincrement, sessionId text not null, speakerId text not null);",
            "create table sessiontrack( _id integer primary key autoincrement, sessionId text not null, trackId text not null);"};

    /**
     * Each statement uses IF EXISTS, so the drop pass still succeeds when a table was never
     * created under an older schema.
     */
    private static String[] DROP_STATEMENTS = {SponsorTable.DROP_TABLE, SponsorTypeTable.DROP_TABLE, SponsorTypesTable.DROP_TABLE, "DROP TABLE IF EXISTS conference", "DROP TABLE IF EXISTS session", SessionTypeTable.DROP_TABLE,
            "DROP TABLE IF EXISTS speaker", "DROP TABLE IF EXISTS speakerconference",
            "DROP TABLE IF EXISTS track", "DROP TABLE IF EXISTS trackconference", "DROP TABLE IF EXISTS sessionconference", "DROP TABLE IF EXISTS sessionspeaker",
            "DROP TABLE IF EXISTS sessiontrack",};

    /**
     * Kept only so onUpgrade can build an AppPreferences.
     */
    private Context context;

    public ConferenceDatabaseHelper(Context context) {
        // The file name comes from a string resource. Schema version 9 causes onUpgrade to run on
        // any device whose database has a lower version.
        super(context, context.getString(R.string.database_name), null, 9);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Suffix shared by both log lines, for example "from version 8 to 9".
        String str = "from version " + oldVersion + " to " + newVersion;
        EventLogger.logDebug("SQLiteHelper", "Upgrading database " + str);

        // Drop all tables
        dropTables(db);

        // Reset stored app version and download state
        AppPreferences appPreferences = new AppPreferences(context);
        // Clears the stored version, the language list and the download-finished flag, because
        // they described data that the drop just removed.
        appPreferences.resetVersion();
        appPreferences.setLanguages("");
        appPreferences.setDownloadFinished(false);

        // Recreate tables
        onCreate(db);

        EventLogger.logDebug("SQLiteHelper", "Successfully upgraded database " + str);
    }

    /**
     * Runs each statement in order. An SQL error thrown by execSQL propagates and stops the
     * remaining statements.
     */
    private static void createTables(SQLiteDatabase db) {

        for (String statement : CREATE_STATEMENTS) {
            db.execSQL(statement);
        }
    }

    /**
     * Same loop as createTables, over the drop statements.
     */
    private static void dropTables(SQLiteDatabase db) {
        for (String statement : DROP_STATEMENTS) {
            db.execSQL(statement);
        }
    }
}
