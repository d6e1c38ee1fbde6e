/*
 * Prints the app's start as a user would see it, using launch and shownTitles from
 * Audio271761Test.
 */
package com.music.ninho.song;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as the README runs it: launches Audio271761 under Robolectric twice, doing the
 * host's part, prints the titles that its list shows, then taps a track and prints its info.
 * The plain test run skips it, for its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Audio271761 activity = null;
		// Host.newProcess keeps the app's files, so the first run expands and saves, and the later
		// run loads that saved file.
		for (String run : new String[] { "First start", "Later start" }) {
			Host.newProcess();
			activity = Audio271761Test.launch();
			System.out.println(run + " (playlist " + Audio271761_PlaylistManager.readStatus(activity) + "):");
			for (String title : Audio271761Test.shownTitles(activity)) {
				System.out.println("  " + title);
			}
		}
		// Copied into a final local so the lambda can read it.
		Audio271761 later = activity;
		shadowOf((ListView) later.findViewById(R.id.track_list)).performItemClick(2);
		// trackTitle and the other fields are read only after the activity flags them as ready.
		Host.settle(() -> later.trackInfoReady);
		System.out.println("Tapped: " + later.trackTitle + " / " + later.trackAlbum + " / "
				+ later.trackDescription + " / " + later.trackFile);
	}
}
