/*
 * Holds the file name and image URL of one listed track, both fixed once the item is built.
 */
package com.music.ninho.song;

/**
 * A track as the list of Audio271761 holds it.
 */
final class AudioItem {

	final String fileName;
	/** The artwork of the playlist that holds the track. */
	final String imageUrl;

	AudioItem(String fileName, String imageUrl) {
		this.fileName = fileName;
		this.imageUrl = imageUrl;
	}
}
