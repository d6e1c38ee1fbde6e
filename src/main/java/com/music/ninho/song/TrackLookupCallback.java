/*
 * Receives lookup's result, and lookup calls it before returning.
 */
package com.music.ninho.song;

interface TrackLookupCallback {

	void onLookupCompleted(TrackLookupResult response);
}
