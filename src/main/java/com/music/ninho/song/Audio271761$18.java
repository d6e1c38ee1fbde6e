package com.music.ninho.song;

	final class Audio271761$18 implements Runnable {
		
		final Audio271761 audio;
		final AudioItem item;
		
		Audio271761$18(Audio271761 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Fills the track fields without any lookup data. Only the file name and image URL are
			// kept from the item before dialog 2 is shown.
			audio.removeDialog(3);
			Audio271761.access$5300(audio);
			Audio271761.access$5500(audio);

			audio.trackFile = item.fileName;
			audio.trackTitle = "";
			audio.trackDescription = "";
			audio.trackAlbum = "";
			audio.trackArtist = "";
			audio.trackImageUrl = item.imageUrl;
			Audio271761.access$5100(audio);
			audio.trackInfoReady = true;
			audio.showDialog(2);
		}
	}
