/*
 * Finds tracks in the current playlist that Audio271761_PlaylistManager holds. load scans that
 * playlist on a new thread for the track whose file equals the item's file name. It then posts one
 * report to the main looper: the art URL first, then the track, which is null when nothing
 * matched. lookup answers at once on the caller's thread. cancel only sets a flag that the posted
 * report checks, so a scan already running still finishes but reports nothing.
 */
package com.music.ninho.song;

import android.content.Context;
import android.os.Handler;

/**
 * Finds a track of the current playlist on a worker thread and reports it on the main thread.
 * After cancel() nothing more is reported.
 */
final class TrackInfoLoader {

	interface Listener {
		void onTrackInfo(TrackInfo trackInfo);

		void onArtUrl(String artUrl, int code);
	}

	private final Handler handler;
	private final Listener listener;
	private volatile boolean cancelled;

	TrackInfoLoader(Context context, Listener listener) {
		this.handler = new Handler(context.getMainLooper());
		this.listener = listener;
	}

	void load(final AudioItem item) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Playlist playlist = Audio271761_PlaylistManager.getCurrentPlaylist();
				TrackInfo found = null;
				if (playlist != null) {
					for (TrackInfo track : playlist.tracks) {
						if (track.file.equals(item.fileName)) {
							found = track;
							break;
						}
					}
				}
				final TrackInfo trackInfo = found;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (cancelled) {
							return;
						}
						// Non-empty artwork is reported with code -1; anything else is reported as
						// null with -2.
						if (playlist != null && playlist.artwork != null && !playlist.artwork.isEmpty()) {
							listener.onArtUrl(playlist.artwork, -1);
						}
						else {
							listener.onArtUrl(null, -2);
						}
						listener.onTrackInfo(trackInfo);
					}
				});
			}
		}).start();
	}

	/**
	 * Completes with the track's title and description, and the name of the current playlist as
	 * its album when the track belongs to it.
	 */
	void lookup(TrackInfo trackInfo, TrackLookupCallback callback) {
		Playlist playlist = Audio271761_PlaylistManager.getCurrentPlaylist();
		// TrackInfo keeps Object's equals, so only the same instance yields the playlist name; any
		// other TrackInfo gives an empty album.
		String album = playlist != null && playlist.tracks.contains(trackInfo) ? playlist.name : "";
		callback.onLookupCompleted(new TrackLookupResult(trackInfo.title, trackInfo.description, album));
	}

	void cancel() {
		this.cancelled = true;
	}
}
