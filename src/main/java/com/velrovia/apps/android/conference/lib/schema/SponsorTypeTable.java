/*
 * Schema for the sponsorType link table, which pairs a sponsor id with a sponsor type id, both
 * stored as text.
 */
package com.velrovia.apps.android.conference.lib.schema;

public class SponsorTypeTable{

    static public String CREATE_TABLE = "create table sponsorType( _id integer primary key autoincrement, sponsorId text not null, sponsorTypeId text not null );";
    static public String DROP_TABLE = "DROP TABLE IF EXISTS sponsorType";
    static public final String[] COLUMNS = {"_id", "sponsorId", "sponsorTypeId"};
}
