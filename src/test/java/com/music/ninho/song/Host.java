/*
 * Plays the Android host's part under Robolectric, which otherwise leaves started services queued.
 * settle repeatedly idles the main looper and builds and starts each queued service with its
 * intent. It returns once no IntentService it started is still running, the looper is idle and the
 * caller's condition holds.
 */
package com.music.ninho.song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, for the tests and the start example: runs each service that the app started,
 * with the intent it was started with, and idles the main looper until the app is quiet.
 */
final class Host {

	/**
	 * Robolectric keeps static fields from one test to the next; a new process starts without the
	 * broadcast manager, the playlist and the cache maps of the last one.
	 */
	static void newProcess() throws Exception {
		// Nulling mInstance makes the next getInstance build a new manager, so receivers from
		// earlier tests stop collecting; nulling mapRegistry drops the maps already loaded.
		for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
				AudioCacheService.class.getDeclaredField("mapRegistry") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		Audio271761_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Collects the local broadcasts of the given actions. */
	static List<Intent> listen(String prefix, String... names) {
		List<Intent> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(prefix + name);
		}
		// Intents that carry the default category match only if the filter lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		return broadcasts;
	}

	static void settle() throws Exception {
		settle(() -> true);
	}

	static void settle(BooleanSupplier done) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		List<Service> running = new ArrayList<>();
		// Gives up after 20 seconds of wall time and fails with an AssertionError.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			main.idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				// The service class is loaded by name from the intent's component.
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
				// Loops back at once, so every queued start is handled before quiet is judged.
				continue;
			}
			// Only IntentServices stay tracked, until they stop themselves; any other service
			// counts as done once it has started.
			running.removeIf(service -> !(service instanceof IntentService) || shadowOf(service).isStoppedBySelf());
			if (running.isEmpty() && main.isIdle() && done.getAsBoolean()) {
				return;
			}
			// A short sleep lets worker threads post their results to the main looper.
			Thread.sleep(5);
		}
		throw new AssertionError("the app did not settle");
	}
}
