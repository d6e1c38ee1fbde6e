/*
 * PlaylistFile reads and writes a Playlist as a fixed sequence of DataInput and DataOutput fields,
 * and the Playlist(PlaylistFile, ...) constructor copies a read file's playlist into a new object.
 * PlaylistExpander starts from an empty playlist, appends tracks from parallel arrays and, on
 * build, copies its own version, description, category and artwork into it. Both helpers keep a
 * volatile state that another thread can set to CANCELLED. A cancelled read or expansion stops
 * between tracks and keeps the tracks added so far.
 */
package com.music.ninho.song;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;

/**
 * A playlist and its tracks. PlaylistFile reads and writes it, PlaylistExpander builds it from
 * resource arrays.
 */
public class Playlist {

	String id;
	String name;
	int version;
	String description;
	String category;
	String artwork;
	final ArrayList<TrackInfo> tracks = new ArrayList<>();

	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Builds the playlist from a file that was read.
	 */
	Playlist(PlaylistFile file, Context context, byte flags) {
		this(file.playlist.id, file.playlist.name);
		this.version = file.playlist.version;
		this.description = file.playlist.description;
		this.category = file.playlist.category;
		this.artwork = file.playlist.artwork;
		// The list is new, but the TrackInfo objects in it are the file's own.
		this.tracks.addAll(file.playlist.tracks);
	}

	/**
	 * The playlist file: a timestamp, the playlist's fields and a count of tracks, then each track's
	 * file, title, description and type. A missing string is stored as an empty one.
	 */
	static final class PlaylistFile {

		/**
		 * read sets READING on start and leaves DONE, FAILED or CANCELLED at the end.
		 */
		enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a cancel from another thread is seen by the read loop.
		 */
		volatile FileState state;
		/** When the file was written. */
		long timestamp;
		private final Playlist playlist;

		PlaylistFile() {
			// A fresh playlist with null id and name, which read fills in.
			this(new Playlist(null, null));
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return this.state == FileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. Bad data leaves FAILED, and a
		 * state set to CANCELLED meanwhile stops the reading.
		 */
		void read(Context context, String filename) throws IOException {
			// Set before the file is opened, so a missing file leaves READING while the
			// FileNotFoundException propagates. A cancel set before read is called is overwritten
			// here.
			this.state = FileState.READING;
			DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				this.timestamp = input.readLong();
				this.playlist.id = input.readUTF();
				this.playlist.name = input.readUTF();
				this.playlist.version = input.readInt();
				this.playlist.description = input.readUTF();
				this.playlist.category = input.readUTF();
				this.playlist.artwork = input.readUTF();
				int count = input.readInt();
				// The count is used as read: zero or less gives no tracks, and a count larger than
				// the data ends in EOFException and FAILED. Tracks read before the failure stay in
				// the list.
				for (int i = 0; i < count && !isCancelled(); i++) {
					// Java evaluates arguments left to right, so the four strings are read in file
					// order: file, title, description, type.
					this.playlist.tracks.add(new TrackInfo(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF()));
				}
				// Only a read still in READING becomes DONE, so a CANCELLED set during the loop is
				// kept.
				if (this.state == FileState.READING) {
					this.state = FileState.DONE;
				}
			}
			catch (EOFException | UTFDataFormatException e) {
				this.state = FileState.FAILED;
			}
			finally {
				input.close();
			}
		}

		/**
		 * The caller owns output and closes it. The write time becomes the timestamp and is also
		 * kept in this object.
		 */
		void write(DataOutputStream output) throws IOException {
			this.timestamp = System.currentTimeMillis();
			output.writeLong(this.timestamp);
			writeString(output, this.playlist.id);
			writeString(output, this.playlist.name);
			output.writeInt(this.playlist.version);
			writeString(output, this.playlist.description);
			writeString(output, this.playlist.category);
			writeString(output, this.playlist.artwork);
			output.writeInt(this.playlist.tracks.size());
			for (TrackInfo track : this.playlist.tracks) {
				writeString(output, track.file);
				writeString(output, track.title);
				writeString(output, track.description);
				writeString(output, track.trackType);
			}
		}

		/**
		 * writeUTF cannot take null, so null is written as an empty string, and reading it back
		 * gives "" rather than null. A string longer than 65535 encoded bytes makes writeUTF throw
		 * UTFDataFormatException.
		 */
		private static void writeString(DataOutputStream output, String value) throws IOException {
			output.writeUTF(value == null ? "" : value);
		}
	}

	/**
	 * Builds a playlist with one track per index of the given arrays.
	 */
	static final class PlaylistExpander {

		enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * Volatile so that cancel from another thread is seen by the expand loop.
		 */
		volatile ExpandState state = ExpandState.PENDING;
		int version;
		String description;
		String category;
		String artwork;
		private final Playlist playlist;

		PlaylistExpander(String id, String name) {
			this.playlist = new Playlist(id, name);
		}

		void cancel() {
			this.state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == ExpandState.CANCELLED;
		}

		/**
		 * All four arrays are indexed up to files.length, so each of the others needs at least as
		 * many entries. Repeated calls append to the tracks already added, and a call made after
		 * DONE leaves the state at DONE.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (this.state == ExpandState.PENDING) {
				this.state = ExpandState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				this.playlist.tracks.add(new TrackInfo(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			// Only RUNNING becomes DONE, so a cancel made during the loop is kept.
			if (this.state == ExpandState.RUNNING) {
				this.state = ExpandState.DONE;
			}
			return this;
		}

		/**
		 * Overwrites the playlist's fields with the expander's each time, so a field left null
		 * here becomes null there, and it returns the same playlist rather than a copy.
		 * seedPlaylist, for example, sets only artwork, so its playlist has version 0 and null
		 * description and category.
		 */
		Playlist build() {
			this.playlist.version = this.version;
			this.playlist.description = this.description;
			this.playlist.category = this.category;
			this.playlist.artwork = this.artwork;
			return this.playlist;
		}
	}
}
