package com.quasavo.excelsms.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.InputStream;

import com.quasavo.excelsms.CommonUtil;

/**
 * Helpers for files picked through a content Uri.
 */
public class FileUtil {
    static final String TAG = "FileUtil";

    /**
     * The provider's display name, else the last segment of the Uri; null when neither exists.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.getString(index) != null)
                    return cursor.getString(index);
            }
        } catch (Exception e) {
            Log.d(TAG, "getFileNameFromUri: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uri.getLastPathSegment();
    }

    /**
     * Copies the Uri's content to destPath; false when it cannot be read or written.
     */
    public static boolean copyFileUriToLocal(Context context, Uri uri, String destPath) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return false;
            CommonUtil.copyStream(in, destPath);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "copyFileUriToLocal: " + e.getMessage());
            return false;
        }
    }
}
