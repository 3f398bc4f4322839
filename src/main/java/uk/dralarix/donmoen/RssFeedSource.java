/*
 * load opens an HTTP connection through HttpFetcher, parses the body into Items and always closes
 * the stream and disconnects. parse makes a single pull-parser pass that keeps two pieces of
 * state: the item being built and its thumbnail fallback. Elements outside an item are skipped. An
 * item is added only when its end tag arrives, so a truncated last item is dropped.
 */
package uk.dralarix.donmoen;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an RSS 2.0 feed over HTTP and reads each item's title, link, description, date and
 * image (media:content, else enclosure, else media:thumbnail).
 */
public class RssFeedSource implements FeedSource {

    /**
     * Compared exactly against the namespace the parser reports, so media elements that declare
     * another namespace URI are not recognised.
     */
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    @Override
    public List<Item> load(String url) throws IOException {
        HttpURLConnection connection = HttpFetcher.connect(url, null, null, 30000, 60000);
        try {
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } catch (XmlPullParserException e) {
            // XML errors are rethrown as IOException, so callers deal with a single checked type
            // that still names the URL.
            throw new IOException("Not an RSS feed: " + url, e);
        } finally {
            connection.disconnect();
        }
    }

    private List<Item> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser work the encoding out from the document itself.
        parser.setInput(in, null);
        List<Item> items = new ArrayList<Item>();
        // item stays null outside an item element, which is how channel-level title, link and
        // image tags are ignored.
        Item item = null;
        String thumbnail = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // getName is null for text events. The END_TAG branch tests the event type before
            // name.equals, so that null is never dereferenced.
            String name = parser.getName();
            boolean media = MEDIA_NS.equals(parser.getNamespace());
            boolean plain = "".equals(parser.getNamespace());
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("item")) {
                    item = new Item();
                    thumbnail = null;
                } else if (item == null) {
                    continue;
                } else if (media && name.equals("thumbnail")) {
                    // The thumbnail is kept only until the item ends and used only when no image
                    // content or enclosure was found; a later thumbnail overwrites an earlier one.
                    thumbnail = parser.getAttributeValue(null, "url");
                } else if ((media && name.equals("content")) || (plain && name.equals("enclosure"))) {
                    String type = parser.getAttributeValue(null, "type");
                    // The first qualifying element in document order wins, and a missing type
                    // attribute counts as an image. For example, an enclosure of type audio/mpeg
                    // is skipped, and a following media:content of type image/jpeg then sets
                    // imageUrl.
                    if (item.imageUrl == null && (type == null || type.startsWith("image/")))
                        item.imageUrl = parser.getAttributeValue(null, "url");
                } else if (plain && name.equals("title")) {
                    // nextText moves the parser to the closing tag, so the loop's next() continues
                    // after it. A child element inside the text makes nextText throw, which load
                    // turns into IOException.
                    item.title = parser.nextText().trim();
                } else if (plain && name.equals("link")) {
                    item.link = parser.nextText().trim();
                } else if (plain && name.equals("description")) {
                    item.description = parser.nextText().trim();
                } else if (plain && name.equals("pubDate")) {
                    item.date = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && name.equals("item") && item != null) {
                if (item.imageUrl == null)
                    item.imageUrl = thumbnail;
                items.add(item);
                // Resetting to null makes any tags between items fall back into the skipped state.
                item = null;
            }
        }
        // A feed with no items gives an empty list rather than null, so RSSActivityBase shows an
        // empty screen instead of the failure toast.
        return items;
    }
}
