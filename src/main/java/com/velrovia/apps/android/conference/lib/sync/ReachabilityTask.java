package com.velrovia.apps.android.conference.lib.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * This class determines whether it would be reasonable to attempt
 * to read from a web server at a given URL.  The user can get info
 * back from this object via {@link com.velrovia.apps.android.conference.lib.sync.ReachabilityTask.ReachabilityListener} and
 * {@link com.velrovia.apps.android.conference.lib.sync.ReachabilityTask.ReachabilityListener#onUnreachable}.
 */

public class ReachabilityTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "d";

    private static int HTTPS_PORT = 443;

    private Context context;
    private String host;
    private int port = 80;
    private ReachabilityListener listener;

    /**
     * Clients of this {@link com.velrovia.apps.android.conference.lib.sync.ReachabilityTask} must implement this to get
     * notified back.
     */

    public interface ReachabilityListener {

        void onUnreachable();

        void onReachable();
    }

    /**
     * Creates a reachability tester to wrap a task of reading the given URL.
     *
     * @param context  any {@link android.content.Context}; ok to pass application context here.
     * @param urlStr   a URL to test for reachability
     * @param listener whatever would like to know about reachability or not
     */

    public ReachabilityTask(Context context, String urlStr, ReachabilityListener listener) {
        // A rejected URL does not throw to the caller. The task falls back to a default host so
        // the listener still gets a result, and the original failure is logged.
        try {
            configure(context, urlStr, listener);
        } catch (URISyntaxException e) {
            EventLogger.logThrowable(TAG, e);

            // fall back to a default URL
            try {
                configure(context, "http://www.google.com", listener);
            } catch (URISyntaxException e1) {
                EventLogger.logSevereException(TAG, e1);
            }
            EventLogger.logSevereException(TAG, e);
        }
    }

    /**
     * Accepts only a non-null, non-empty URL that has a scheme. Anything else throws
     * URISyntaxException, which the constructor handles.
     */
    protected void configure(Context context, String urlStr, ReachabilityListener listener) throws URISyntaxException {
        if (urlStr != null && !urlStr.isEmpty()) {
            URI uri = new URI(urlStr);
            if (uri.getScheme() != null) {
                // Keeps the application context so the task does not hold on to a short-lived
                // context passed by the caller.
                this.context = context.getApplicationContext();
                host = uri.getHost();
                // An explicit port is used as given; otherwise the https scheme means 443.
                if (uri.getPort() != -1) {
                    port = uri.getPort();
                } else if (uri.getScheme().equalsIgnoreCase("https")) {
                    port = HTTPS_PORT;
                }
                this.listener = listener;
                return;
            }
        }
        // The message carries the rejected URL, or "null" when none was given.
        throw new URISyntaxException("", "URL is '" + urlStr + "'");
    }

    /**
     * Tests reachability in the background since a Java-Android socket
     * attempt can take longer than we'd like to hold up the main thread.
     *
     * @param voids Not used.
     * @return whether the host is reachable.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        return checkReachable(voids);
    }


    /**
     * Steps run in order: a connected network, then name resolution, then a TCP connect. The first
     * one to fail yields false, so no lookup happens while offline.
     */
    protected Boolean checkReachable(Void... voids) {
        if (isNetworkAvailable(context)) {
            InetAddress hostAddress = resolveHost(host);
            if (hostAddress != null) {
                return canConnect(hostAddress);
            }
        }
        return false;
    }

    /**
     * Informs the {@link ReachabilityListener} whether the host was reachable or not.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    /**
     * Reached through onPostExecute, so listener callbacks run on the main thread. Without a
     * listener the result is dropped after nothing but the super call.
     */
    protected void notifyResult(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (result) {
                EventLogger.logDebug(TAG, "Reachability test passed for " + host);
                listener.onReachable();
            } else {
                EventLogger.logDebug(TAG, "Reachability test failed for " + host);
                listener.onUnreachable();
            }
        }
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo means there is no active network. Both that and a network that is not
        // connected count as unavailable.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * An unresolvable host gives null, which checkReachable reports as unreachable.
     */
    private static InetAddress resolveHost(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            // no-op
        }
        return null;
    }

    /**
     * Reachable means a TCP connection opened within the timeout. No HTTP request is sent, and a
     * refusal or timeout returns false.
     */
    private boolean canConnect(InetAddress hostAddress) {
        Socket socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(hostAddress, port);
        try {
            // Timeout is 2000 ms.
            socket.connect(socketAddress, 2000);
        } catch (IOException e) {
            return false;
        } finally {
            // make sure we close the socket even if something throws
            if (socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }
        return true;
    }
}
