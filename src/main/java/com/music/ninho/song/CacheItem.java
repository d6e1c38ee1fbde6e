/*
 * A mutable record for one uri of the cache. A new item has an empty file name (not null), is not
 * cached, is READY and has progress 0.
 */
package com.music.ninho.song;

/**
 * One uri of the audio cache: the file it is stored in, whether that file is kept, and the state
 * of its download.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    final String uri;
    String fileName = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    CacheItem(String uri)
    {
        this.uri = uri;
    }

    /**
     * An item with an empty uri, which AudioCacheMap returns for unknown uris without storing it.
     */
    static CacheItem empty()
    {
        return new CacheItem("");
    }
}
