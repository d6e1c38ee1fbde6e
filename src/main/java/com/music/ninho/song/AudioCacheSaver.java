/*
 * Each save request runs on the IntentService worker thread and is answered with a local SAVED or
 * ERROR broadcast that carries FILENAME. ERROR covers both a name with no registered map and a
 * write that throws. The service enters the foreground in onCreate, before any request is handled,
 * with the notification that AudioCacheUpdater also uses.
 */
package com.music.ninho.song;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app file of that name.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's foreground workers show, on the channel that
     * AudioCacheService creates.
     */
    static Notification notification(Context context)
    {
        // Ongoing, so the user cannot swipe it away while the work runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Both cache workers use this notification id, so they share one notification.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
            return;
        String fileName = request.getStringExtra("com.music.ninho.song.extra.FILENAME");
        // ERROR is the default, and only a completed write changes it to SAVED.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map != null)
        {
            try
            {
                map.write(this, fileName);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent("com.music.ninho.song.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
