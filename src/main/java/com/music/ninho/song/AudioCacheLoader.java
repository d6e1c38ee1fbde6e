/*
 * Each request runs on the IntentService worker thread, one at a time. A FILENAME that
 * AudioCacheService marks as not found, or that has no app file, yields FILE_NOT_FOUND without any
 * read. Otherwise the map that is read is handed to AudioCacheService and LOADED is sent, or ERROR
 * if reading throws.
 */
package com.music.ninho.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache map of the app file FILENAME and registers it with AudioCacheService. Every
 * broadcast carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
            return;
        String fileName = request.getStringExtra("com.music.ninho.song.extra.FILENAME");
        String result;
        // The isNotFound check comes first, so a name AudioCacheService has marked is not opened
        // even when its file exists.
        if (AudioCacheService.isNotFound(this, fileName) || !getFileStreamPath(fileName).exists())
            result = "FILE_NOT_FOUND";
        else
        {
            try
            {
                AudioCacheService.putMap(fileName, AudioCacheMap.read(this, fileName));
                result = "LOADED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.music.ninho.song.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is echoed back unchanged, or as false when the request lacked it, so
        // the receiver can decide what to do with the loaded map.
        intent.putExtra("com.music.ninho.song.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.music.ninho.song.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
