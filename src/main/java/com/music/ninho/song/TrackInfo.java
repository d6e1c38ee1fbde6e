/*
 * Holds one track's file name, title, description and type in final fields that only the
 * constructor sets.
 */
package com.music.ninho.song;

/**
 * One track of a playlist, as EXPAND builds it and the playlist file stores it.
 */
final class TrackInfo {

	final String file;
	final String title;
	final String description;
	final String trackType;

	TrackInfo(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
