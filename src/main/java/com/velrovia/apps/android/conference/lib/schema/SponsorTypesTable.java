/*
 * Schema for the sponsorTypes table. orderNr is declared as text, so sorting on it compares
 * strings and "10" comes before "2".
 */
package com.velrovia.apps.android.conference.lib.schema;

public class SponsorTypesTable {

    static public String CREATE_TABLE = "create table sponsorTypes( _id integer primary key autoincrement, uniqueId text not null, name text not null, orderNr text not null );";
    static public String DROP_TABLE = "DROP TABLE IF EXISTS sponsorTypes";
    static public final String[] COLUMNS = {"_id", "uniqueId", "name", "orderNr"};

}
