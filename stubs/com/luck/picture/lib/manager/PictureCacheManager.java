package com.luck.picture.lib.manager;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the PictureSelector fork (not served): removes what the picker left behind. */
public final class PictureCacheManager {
    /** Empties the folder at path (the folder itself stays). */
    public static void deleteCacheDirFile(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteCacheDirFile(file.getPath());
            }
            file.delete();
        }
    }

    /**
     * Empties the picker's own folder (where its camera writes when given no output folder) and
     * has the media scanner drop the removed files.
     */
    public static void deleteAllCacheDirRefreshFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        List<String> removed = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && file.delete()) {
                removed.add(file.getPath());
            }
        }
        MediaScannerConnection.scanFile(context, removed.toArray(new String[0]), null, null);
    }
}
