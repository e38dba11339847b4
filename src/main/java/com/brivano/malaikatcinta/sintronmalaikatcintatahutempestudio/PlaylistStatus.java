package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/**
 * The outcome of a playlist manager's last load, expansion or save, kept by name in its shared
 * preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
