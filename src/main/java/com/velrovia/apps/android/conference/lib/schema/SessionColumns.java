/*
 * Column names of the session table, in the same order as its create statement in
 * ConferenceDatabaseHelper.
 */
package com.velrovia.apps.android.conference.lib.schema;

public interface SessionColumns {
    public static final String[] COLUMNS = {"_id", "uniqueId", "name", "startDate", "endDate", "type", "details",
            "roomName", "roomFloor", "areaName", "areaColor", "url", "language", "favorite"};
}
