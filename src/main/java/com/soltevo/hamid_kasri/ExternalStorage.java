/*
 * Both checks read Environment's state on every call, so the answer can change between calls. A
 * read-only mount counts as readable but not writable.
 */
package com.soltevo.hamid_kasri;

import android.os.Environment;

/**
 * Whether shared external storage can be read or written now.
 */
public final class ExternalStorage {

    private ExternalStorage() {
    }

    public static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
