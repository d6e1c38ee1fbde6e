/*
 * The path is the first execute argument, and any others are ignored. The listener runs on the
 * main thread and gets false when the file was not deleted, including when it did not exist.
 */
package com.music.ninho.song;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface Listener
    {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    FileDeleteTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Needs at least one path, since only paths[0] is read.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        listener.onDeleted(deleted);
    }
}
