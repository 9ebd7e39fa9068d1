/*
 * Lists the states of the playlist manager's load, expand and save phases. Because the value is
 * stored by name, renaming a constant leaves values saved under the old name unreadable.
 */
package com.bellaro.Guinea.Pig.Sounds;

/**
 * Where the playlist manager stands. It is stored by name in the manager's shared preferences, so
 * the activity can read it while the service is not running.
 */
enum PlaylistStatus {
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
