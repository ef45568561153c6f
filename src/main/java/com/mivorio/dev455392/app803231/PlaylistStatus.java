package com.mivorio.dev455392.app803231;

/**
 * Where a playlist manager's last job stands; stored by name in the manager's preferences.
 */
public enum PlaylistStatus {
    /**
     * Values are stored by name. Renaming a constant makes saved values unreadable, while
     * reordering does not.
     */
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
