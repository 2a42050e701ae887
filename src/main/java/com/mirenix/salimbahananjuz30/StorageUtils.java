package com.mirenix.salimbahananjuz30;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * @return True if external storage is mounted read-write.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
