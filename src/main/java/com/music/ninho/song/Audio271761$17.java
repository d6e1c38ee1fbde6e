package com.music.ninho.song;

final class Audio271761$17 implements TrackLookupCallback {
		final Audio271761 audio;
		final AudioItem item;
		
		Audio271761$17(Audio271761 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onLookupCompleted(TrackLookupResult response) {
			audio.removeDialog(3);
			Audio271761.access$5300(audio);
			
			audio.trackFile = item.fileName;
			// A null result still completes the lookup. Title, description and album become empty
			// strings, and dialog 2 is shown anyway.
			if (response != null) {
				audio.trackTitle = response.title;
				audio.trackDescription = response.description;
				audio.trackAlbum = response.album;
			}
			else {
				audio.trackTitle = "";
				audio.trackDescription = "";
				audio.trackAlbum = "";
			}
			audio.trackArtist = "";
			// The image URL always comes from the item, not from the lookup result.
			audio.trackImageUrl = item.imageUrl;
			Audio271761.access$5100(audio);
			audio.trackInfoReady = true;
			Audio271761.access$5500(audio);
			audio.showDialog(2);
		}
	}
