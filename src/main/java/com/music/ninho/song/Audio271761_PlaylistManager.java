/*
 * A background service that loads, expands and saves one playlist per queued intent on its worker
 * thread, reporting each outcome by a local broadcast and a status name persisted in
 * SharedPreferences. LOAD reads a file through Playlist.PlaylistFile and checks its age, EXPAND
 * builds a new playlist from four string-array resources using the static currentPlaylist as the
 * source, and SAVE writes currentPlaylist to a private file. EXPAND and SAVE therefore need a
 * prior successful LOAD or a setCurrentPlaylist call. CANCEL is handled on the main thread in
 * onStartCommand, where it sets a flag and marks the running tasks while the worker may still be
 * busy.
 */
package com.music.ninho.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271761_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy change its state from the main thread while
	 * the worker thread reads or writes through it.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a CANCEL intent and not reset anywhere here, so each later LOAD or EXPAND handled by
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this service instance and is read by other components through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status; other components read the persisted copy through
	 * readStatus instead.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;

	public Audio271761_PlaylistManager() {
		super("Audio271761_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while a LOAD intent without
	 * this extra is checked against one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio271761_PlaylistManager.class);
		intent.putExtra("com.music.ninho.song.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.music.ninho.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel no
	 * status is set here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;

		this.fileTask = new Playlist.PlaylistFile();
		try {
			// Taken before reading, so the age is measured from the start of the read.
			long millisSinceEpoch = System.currentTimeMillis();
			this.fileTask.read(this, filename);
			if (!this.fileTask.isCancelled() && this.fileTask.state != Playlist.PlaylistFile.FileState.FAILED) {
				long age = millisSinceEpoch - this.fileTask.timestamp;
				// Example: a max age of 86,400,000 ms and a file written 90,000,000 ms ago gives
				// an age above the limit, so STALE and null; a negative age, from a timestamp in
				// the future, is also STALE.
				if (maxAgeInMillisecs > 0l && (age < 0l || age > maxAgeInMillisecs)) {
					setStatus(PlaylistState.STALE);
				}
				else {
					playlist = new Playlist(this.fileTask, this, (byte) 0);
					setStatus(PlaylistState.FRESH);

					// AudioService gets the playlist before onHandleIntent stores it as
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (this.fileTask.state == Playlist.PlaylistFile.FileState.FAILED) {
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistState.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistState.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status was ever stored; a stored string that is no constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistState readStatus(ContextWrapper contextWrapper) {
		PlaylistState status = PlaylistState.UNKNOWN; 
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistState.valueOf(sharedPreferences.getString("STATUS", PlaylistState.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every action and broadcast name starts with this prefix; without its trailing dot it is also
	 * the preference file name, while the extras use their own key prefix.
	 */
	public static String getActionPrefix() {
		return "com.music.ninho.song.Audio271761.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null or empty name all skip straight to the ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistState.SAVING);
			
			this.fileTask = new Playlist.PlaylistFile(playlist);

			try {
				this.fileTask.state = Playlist.PlaylistFile.FileState.WRITING;

				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					this.fileTask.write(output);
					this.fileTask.state = Playlist.PlaylistFile.FileState.DONE;
				}
				catch (IOException e) {
					// Rethrown so the outer catch sends the flow on to ERROR_SAVING.
					this.fileTask.state = Playlist.PlaylistFile.FileState.FAILED;
					throw e;
				}
				finally {
					// Close sits in a nested finally so it runs even if flush throws; an
					// IOException from either also reaches the outer catch.
					if (output != null) {
						try {
							output.flush();
						}
						finally {
							output.close();
						}
					}
				}

				// Reached only when write, flush and close all succeeded.
				setStatus(PlaylistState.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.music.ninho.song.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Nothing to save, no file name, or writing the file failed
		setStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the status is on disk before the next step and readStatus
	 * in other components sees it at once, at the cost of blocking the worker thread.
	 */
	private void setStatus(PlaylistState status) {
		this.status  = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix()+"broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.music.ninho.song.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra("com.music.ninho.song.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.music.ninho.song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio271761_PlaylistManager.readStatus(contextWrapper) == PlaylistState.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, and also as saving in isSaving, even when no save will follow.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistState status = Audio271761_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistState status = Audio271761_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// While saving, a running write is left to finish; otherwise a task still reading or
		// writing is marked CANCELLED.
		if (this.status != PlaylistState.SAVING) {
		
			if (this.fileTask != null) {
				if (this.fileTask.state == Playlist.PlaylistFile.FileState.READING
						|| this.fileTask.state == Playlist.PlaylistFile.FileState.WRITING) {
					this.fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}

		if (this.expandTask != null) {
			// Only an expander that has not finished is cancelled.
			if (this.expandTask.state == Playlist.PlaylistExpander.ExpandState.PENDING
			|| this.expandTask.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
			this.expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources res;
		Playlist playlist;
	
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if ((getActionPrefix()+"action.LOAD").equals(action)) {
			// Persisted first, so isLoading is true for the whole read.
			this.setStatus(PlaylistState.LOADING);
			
			String filename = intent.getStringExtra("com.music.ninho.song.PlaylistManager.extra.FILENAME");
			// One day applies when the extra is absent.
			long maxAgeInMillisecs = intent.getLongExtra("com.music.ninho.song.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			if (filename != null
			&& !"".equals(filename)) {
			
				playlist = loadPlaylist(filename, maxAgeInMillisecs);
			
				// Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING even
				// if a playlist came back.
				if (this.cancelled
				|| (this.fileTask != null && this.fileTask.isCancelled()) 
				|| (this.expandTask != null && this.expandTask.isCancelled())) {

					this.setStatus(PlaylistState.CANCELLED_LOADING);
					
					this.broadcastError(filename, null);
				}

				else if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.music.ninho.song.PlaylistManager.extra.STATUS", this.status.name());
					broadcast.putExtra("com.music.ninho.song.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(broadcast);
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast so receivers can fetch it through
					// getCurrentPlaylist.
					Audio271761_PlaylistManager.currentPlaylist = playlist;

					broadcast.putExtra("com.music.ninho.song.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.music.ninho.song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcaster.sendBroadcast(broadcast);
				}
			}
			else {
				// A null or empty file name is reported as ERROR_LOADING.
				this.setStatus(PlaylistState.ERROR_LOADING);
				this.broadcastError(filename, null);
			}
		}

		else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
			this.setStatus(PlaylistState.EXPANDING);
			// The expansion always starts from the playlist of the last load, expand or
			// setCurrentPlaylist call.
			Playlist sourcePlaylist = Audio271761_PlaylistManager.currentPlaylist;
			if (sourcePlaylist != null) {
				String playlistId = sourcePlaylist.id;
				// Each id defaults to 0 and must name a string-array resource for getStringArray
				// below.
				int filesResId = intent.getIntExtra("com.music.ninho.song.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.music.ninho.song.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.music.ninho.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.music.ninho.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.music.ninho.song.PlaylistManager.extra.FILENAME");
				// A null file name passes the empty check; with the flag set, savePlaylist then
				// rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.music.ninho.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
				if (this.cancelled) {
					this.setStatus(PlaylistState.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					playlist = null;
				}
				else {
					res = this.getResources();
					if (res != null) {
						// The expander keeps the source's id and name and, below, its version,
						// description, category and artwork.
						this.expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

						String[] filesArray = res.getStringArray(filesResId);
						String[] titlesArray = res.getStringArray(titlesResId);
						String[] descriptionsArray = res.getStringArray(descriptionsResId);
						String[] trackTypesArray = res.getStringArray(trackTypesResId);
						
						this.expandTask.version = sourcePlaylist.version;
						this.expandTask.description = sourcePlaylist.description;
						this.expandTask.category = sourcePlaylist.category;
						this.expandTask.artwork = sourcePlaylist.artwork;

						playlist = this.expandTask.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
					else {
						playlist = null;
					}
				}

				// Cancellation is checked after the expander returns, so a cancel during expand
				// wins over its result.
				if (this.expandTask != null && this.expandTask.isCancelled()) {

					this.setStatus(PlaylistState.CANCELLED_EXPANDING);
					
					this.broadcastError(null, playlistId);
				}
				else if (playlist != null) {

					this.setStatus(PlaylistState.EXPANDED);
					
					// AudioService receives the expanded playlist. currentPlaylist is replaced by
					// it only after this call.
					AudioService.onPlaylistExpanded(playlist);

					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					Audio271761_PlaylistManager.currentPlaylist = playlist;

					broadcast.putExtra("com.music.ninho.song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcaster.sendBroadcast(broadcast);

					// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);						
					}
					
				}
				else {
					this.setStatus(PlaylistState.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else {
				// No source playlist, so the error carries neither file name nor id.
				this.setStatus(PlaylistState.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		
		}
	
		else if ((getActionPrefix()+"action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when currentPlaylist
			// or the file name is missing.
			this.setStatus(PlaylistState.SAVING);
			this.savePlaylist(Audio271761_PlaylistManager.currentPlaylist, intent.getStringExtra("com.music.ninho.song.PlaylistManager.extra.FILENAME"));
		}
		
		else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before super queues the intent, so the flag and task states
		// change while the worker may still be mid-task.
		if (intent != null 
		&& (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
			
			if (this.fileTask != null) {
				this.fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}

			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			
			// Asks the service to stop, which leads to onDestroy; the intent is still queued by
			// super below, and onHandleIntent does nothing for CANCEL.
			stopSelf();
		}
			
		
		return super.onStartCommand(intent, flags, startId);
	}
}
