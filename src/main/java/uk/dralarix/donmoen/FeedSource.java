/*
 * Defines the contract between a feed screen and its data: load turns a feed URL into an ordered
 * list of Item records, and each Item is a Serializable holder of plain public string fields.
 */
package uk.dralarix.donmoen;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Where a feed screen gets its items from.
 */
public interface FeedSource {

    /** Fetches the feed at url and returns its items in feed order. Runs off the main thread. */
    List<Item> load(String url) throws IOException;

    /** One entry of a feed; imageUrl is null when the entry has no picture. */
    final class Item implements Serializable {
        public String title;
        public String link;
        public String description;
        public String date;
        public String imageUrl;
    }
}
