/*
 * Column names of the speaker table, matching its create statement.
 */
package com.velrovia.apps.android.conference.lib.schema;

public interface SpeakerColumns {
    public static final String[] COLUMNS = {"_id", "uniqueId", "firstName", "lastName", "company", "details", "imageUrl"};
}
