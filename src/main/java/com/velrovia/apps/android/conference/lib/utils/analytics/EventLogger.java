/*
 * Sends log and error reports to Crashlytics and Logentries; each reporting method either checks
 * isPrivacyIssues() itself or calls methods that do. The send*ToLogentries methods obtain a logger
 * and write one JSON line built by buildLogLine. That line combines
 * AnalyticsTracker.buildCommonParams with one key mapped to label-message: "log" with warning,
 * error or severe here, and "event" when called from AnalyticsTracker. Exceptions become text
 * through throwableMessage. The Crashlytics setters record the last entered activity, last stopped
 * activity and last dialog as custom keys.
 */
package com.velrovia.apps.android.conference.lib.utils.analytics;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.logentries.logger.AndroidLogger;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managing Logging.
 * <p/>
 * Records to Logentries and reports exceptions to Crashlytics.
 */
public class EventLogger {
    /**
     * Tag under which JSON failures in buildLogLine are reported.
     */
    private static final String TAG = "b";

    /**
     * Private constructor; the class is used only through static methods.
     */
    private EventLogger() {
    }

    // Local logging is disabled; these methods only check the privacy preference.
    /**
     * log.debug
     */
    public static void logDebug(String source, String message) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
    }

    /**
     * log.info
     */
    public static void logInfo(String source, String message) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
    }

    /**
     * log.verbose
     */
    public static void logVerbose(String source, String message) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
    }


    /**
     * log.exception
     */
    public static void logThrowable(String source, final Exception exception) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        throwableMessage(exception);
    }

    private static String describeStackFrame(StackTraceElement stackElement) {
        String className = stackElement.getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        return className + "." + stackElement.getMethodName() + "():" + stackElement.getLineNumber();
    }

    /**
     * log.ERROR.Exception
     */
    // An exception is severe, escalate it to Logentries.
    public static void logSevereException(String source, final Exception exception) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        // logThrowable and sendSevereToLogentries each check the privacy preference again.
        logThrowable(source, exception);
        sendSevereToLogentries(source, exception);
    }

    /**
     * log.Error
     */
    public static void reportErrorMessage(String source, String message) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        // Wrapping the message in a new Throwable lets Crashlytics record it like an exception,
        // with a stack trace starting here.
        Crashlytics.logException(new Throwable(message));
        sendErrorToLogentries(source, message);
    }

    /**
     * log.exception
     */
    public static void reportException(String source, Exception exception) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        Crashlytics.logException(exception);
        sendSevereToLogentries(source, exception);
    }

    // OutOfMemory errors are logged separately from Exceptions.
    // Only the given entry of the stack trace is reported.
    /**
     * log.error.OutOfMemoryError
     */
    public static void logOutOfMemory(String source, OutOfMemoryError outOfMemoryError, StackTraceElement whereTheErrorOccured) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }

        String message = "memoryWarning OutOfMemoryError: " + throwableMessage(outOfMemoryError) + " at " +
                describeStackFrame(whereTheErrorOccured);

        logVerbose(source, message);
        sendErrorToLogentries(source, message);
    }

    /**
     * log.error
     */
    public static void logMessage(String source, String message) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }

        // A null or empty message is replaced by the source, or by a fixed text when the source is
        // empty too, so the Logentries line never has an empty message.
        String selectedMessage = selectMessage(source, message);
        logVerbose(source, selectedMessage);
        sendErrorToLogentries(source, selectedMessage);
    }

    /**
     * log.warning
     */
    public static void logWarning(String source, String message) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        logInfo(source, message);
        sendWarningToLogentries(source, message);
    }

    /**
     * log.warning to Logentries
     */
    protected static void sendWarningToLogentries(String source, String message) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        try {
            MyApp app = MyApp.getInstance();
            // The logger is fetched on every call. An IOException from it or from log() is only
            // written to the local log and is not rethrown.
            AndroidLogger logger = AndroidLogger.createInstance(app, false, true, false,
                    null, 0, app.getAppConfig(), true);

            // Written as "log": "warning-<message>" beside the common parameters.
            String logLine = buildLogLine("log", app.getAppId(), MyApp.getDeviceModel(), source,
                    "warning", message, app.getVersionLabel(), AnalyticsTracker.getConferenceKey(app.getResources()));
            logger.log(logLine);
        } catch (IOException e) {
            Log.e(source, "Logentries crashes the app with an invalid token", e);
        }
    }

    /**
     * sendErrorToLogentries
     */
    protected static void sendErrorToLogentries(String source, String message) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        try {
            MyApp app = MyApp.getInstance();
            AndroidLogger logger = AndroidLogger.createInstance(app, false, true, false,
                    null, 0, app.getAppConfig(), true);

            // Written as "log": "error-<message>" beside the common parameters.
            String logLine = buildLogLine("log", app.getAppId(), MyApp.getDeviceModel(), source,
                    "error", message, app.getVersionLabel(), AnalyticsTracker.getConferenceKey(app.getResources()));
            logger.log(logLine);
        } catch (IOException e) {
            Log.e(source, "Logentries crashes the app with an invalid token", e);
        }
    }

    protected static void sendSevereToLogentries(String source, Exception exception) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        try {
            MyApp app = MyApp.getInstance();
            AndroidLogger logger = AndroidLogger.createInstance(app, false, true, false,
                    null, 0, app.getAppConfig(), true);

            // The exception's message, or its toString when there is no message, follows
            // "severe-".
            String message = throwableMessage(exception);
            String logLine = buildLogLine("log", app.getAppId(), MyApp.getDeviceModel(), source,
                    "severe", message, app.getVersionLabel(), AnalyticsTracker.getConferenceKey(app.getResources()));
            logger.log(logLine);
        } catch (IOException e) {
            Log.e(source, "Logentries crashes the app with an invalid token", e);
        }
    }


    /**
     * ("Main", null) gives "Main", ("", "") gives "No provided message.", and any non-empty
     * message is returned unchanged.
     */
    protected static String selectMessage(String source, String message) {
        if (message == null || message.isEmpty()) {
            if (source != null && !source.isEmpty()) {
                message = source;
            } else {
                message = "No provided message.";
            }
        }
        return message;
    }


    /**
     * An exception without a message is described by toString, e.g. a bare NullPointerException
     * gives "java.lang.NullPointerException"; a null throwable gives a fixed text.
     */
    protected static String throwableMessage(Throwable throwable) {
        String throwableMessage = "";
        if (throwable != null) {
            throwableMessage = throwable.getMessage();
            if (throwableMessage == null || throwableMessage.isEmpty()) {
                throwableMessage = throwable.toString();
            }
        } else {
            // null throwable
            throwableMessage = "Throwable provided no message.";
        }
        return throwableMessage;
    }


    protected static String buildLogLine(String key, String appId, String deviceModel, String source,
                                         String resultLabel, String message, String versionLabel, String conferenceKey) {
        try {
            JSONObject jsonStr = buildParams(source, appId, deviceModel, versionLabel, conferenceKey);
            // Adds one entry to the common parameters: key "log", label "error" and message
            // "timeout" give "log": "error-timeout".
            jsonStr.put(key, resultLabel + "-" + message);
            return jsonStr.toString();
        } catch (JSONException jsonException) {
            logSevereException(TAG, jsonException);
        }
        // Reached only when JSON building fails; the fields are joined with no separator.
        return key + appId + deviceModel + source + resultLabel + message;
    }


    protected static JSONObject buildParams(String source, String appId, String deviceModel, String versionLabel,
                                            String conferenceKey) throws JSONException {
        Map<String, String> commonParams = AnalyticsTracker.buildCommonParams(appId,
                deviceModel, versionLabel, conferenceKey);
        JSONObject jsonObject = new JSONObject();

        // Copies every common parameter into the JSON object as a string value.
        for (String key : commonParams.keySet()) {
            String value = commonParams.get(key);
            jsonObject.put(key, value);
        }
        return jsonObject;
    }


    /**
     * log.debug activity entry
     *
     * @param activityName - name of the activity
     * @param description  - any additional description to accompany the log
     */
    public static void logLastEnteredActivity(String activityName, String description) {
        // Stored under the Crashlytics key "Last entered activity", replacing the previous value
        // so crash reports show the latest entry.
        logDebug(activityName, description);
        setCrashlyticsString("Last entered activity", description);
    }

    /**
     * log.debug activity stopped
     *
     * @param activityName - name of the activity
     * @param description  - any additional description to accompany the log
     */
    public static void logLastStoppedActivity(String activityName, String description) {
        logDebug(activityName, description);
        setCrashlyticsString("Last stopped activity", description);
    }

    public static void logDialogShown(String activityName, String dialogType, String dialogMessage) {
        // An empty dialogType adds no dash: ("", "Saved") gives "Showed dialog: Saved" and
        // ("alert", "Saved") gives "Showed dialog: alert-Saved". dialogType must not be null.
        String logOutput = "Showed dialog: "
                + ((!dialogType.isEmpty() ? dialogType + "-" : dialogType)
                + dialogMessage);
        logDebug(activityName, logOutput);
        setCrashlyticsString("Last UI Dialog", logOutput);
    }

    public static void logFirstInstall(String activityName, String logMessage) {
        // Sent as a tracked event whose action is the given logMessage and whose message is "1".
        String outcome = "1";
        logDebug(activityName, logMessage + "-" + outcome);
        AnalyticsTracker.trackEvent(activityName, logMessage, outcome);
    }

    public static void logJailbreakStatus(String activityName, boolean deviceIsJailbroken) {
        // The status is sent as "1" or "0" under the "deviceJailbroke" action.
        String outcome = deviceIsJailbroken ? "1" : "0";
        logDebug(activityName, outcome);
        AnalyticsTracker.trackEvent(activityName, "deviceJailbroke", outcome);
    }

    /**
     * The Crashlytics setters write custom keys only when isPrivacyIssues() is false.
     */
    public static void setCrashlyticsBool(String key, boolean value) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }

        Crashlytics.setBool(key, value);
    }

    public static void setCrashlyticsInt(String key, int value) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }

        Crashlytics.setInt(key, value);
    }

    public static void setCrashlyticsString(String key, String string) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }

        Crashlytics.setString(key, string);
    }

}
