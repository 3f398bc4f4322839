/*
 * Gives downloads three static steps used in order: connect follows redirects by hand and returns
 * only a 2xx connection, containsUnacceptableType lets the caller refuse it by content type, and
 * download copies the body to a file while reporting progress to a ProgressListener. Each failing
 * path disconnects the connection, and download always disconnects it when it ends.
 */
package uk.dralarix.donmoen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP fetching for {@link FileDownloader}: opening a connection, checking its content type
 * and streaming its body into a file.
 */
public final class HttpFetcher {

    /**
     * Receives the size and the progress of a download, and can stop it.
     */
    public interface ProgressListener {
        /** The number of bytes read at a time. */
        int getBufferSize();

        /** The length of the body, or -1 when the server does not say. */
        void setTotalBytes(long total);

        /** Called after each read with the bytes read so far; true stops the download. */
        boolean onProgress(long bytesSoFar);
    }

    /**
     * Caps the hops connect follows; after five, a further 3xx answer falls through to the status
     * check and is thrown as an IOException.
     */
    private static final int MAX_REDIRECTS = 5;

    private HttpFetcher() {
    }

    /**
     * Opens a GET connection to spec, following redirects (also between http and https), and
     * returns it once the server answers with a 2xx status. Any other status throws an
     * IOException.
     */
    public static HttpURLConnection connect(String spec, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URL url = new URL(spec);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed in the loop below instead of by the connection, which lets a
            // hop switch between http and https and keeps the hop count.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int status = connection.getResponseCode();
            // A 3xx without a Location header is not followed and ends in the IOException below.
            if (status >= 300 && status < 400 && redirects < MAX_REDIRECTS) {
                String location = connection.getHeaderField("Location");
                if (location != null) {
                    connection.disconnect();
                    // Resolves the Location against the current URL, so a relative value such as
                    // /media/a.mp3 keeps the current scheme and host.
                    url = new URL(url, location);
                    continue;
                }
            }
            // Anything outside 200 to 299 gets here, 1xx, 4xx, 5xx and a 3xx once redirects are
            // used up, and the connection is closed before throwing.
            if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + url);
            }
            return connection;
        }
    }

    /**
     * True when the response's content type (without its parameters) is one of types, compared
     * without regard to case.
     */
    public static boolean containsUnacceptableType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Drops parameters, so "Text/HTML; charset=UTF-8" is compared as "text/html"; a response
        // with no content type never counts as unacceptable.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        // Locale.US keeps the lowercasing the same under any device locale.
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && type.trim().toLowerCase(Locale.US).equals(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body of connection into file. A download that is stopped by the listener or
     * fails part way leaves no file behind, so a partial file is never taken for a whole one.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // getContentLength gives -1 when the length is unknown, which the listener receives
        // unchanged.
        listener.setTotalBytes(connection.getContentLength());
        byte[] buffer = new byte[listener.getBufferSize()];
        long soFar = 0;
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    if (listener.onProgress(soFar)) {
                        // An early return leaves complete false, so the outer finally deletes the
                        // partly written file.
                        return;
                    }
                }
                complete = true;
            } finally {
                // Output is closed before input, and the connection is disconnected only after
                // both streams are closed.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            // complete is set only after the read loop sees end of stream, so a cancel, a read or
            // write error, or a failure opening either stream removes the file; if it was never
            // created, delete just returns false.
            if (!complete) {
                file.delete();
            }
        }
    }
}
