/*
 * Column names of the sessiontrack link table, matching its create statement.
 */
package com.velrovia.apps.android.conference.lib.schema;

public interface SessionTrackColumns {
    public static final String[] COLUMNS = {"_id", "sessionId", "trackId"};
}
