/*
 * Column names of the speakerconference link table, matching its create statement.
 */
package com.velrovia.apps.android.conference.lib.schema;

public interface SpeakerConferenceColumns {

    public static final String[] COLUMNS = {"_id", "speakerId", "conferenceId"};
}
