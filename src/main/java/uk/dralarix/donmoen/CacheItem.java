/*
 * Holds one mutable cache record per track as public fields that the owning map reads and writes:
 * a CacheState for where the track's download or playback stands, the cached flag, the file tag
 * and path, a display name and a size.
 */
package uk.dralarix.donmoen;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track's download and, once it is cached,
 * where its file is.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True while the file at path holds the whole track. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The name of the cached file inside the cache directory. */
    public String fileTag = "";
    public String path = "";
    /** The display name of the track. */
    public String name = "";
    public int size;

    /**
     * A fresh item that is not cached and has no state.
     */
    public static CacheItem empty() {
        // Every field keeps its default: state NONE, cached false, strings empty rather than null,
        // and size 0.
        return new CacheItem();
    }
}
