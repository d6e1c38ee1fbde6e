/*
 * Carries a looked-up track's title, description and album; the album is empty when the track
 * isn't in the current playlist.
 */
package com.music.ninho.song;

final class TrackLookupResult {

	final String title;
	final String description;
	final String album;

	TrackLookupResult(String title, String description, String album) {
		this.title = title;
		this.description = description;
		this.album = album;
	}
}
