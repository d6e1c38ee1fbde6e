/*
 * Reports external storage as usable only when its state equals MEDIA_MOUNTED, so a read-only
 * mount counts as unavailable.
 */
package com.music.ninho.song;

import android.os.Environment;

final class StorageUtils
{
    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
