/*
 * Reads and writes the app's settings and flags in the default SharedPreferences, one key per
 * getter and setter pair. Every write goes through commit(), so the value is stored when the
 * setter returns. Several setters also pass the new value to EventLogger.setCrashlyticsInt or
 * setCrashlyticsBool under the same key name, and some reads and writes are logged at debug level.
 * Session evaluations are kept apart in a separate private preferences file opened from the
 * Context each of those methods is given. Missing keys fall back to fixed defaults, so a fresh
 * install reads version -1, first start true and all privacy flags false.
 */
package com.velrovia.apps.android.conference.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;

public final class AppPreferences {
  /**
   * Default shared preferences of the given context; fetched once in the constructor and used by
   * every accessor except the three session-evaluation methods.
   */
  private final SharedPreferences prefs;

  public AppPreferences(Context context) {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public boolean isVersionMissing() {
    // Relies on -1 being the default in getVersion, so a stored -1 and a missing key both count as
    // missing.
    return getVersion() == -1;
  }

  public void resetVersion() {
    // Writes -1 instead of removing the key; isVersionMissing then returns true, and because this
    // goes through setVersion the -1 is also logged and mirrored.
    setVersion(-1);
  }

  public void setVersion(int version) {
    EventLogger.logDebug("Preferences", "setVersion: " + version);
    // commit() blocks until the value is written, so a getVersion call right after sees it; the
    // boolean result of commit() is not checked.
    prefs.edit().putInt("version", version).commit();
    EventLogger.setCrashlyticsInt("version", version);
  }

  /**
   * @return the stored version, or -1 if none is stored
   */
  public int getVersion() {
    int version = prefs.getInt("version", -1);
    EventLogger.logDebug("Preferences", "getVersion: " + version);
    return version;
  }

  public void setLanguages(String languages) {
    prefs.edit().putString("languages", languages).commit();
  }

  public String getLanguages() {
    return prefs.getString("languages", "");
  }

  public void setDownloadFinished(boolean didFinish) {
    EventLogger.logDebug("Preferences", "setDownloadFinished: " + didFinish);
    prefs.edit().putBoolean("downloadfinished", didFinish).commit();
    EventLogger.setCrashlyticsBool("downloadfinished", didFinish);
  }

  /**
   * @return boolean indicating whether the download is marked as finished
   */
  public boolean isDownloadFinished() {
    boolean didFinish = prefs.getBoolean("downloadfinished", false);
    EventLogger.logDebug("Preferences", "isDownloadFinished: " + didFinish);
    return didFinish;
  }

  public void setFirstStart(boolean firstStart) {
    EventLogger.logDebug("Preferences", "setFirstStart: " + firstStart);
    prefs.edit().putBoolean("firststart", firstStart).commit();
    EventLogger.setCrashlyticsBool("firststart", firstStart);
  }

  /**
   * @return boolean indicating whether this is the first start
   */
  public boolean isFirstStart() {
    // Defaults to true, so a device that never called setFirstStart counts as starting for the
    // first time.
    boolean firstStart = prefs.getBoolean("firststart", true);
    EventLogger.logDebug("Preferences", "is SessionsDatabase Clean: " + firstStart);
    return firstStart;
  }

  public void setCleanedUpSessions(boolean cleanedUp) {
    EventLogger.logDebug("Preferences", "setCleanedUpSessionsDatabase: " + cleanedUp);
    prefs.edit().putBoolean("cleaned-up", cleanedUp).commit();
  }

  /**
   * @return boolean indicating whether the sessions database has been cleaned up
   */
  public boolean isCleanedUpSessions() {
    boolean cleanedUp = prefs.getBoolean("cleaned-up", false);
    EventLogger.logDebug("Preferences", "is SessionsDatabase Clean: " + cleanedUp);
    return cleanedUp;
  }

  public void setAppToken(String token) {
    prefs.edit().putString("app_token", token).commit();
  }

  public String getAppToken() {
    return prefs.getString("app_token", "");
  }

  public boolean isShowingOnlyFavorites() {
    return prefs.getBoolean("showing_only_favorites", false);
  }

  public void toggleShowingOnlyFavorites() {
    // Reads the current value and writes its negation, so two calls in a row restore the original
    // state; the new value, not the old one, is what AnalyticsTracker receives.
    boolean wasShowingFavorites = isShowingOnlyFavorites();
    boolean isEnabled = !wasShowingFavorites;
    prefs.edit().putBoolean("showing_only_favorites", isEnabled).commit();
    AnalyticsTracker.trackFavouritesView(isEnabled);
  }

  public String getConferenceFilter() {
    return prefs.getString("conference_filter", "");
  }

  public void setConferenceFilter(String conferenceFilter) {
    prefs.edit().putString("conference_filter", conferenceFilter).commit();
  }

  public String getLanguageFilter() {
    return prefs.getString("language_filter", "");
  }

  public void setLanguageFilter(String languageFilter) {
    prefs.edit().putString("language_filter", languageFilter).commit();
  }

  public String getTrackFilter() {
    return prefs.getString("track_filter", "");
  }

  public void setTrackFilter(String trackFilter) {
    prefs.edit().putString("track_filter", trackFilter).commit();
  }

  public void saveSessionEvaluation(Context context, String key, String evaluations) {
    final String name = "session_evaluation_comma_separated";
    // Evaluations live in their own private preferences file, apart from prefs, with one string
    // per key; clearSessionEvaluations empties that whole file at once.
    context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, evaluations).commit();
  }

  public String getSessionEvaluation(Context context, String key) {
    final String name = "session_evaluation_comma_separated";
    return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
  }

  public void clearSessionEvaluations(Context context) {
    final String name = "session_evaluation_comma_separated";
    // clear() removes every key in the evaluation file but leaves the two submitted flags in prefs
    // untouched; clearEvaluationSubmitted resets those.
    context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
  }

  public void markEvaluationSubmittedLocally() {
    // Only ever stores true; the flag reads false again only after clearEvaluationSubmitted
    // removes the key and the default applies.
    prefs.edit().putBoolean("evaluation_submitted_locally", true).commit();
  }

  public void clearEvaluationSubmitted() {
    // Two separate edits and commits, one per flag, so the local flag is already gone when the
    // server flag is removed.
    prefs.edit().remove("evaluation_submitted_locally").commit();
    prefs.edit().remove("evaluation_submitted_in_server").commit();
  }

  public boolean isEvaluationSubmittedLocally() {
    return prefs.getBoolean("evaluation_submitted_locally", false);
  }

  public void markEvaluationSubmittedInServer() {
    // Like the local flag, this is only set to true and is reset solely by removing the key in
    // clearEvaluationSubmitted.
    prefs.edit().putBoolean("evaluation_submitted_in_server", true).commit();
  }

  public boolean isEvaluationSubmittedInServer() {
    return prefs.getBoolean("evaluation_submitted_in_server", false);
  }

  public boolean isFirstTimeLaunch() {
    return prefs.getBoolean("first_time_launch", true);
  }

  public void setFirstTimeLaunch(boolean firstTimeLaunch) {
    prefs.edit().putBoolean("first_time_launch", firstTimeLaunch).commit();
  }

  public String getConferenceSelected() {
    // Returns null, not an empty string, when no conference has been selected, so callers need a
    // null check.
    return prefs.getString("conference_selected", null);
  }

  public void setConferenceSelected(String conferenceSelected) {
    prefs.edit().putString("conference_selected", conferenceSelected).commit();
  }

  public boolean isDeviceJailbroken() {
    return prefs.getBoolean("deviceJailbroke", false);
  }

  public void setDeviceJailbroken(boolean didJailbroke) {
    prefs.edit().putBoolean("deviceJailbroke", didJailbroke).commit();
    EventLogger.setCrashlyticsBool("deviceJailbroke", didJailbroke);
  }

  /**
   * All four privacy flags default to false, so each one reads as not allowed until its setter
   * stores true.
   */
  public boolean isPrivacySurvey() {
    return prefs.getBoolean("privacy_survey", false);
  }

  public void setPrivacySurvey(boolean allowed) {
    prefs.edit().putBoolean("privacy_survey", allowed).commit();
    EventLogger.setCrashlyticsBool("privacy_survey", allowed);
  }

  public boolean isPrivacyAnalytics() {
    return prefs.getBoolean("privacy_analytics", false);
  }

  public void setPrivacyAnalytics(boolean allowed) {
    prefs.edit().putBoolean("privacy_analytics", allowed).commit();
    EventLogger.setCrashlyticsBool("privacy_analytics", allowed);
  }

  public boolean isPrivacyNotifications() {
    return prefs.getBoolean("privacy_notifications", false);
  }

  public void setPrivacyNotifications(boolean allowed) {
    prefs.edit().putBoolean("privacy_notifications", allowed).commit();
    EventLogger.setCrashlyticsBool("privacy_notifications", allowed);
  }

  public boolean isPrivacyIssues() {
    return prefs.getBoolean("privacy_issues", false);
  }

  public void setPrivacyIssues(boolean allowed) {
    prefs.edit().putBoolean("privacy_issues", allowed).commit();
    EventLogger.setCrashlyticsBool("privacy_issues", allowed);
  }

}
