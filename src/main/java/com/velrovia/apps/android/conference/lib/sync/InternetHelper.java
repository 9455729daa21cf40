package com.velrovia.apps.android.conference.lib.sync;

import android.content.Context;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.sync.params.CommonParams;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.analytics.NetworkLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deals with all the internet connections in order to get the images and the JSON
 * updates.
 */
public final class InternetHelper {

    /**
     * Created only when needed in clearDatabase and set back to null there after use.
     */
    private static ConferenceDao database;

    private static String cachedApiUrl;

    /**
     * Checks whether or not the conference in the JSON changed since the last
     * download.
     */
    public static void checkConferenceChange(final Context context,
            final AppPreferences settings) {

        final Map<String, String> params = CommonParams.getParams(context.getResources());
        final String newToken = params.get("apptoken");

        // A different app token means a different conference. The stored data and all
        // per-conference settings are reset, so the next start downloads everything again.
        if (!settings.getAppToken().equals(newToken)) {
            EventLogger.logDebug("InternetHelper", "Old conference, cleaning db");
            clearDatabase(context);
            // Stored only after the database was cleared.
            settings.setAppToken(newToken);

            settings.setDownloadFinished(false);
            settings.setFirstStart(true);
            settings.resetVersion();
            settings.setLanguages("");
            settings.clearSessionEvaluations(context);
            settings.clearEvaluationSubmitted();
            // Toggled only while active, because the call flips the state.
            if (settings.isShowingOnlyFavorites()) {
                settings.toggleShowingOnlyFavorites();
            }

            settings.setConferenceFilter("");
            settings.setLanguageFilter("");
            settings.setTrackFilter("");

            AnalyticsTracker.saveAppUser("InternetHelper");
        }
    }

    /**
     * Throws away all old session data from old conferences.
     */
    private static void clearDatabase(Context context) {
        if (database == null) {
            database = new ConferenceDao(context);
        }

        // Deletes the whole data from the database.
        database.cleanDatabase();
        database.close();
        database = null;
    }

    /**
     * Tries to fetch the content of the url and returns it as byte array, or null in
     * case of error. Image bytes wrapped in JSON are decoded.
     */
    public static byte[] fetchImage(final Context context, final String url) {
        EventLogger.logDebug("InternetHelper", "Getting an image");
        // A malformed URL makes URI.create throw an unchecked exception, which this method does
        // not catch.
        final URI uri = URI.create(url);
        final byte[] bytes = fetchWithLengthCheck(context, uri);
        final byte[] byteArrayFromJson = parseImageJson(bytes);

        // Falls back to the raw bytes when the response is not the JSON wrapper. Returns null when
        // the fetch failed.
        return byteArrayFromJson != null ? byteArrayFromJson : bytes;
    }

    /**
     * Decodes an image content converted into a bytes array in the JSON, or returns
     * null if the bytes are no such JSON.
     */
    private static byte[] parseImageJson(final byte[] jsonbytes) {
        byte[] byte_array = null;

        if (jsonbytes != null) {
            try {
                // Expects {"binaryImage":{"buffer":[...]}} with one integer per byte. The bytes
                // are decoded with the platform default charset.
                byte_array = decodeByteArray(new JSONObject(new String(jsonbytes))
                        .getJSONObject("binaryImage").getJSONArray("buffer"));
            } catch (final JSONException e) {
                // Ignored, because JSON actually seems to be no json at all.
            } catch (final OutOfMemoryError e) {
                EventLogger.logVerbose("InternetHelper", "OOM in getByteArrayFromJSON.");
                EventLogger.logOutOfMemory("InternetHelper", e, Thread.currentThread()
                        .getStackTrace()[2]);
            }
        }

        return byte_array;
    }

    /**
     * @param byteJSONArray Byte JSONArray for each byte of the image
     * @return byte[] of image.
     */
    private static byte[] decodeByteArray(final JSONArray byteJSONArray) throws JSONException {

        final int numberOfFetchedBytes = byteJSONArray.length();
        final byte[] byte_array = new byte[numberOfFetchedBytes];
        for (int i = 0; i < numberOfFetchedBytes; i++) {
            // The cast keeps the low 8 bits, so 255 becomes -1 with the same bit pattern.
            byte_array[i] = (byte) byteJSONArray.getInt(i);
        }
        return byte_array;
    }

    /**
     * Fetches a byte array, logging when the content length does not match the
     * number of bytes received. Returns null on failure.
     */
    private static byte[] fetchWithLengthCheck(final Context context, final URI uri) {
        try {
            final HttpURLConnection connection = openConnection(context, uri);
            if (connection != null) {
                final InputStream stream = connection.getInputStream();
                if (stream != null) {
                    final Map<String, List<String>> headerFields = connection
                            .getHeaderFields();
                    final List<String> contentLengthArray = headerFields
                            .get("content-length");
                    // The content length header is not evaluated.
                    final long length = -1;
                    EventLogger.logDebug("InternetHelper", "Content length: " + length);
                    final ByteArrayOutputStream bao = new ByteArrayOutputStream();

                    // Reads one byte at a time until read returns -1 at the end of the stream.
                    int bite = stream.read();
                    while (bite >= 0) {
                        bao.write(bite);
                        bite = stream.read();
                    }

                    stream.close();

                    final int nBytes = bao.size();
                    EventLogger.logDebug("InternetHelper", nBytes + " Bytes");
                    final String logMessage = "Content length didn't match received bytes: "
                            + length + ", " + nBytes;
                    if (length == nBytes) {
                        // success
                        return bao.toByteArray();
                    }
                    // length mismatch, the bytes are returned anyway
                    EventLogger.logInfo("InternetHelper", logMessage);
                    return bao.toByteArray();
                } // else: can't get response stream
            } // else: can't open connection
        } catch (final OutOfMemoryError e) {
            EventLogger.logVerbose("InternetHelper", "OOM in fetchCheckingContentLength.");
            EventLogger.logOutOfMemory("InternetHelper", e, Thread.currentThread()
                    .getStackTrace()[2]);
        } catch (final IOException e) {
            EventLogger.logThrowable("InternetHelper", e);
        }
        return null;
    }

    /**
     * @param context
     *            used to read the request parameters
     * @param uri
     *            address to connect to
     * @return an HttpURLConnection if successful, or null if unsuccessful
     */
    private static HttpURLConnection openConnection(final Context context, final URI uri) {

        EventLogger.logDebug("InternetHelper", uri.toString());

        try {
            final URL url = new URL(uri.toString());
            final HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);

            // Every common parameter, including the app token, is sent as a request header.
            Map<String, String> params = CommonParams.getParams(context.getResources());

            for (final String key : params.keySet()) {
                connection.setRequestProperty(key, params.get(key));
            }

            connection.connect();

            final int responseCode = connection.getResponseCode();

            // Only 200 counts as success. Any other code, including other 2xx codes, logs the
            // error body (read as UTF-8) and returns null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String response = "";
                final InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    final ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    int bite = errorStream.read();
                    while (bite >= 0) {
                        bao.write(bite);
                        bite = errorStream.read();
                    }
                    errorStream.close();
                    EventLogger.logDebug("InternetHelper", bao.size() + " Bytes");
                    final byte[] bytes = bao.toByteArray();
                    response = new String(bytes, "UTF-8");
                }
                EventLogger.logInfo("InternetHelper",
                        "Network connection failed with error message:" + response);

                NetworkLogger.logNetworkError("InternetHelper", responseCode,
                        response, connection.getResponseMessage(), uri);
                return null;
            }
            return connection;

        } catch (final IOException e) {
            EventLogger.logThrowable("InternetHelper", e);
            return null;
        }
    }

    /**
     * Built on the first call and reused afterwards.
     */
    public static String getBaseApiUrl() {
        if (cachedApiUrl == null)
            cachedApiUrl = ApiConfig.getBaseUrl() + ApiConfig.getVersionEndpoint();
        return cachedApiUrl;
    }

}
