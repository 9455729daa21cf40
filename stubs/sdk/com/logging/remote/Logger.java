/*
 * Stand-in for the remote log service's client (no registry serves it): it keeps each line it is
 * given in memory and in the local log instead of sending it. A missing token is refused with an
 * IOException, as the real client refuses an invalid one.
 */
package com.logging.remote;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Logger {

    private static final List<String> lines = new ArrayList<String>();
    private static Logger instance;

    public static synchronized Logger getLogger(Context context, boolean useHttpPost, boolean useSsl,
            boolean isUsingDataHub, String dataHubAddress, int dataHubPort, String token,
            boolean logHostName) throws IOException {
        if (token == null || token.isEmpty()) {
            throw new IOException("No log token");
        }
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void log(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        Log.i("RemoteLog", line);
    }

    /** Stand-in only: the lines logged so far. */
    public static List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }
}
