package com.music.ninho.song;

final class Audio271761$16 implements TrackInfoLoader.Listener {
		
		final Audio271761 audio;
		final AudioItem item;
		
		Audio271761$16(Audio271761 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			Audio271761.access$3300(audio, item, trackInfo);
		}

		@Override
		public final void onArtUrl(String artUrl, int code) {
			
			// Only codes -3 and -1 store the art URL. Any other code leaves the current artUrl
			// untouched.
			if (code == -3 || code == -1) {
				audio.artUrl = artUrl;
			}
		}
	}
