/*
 * Drives the Audio271761 activity under Robolectric, with Host running the services the activity
 * starts. launch sets up the activity and then settles, so the playlist is ready before any check.
 * shownTitles reads the list's adapter back as strings. The tests cover a first start that expands
 * and saves, a later start that loads, tapping a track to open its dialog, and the toast shown
 * when the current playlist lacks the tapped track.
 */
package com.music.ninho.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio271761Test {

	@Before
	public void newProcess() throws Exception {
		// Each test starts as if in a new process, without the last test's playlist or broadcast
		// manager.
		Host.newProcess();
	}

	static Audio271761 launch() throws Exception {
		Audio271761 activity = Robolectric.buildActivity(Audio271761.class).setup().get();
		Host.settle();
		return activity;
	}

	static String[] shownTitles(Audio271761 activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.track_list)).getAdapter();
		String[] titles = new String[adapter.getCount()];
		for (int i = 0; i < titles.length; i++) {
			// The cast assumes that each adapter item is a title string.
			titles[i] = (String) adapter.getItem(i);
		}
		return titles;
	}

	@Test
	public void firstStartExpandsAndSavesThePlaylistAndLaterStartsLoadIt() throws Exception {
		Audio271761 first = launch();
		String[] titles = first.getResources().getStringArray(R.array.track_titles);
		assertArrayEquals(titles, shownTitles(first));
		assertTrue(first.getFileStreamPath(Audio271761.PLAYLIST_FILENAME).exists());
		assertEquals(PlaylistState.SAVED, Audio271761_PlaylistManager.readStatus(first));

		// The new process drops the in-memory playlist but keeps the saved file, so the later
		// start reads that file, and its status is FRESH.
		newProcess();
		Audio271761 later = launch();
		assertArrayEquals(titles, shownTitles(later));
		assertEquals(PlaylistState.FRESH, Audio271761_PlaylistManager.readStatus(later));
	}

	@Test
	public void tappingATrackShowsItsInfo() throws Exception {
		Audio271761 activity = launch();
		shadowOf((ListView) activity.findViewById(R.id.track_list)).performItemClick(1);
		// A plain settle could return before the activity sets its flag, so this settle also waits
		// on the flag.
		Host.settle(() -> activity.trackInfoReady);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Second Song", ((TextView) dialog.findViewById(R.id.track_title)).getText().toString());
		assertEquals("The middle track", ((TextView) dialog.findViewById(R.id.track_description)).getText().toString());
		assertEquals(activity.getString(R.string.playlist_name), ((TextView) dialog.findViewById(R.id.track_album)).getText().toString());
		assertEquals("track02.mp3", ((TextView) dialog.findViewById(R.id.track_file)).getText().toString());
		assertNotNull(((ImageView) dialog.findViewById(R.id.track_image)).getDrawable());
	}

	@Test
	public void aTrackMissingFromThePlaylistGivesTheToast() throws Exception {
		Audio271761 activity = launch();
		// The playlist swapped in after launch is built from only an id and a name, so it has no
		// track for the tapped item.
		Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
		shadowOf((ListView) activity.findViewById(R.id.track_list)).performItemClick(0);
		Host.settle(() -> ShadowToast.getLatestToast() != null);

		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
