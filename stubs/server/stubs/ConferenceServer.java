/*
 * Stand-in for the conference API (ApiConfig's base URL): getVersion, all and allMultiConference
 * answer from a conference data file, whose versionCode is the version, and /images/ serves the
 * image files the data names. In the data, ${server} stands for this server's address and
 * ${day+N} for the date N days from today (UTC), so the sample conference always lies ahead.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConferenceServer extends LocalServer {

    private static final Pattern DAY = Pattern.compile("\\$\\{day([+-]\\d+)}");

    private final File dataFile;
    private final File imageDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile String data;
    private volatile int errorStatus;

    public ConferenceServer(File dataFile, File imageDir) throws IOException {
        this.dataFile = dataFile;
        this.imageDir = imageDir;
        reset();
    }

    /** Serves the data file again, without errors, and forgets the requests. */
    public void reset() throws IOException {
        setData(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        errorStatus = 0;
        requests.clear();
    }

    /** Serves this conference data from now on. */
    public void setData(String json) {
        String filled = json.replace("${server}", getOrigin());
        Matcher day = DAY.matcher(filled);
        StringBuffer out = new StringBuffer();
        while (day.find()) {
            day.appendReplacement(out, LocalDate.now(ZoneOffset.UTC).plusDays(Integer.parseInt(day.group(1))).toString());
        }
        day.appendTail(out);
        data = out.toString();
    }

    /** The data as served, with the placeholders filled. */
    public String getData() {
        return data;
    }

    /** Answers every API call with this HTTP status; 0 answers normally again. */
    public void setErrorStatus(int status) {
        errorStatus = status;
    }

    public String getApiUrl() {
        return getOrigin() + "/api/";
    }

    /** The paths asked for so far. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        if (path.startsWith("/images/")) {
            File image = new File(imageDir, path.substring("/images/".length()));
            if (image.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } else if (errorStatus != 0) {
            sendJson(exchange, errorStatus, new JSONObject().put("error", "unavailable"));
        } else if (path.equals("/api/getVersion")) {
            sendJson(exchange, 200, new JSONObject().put("versionCode", new JSONObject(data).getInt("versionCode")));
        } else if (path.equals("/api/all") || path.equals("/api/allMultiConference")) {
            send(exchange, 200, "application/json; charset=utf-8", data.getBytes("UTF-8"));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
