package com.draranix.djdamonvacationempero;

/**
 * Where a playlist manager's last request stands. Kept by name in preferences.
 */
public enum PlaylistStatus {
    /**
     * Kept by name, so renaming a constant leaves saved values of the old name unreadable.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
