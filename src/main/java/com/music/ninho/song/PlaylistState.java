/*
 * Names each stage a playlist load, expand or save can be in, including its error and cancelled
 * outcomes.
 */
package com.music.ninho.song;

/**
 * Status of Audio271761_PlaylistManager, persisted by its name so that readStatus can read it back.
 */
public enum PlaylistState {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
