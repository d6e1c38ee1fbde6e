/*
 * Any request whose action is not SET_DOWNLOADED is ignored. When AudioCacheService has a map
 * registered for AUDIO_CACHE_FILENAME, that map is changed, so its users see the change at once.
 * Otherwise a map is read from the file or created, and it is dropped after the write. SAVED
 * carries PATH and passes on AUTOPLAY and AUTOPLAY_INTENT, while ERROR, sent when reading or
 * writing throws, carries only KEY.
 */
package com.music.ninho.song;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, and that map's file is written. Started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null || !"com.music.ninho.song.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
            return;
        String fileName = request.getStringExtra("com.music.ninho.song.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.music.ninho.song.extra.KEY");
        String path = request.getStringExtra("com.music.ninho.song.extra.PATH");
        Intent intent;
        try
        {
            // The registered map, else the one in its file, else a new one.
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null)
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            // Only PATH's last name is stored, and getFilePath later rebuilds the full path inside
            // the cache folder, so a PATH outside that folder is not what getFilePath will return.
            // A different earlier name makes setFileName delete that earlier file.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // The status is set last, so a status listener already finds the new file name and
            // cached flag in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, fileName);
            intent = new Intent("com.music.ninho.song.AudioCacheUpdater.broadcast.SAVED");
            intent.putExtra("com.music.ninho.song.extra.PATH", path);
            // AUTOPLAY is false when the request lacked it, and a missing AUTOPLAY_INTENT is
            // passed on as null.
            intent.putExtra("com.music.ninho.song.extra.AUTOPLAY",
                    request.getBooleanExtra("com.music.ninho.song.extra.AUTOPLAY", false));
            intent.putExtra("com.music.ninho.song.extra.AUTOPLAY_INTENT",
                    (PendingIntent) request.getParcelableExtra("com.music.ninho.song.extra.AUTOPLAY_INTENT"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            intent = new Intent("com.music.ninho.song.AudioCacheUpdater.broadcast.ERROR");
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
