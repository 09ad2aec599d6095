package com.telrinor.songs.lasthits;

/**
 * The states of the playlist service. Their names are stored in shared
 * preferences, so that the status can be read from any context.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_LOADING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
