/*
 * Create statement, drop statement and column list for the sessionType table.
 * ConferenceDatabaseHelper places the statements in its create and drop arrays.
 */
package com.velrovia.apps.android.conference.lib.schema;

public class SessionTypeTable {

    static public String CREATE_TABLE = "create table sessionType( _id integer primary key autoincrement, uniqueId text not null, name text not null, imageUrl text );";
    static public String DROP_TABLE = "DROP TABLE IF EXISTS sessionType";
    static public final String[] COLUMNS = {"_id", "uniqueId", "name", "imageUrl"};

}
