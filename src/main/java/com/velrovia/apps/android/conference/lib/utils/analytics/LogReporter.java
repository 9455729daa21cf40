/*
 * Puts fixed prefixes on content and schedule problems and sends them to Logentries as warnings;
 * ReportException goes through the severe path plus Crashlytics.
 */
package com.velrovia.apps.android.conference.lib.utils.analytics;

import com.crashlytics.android.Crashlytics;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;

// Reports error events; reported exceptions are also sent to Crashlytics.
public class LogReporter {
    /**
     * Checked exception carrying only a message, for logReportError.
     */
    public static class ReportException extends Exception {
        public ReportException(final String message) {
            super(message);
        }
    }

    public static void logContentError(String source, String message) {
        // Logged as a warning, not an error: "bad date" goes out as "warning-Content error bad
        // date".
        String contentError = "Content error " + message;
        EventLogger.logInfo(source, contentError);
        EventLogger.sendWarningToLogentries(source, contentError);
    }

    public static void logReportError(String source, ReportException reportException) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }

        // EventLogger logs the exception and sends it to Logentries.
        EventLogger.logSevereException(source, reportException);

        // Runs after the Logentries report; the privacy check above covers both.
        Crashlytics.logException(reportException);
    }

    public static void logCorruptSchedule(String source, String message) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        // The same prefixed text goes to the verbose log and, as a warning, to Logentries.
        EventLogger.logVerbose(source, "logCorruptSchedule " + message);
        EventLogger.sendWarningToLogentries(source, "logCorruptSchedule " + message);
    }

}
