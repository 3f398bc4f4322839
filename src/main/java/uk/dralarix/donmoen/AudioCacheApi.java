/*
 * Lists the cache operations, each keyed by track: asking for downloads, querying an item's cache
 * state, path and name, and setting its flag, size and status. Status changes are reported through
 * CacheStatusListener. Callers never reach the records directly and only work through these
 * key-based calls.
 */
package uk.dralarix.donmoen;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients; {@link AudioCacheService} implements it.
 */
public interface AudioCacheApi {

    /**
     * Told of every status set on an item.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean requestDownload(String fileUri, boolean doOverwrite, boolean doAutoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String itemKey);

    String getCurrentPath();

    boolean hasItem(String itemKey);

    boolean isCached(String itemKey);

    String getItemPath(String itemKey);

    boolean deleteItem(String itemKey);

    void setItemFlag(String itemKey, boolean state);

    void setItemStatus(String itemKey, CacheItem.CacheState status);

    void setItemSizeAndStatus(String itemKey, int size, CacheItem.CacheState status);

    void setItemSize(String itemKey, int size);

    String getItemName(String itemKey);

    CacheItem getItem(String itemKey);
}
