/*
 * Formats HTTP failures as JSON lines and sends them to Logentries. logNetworkError turns the URI
 * into text and calls sendNetworkError. After the privacy check, sendNetworkError builds the line
 * with buildNetworkErrorLine, passes it to EventLogger.logVerbose and writes it through a logger
 * obtained on each call.
 */
package com.velrovia.apps.android.conference.lib.utils.analytics;

import android.util.Log;

import com.logentries.logger.AndroidLogger;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;

import java.io.IOException;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managing Logging
 * <p/>
 * Logs network failures to Logentries.
 */
public class NetworkLogger {
    /**
     * Tag for JSON failures while the line is built.
     */
    private static final String TAG = "c";

    private NetworkLogger() {
    }

    private static String buildNetworkErrorLine(String source, int errorCode, String reason, String response,
                                                String url) {
        MyApp app = MyApp.getInstance();
        String appId = app.getAppId();
        String deviceModel = MyApp.getDeviceModel();
        String versionLabel = app.getVersionLabel();

        try {
            // Starts from the common parameters and adds five network fields, e.g. code 404 and
            // reason "Not Found" become ErrorCode 404 and ReasonPhrase "Not Found" beside "log":
            // "NetworkError".
            JSONObject jsonStr = EventLogger.buildParams(source, appId, deviceModel, versionLabel,
                    AnalyticsTracker.getConferenceKey(app.getResources()));

            jsonStr.put("log", "NetworkError");
            jsonStr.put("ErrorCode", errorCode);
            jsonStr.put("ReasonPhrase", reason);
            jsonStr.put("url", url);
            jsonStr.put("Response", response);

            return jsonStr.toString();
        } catch (JSONException jsonException) {
            EventLogger.logSevereException(TAG, jsonException);
        }
        // Fallback when JSON building fails: the values are joined with no separators.
        return appId + deviceModel + source + errorCode + reason + response + url;
    }

    /**
     * log.ERROR.Network
     */
    public static void logNetworkError(String source, int errorCode, String reason, String response, URI uri) {
        // A null URI is logged as an empty url.
        String url = (uri != null ? uri.toString() : "");
        sendNetworkError(source, errorCode, reason, response, url, true);
    }

    /**
     * log.ERROR.Network
     */
    // Wrap Logentries with a verbose log
    public static void sendNetworkError(String source, int errorCode, String reason, String response, String url, boolean show) {
        if (new AppPreferences(MyApp.getInstance()).isPrivacyIssues()) {
            return;
        }
        String logLine = buildNetworkErrorLine(source, errorCode, reason, response, url);
        EventLogger.logVerbose(source, logLine);

        try {
            MyApp app = MyApp.getInstance();
            AndroidLogger logger = AndroidLogger.createInstance(app, false, true, false,
                    null, 0, app.getAppConfig(), true);
            logger.log(logLine);
        } catch (IOException e) {
            // A logger failure goes only to the Android log and is not rethrown.
            Log.e(source, "Logentries crashes the app with an invalid token", e);
        }
    }


}
