/*
 * Names the two ways a track is reached: from its URI as it plays, or from a file of the audio
 * cache.
 */
package uk.dralarix.donmoen;

/**
 * How the player gets a track: streamed from its URI, or played from the audio cache.
 */
public enum PlaybackMode {
    STREAM,
    CACHE
}
