/*
 * Column names of the sessionspeaker link table, matching its create statement.
 */
package com.velrovia.apps.android.conference.lib.schema;

public interface SessionSpeakerColumns {
    public static final String[] COLUMNS = {"_id", "sessionId", "speakerId"};
}
