/*
 * Entries are created only on a write through item(); getItem and isCached only read, so looking
 * up an unknown uri adds nothing. setStatus reports real changes to statusListener, and
 * setFileName removes the file a uri used to point to. read and write keep a uri, file name and
 * cached flag for each entry. Status and progress are not saved, so every entry of a map that was
 * read starts at READY and 0.
 */
package com.music.ninho.song;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: for each uri, the file that holds it and the state of its
 * download. The files lie in one folder on external storage. The saver, loader and updater write
 * and read the map on their worker threads, so the entries sit in a concurrent map.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onFileDeleted(String fromUri, String filePath, boolean deleted);
    }

    /**
     * One shared instance with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Null means status changes go unreported.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown uri gets a fresh empty item that is not stored, so changes to it never reach
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Get-or-create: every setter goes through it, so the first write for a uri stores a new item.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    void setStatus(String uri, CacheItem.Status status)
    {
        CacheItem item = item(uri);
        // An unchanged status fires no callback, so setting DOWNLOADED twice notifies once.
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    }

    void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    void setCached(String uri, boolean cached)
    {
        item(uri).cached = cached;
    }

    boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    String getDirectory()
    {
        // A subfolder of the public Music folder, the same for every map.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "com.music.ninho.song").getPath();
    }

    /**
     * The uri's last segment, numbered when a file in the folder or an entry of this map already
     * has that name.
     */
    String createFileName(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        // A uri with no path segment falls back to the name audio.
        if (name == null || name.length() == 0)
            name = "audio";
        String fileName = name;
        // The number always prefixes the original name. If song.mp3 is taken, the loop tries
        // 1_song.mp3, then 2_song.mp3, and so on until a name is free on disk and in this map.
        for (int i = 1; new File(getDirectory(), fileName).exists() || isUsed(fileName); i++)
            fileName = i + "_" + name;
        return fileName;
    }

    /**
     * A linear scan over every entry's file name.
     */
    private boolean isUsed(String fileName)
    {
        for (CacheItem item : items.values())
        {
            if (fileName.equals(item.fileName))
                return true;
        }
        return false;
    }

    /**
     * The uri's older file, when there is one on disk, is deleted and reported to deleteListener.
     */
    void setFileName(String uri, String fileName)
    {
        // The old path is taken before the name changes. An empty old path (no entry or no file
        // name) or an unchanged path deletes nothing.
        String oldPath = getFilePath(uri);
        item(uri).fileName = fileName;
        File oldFile = new File(oldPath);
        if (oldPath.length() > 0 && !oldPath.equals(getFilePath(uri)) && oldFile.exists())
        {
            // The listener is called whether or not the delete succeeded, and deleted tells which.
            boolean deleted = oldFile.delete();
            if (deleteListener != null)
                deleteListener.onFileDeleted(uri, oldPath, deleted);
        }
    }

    String getFilePath(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown uri, or one with no file name yet, gives an empty path, never null.
        if (item == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    void mergeFrom(AudioCacheMap other)
    {
        // For a uri both maps hold, this map's entry wins. Added entries are the other map's item
        // objects, not copies.
        for (CacheItem item : other.items.values())
            items.putIfAbsent(item.uri, item);
    }

    /**
     * Reads the app file written by write: a count, then each entry's uri, file name and cached
     * flag. Bad data throws an IOException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            // A count of zero or less gives an empty map, and a file shorter than its count ends
            // in an EOFException.
            for (int count = input.readInt(); count > 0; count--)
            {
                // Going through item() means a uri repeated in the file keeps one entry, with the
                // later values overwriting the earlier ones.
                CacheItem item = map.item(input.readUTF());
                item.fileName = input.readUTF();
                item.cached = input.readBoolean();
            }
        }
        finally
        {
            input.close();
        }
        return map;
    }

    void write(Context context, String fileName) throws IOException
    {
        // The values are copied first so that the count written matches the entries written, even
        // if the map changes meanwhile.
        ArrayList<CacheItem> entries = new ArrayList<>(items.values());
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try
        {
            output.writeInt(entries.size());
            for (CacheItem item : entries)
            {
                output.writeUTF(item.uri);
                output.writeUTF(item.fileName);
                output.writeBoolean(item.cached);
            }
        }
        finally
        {
            output.close();
        }
    }
}
