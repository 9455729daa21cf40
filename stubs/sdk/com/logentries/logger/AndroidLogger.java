/*
 * Stand-in for the Logentries Android client (no registry serves it): it keeps each line it is
 * given in memory and in the local log instead of sending it. A missing token is refused with an
 * IOException, as the real client refuses an invalid one.
 */
package com.logentries.logger;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidLogger {

    private static final List<String> lines = new ArrayList<String>();
    private static AndroidLogger instance;

    public static synchronized AndroidLogger createInstance(Context context, boolean useHttpPost, boolean useSsl,
            boolean isUsingDataHub, String dataHubAddress, int dataHubPort, String token,
            boolean logHostName) throws IOException {
        if (token == null || token.isEmpty()) {
            throw new IOException("No log token");
        }
        if (instance == null) {
            instance = new AndroidLogger();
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
