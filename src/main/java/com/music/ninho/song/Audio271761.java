/*
 * Shows the current playlist's track titles in a list and, on a tap, a dialog with that track's
 * info. onCreate registers playlistReceiver for the playlist manager's local broadcasts and then
 * starts a LOAD of PLAYLIST_FILENAME. A NOT_LOADED broadcast seeds an empty playlist and starts an
 * EXPAND, while LOADED or EXPANDED refills the list. A tap opens progress dialog 3, arms a timeout
 * on handler and starts a TrackInfoLoader. Whichever comes first, the lookup result or the
 * timeout, fills the shared track fields, cancels the other path and shows dialog 2, which
 * onCreateDialog builds from those fields.
 */
package com.music.ninho.song;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The main activity: lists the tracks of the current playlist and shows a track's info on a tap.
 * A tap runs through the nested track-info callbacks below: TrackInfoListener, TrackLookupHandler,
 * TrackInfoTimeout and TrackInfoFailure.
 */
public class Audio271761 extends Activity {

	/**
	 * Name of the app file the playlist is loaded from, and the file EXPAND saves to.
	 */
	static final String PLAYLIST_FILENAME = "playlist.dat";
	/** After this long without a lookup result, dialog 2 opens without lookup data. */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

	/**
	 * Only onArtUrl assigns it. When it is non-null, dialog 2 uses it in place of trackImageUrl.
	 */
	String artUrl;
	/**
	 * These track fields are filled by TrackLookupHandler or TrackInfoTimeout just before dialog 2
	 * is shown, and onCreateDialog reads them.
	 */
	String trackFile;
	String trackTitle;
	String trackDescription;
	String trackAlbum;
	String trackArtist;
	String trackImageUrl;
	/**
	 * False from the start of a tap until the track fields have been filled.
	 */
	boolean trackInfoReady;

	/**
	 * Created with the activity on the main thread, so the timeout and the failure report run on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept parallel to titles: list position i maps to items.get(i), which the click listener
	 * relies on.
	 */
	private final ArrayList<AudioItem> items = new ArrayList<>();
	private ArrayAdapter<String> titles;
	/**
	 * Kept so that cancelTrackInfoTimeout can remove it; null when no timeout is pending.
	 */
	private Runnable trackInfoTimeout;
	/**
	 * The loader of the current tap; null once cancelTrackInfoLoader has run.
	 */
	private TrackInfoLoader trackInfoLoader;

	/**
	 * Every action in the filter other than NOT_LOADED, that is LOADED or EXPANDED, refreshes the
	 * list from the current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((Audio271761_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				seedPlaylist();
			}
			else {
				showPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		this.titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.track_list);
		list.setAdapter(this.titles);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo(items.get(position));
			}
		});

		// The receiver is registered before the LOAD starts, so the broadcast that answers it can
		// be received.
		String prefix = Audio271761_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);

		startService(Audio271761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unregistering and cancelling both pending paths keeps a late broadcast, timeout or
		// loader result from reaching a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
		cancelTrackInfoTimeout(this);
		cancelTrackInfoLoader(this);
		super.onDestroy();
	}

	/**
	 * No playlist file could be loaded: an empty playlist becomes current, and EXPAND fills it from
	 * the resource arrays and saves it.
	 */
	private void seedPlaylist() {
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(getString(R.string.playlist_id),
				getString(R.string.playlist_name));
		// A resource URI of the placeholder, so items built from this playlist carry an image URL
		// that onCreateDialog can parse.
		seed.artwork = "android.resource://" + getPackageName() + "/" + R.drawable.placeholder;
		// The seed becomes current before the service starts, because EXPAND fills the current
		// playlist.
		Audio271761_PlaylistManager.setCurrentPlaylist(seed.build());
		startService(createExpandIntent(this));
	}

	/**
	 * EXPAND of the current playlist from the resource arrays, saved to the playlist file after.
	 */
	static Intent createExpandIntent(Context context) {
		Intent intent = new Intent(Audio271761_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context,
				Audio271761_PlaylistManager.class);
		intent.putExtra("com.music.ninho.song.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
		intent.putExtra("com.music.ninho.song.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
		intent.putExtra("com.music.ninho.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra("com.music.ninho.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra("com.music.ninho.song.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.music.ninho.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/**
	 * Rebuilds both lists from scratch in the same order. A null current playlist leaves the list
	 * empty, and every item takes the playlist's artwork as its image URL.
	 */
	private void showPlaylist() {
		Playlist playlist = Audio271761_PlaylistManager.getCurrentPlaylist();
		this.items.clear();
		this.titles.clear();
		if (playlist != null) {
			for (TrackInfo track : playlist.tracks) {
				this.items.add(new AudioItem(track.file, playlist.artwork));
				this.titles.add(track.title);
			}
		}
	}

	/**
	 * Clears trackInfoReady, shows the progress dialog and arms the timeout before the load
	 * starts. A loader that reports at once therefore still finds trackInfoTimeout set and can
	 * cancel it.
	 */
	private void showTrackInfo(AudioItem item) {
		this.trackInfoReady = false;
		showDialog(3);
		this.trackInfoTimeout = new TrackInfoTimeout(this, item);
		this.handler.postDelayed(this.trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		// The field is assigned before load runs because handleTrackInfo calls lookup on
		// audio.trackInfoLoader.
		this.trackInfoLoader = new TrackInfoLoader(this, new TrackInfoListener(this, item));
		this.trackInfoLoader.load(item);
	}

	/**
	 * The activity builds each id once and then reuses that dialog until removeDialog drops it.
	 * This is why the callbacks call resetTrackInfoDialog before showDialog(2): without it, an
	 * earlier track's view would be shown again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the indeterminate progress dialog shown while the info loads.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.loading_track_info));
			return progress;
		}
		if (id == 2) {
			View view = getLayoutInflater().inflate(R.layout.track_info, null);
			((TextView) view.findViewById(R.id.track_file)).setText(this.trackFile);
			((TextView) view.findViewById(R.id.track_title)).setText(this.trackTitle);
			((TextView) view.findViewById(R.id.track_album)).setText(this.trackAlbum);
			((TextView) view.findViewById(R.id.track_description)).setText(this.trackDescription);
			ImageView image = (ImageView) view.findViewById(R.id.track_image);
			// The art URL wins when it is set, and a null or empty URL falls back to the
			// placeholder drawable. For example, with artUrl null and trackImageUrl the seeded
			// android.resource URI, that URI is parsed and shown.
			String imageUrl = this.artUrl != null ? this.artUrl : this.trackImageUrl;
			if (imageUrl != null && imageUrl.length() > 0) {
				image.setImageURI(Uri.parse(imageUrl));
			}
			else {
				image.setImageResource(R.drawable.placeholder);
			}
			return new AlertDialog.Builder(this).setTitle(this.trackTitle).setView(view)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The track's info has arrived: a missing track reports the failure, a found one is looked up.
	 */
	static void handleTrackInfo(Audio271761 audio, AudioItem item, TrackInfo trackInfo) {
		// A null track cancels the timeout and posts the toast, and dialog 2 is not shown for this
		// tap.
		if (trackInfo == null) {
			cancelTrackInfoTimeout(audio);
			// Posting to handler runs the report on the main thread, whatever thread the loader
			// called back on.
			audio.handler.post(new TrackInfoFailure(audio));
		}
		else {
			// A found track goes on to the lookup, and TrackLookupHandler then finishes the tap.
			audio.trackInfoLoader.lookup(trackInfo, new TrackLookupHandler(audio, item));
		}
	}

	/** Makes dialog 2 show the new track fields the next time it is shown. */
	static void resetTrackInfoDialog(Audio271761 audio) {
		audio.removeDialog(2);
	}

	/** Cancels the pending track-info timeout. */
	static void cancelTrackInfoTimeout(Audio271761 audio) {
		// Both finishing paths call this, so the first of them to run disarms the timeout.
		audio.handler.removeCallbacks(audio.trackInfoTimeout);
		audio.trackInfoTimeout = null;
	}

	/** Cancels and drops the running loader, so that a late result is not shown. */
	static void cancelTrackInfoLoader(Audio271761 audio) {
		// The null check turns a second call into a no-op, as when the timeout and then onDestroy
		// both cancel.
		if (audio.trackInfoLoader != null) {
			audio.trackInfoLoader.cancel();
			audio.trackInfoLoader = null;
		}
	}

	/**
	 * Passes the loader's callbacks for one tapped item back to the activity.
	 */
	static final class TrackInfoListener implements TrackInfoLoader.Listener {
		
		final Audio271761 audio;
		final AudioItem item;
		
		TrackInfoListener(Audio271761 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			handleTrackInfo(audio, item, trackInfo);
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

	/**
	 * Finishes a tap whose lookup completed before the timeout.
	 */
	static final class TrackLookupHandler implements TrackLookupCallback {
		final Audio271761 audio;
		final AudioItem item;
		
		TrackLookupHandler(Audio271761 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onLookupCompleted(TrackLookupResult response) {
			// The progress dialog is dismissed and the timeout disarmed first, so the timeout
			// cannot show dialog 2 a second time.
			audio.removeDialog(3);
			cancelTrackInfoTimeout(audio);
			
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
			// No source supplies an artist, so the field is always blank.
			audio.trackArtist = "";
			// The image URL always comes from the item, not from the lookup result.
			audio.trackImageUrl = item.imageUrl;
			// This must come before showDialog(2) so that the dialog is rebuilt from these fields.
			resetTrackInfoDialog(audio);
			audio.trackInfoReady = true;
			// The loader is dropped only after its result has been used.
			cancelTrackInfoLoader(audio);
			audio.showDialog(2);
		}
	}

	/**
	 * Runs on handler after TRACK_INFO_TIMEOUT_MILLIS when no lookup finished first.
	 */
	static final class TrackInfoTimeout implements Runnable {
		
		final Audio271761 audio;
		final AudioItem item;
		
		TrackInfoTimeout(Audio271761 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Fills the track fields without any lookup data. Only the file name and image URL are
			// kept from the item before dialog 2 is shown.
			audio.removeDialog(3);
			cancelTrackInfoTimeout(audio);
			// Cancelling the loader keeps a late lookup from showing dialog 2 again.
			cancelTrackInfoLoader(audio);

			audio.trackFile = item.fileName;
			audio.trackTitle = "";
			audio.trackDescription = "";
			audio.trackAlbum = "";
			audio.trackArtist = "";
			audio.trackImageUrl = item.imageUrl;
			resetTrackInfoDialog(audio);
			audio.trackInfoReady = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Posted by handleTrackInfo when the loader finds no track.
	 */
	static final class TrackInfoFailure implements Runnable {
		
		final Audio271761 audio;

		TrackInfoFailure(Audio271761 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Dismisses dialog 3 and reports the failure. The track fields are left as they were.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
