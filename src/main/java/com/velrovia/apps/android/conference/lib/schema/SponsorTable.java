/*
 * SQL and column names for the sponsor table. ConferenceDatabaseHelper runs CREATE_TABLE and
 * DROP_TABLE, and COLUMNS lists every created column in order.
 */
package com.velrovia.apps.android.conference.lib.schema;

public class SponsorTable{
    static public String CREATE_TABLE = "create table sponsor( _id integer primary key autoincrement, uniqueId text not null, name text, details text, imageUrl text, url_title text, url_target text );";
    static public String DROP_TABLE = "DROP TABLE IF EXISTS sponsor";
    static public final String[] COLUMNS = {"_id", "uniqueId", "name", "details", "imageUrl", "url_title", "url_target"};


}
