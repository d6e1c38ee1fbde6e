/*
 * Tests the download cache service against a local HTTP server. start resets static state, marks
 * external storage as mounted and serves each path back as "bytes of" followed by the path. It
 * also records the cache broadcasts and creates the service, switching it through its binder to
 * the cache file cache-a. command calls onStartCommand on that instance, settles, and returns the
 * broadcast suffixes in order. The tests cover downloading and saving, refused responses, a
 * download that outlives a cache switch, deletes, and saving, reloading and merging cache files.
 */
package com.music.ninho.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void start() throws Exception {
		Host.newProcess();
		// This is set before the service is created, so the service never sees unmounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which uri reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = ("bytes of " + path).getBytes(StandardCharsets.UTF_8);
			// Paths ending in .html are served as HTML and paths under /missing get a 404, and
			// every response still has a body.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(body);
			}
		});
		server.start();

		broadcasts = Host.listen("com.music.ninho.song.AudioCache.broadcast.",
				"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED");

		service = Robolectric.buildService(AudioCacheService.class).create().get();
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
		binder.getService().switchFile("cache-a", false);
		// Lets the switch to cache-a finish before any test starts.
		Host.settle();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent action(String name, String extra, String value) {
		return new Intent("com.music.ninho.song.AudioCache.action." + name).putExtra("com.music.ninho.song.extra." + extra, value);
	}

	/** The service's broadcasts until the app is quiet again. */
	private List<String> command(Intent intent) throws Exception {
		broadcasts.clear();
		// This is called on the existing instance rather than through startService, so settle
		// never builds a second copy of the service.
		service.onStartCommand(intent, 0, 1);
		Host.settle();
		return names();
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// For example, a broadcast ending in AudioCache.broadcast.SAVED becomes SAVED.
			names.add(broadcast.getAction().substring("com.music.ninho.song.AudioCache.broadcast.".length()));
		}
		return names;
	}

	private List<String> download(String path) throws Exception {
		return command(action("DOWNLOAD", "FROM_URI", uri(path)));
	}

	private String text(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void downloadsIntoTheCacheAndSavesIt() throws Exception {
		// A fresh download broadcasts DOWNLOADING and DOWNLOADED, then SAVED for the cache map.
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), download("/songs/one.mp3"));
		// The same file name under another path must get its own cached file.
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), download("/other/one.mp3"));

		String first = service.getFilePath(uri("/songs/one.mp3"));
		String second = service.getFilePath(uri("/other/one.mp3"));
		assertTrue(service.isCached(uri("/songs/one.mp3")));
		assertEquals("bytes of /songs/one.mp3", text(first));
		assertEquals("bytes of /other/one.mp3", text(second));
		assertFalse(first.equals(second));
		// Cached files lie directly in the directory that the map class reports.
		assertEquals(new File(AudioCacheMap.EMPTY.getDirectory()), new File(first).getParentFile());

		// Reading cache-a back from storage shows that both entries were saved.
		AudioCacheMap saved = AudioCacheMap.read(app, "cache-a");
		assertTrue(saved.isCached(uri("/songs/one.mp3")));
		assertEquals(second, saved.getFilePath(uri("/other/one.mp3")));

		// A repeat request is answered from the map alone, without another download.
		assertEquals(List.of("ALREADY_IN_CACHE"), download("/songs/one.mp3"));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void refusedDownloadsLeaveNoCachedFile() throws Exception {
		for (String path : new String[] { "/missing.mp3", "/page.html" }) {
			// Both a 404 and an HTML reply end in ERROR, and the map is still saved afterwards.
			assertEquals(List.of("DOWNLOADING", "ERROR", "SAVED"), download(path));
			// Index 1 is the ERROR broadcast, and its message must not be empty.
			assertTrue(broadcasts.get(1).getStringExtra("com.music.ninho.song.extra.ERROR_MESSAGE").length() > 0);
			assertFalse(service.isCached(uri(path)));
			// An uncached URI still maps to a path, but no file may be left at that path.
			assertFalse(new File(service.getFilePath(uri(path))).exists());
		}
	}

	@Test
	public void aDownloadForAnotherCacheFileGoesToItsMap() throws Exception {
		// The download starts under cache-a, and the switch to cache-b comes before the download
		// can finish.
		service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri("/late.mp3")), 0, 1);
		service.switchFile("cache-b", false);
		// The record is cleared after the calls; local broadcasts are only delivered while the
		// main looper runs, so nothing from the download is lost.
		broadcasts.clear();
		Host.settle();

		assertTrue(names().contains("DOWNLOADED"));
		// The download is credited to the map it started under, not to the current cache-b.
		assertFalse(service.hasFile(uri("/late.mp3")));
		// getMap reads the static registry, which still holds cache-a's map.
		assertTrue(AudioCacheService.getMap("cache-a").isCached(uri("/late.mp3")));
		AudioCacheMap saved = AudioCacheMap.read(app, "cache-a");
		assertEquals("bytes of /late.mp3", text(saved.getFilePath(uri("/late.mp3"))));
	}

	@Test
	public void deletesACachedFile() throws Exception {
		download("/one.mp3");
		String path = service.getFilePath(uri("/one.mp3"));

		service.onStartCommand(action("DELETE", "FROM_URI", uri("/one.mp3")), 0, 1);
		// The record is cleared only after the command, because the delete's broadcast arrives
		// once settle idles the main looper.
		broadcasts.clear();
		Host.settle(() -> !broadcasts.isEmpty());
		assertTrue(broadcasts.get(0).getAction().endsWith("DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri("/one.mp3")));

		// A delete that finishes after the service is destroyed still updates its map.
		download("/two.mp3");
		service.onStartCommand(action("DELETE", "FROM_URI", uri("/two.mp3")), 0, 1);
		service.onDestroy();
		broadcasts.clear();
		Host.settle(() -> !broadcasts.isEmpty());
		assertTrue(broadcasts.get(0).getAction().endsWith("DELETED"));
		// This is checked through the static registry, because the destroyed service is no longer
		// asked.
		assertFalse(AudioCacheService.getMap("cache-a").isCached(uri("/two.mp3")));
	}

	@Test
	public void savesLoadsAndMergesCacheFiles() throws Exception {
		// Marks a URI as cached in the current map without any download.
		service.setFileFlag("http://x/a.mp3", true);
		// SAVE_CACHE writes the named map and broadcasts only SAVED.
		assertEquals(List.of("SAVED"), command(action("SAVE_CACHE", "FILENAME", "cache-a")));

		// Dropped from the registry, the map comes back from its file.
		AudioCacheService.putMap("cache-a", null);
		service.switchFile("cache-a", false);
		Host.settle();
		assertTrue(service.isCached("http://x/a.mp3"));

		// A second map, holding another URI, is written straight to cache-b.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setCached("http://x/b.mp3", true);
		other.write(app, "cache-b");
		// MERGE_AND_DELETE adds cache-b's entries to the current map and then deletes cache-b's
		// file.
		assertEquals(List.of("LOADED"), command(action("LOAD_CACHE", "FILENAME", "cache-b").putExtra("com.music.ninho.song.extra.MERGE_AND_DELETE", true)));
		assertTrue(service.isCached("http://x/a.mp3"));
		assertTrue(service.isCached("http://x/b.mp3"));
		assertFalse(app.getFileStreamPath("cache-b").exists());
	}
}
