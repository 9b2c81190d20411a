/*
 * Names the states a playlist manager service can report: three in-progress states, the outcomes
 * of a load, save or expand, and UNKNOWN.
 */
package com.soltevo.hamid_kasri;

/**
 * What a playlist manager service last did. The names are stored in preferences and sent in
 * broadcasts, and read back with valueOf, so they must not change.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    SAVING,
    EXPANDING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVED,
    ERROR_SAVING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
