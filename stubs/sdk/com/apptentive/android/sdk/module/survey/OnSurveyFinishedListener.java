/*
 * Stand-in for the survey SDK's listener (see com.apptentive.android.sdk.Apptentive).
 */
package com.apptentive.android.sdk.module.survey;

public interface OnSurveyFinishedListener {
    void onSurveyFinished(boolean completed);
}
