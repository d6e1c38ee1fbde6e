/*
 * Handles one request at a time on the IntentService worker. It opens FROM_URI, checks the
 * response code and content type, and copies the body to TO_PATH, reporting each stage by local
 * broadcast. DOWNLOADING comes first, then PROGRESS at most once per PROGRESS_INTERVAL_MILLIS,
 * then one of DOWNLOADED, CANCELLED or ERROR. onDestroy sets cancelled on the main thread and the
 * copy loop reads it on the worker, so it is volatile. Once set, it stays set for the life of this
 * instance.
 */
package com.music.ninho.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast carries the request's
 * extras, among them FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. A download stopped by the
 * service's end is CANCELLED and leaves no file.
 */
public class FileDownloader extends IntentService
{
    /**
     * Limits PROGRESS broadcasts to about two a second, however fast the bytes arrive.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
            return;
        // TO_PATH must be present, because new File(null) throws a NullPointerException before any
        // broadcast is sent.
        File file = new File(request.getStringExtra("com.music.ninho.song.extra.TO_PATH"));
        // DOWNLOADING is sent before connecting, so listeners see it even when the connection then
        // fails.
        broadcaster.sendBroadcast(broadcastFor(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.music.ninho.song.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.music.ninho.song.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode carries out the request. Any code but 200 ends with an ERROR message
            // such as HTTP 404 Not Found, and no file has been opened by then.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.music.ninho.song.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is compared without its parameters and in lower case: Audio/MPEG; charset=x
            // becomes audio/mpeg, which is rejected if that exact string is in the list. List
            // entries are compared as given, so they must be lower case to match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
            {
                sendError(request, "Unacceptable content type " + contentType);
                return;
            }
            // The value is -1 when the server sends no length, and it is passed on in TOTAL_BYTES
            // as is.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS, since the current time
            // is far past 0.
            long lastProgress = 0;
            InputStream input = connection.getInputStream();
            // TO_PATH is created or truncated only after the response checks have passed.
            OutputStream output = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is checked before each read, so a cancel stops the copy within one
                // 8192-byte buffer, once any blocked read returns.
                while (!cancelled && (count = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgress = now;
                        Intent progress = broadcastFor(request, "PROGRESS");
                        progress.putExtra("com.music.ninho.song.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.music.ninho.song.extra.TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            finally
            {
                // Closed in finally, so the file handle is released before the file may be deleted
                // below.
                output.close();
                input.close();
            }
            // A cancelled download removes its partial file before CANCELLED is sent.
            if (cancelled)
            {
                file.delete();
                broadcaster.sendBroadcast(broadcastFor(request, "CANCELLED"));
            }
            else
                broadcaster.sendBroadcast(broadcastFor(request, "DOWNLOADED"));
        }
        catch (IOException e)
        {
            // Any I/O failure, a failed connect included, removes the partial file; delete just
            // returns false when no file was made.
            file.delete();
            sendError(request, e.toString());
        }
        finally
        {
            // The connection is released on every path, the early returns included.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent broadcastFor(Intent request, String name)
    {
        Intent intent = new Intent("com.music.ninho.song.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including any the caller added for its own use.
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message)
    {
        Intent intent = broadcastFor(request, "ERROR");
        // The message is the HTTP status line, the content-type text or the exception's toString.
        intent.putExtra("com.music.ninho.song.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
}
