/*
 * Column names of the trackconference link table, matching its create statement.
 */
package com.velrovia.apps.android.conference.lib.schema;

public interface TrackConferenceColumns {
    public static final String[] COLUMNS = {"_id", "trackId", "conferenceId"};
}
