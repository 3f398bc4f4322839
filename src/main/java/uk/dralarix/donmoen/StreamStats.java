/*
 * Holds one station's listener counts, status, bitrate and song title, built either by parsing a
 * statistics page or from a bare title. Both factories fall back to one shared empty instance, so
 * callers can test for missing stats by comparing against empty() by reference. That instance's
 * public fields must therefore never be assigned. When only a title is known, every counter stays
 * at 0.
 */
package uk.dralarix.donmoen;

/**
 * The statistics of a live station, as a Shoutcast server's 7.html page gives them in one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate (kbps)
 * and song title. A file's track info carries only the title the file itself gives.
 */
public class StreamStats {

    private static final StreamStats EMPTY = new StreamStats();

    public int currentListeners;
    /** 1 while the station has a source, 0 when it is down. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared instance that stands for "no statistics"; callers compare against it by
     * reference.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    /**
     * Stats with only a song title, or empty() when the title is null or empty.
     */
    static StreamStats withSongTitle(String songTitle) {
        if (songTitle == null || songTitle.length() == 0) {
            return EMPTY;
        }
        StreamStats stats = new StreamStats();
        stats.songTitle = songTitle;
        return stats;
    }

    /**
     * Parses a 7.html page, for example
     * "&lt;html&gt;&lt;body&gt;3,1,5,100,2,128,Artist - Song&lt;/body&gt;&lt;/html&gt;". The song
     * title is the rest of the line, commas and all. A page without the six numbers gives empty().
     */
    public static StreamStats parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String text = html;
        // Matches the tag in any case. The 6 added below is the length of "<body>", so the text
        // starts right after it.
        int body = text.toLowerCase().indexOf("<body>");
        if (body >= 0) {
            text = text.substring(body + 6);
        }
        // Drops everything from the next tag on, such as the closing body and html tags.
        int tag = text.indexOf('<');
        if (tag >= 0) {
            text = text.substring(0, tag);
        }
        // The limit of 7 keeps any further commas inside the seventh field, so "3,1,5,100,2,128,A,
        // B" gives the title "A, B". Fewer than six fields means the text is not a stats line.
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 6) {
            return EMPTY;
        }
        StreamStats stats = new StreamStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        if (fields.length > 6) {
            // Html.fromHtml turns entities such as &amp; in the title back into characters before
            // trimming.
            stats.songTitle = android.text.Html.fromHtml(fields[6]).toString().trim();
        }
        return stats;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
