/*
 * Turns a stream URL into the address of its server's statistics page, downloads that page with a
 * browser-like User-Agent and 15-second timeouts, and stores the raw text in html for the listener
 * before parsing it. Failures and non-200 replies give StreamStats.empty(). A task cancelled
 * mid-read stops reading early; AsyncTask then calls onCancelled instead of onPostExecute, so the
 * listener gets nothing.
 */
package uk.dralarix.donmoen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Track info of a live station: fetches the statistics page (7.html) of the server the stream
 * URL names and parses it into StreamStats. For example "http://radio.example.org:8000/stream"
 * gives "http://radio.example.org:8000/7.html".
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MS = 15000;

    public UrlTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamStats doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Resolving the absolute path against the stream URL keeps the scheme, host and port
            // but replaces the whole path and query. An unparsable URL throws
            // MalformedURLException, an IOException caught below.
            URL statsUrl = new URL(new URL(uris[0]), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            // Shoutcast servers send the stream, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any other status gives empty stats and leaves html null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamStats.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            // isCancelled is checked before each read, so a cancelled task stops downloading
            // between chunks.
            while (!isCancelled() && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            in.close();
            // The page is decoded as UTF-8, whatever charset the server declares.
            html = page.toString("UTF-8");
            return StreamStats.parse(html);
        } catch (IOException e) {
            e.printStackTrace();
            return StreamStats.empty();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a bad status.
                connection.disconnect();
            }
        }
    }
}
