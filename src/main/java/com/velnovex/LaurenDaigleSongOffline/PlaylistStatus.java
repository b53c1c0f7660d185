/*
 * Enumerates the load, expand and save phases of a playlist, each with an in-progress value and
 * the outcomes it can end in.
 */
package com.velnovex.LaurenDaigleSongOffline;

/**
 * The states of the playlist manager, as it stores and broadcasts them.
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
