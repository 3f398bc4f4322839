/*
 * Values are grouped by operation: loading, expanding and saving each have an in-progress, success
 * and error value, and UNKNOWN precedes any operation.
 */
package uk.dralarix.donmoen;

/**
 * Where the playlist manager stands with a playlist; the manager keeps the last one by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
