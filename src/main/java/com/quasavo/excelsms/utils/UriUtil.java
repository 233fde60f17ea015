package com.quasavo.excelsms.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Turns a file:// or content:// Uri into a path of a readable file.
 */
public class UriUtil {
    static final String TAG = "UriUtil";

    /**
     * file:// gives its path. content:// gives the provider's _data path when it names a readable
     * file; otherwise the content is copied into cache/excelsms.tmp and the copy's path is
     * returned. null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = (index >= 0) ? cursor.getString(index) : null;
                if (path != null && new File(path).canRead())
                    return path;
            }
        } catch (Exception e) {
            Log.d(TAG, "getPath: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        String name = FileUtil.getFileNameFromUri(context, uri);
        name = (name == null) ? "import" : new File(name).getName();
        if (name.indexOf('.') < 0) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (ext != null)
                name = name + "." + ext;
        }
        File folder = new File(context.getCacheDir(), "excelsms.tmp");
        folder.mkdirs();
        File file = new File(folder, name);
        return FileUtil.copyFileUriToLocal(context, uri, file.getAbsolutePath()) ? file.getAbsolutePath() : null;
    }
}
