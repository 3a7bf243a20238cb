package com.bravenix.sholawat.walisongo;

/**
 * The playlist manager's progress, kept in its preferences by name so that other components can
 * read it.
 */
public enum PlaylistStatus
{
  /**
   * Stored by name(), so renaming a constant breaks values already stored.
   */
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
