/*
 * Installs an update APK once the download the app recorded has finished. The download-complete
 * broadcast's ID is matched against the ID stored in AppSharedPrefs. queryDownloadedApk then
 * resolves that download to a local file, and an ACTION_VIEW intent opens the package installer on
 * it, as a file URI below API 24 and as a FileProvider content URI from 24 on.
 */
package com.quasavo.excelsms;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1; if the stored ID is also -1 they match, but
        // queryDownloadedApk then returns null, so nothing is launched.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (AppSharedPrefs.getDownloadId(context) == id) {
            File apkFile = queryDownloadedApk(context);
            if (apkFile != null) {
                if (Build.VERSION.SDK_INT < 24) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                }
                else {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    // getUriForFile throws if no FileProvider is registered under the package name
                    // plus ".provider" or the file lies outside that provider's configured paths.
                    Uri uri = FileProvider.getUriForFile(context.getApplicationContext(), context.getApplicationContext().getPackageName() + ".provider", apkFile);

                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Without this temporary read grant the installer could not open the content
                    // URI.
                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent2.setDataAndType(uri, context.getContentResolver().getType(uri));

                    context.startActivity(intent2);
                }
            }
        }
    }

    /**
     * Returns null when no ID is stored (-1), when the download has not finished successfully, or
     * when its local URI column is empty; otherwise returns the file at that URI's path.
     */
    public static File queryDownloadedApk(final Context c) {
        File targetApkName = null;
        DownloadManager downloadManager = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);

        long downloadId = AppSharedPrefs.getDownloadId(c);
        if (downloadId != -1L) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cursor = downloadManager.query(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(uriString)) {
                        targetApkName = new File(Uri.parse(uriString).getPath());
                    }
                }
                cursor.close();
            }
        }
        return targetApkName == null? null: targetApkName;
    }
}
