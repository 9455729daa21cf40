/*
 * Column names of the sessionconference link table, matching its create statement.
 */
package com.velrovia.apps.android.conference.lib.schema;

public interface SessionConferenceColumns {
    public static final String[] COLUMNS = {"_id", "sessionId", "conferenceId"};
}
