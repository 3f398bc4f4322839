/*
 * Describes one track with fixed fields filled from a builder, and sorts its URI into a web
 * address, an asset path or neither. Web addresses decide what may be cached and what counts as
 * streaming. Asset paths are resolved against the playlist folder by the player. Items travel
 * between components as parcels that write and read their fields in one fixed order.
 */
package uk.dralarix.donmoen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live station or an audio file, with the details shown and shared
 * for it. An item is passed in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track that the track_types arrays name, one constant name per entry.
     */
    public enum TrackType {
        /** A live station streamed from a server that also reports its statistics. */
        SHOUTCAST(true),
        /** An audio file, on the web or bundled in the assets. */
        FILE(false);

        private final boolean liveStream;

        TrackType(boolean liveStream) {
            this.liveStream = liveStream;
        }

        public boolean isLiveStream() {
            return liveStream;
        }
    }

    /**
     * Collects an item's values; build() makes the item.
     */
    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        /**
         * Defaults to FILE, so a builder that never sets a type makes a file item.
         */
        public TrackType trackType = TrackType.FILE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * Built once from an untouched builder, so every text field is null and the type is FILE.
     */
    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType trackType;

    AudioItem(AudioItemBuilder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        // A null type becomes FILE, so trackType is never null and writeToParcel can call name()
        // on it.
        trackType = builder.trackType != null ? builder.trackType : TrackType.FILE;
    }

    /**
     * The item that stands for no track; compare with ==.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The URI without its query and fragment, e.g. "http://host/a.mp3?x=1" gives
     * "http://host/a.mp3".
     */
    public static String getBaseUri(String uri) {
        // Trace for "a.mp3#t?x": the query is at 7 and the fragment at 5, so end becomes 5 and the
        // result is "a.mp3".
        int end = uri.length();
        int query = uri.indexOf('?');
        if (query >= 0) end = query;
        int fragment = uri.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        return uri.substring(0, end);
    }

    /**
     * True when both items are there and name the same URI.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Only uri is compared, so two items with different titles for one URI count as the same
        // track; a null uri never matches.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    /**
     * A web address, which a listener can open too.
     */
    public boolean hasPublicUri() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Only items on the web can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return hasPublicUri();
    }

    /**
     * A path with no scheme names a file in the assets, relative to the playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && uri.indexOf(':') < 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Compares every field, whereas isSameItem looks at the URI only.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Only uri feeds the hash, which agrees with equals because equal items always have equal
        // URIs.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here must match the order read in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItemBuilder builder = new AudioItemBuilder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // valueOf throws for a name not in TrackType; writeToParcel always writes a valid
            // name.
            builder.trackType = TrackType.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
