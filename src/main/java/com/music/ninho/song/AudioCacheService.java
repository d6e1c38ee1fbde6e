/*
 * Keeps one audio cache map, which maps source URIs to cached files, as the current map for the
 * cache file named by currentFile. It drives separate downloader, saver, loader and updater
 * services through intents and reacts to their local broadcasts with four inner receivers, which
 * update the map and send AudioCache broadcasts to in-process listeners. activeDownloads and
 * pendingDownloads count the running downloads: the service goes foreground when a download starts
 * and, once the count reaches zero, saves the map if it changed and leaves the foreground. Saves
 * and loads are tracked one at a time through savingFile, loadingFile and nextLoadFile. Maps are
 * also kept in a static registry keyed by cache file name, where getMap finds them.
 */
package com.music.ninho.song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a bound service, through onBind, and as a started service, through the command
 * actions in onStartCommand. Its public methods act on whichever map is current at the time of the
 * call.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Created lazily by putMap and null until then. It is static, so its entries outlive any
     * single service instance. Keys are cache file names and are never empty.
     */
    private static Map<String, AudioCacheMap> mapRegistry;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Empty means no cache file has been selected. switchFile is the only method that sets it.
     * FileDownloaderReceiver compares it with the AUDIO_CACHE_FILENAME extra that download()
     * attached, to tell whether a finished download was started for the map that is selected now.
     */
    String currentFile = "";
    /**
     * Names the file whose loader run is in flight. startLoad ignores a repeat request for the
     * same name, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only for this
     * name.
     */
    private String loadingFile;
    /**
     * A load waiting for the current save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String nextLoadFile = "";
    /**
     * Names the file a saver run is active for. startSaver skips a second save of the same name,
     * and saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose completion must still lower activeDownloads. It is reset to null whenever it
     * becomes empty, so every reader checks for null first, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Kept at zero or above by clamping after each decrement.
     */
    private int activeDownloads;
    /**
     * Set to saveStartTime only when a save succeeds. Together with lastUpdateTime it decides
     * hasChanged.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastUpdateTime;

    /**
     * Attached to every map this service creates or adopts, so the result of a map's own file
     * delete becomes a DELETED broadcast, or an ERROR broadcast carrying the localized message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String fromUri, String filePath, boolean deleted)
        {
            if (deleted) broadcastDeleted(fromUri, filePath);
            else
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
        }

    };
    /**
     * Built when the instance is constructed. onCreate attaches the status listener, or replaces
     * the map if it is null or EMPTY.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastUpdateTime, which makes hasChanged true, so the next
     * saveIfChanged writes the map. It then broadcasts STATUS_CHANGE and forwards the change to
     * statusListener if one is set.
     */
    private AudioCacheApi.StatusListener serviceListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String id, CacheItem.Status status)
        {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(id, status);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(id, status);
            }
        }

    };
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Handles the five downloader broadcasts for the current map. A URI is handled when the
     * download was started for the current file, or when the current map contains the URI. Only
     * DOWNLOADED also acts on downloads that belong to another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.music.ninho.song.extra.AUDIO_CACHE_FILENAME");
            // A missing extra makes this false. The download is then treated as belonging to
            // another cache file.
            boolean isCurrentMap = audioCacheFileName != null && audioCacheFileName.equals(currentFile);

            if ("com.music.ninho.song.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
            {
                // start updating cache
                String uriString = intent.getStringExtra("com.music.ninho.song.extra.FROM_URI");
                // Recording the URI as pending here lets the later DOWNLOADED, CANCELLED or ERROR
                // broadcast lower the count even when that broadcast is tagged with another cache
                // file.
                if (uriString != null && uriString.length() > 0 && (isCurrentMap || currentMap.contains(uriString)))
                {
                    String path = intent.getStringExtra("com.music.ninho.song.extra.TO_PATH");
                    currentMap.setStatus(uriString, CacheItem.Status.DOWNLOADING);
                    trackDownload(uriString);
                    broadcastDownloading(uriString, path);
                }
            }
            if ("com.music.ninho.song.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
            {
                String uriString = intent.getStringExtra("com.music.ninho.song.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0)
                {
                    boolean decrementCount = false;
                    if (isCurrentMap || currentMap.contains(uriString))
                    {
                        decrementCount = true;
                        String path = intent.getStringExtra("com.music.ninho.song.extra.TO_PATH");
                        currentMap.setCached(uriString, true);
                        currentMap.setStatus(uriString, CacheItem.Status.DOWNLOADED);
                        // The caller's PendingIntent runs only after the item is marked cached and
                        // DOWNLOADED. If it has been cancelled, that is ignored.
                        if (intent.getBooleanExtra("com.music.ninho.song.extra.AUTOPLAY", false))
                        {
                            PendingIntent uriIntent = intent.getParcelableExtra("com.music.ninho.song.extra.AUTOPLAY_INTENT");
                            if (uriIntent != null)
                            {
                                try
                                {
                                    uriIntent.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // This check must come before the removal below, because after the removal
                        // isPending would always be false. Example: a download tagged with another
                        // file, whose URI the current map contains and which is pending, is
                        // counted down here. If it is not pending, it is left to the updater.
                        if (!isCurrentMap && !isPending(uriString))
                            decrementCount = false;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(uriString, path);
                        if (decrementCount)
                        {
                            // activeDownloads is raised once per download that download()
                            // starts, so each finished, cancelled or failed download must lower it
                            // exactly once. Reaching zero saves the map if it changed and removes
                            // the foreground notification.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is passed to the updater so that
                    // file's map records it. If the URI was already removed from pendingDownloads
                    // above, the updater's later SAVED broadcast only sends DOWNLOADED and does
                    // not lower the count a second time.
                    if (!isCurrentMap)
                    {
                        String path = intent.getStringExtra("com.music.ninho.song.extra.TO_PATH");
                        startUpdater(audioCacheFileName, uriString, path, intent);
                    }
                }
            }
            if ("com.music.ninho.song.FileDownloader.broadcast.PROGRESS".equals(intentAction))
            {
                String uriString = intent.getStringExtra("com.music.ninho.song.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 && (isCurrentMap || currentMap.contains(uriString)))
                {
                    // Both byte counts default to 0 and are cast to int for setProgress.
                    long progress = intent.getLongExtra("com.music.ninho.song.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.music.ninho.song.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.music.ninho.song.extra.TO_PATH");
                    // update notification
                    if (path != null)
                    {
                        // extract filename from filepath
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');
                        if (pos >= 0)
                            path = path.substring(pos + 1);
                    }
                    String fileName = path == null ? "" : path;
                    Notification notification = getNotificationBuilder().setContentText(fileName)
                                                                        .setProgress((int) total, (int) progress, false)
                                                                        .build();
                    // Uses the same id as startForeground in download(), so the foreground
                    // notification itself shows the progress bar.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.music.ninho.song.FileDownloader.broadcast.CANCELLED".equals(intentAction))
            {
                String fromUri = intent.getStringExtra("com.music.ninho.song.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || currentMap.contains(fromUri)))
                {
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The status is set for any URI the map knows, but the count is lowered only
                    // for downloads of the current file or pending ones. This matches the cases in
                    // which download() or DOWNLOADING counted or tracked them.
                    if (isCurrentMap || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.music.ninho.song.FileDownloader.broadcast.ERROR".equals(intentAction))
            {
                String fromUri = intent.getStringExtra("com.music.ninho.song.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || currentMap.contains(fromUri)))
                {
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.music.ninho.song.extra.ERROR_MESSAGE");
                    // An empty or missing message produces an ERROR broadcast whose FILE extra is
                    // empty and which has no message.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastError(errorMessage);
                    else
                        broadcastEmptyError();
                    if (isCurrentMap || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Reacts only to broadcasts for savingFile. Whatever the outcome, it clears savingFile and
     * then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.music.ninho.song.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
            {
                String fileName = intent.getStringExtra("com.music.ninho.song.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingFile))
                {
                    // Uses the time the save started rather than the time it ended, so updates
                    // made during the save still count as unsaved. Example: the save starts at
                    // t=2000, an update comes at t=2500 and SAVED arrives at t=3000. lastSaveTime
                    // becomes 2000, which is below 2500, so hasChanged stays true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFile = "";
                    // process next load command
                    if (nextLoadFile != null && nextLoadFile.length() > 0)
                    {
                        // startLoad itself clears nextLoadFile when the name matches. The
                        // assignment below also covers the case where startLoad skipped the
                        // request because that file is already loading.
                        startLoad(nextLoadFile);
                        nextLoadFile = "";
                    }
                }
            }
            else if ("com.music.ninho.song.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
            {
                String fileName = intent.getStringExtra("com.music.ninho.song.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingFile))
                {
                    // lastSaveTime is left unchanged, so changes made before this save still count
                    // as unsaved.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (nextLoadFile != null && nextLoadFile.length() > 0)
                    {
                        startLoad(nextLoadFile);
                        nextLoadFile = "";
                    }
                }
            }
            else if ("com.music.ninho.song.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
            {
                String fileName = intent.getStringExtra("com.music.ninho.song.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingFile))
                {
                    // The save error carries no message or file name, only an empty FILE extra.
                    broadcastEmptyError();
                    savingFile = "";
                    if (nextLoadFile != null && nextLoadFile.length() > 0)
                    {
                        startLoad(nextLoadFile);
                        nextLoadFile = "";
                    }
                }
            }
        }

    }

    /**
     * Receives the results of updater runs started by startUpdater for downloads tagged with other
     * cache files. A key that is still pending lowers activeDownloads exactly once. Otherwise only
     * the DOWNLOADED broadcast is sent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.music.ninho.song.AudioCacheUpdater.broadcast.SAVED".equals(intentAction))
            {
                String key = intent.getStringExtra("com.music.ninho.song.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.music.ninho.song.extra.PATH");
                    // Runs the autoplay PendingIntent only if the intent passed to the updater
                    // still carries AUTOPLAY and AUTOPLAY_INTENT. startUpdater copies both from
                    // the downloader broadcast.
                    if (intent.getBooleanExtra("com.music.ninho.song.extra.AUTOPLAY", false))
                    {
                        PendingIntent uriIntent = intent.getParcelableExtra("com.music.ninho.song.extra.AUTOPLAY_INTENT");
                        if (uriIntent != null)
                        {
                            try
                            {
                                uriIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // isPending is true only when pendingDownloads is non-null, so the remove
                    // below cannot hit a null set.
                    if (isPending(key))
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.music.ninho.song.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction))
            {
                String key = intent.getStringExtra("com.music.ninho.song.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A cancelled or failed update sends no broadcast of its own and only releases
                    // the download count.
                    if (isPending(key))
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.music.ninho.song.AudioCacheUpdater.broadcast.ERROR".equals(intentAction))
            {
                String key = intent.getStringExtra("com.music.ninho.song.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles loader results. Normal loads apply only to the current file. A merge-and-delete load
     * folds the current map into the loaded file's map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.music.ninho.song.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
            {
                String fileName = intent.getStringExtra("com.music.ninho.song.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.music.ninho.song.extra.MERGE_AND_DELETE", false))
                    {
                        boolean loaded = false;
                        // Merging a file into itself is skipped. In that case loaded stays false
                        // and no LOADED broadcast is sent.
                        if (!fileName.equals(currentFile))
                        {
                            // Uses the map registered under the loaded file's name. If there is
                            // none, nothing changes.
                            AudioCacheMap m = getMap(fileName);
                            if (m != null)
                            {
                                m.deleteListener = mapListener;
                                m.statusListener = serviceListener;
                                if (m != currentMap && currentMap != null)
                                    m.mergeFrom(currentMap);
                                currentMap = m;
                                // The merged map is registered under the old currentFile name, so
                                // the current file keeps its name but now holds the merged
                                // entries. If currentFile is empty, putMap ignores the call.
                                putMap(currentFile, currentMap);
                                // The deletion runs asynchronously, and its result is discarded by
                                // the empty listener.
                                File file = getFileStreamPath(fileName);
                                // delete merged cache file asynchronously
                                final String filePath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.Listener() {

                                        @Override
                                        public final void onDeleted(boolean deleted) {}

                                    }).execute(filePath);
                                }
                                // remember that this file cache isn't available
                                markNotFound(AudioCacheService.this, fileName);
                                // drop the merged entry from the registry
                                if (mapRegistry != null)
                                {
                                    mapRegistry.remove(fileName);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded)
                        {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFile))
                    {
                        // merge is true, so entries in the map that was current before are folded
                        // into the loaded map before it becomes current.
                        switchFile(fileName, true);
                        // process next load command (if any)
                        if (fileName.equals(nextLoadFile))
                            nextLoadFile = "";
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.music.ninho.song.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
            {
                String fileName = intent.getStringExtra("com.music.ninho.song.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.music.ninho.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
            {
                String fileName = intent.getStringExtra("com.music.ninho.song.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only recorded as not found. No
                // error is broadcast and loadingFile is left as it is.
                if (intent.getBooleanExtra("com.music.ninho.song.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null)
                {
                    if (fileName.equals(loadingFile))
                    {
                        broadcastEmptyError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.music.ninho.song.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
            {
                String fileName = intent.getStringExtra("com.music.ninho.song.extra.FILENAME");
                // Errors of merge-and-delete loads are not reported. Other loads report an error
                // only if the file is the one being loaded.
                if (!intent.getBooleanExtra("com.music.ninho.song.extra.MERGE_AND_DELETE", false))
                {
                    if (fileName != null)
                    {
                        if (fileName.equals(loadingFile))
                        {
                            broadcastEmptyError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }

    }

    /**
     * Ignores null or empty names. A null map removes the entry, and any other map replaces the
     * existing one.
     */
    public static void putMap(String audioFile, AudioCacheMap map)
    {
        if (audioFile != null && audioFile.length() > 0)
        {
            if (mapRegistry == null)
            {
                mapRegistry = new ConcurrentHashMap<>();
            }
            if (map == null)
                mapRegistry.remove(audioFile);
            else
                mapRegistry.put(audioFile, map);
        }
    }

    /**
     * fileName must be non-null, because its length is read first. An empty name returns false
     * without reading preferences.
     */
    static boolean isNotFound(Context context, String fileName)
    {
        if (fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_"+fileName, false);
        }
        return false;
    }
    /**
     * Writes the same "notfound_" key that isNotFound reads. apply() stores the flag in memory at
     * once and writes it to disk in the background.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasChanged()
    {
        // Changes count as unsaved only if they happened after the last completed save started.
        // For example, an update at t=1000 followed by a save that starts at t=1500 leaves this
        // false until the next update.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Always saves under currentFile. If currentFile is empty, startSaver ignores the request.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSave(currentFile);
        }
    }

    /**
     * Always saves currentMap, whatever name is given. A different name registers the current map
     * under that name too.
     */
    final void startSave(String fileName)
    {
        startSaver(fileName, currentMap);
    }

    /**
     * Needs a non-empty name, a non-null map and no save of that same name already running. The
     * map is registered before the saver starts because the intent carries only the file name.
     * Starting a save of a different name replaces savingFile, so broadcasts from the earlier run
     * are then ignored.
     */
    private void startSaver(String audioFile, AudioCacheMap map)
    {
        if (audioFile != null && audioFile.length() > 0 && map != null && !audioFile.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putMap(audioFile, map);
            intent.putExtra("com.music.ninho.song.extra.FILENAME", audioFile);
            savingFile = audioFile;
            saveStartTime = System.currentTimeMillis();
            // On Android O and later, a service started this way must call startForeground shortly
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // hands a file downloaded for another cache map over to the updater
    private void startUpdater(String audioCacheFileName, String key, String path, Intent sourceIntent)
    {
        // Returns without doing anything when the cache file name, the key or the path is null or
        // empty.
        if (audioCacheFileName == null || audioCacheFileName.isEmpty()
                || key == null || key.isEmpty()
                || path == null || path.isEmpty())
            return;
        Intent intent = new Intent("com.music.ninho.song.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // Copies every extra of the downloader broadcast, including AUTOPLAY and AUTOPLAY_INTENT,
        // and then sets the three keys the updater is given.
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.music.ninho.song.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
        intent.putExtra("com.music.ninho.song.extra.KEY", key);
        intent.putExtra("com.music.ninho.song.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    final void startLoad(String fileName)
    {
        startLoad(fileName, false);
    }

    // With mergeAndDelete, the loaded map is merged into the current one and its file deleted.
    private void startLoad(String fileName, boolean mergeAndDelete)
    {
        // A repeat request for the file already loading is ignored. Any other name replaces
        // loadingFile, so the later CANCELLED, FILE_NOT_FOUND or ERROR broadcasts for the earlier
        // file no longer match.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.music.ninho.song.extra.FILENAME", fileName);
            intent.putExtra("com.music.ninho.song.extra.MERGE_AND_DELETE", mergeAndDelete);
            loadingFile = fileName;
            // The loader is started as an ordinary service, unlike the saver and updater, which
            // are started as foreground services.
            startService(intent);
            if (fileName.equals(nextLoadFile))
                nextLoadFile = "";
        }
    }

    /**
     * Built once and reused. PROGRESS updates change its content text and progress, so later
     * notifications start from those values. download() resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // The channel id must match the channel created in onCreate on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Every broadcast helper sends through LocalBroadcastManager, so only receivers in this
     * process get the broadcast. Each intent carries CATEGORY_DEFAULT, as the filters registered
     * in onCreate do.
     */
    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ninho.song.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The first argument is the item id passed in by serviceListener. It goes into the FILE extra,
     * and the status goes in as its enum name.
     */
    private void broadcastStatusChange(String fileName, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ninho.song.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.STATUS", status.name());
        intent.putExtra("com.music.ninho.song.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ninho.song.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ninho.song.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * There are three forms of ERROR broadcast: this one carries a file and a message,
     * broadcastError carries only a message, and broadcastEmptyError carries an empty FILE and no
     * message.
     */
    final void broadcastErrorFor(String fileName, String msg)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ninho.song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.music.ninho.song.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String msg)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ninho.song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.ERROR_MESSAGE", msg);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastEmptyError()
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ninho.song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ninho.song.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.ninho.song.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ninho.song.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.ninho.song.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ninho.song.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ninho.song.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.ninho.song.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before the receivers are registered and before any broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and uses no badge, lights or vibration.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // select default cache map entry
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
        {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = serviceListener;

        // The null checks keep each receiver from being registered twice. Resetting savingFile and
        // loadingFile to "" gives the receivers' equals checks a defined value.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.ninho.song.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.ninho.song.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.ninho.song.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.ninho.song.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.ninho.song.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.ninho.song.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.ninho.song.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.ninho.song.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.ninho.song.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.ninho.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.ninho.song.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.ninho.song.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.ninho.song.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.ninho.song.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.ninho.song.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered first, so no broadcast changes state while the service
        // shuts down. Because savingFile has just been reset, the final saveIfChanged is not
        // blocked by a save still in flight. Its completion broadcast will no longer reach this
        // instance, though.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save changed cache as last gesture
        saveIfChanged();
        // Detaching the listeners stops a map that stays in the registry from calling back into
        // the destroyed service.
        if (currentMap != null)
        {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action, because equals is called on it directly.
        String action = intent.getAction();
        if (action.equals("com.music.ninho.song.AudioCache.action.START"))
        {
           // nothing to do
        }
        else if (action.equals("com.music.ninho.song.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.music.ninho.song.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile when one is selected.
            if ((fileName==null || fileName.length() == 0) && currentFile!=null && currentFile.length()> 0)
                fileName = currentFile;
            // With ONLY_IF_CHANGED set, the save runs only if hasChanged is true. Example: an
            // update at t=1000 after a save that started at t=1500 skips the save.
            if (!intent.getBooleanExtra("com.music.ninho.song.extra.ONLY_IF_CHANGED", false) || hasChanged())
                startSave(fileName);
        }
        else if (action.equals("com.music.ninho.song.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.music.ninho.song.extra.FILENAME");
            if ((fileName==null || fileName.length() == 0) && currentFile!=null && currentFile.length()> 0)
                fileName = currentFile;
            startLoad(fileName, intent.getBooleanExtra("com.music.ninho.song.extra.MERGE_AND_DELETE", false));
        }
        else if (action.equals("com.music.ninho.song.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.music.ninho.song.AudioCache.action.DOWNLOAD"))
        {
            // The OVERWRITE extra becomes download's force flag, which decides whether an existing
            // cached file is fetched again.
            download(intent.getStringExtra("com.music.ninho.song.extra.FROM_URI"),
                     intent.getBooleanExtra("com.music.ninho.song.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.music.ninho.song.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.music.ninho.song.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.music.ninho.song.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.music.ninho.song.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;    // allow rebind
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns CacheItem.empty() once onDestroy has set currentMap to null.
     */
    public final CacheItem getItem(String id)
    {
        if (currentMap != null)
        {
            return currentMap.getItem(id);
        }

        return CacheItem.empty();
    }
    public final void setStatus(String id, CacheItem.Status status)
    {
        if (currentMap != null)
        {
            currentMap.setStatus(id, status);
        }
    }
    /**
     * The value is stored through the map's setProgress.
     */
    public final void setProgress2(String id, int progress2)
    {
        if (currentMap != null)
        {
            currentMap.setProgress(id, progress2);
        }
    }

    public final boolean hasFile(String fromUri)
    {
        if (currentMap != null)
            return currentMap.contains(fromUri);
        return false;
    }

    public final boolean isCached(String uri)
    {
        if (currentMap != null)
            return currentMap.isCached(uri);
        return false;
    }

    /**
     * Returns "" when no map is current.
     */
    public final String getFilePath(String uriString)
    {
        if (currentMap != null)
            return currentMap.getFilePath(uriString);
        return "";
    }

    final boolean isPending(String uriString)
    {
        return pendingDownloads != null &&
               uriString != null &&
               pendingDownloads.contains(uriString);
    }
    /**
     * Creates the set lazily, matching the rule that an empty set is kept as null.
     */
    private void trackDownload(String uriString)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uriString);
    }
    public final void setFileFlag(String uriString, boolean keepFile)
    {
        if (currentMap != null)
            currentMap.setCached(uriString, keepFile);
    }
    /**
     * Returns true when the URL is already pending, when a cached file still exists on disk
     * (sending ALREADY_IN_CACHE instead of downloading), or when a download is started. It returns
     * false for a null or empty URL, no current map, or unavailable storage. A cached entry whose
     * file is missing is downloaded again.
     */
    public final boolean download(String url, boolean force, boolean autoplay, PendingIntent pendingIntent)
    {
        if (isPending(url))
            return true;
        // The notification is built before any check, so an early return leaves it unused.
        Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
        if (currentMap != null && url != null && url.length() > 0)
        {
            if (!force && currentMap.isCached(url))
            {
                String filePath = currentMap.getFilePath(url);
                File file = new File(filePath);
                if (file.exists())
                {
                    currentMap.setStatus(url, CacheItem.Status.READY);
                    // notify UI that file is already in cache
                    Intent intent = new Intent();
                    intent.setAction("com.music.ninho.song.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.music.ninho.song.extra.FROM_URI", url);
                    intent.putExtra("com.music.ninho.song.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (StorageUtils.isAvailable())
            {
                // QUEUED is set before the download service starts. The downloader's DOWNLOADING
                // broadcast then moves the status on.
                currentMap.setStatus(url, CacheItem.Status.QUEUED);
                // create output folder
                new File(currentMap.getDirectory()).mkdirs();
                // create and register unique fileName
                String fileName = currentMap.createFileName(url);
                currentMap.setFileName(url, fileName);
                // initiate file download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.music.ninho.song.extra.FROM_URI", url);
                intent.putExtra("com.music.ninho.song.extra.TO_PATH", currentMap.getFilePath(url));
                intent.putExtra("com.music.ninho.song.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.music.ninho.song.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file selected now. If the selection changes
                // before the download finishes, the receiver sends the result to the updater.
                intent.putExtra("com.music.ninho.song.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.music.ninho.song.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    intent.putExtra("com.music.ninho.song.extra.AUTOPLAY_INTENT", pendingIntent);
                intent.putExtra("com.music.ninho.song.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.music.ninho.song.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                // The count is raised and the service goes foreground only for a download that
                // is started, as only its DOWNLOADED, CANCELLED or ERROR broadcast lowers it.
                activeDownloads++;
                // The service stays in the foreground while activeDownloads is above zero. The
                // receivers call stopForeground once the count falls back to zero.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Tracking the URL lets a later download() call for the same URL return at once,
                // and lets completions tagged with another file still lower the count.
                trackDownload(url);
                return true;
            }
        }

        return false;
    }
    /**
     * Returns true whenever the map is current, the URI is non-empty, storage is available and the
     * item is cached, even if the path is empty and nothing is done. If the file is already gone,
     * the item is marked uncached and READY at once. An existing file is deleted asynchronously.
     */
    public final boolean deleteCachedFile(final String uriString)
    {
        if (currentMap != null && uriString != null && uriString.length() > 0 && StorageUtils.isAvailable() && currentMap.isCached(uriString))
        {
            final String filePath = currentMap.getFilePath(uriString);
            if (filePath != null && filePath.length() > 0)
            {
                File file = new File(filePath);
                if (file.exists())
                {
                    // The map is kept, as the service may be destroyed before the delete ends.
                    final AudioCacheMap map = currentMap;
                    new FileDeleteTask(new FileDeleteTask.Listener()
                    {

                        @Override
                        public final void onDeleted(boolean deleted)
                        {
                            if (deleted)
                            {
                                // Updates the map that was captured above, even if currentMap has
                                // changed or been cleared since the delete started.
                                map.setCached(uriString, false);
                                map.setStatus(uriString, CacheItem.Status.READY);
                                broadcastDeleted(uriString, filePath);
                            }
                            else
                            {
                                broadcastErrorFor(uriString, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }

                    }).execute(filePath);
                    return true;
                }
                else
                {
                    currentMap.setCached(uriString, false);
                    currentMap.setStatus(uriString, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * A plain download: no force, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String path)
    {
        return download(path, false, false, null);
    }

    /**
     * If no map is registered under the name, a new empty map is registered and loaded, and merge
     * has no effect in that case. If a map is registered, it is adopted, with the old current map
     * merged into it when merge is set. currentFile is updated last in both cases, so when LOADED
     * arrives it matches currentFile.
     */
    final void switchFile(String newAudioCacheFileName, boolean merge)
    {
        AudioCacheMap selectedMap = getMap(newAudioCacheFileName);
        if (selectedMap == null)
        {
            // create new map for new file
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = serviceListener;
            putMap(newAudioCacheFileName, currentMap);
            // start loading if this is the first time it's encountered
            startLoad(newAudioCacheFileName);
        }
        else
        {
            // select loaded map for given file
            selectedMap.deleteListener = mapListener;
            selectedMap.statusListener = serviceListener;
            if (merge && currentMap != null && selectedMap != currentMap)
                selectedMap.mergeFrom(currentMap);
            currentMap = selectedMap;
        }
        currentFile = newAudioCacheFileName;
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String audioCacheFileName)
    {
        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && mapRegistry != null)
            return mapRegistry.get(audioCacheFileName);
        return null;
    }
}
