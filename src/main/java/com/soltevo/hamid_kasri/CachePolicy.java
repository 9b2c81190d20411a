/*
 * Cache access is allowed only while external storage is mounted read-write, as
 * ExternalStorage.isWritable reports.
 */
package com.soltevo.hamid_kasri;

/**
 * Decides whether the audio cache may touch its directory (download into it or delete from it).
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    public static boolean isAllowed() {
        return ExternalStorage.isWritable();
    }
}
