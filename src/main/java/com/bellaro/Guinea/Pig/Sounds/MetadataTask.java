/*
 * doInBackground derives the status URL from the stream URL, fetches it with a browser User-Agent
 * and hands the body to parse. onPostExecute then reports to whichever of the two listeners were
 * given. The html and rc fields carry the raw page and the failure code from the worker thread to
 * onPostExecute, so the TrackListener can see why no data came. Both listeners hear about the same
 * result, the TrackListener first.
 */
package com.bellaro.Guinea.Pig.Sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast status page 7.html of a live stream's server and parses it into a
 * TrackData. Executed with the stream's URL; the page is asked for on the same host and port.
 * <p>
 * The page body holds one line:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,current song".
 * A failed request or a page that does not parse answers TrackData.empty().
 */
public class MetadataTask extends TrackInfoTask<String, TrackData> {

    /**
     * Receives the parsed page, or TrackData.empty() when there is none.
     */
    public interface MetadataTaskCallbacks {
        void onMetadataResult(TrackData data);
    }

    /**
     * Receives the parsed page, or the page text and code of a failed request: the HTTP response
     * code, RC_IO_ERROR for an I/O failure or RC_PARSE_ERROR for a page that does not parse.
     */
    public interface TrackListener {
        void onTrackData(TrackData result);

        void onTrackError(String html, int rc);
    }

    /**
     * Both are negative, so they never collide with an HTTP response code.
     */
    static final int RC_IO_ERROR = -1;
    static final int RC_PARSE_ERROR = -3;

    // Shoutcast servers answer 7.html only to browsers; anything else gets the stream itself
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";

    private final MetadataTaskCallbacks metadataCallbacks;
    private final TrackListener trackListener;

    // Written by doInBackground and read by onPostExecute; AsyncTask orders the two
    private String html;
    /**
     * This holds the HTTP response code. It is replaced by RC_IO_ERROR or RC_PARSE_ERROR when one
     * of those failures happens.
     */
    private int rc;

    public MetadataTask(MetadataTaskCallbacks callbacks) {
        this(callbacks, null);
    }

    /**
     * Either argument may be null.
     */
    public MetadataTask(MetadataTaskCallbacks callbacks, TrackListener listener) {
        super(null);
        this.metadataCallbacks = callbacks;
        this.trackListener = listener;
    }

    @Override
    protected TrackData doInBackground(String... params) {
        try {
            // Example: "http://radio.example.com:8000/stream" asks for
            // "http://radio.example.com:8000/7.html"
            URL streamUrl = new URL(params[0]);
            // A stream URL without a port gives getPort() -1, which the URL constructor takes as
            // the protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                rc = connection.getResponseCode();
                // Any code other than 200 leaves html null, so onTrackError then receives null
                // along with that code.
                if (rc != HttpURLConnection.HTTP_OK) {
                    return TrackData.empty();
                }
                html = readAll(connection.getInputStream());
            } finally {
                // Disconnect runs on every path out of the request, including after an
                // IOException.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            rc = RC_IO_ERROR;
            return TrackData.empty();
        }

        // This is reached only after a 200 and a full read, so html is not null here.
        TrackData data = parse(html);
        if (data == null) {
            rc = RC_PARSE_ERROR;
            return TrackData.empty();
        }
        return data;
    }

    @Override
    protected void onPostExecute(TrackData data) {
        // The TrackListener gets either the data or the error pair, never both. The
        // MetadataTaskCallbacks get the result whether it is empty or not.
        if (trackListener != null) {
            if (data != TrackData.empty()) {
                trackListener.onTrackData(data);
            } else {
                trackListener.onTrackError(html, rc);
            }
        }
        if (metadataCallbacks != null) {
            metadataCallbacks.onMetadataResult(data);
        }
    }

    /**
     * Parses the text between &lt;body&gt; and &lt;/body&gt;. The song may itself hold commas,
     * so the line is split into at most seven fields. Returns null when the page does not parse.
     */
    static TrackData parse(String page) {
        // The tags are looked up in a lowered copy, so <BODY> matches as well as <body>.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The closing tag is searched for only after the opening one. A page missing either tag
        // gives null.
        int end = (start >= 0) ? lower.indexOf("</body>", start) : -1;
        if (end < 0) {
            return null;
        }

        // For example, "12,1,40,100,30,128,Artist - Song, Live" gives six numbers and the song
        // "Artist - Song, Live".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than six commas means a field is missing.
        if (fields.length < 7) {
            return null;
        }

        TrackData data = new TrackData();
        // Any non-numeric field, a blank one included, rejects the whole page.
        try {
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.status = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        data.currentSong = fields[6].trim();
        return data;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the server declared.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
