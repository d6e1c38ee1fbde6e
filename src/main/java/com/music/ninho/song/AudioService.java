/*
 * Keeps the last loaded or expanded playlist in one volatile static field, so a write from the
 * manager's worker is seen by other threads; the later call wins.
 */
package com.music.ninho.song;

/**
 * The playback side's record of the playlist it plays. Playback itself is not part of this
 * program; the playlist manager tells it when a playlist is loaded or expanded.
 */
final class AudioService {

	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
