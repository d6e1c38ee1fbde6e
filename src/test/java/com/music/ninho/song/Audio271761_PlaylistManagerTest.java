/*
 * Tests the playlist service through its start intents and its local broadcasts. listen resets
 * static state and records five broadcasts under the service's prefix. run clears that record,
 * starts the service and lets Host run it until quiet. It then returns each broadcast as its
 * action suffix, plus the STATUS extra when one is present. The tests cover an empty load, an
 * expand and save, a reload, a stale load, a corrupt file, failing save and expand, and a cancel
 * that comes before a load.
 */
package com.music.ninho.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio271761_PlaylistManagerTest {

	private static final String PREFIX = Audio271761_PlaylistManager.getActionPrefix();
	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;

	@Before
	public void listen() throws Exception {
		Host.newProcess();
		broadcasts = Host.listen(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
	}

	private List<String> run(Intent intent) throws Exception {
		broadcasts.clear();
		app.startService(intent);
		Host.settle();
		List<String> names = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			String status = broadcast.getStringExtra("com.music.ninho.song.PlaylistManager.extra.STATUS");
			// For example, broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes
			// "PLAYLIST_NOT_LOADED NOT_FOUND".
			names.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
		}
		return names;
	}

	private Intent load() {
		return Audio271761_PlaylistManager.createLoadIntent(app, Audio271761.PLAYLIST_FILENAME);
	}

	@Test
	public void loadsExpandsSavesAndLoadsAgain() throws Exception {
		// No playlist file has been written yet, so the load finds nothing.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load()));

		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander("id", "Name");
		seed.version = 3;
		seed.artwork = "art";
		// Expanding works on the current playlist, so the seed is set first; its version and
		// artwork are checked again after the reload.
		Audio271761_PlaylistManager.setCurrentPlaylist(seed.build());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(Audio271761.createExpandIntent(app)));
		assertEquals(PlaylistState.SAVED, Audio271761_PlaylistManager.readStatus(app));
		// After the expand, AudioService holds the same playlist instance as the manager.
		assertSame(Audio271761_PlaylistManager.getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

		// With the in-memory playlist cleared, the next load can only come from the file.
		Audio271761_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED"), run(load()));
		assertEquals(PlaylistState.FRESH, Audio271761_PlaylistManager.readStatus(app));
		Playlist loaded = Audio271761_PlaylistManager.getCurrentPlaylist();
		assertEquals("Name", loaded.name);
		assertEquals(3, loaded.version);
		assertEquals("art", loaded.artwork);
		// The seed was built without adding any tracks, so these three tracks come from the
		// expand.
		assertEquals(3, loaded.tracks.size());
		assertEquals("The closing track", loaded.tracks.get(2).description);
		assertEquals("audio/mpeg", loaded.tracks.get(2).trackType);

		Intent stale = load();
		// A maximum age of 1 ms and a 5 ms sleep make the saved file too old, so the load reports
		// STALE.
		stale.putExtra("com.music.ninho.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
		Thread.sleep(5);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(stale));
	}

	@Test
	public void aFileWithBadDataIsNotLoaded() throws Exception {
		// An empty file fails to parse, which leaves no current playlist.
		app.openFileOutput(Audio271761.PLAYLIST_FILENAME, Context.MODE_PRIVATE).close();
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load()));
		assertEquals(PlaylistState.ERROR_LOADING, Audio271761_PlaylistManager.readStatus(app));
		assertNull(Audio271761_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void errorsAndCancellationAreReported() throws Exception {
		// There is no current playlist after newProcess, and in that state save and expand each
		// report ERROR with their own status.
		assertEquals(List.of("ERROR ERROR_SAVING"), run(new Intent(PREFIX + "action.SAVE", null, app, Audio271761_PlaylistManager.class)
				.putExtra("com.music.ninho.song.PlaylistManager.extra.FILENAME", Audio271761.PLAYLIST_FILENAME)));
		assertEquals(List.of("ERROR ERROR_EXPANDING"), run(Audio271761.createExpandIntent(app)));

		broadcasts.clear();
		// The service is driven by hand on one instance, so that CANCEL reaches it before the LOAD
		// command.
		ServiceController<Audio271761_PlaylistManager> service = Robolectric.buildService(Audio271761_PlaylistManager.class).create();
		service.withIntent(new Intent(PREFIX + "action.CANCEL", null, app, Audio271761_PlaylistManager.class)).startCommand(0, 1);
		service.withIntent(load()).startCommand(0, 2);
		Host.settle(() -> !broadcasts.isEmpty());
		assertEquals(PlaylistState.CANCELLED_LOADING, Audio271761_PlaylistManager.readStatus(app));
		// Exactly one broadcast arrives across both commands, and the stored status records the
		// cancelled load.
		assertEquals(1, broadcasts.size());
	}
}
