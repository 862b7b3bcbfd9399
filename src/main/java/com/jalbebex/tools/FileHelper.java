package com.jalbebex.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.cordova.CordovaInterface;

import java.io.File;

public class FileHelper {
    /** The app's temporary folder (external cache, else internal cache), made if missing. */
    public static String getTempDirectoryPath(Context context) {
        File cache = context.getExternalCacheDir();
        if (cache == null) {
            cache = context.getCacheDir();
        }
        cache.mkdirs();
        return cache.getAbsolutePath();
    }

    public static String getRealPath(Uri uri, CordovaInterface cordova) {
        return getRealPath(uri, cordova.getContext());
    }

    /** The file path behind a content:// URI (from its provider's data column) or a file URI. */
    public static String getRealPath(Uri uri, Context context) {
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
