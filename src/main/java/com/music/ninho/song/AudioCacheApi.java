/*
 * Operations on the audio cache, keyed by uri string: an entry's status and progress, whether its
 * file exists or is kept, its path, and starting or deleting downloads. StatusListener is told of
 * status changes.
 */
package com.music.ninho.song;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may call.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String id, CacheItem.Status status);
    }

    CacheItem getItem(String id);

    void setStatus(String id, CacheItem.Status status);

    void setProgress2(String id, int progress2);

    boolean hasFile(String fromUri);

    boolean isCached(String uri);

    String getFilePath(String uriString);

    void setFileFlag(String uriString, boolean keepFile);

    boolean download(String url, boolean force, boolean autoplay, PendingIntent pendingIntent);

    boolean deleteCachedFile(String uriString);

    boolean requestDownload(String path);
}
