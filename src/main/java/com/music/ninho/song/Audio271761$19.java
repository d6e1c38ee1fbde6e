package com.music.ninho.song;

import android.widget.Toast;

	final class Audio271761$19 implements Runnable {
		
		final Audio271761 audio;

		Audio271761$19(Audio271761 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Dismisses dialog 3 and reports the failure. The track fields are left as they were.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
