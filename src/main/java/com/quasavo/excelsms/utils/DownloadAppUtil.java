/*
 * Asks a version endpoint over Volley whether a newer build exists and downloads the APK through
 * the system DownloadManager while a progress dialog tracks it. doCheckAppVersion compares the
 * server's latest version code with the caller's and, for a newer one, shows a confirmation dialog
 * (upgradeApp) whose Download button calls downloadAPK. doGetLatestApp skips the comparison and
 * starts downloadAPK at once. downloadAPK enqueues the file, stores its id, and registers a
 * DownloadChangeObserver that moves the dialog's bar and unregisters itself at 100 percent. Each
 * outcome is reported back through OnSuccessListener or OnFailedListener with the caller's request
 * id.
 */
package com.quasavo.excelsms.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quasavo.excelsms.AbstractDownloadApkHelper;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAppUtil extends AbstractDownloadApkHelper {
    private final static String TAG = "DownloadAppUtil";
    /**
     * Created anew by each downloadAPK call, then updated and dismissed from the observer's
     * onChange.
     */
    private ProgressDialog mDialog;
    /**
     * Used for resources, system services, shared prefs and dialog themes, so it must be an
     * activity whenever a dialog is shown.
     */
    private Context mContext;
    /**
     * Id returned by DownloadManager.enqueue; the observer filters its query on it, so it holds
     * the latest download only.
     */
    private long lastDownloadId = 0L;
    /**
     * Registered with notifyForDescendants true, so a change to any download row under this URI
     * triggers onChange.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://downloads/my_downloads");
    /**
     * At most one observer is registered at a time; null means none is registered.
     */
    private DownloadChangeObserver downloadObserver = null;

    public DownloadAppUtil(Context context) {
        mContext = context;
    }

    // Called as downloadApk(activity, appName, url, fileName); the dialog needs the activity.
    @Override
    public void downloadApk(Activity activity, String appName, String url, String fileName) {
        // Replacing the stored context also affects every later call on this instance, including
        // the observer and version checks.
        mContext = activity;
        downloadAPK(appName, url, fileName);
    }

    @Override
    public boolean allowDownloadApk() {
        return true;
    }

    @Override
    public void downloadApkRelease() {
        // Clearing the field makes repeated calls harmless; it runs before each new registration,
        // on Cancel, and when progress reaches 100.
        if (downloadObserver != null)
            mContext.getContentResolver().unregisterContentObserver(downloadObserver);
        downloadObserver = null;
    }

    /**
     * The result reports only whether the path named a regular file; the boolean from File.delete
     * is not checked.
     */
    public static boolean deleteFileWithPath(String filePath) {
        SecurityManager checker = new SecurityManager();
        File f = new File(filePath);
        checker.checkDelete(filePath);
        if (f.isFile()) {
            f.delete();
            return true;
        }
        return false;
    }

    public void downloadAPK(final String appName, String downloadPath, String downloadName) {
        // Non-cancelable so the only way out before completion is the Cancel button, which also
        // stops the download.
        mDialog = new ProgressDialog(new ContextThemeWrapper(mContext, R.style.DialogTheme));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTitle(appName);
        mDialog.setMessage(mContext.getString(R.string.wait_for_downloading_app));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the download by the id kept in shared prefs rather than lastDownloadId,
                // skipping removal when that id is -1.
                DownloadManager dm = (DownloadManager) mContext.getSystemService(mContext.DOWNLOAD_SERVICE);
                long downId = AppSharedPrefs.getDownloadId(mContext);
                if (downId != -1) {
                    dm.remove(downId);
                }
                downloadApkRelease();
            }
        });
        mDialog.show();

        // Clears any file already stored under the same name in the app's external downloads
        // folder before the new download is enqueued.
        File targetFile = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File downloadedApkFile = new File(targetFile, downloadName);
        if (downloadedApkFile.exists()) {
            deleteFileWithPath(downloadedApkFile.getAbsolutePath());
        }

        DownloadManager dm = (DownloadManager) mContext.getSystemService(mContext.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadPath));
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, downloadName);

        request.setTitle(appName);
        request.setDescription("");

        // The package MIME type lets the finished file be recognised as an installable APK; either
        // mobile data or Wi-Fi may carry the download.
        request.setMimeType("application/vnd.android.package-archive");
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);

        // The id goes to the field for the observer's query and to shared prefs for the Cancel
        // button.
        lastDownloadId = dm.enqueue(request);
        AppSharedPrefs.setDownloadId(mContext, lastDownloadId);

        // Dropping the earlier observer first keeps a single registration even when downloadAPK
        // runs twice.
        downloadApkRelease();
        downloadObserver = new DownloadChangeObserver(null);
        mContext.getContentResolver().registerContentObserver(CONTENT_URI, true, downloadObserver);
    }

    /**
     * Turns download-provider change notifications into dialog progress for the download named by
     * lastDownloadId.
     */
    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            DownloadManager dm =(DownloadManager)mContext.getSystemService(mContext.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            // The query returns at most the one row for lastDownloadId, or none once the download
            // has been removed.
            query.setFilterById(lastDownloadId);
            Cursor c = dm.query(query);
            if (c != null && c.moveToFirst()) {
                int columnIndex =  c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int columnReason =  c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                int total = c.getInt(columnIndex);
                int downloadLoad = c.getInt(columnReason);

                // Progress is a rounded percentage: 2,500,000 of 10,000,000 bytes gives 0.25 × 100
                // = 25; 9,960,000 gives 99.6, which rounds to 100 and dismisses the dialog.
                int progress = Math.round(( (float)downloadLoad / (float)total ) * 100);

                mDialog.setProgress(progress);
                if (progress == 100) {
                    mDialog.dismiss();
                    downloadApkRelease();
                }
            }
            // The cursor is closed whether or not it had a row.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Interface definition for callback to be invoked when request is success.
     */
    public interface OnSuccessListener {
        /**
         * Receives the same requestId the caller passed, so one listener can tell several requests
         * apart.
         */
        void onSuccess(int requestId);
    }

    /**
     * Interface definition for callback to be invoked when request is failed.
     */
    public interface OnFailedListener {
        /**
         * Called when the error response carries no readable JSON "message", so only the Volley
         * error text is available.
         */
        void onConnectionFailed(int requestId, String errorMessage);
        /**
         * Called with the server's "message" text, or with a JSONException message when a success
         * response lacks an expected field.
         */
        void onFailed(int requestId, String errorMessage);
    }

    /**
     * Shows the update prompt; nothing is downloaded unless the user presses Download.
     */
    private void upgradeApp(String download_path,
                            final String appName,
                            final String fileName,
                            String latestVersion,
                            String whatsNew) {

        final String downloadPath = download_path;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                downloadAPK(appName, downloadPath, fileName);
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            // Left empty because the dialog closes on any button, so Cancel needs no extra work.
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // The format resource takes two arguments in this order: the version name, then the
        // release notes.
        String message = String.format(mContext.getString(R.string.whats_new_in_version), latestVersion, whatsNew);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.DialogTheme));
        builder.setTitle(mContext.getString(R.string.update_available));
        builder.setMessage(message);
        builder.setPositiveButton(mContext.getString(R.string.download), okListener);
        builder.setNegativeButton(mContext.getString(R.string.cancel), noListener);
        builder.setCancelable(false);
        builder.show();
    }

    public void doCheckAppVersion(final int requestId,
                                  final String appName,
                                  final String appId,
                                  final String appMarket,
                                  final String appVersion,
                                  final int versionCode,
                                  final OnSuccessListener successListener,
                                  final OnFailedListener failedListener) {
        // Values are inserted with String.format as given; the version code fills %d.
        String url = String.format(MyApp.appHost + "/quasavo/1/app/version?app_id=%s&app_market=%s&app_version=%s&app_version_code=%d",
                appId, appMarket, appVersion, versionCode);
        Log.d(TAG, url);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        Date today = new Date();
                        // The check time is saved only after a response arrives, not when the
                        // request is sent.
                        AppSharedPrefs.setLastGetAppVersionTime(mContext, today.getTime());

                        try {
                            int latestVersionCode = response.getInt("latest_version_code");
                            // An update is offered only when the server code is strictly greater:
                            // latest 12 against installed 11 shows the dialog, 11 against 11 does
                            // nothing.
                            if (latestVersionCode > versionCode) {
                                String whatsNew = response.getString("whatsnew");
                                String latestVersion = response.getString("latest_version");
                                String downloadPath = response.getString("download_url");

                                // An empty download_url suppresses the dialog, yet the request
                                // still counts as successful.
                                if (!TextUtils.isEmpty(downloadPath)) {
                                    String fileName = appId+".apk";
                                    upgradeApp(downloadPath,
                                            appName,
                                            fileName,
                                            latestVersion,
                                            whatsNew);
                                }
                            }

                            // Reached after the dialog is shown, or when no update is offered, so
                            // success means the response parsed, not that anything was installed.
                            successListener.onSuccess(requestId);

                        } catch (JSONException e) {
                            // Any missing field among latest_version_code, whatsnew,
                            // latest_version or download_url ends here, before onSuccess.
                            failedListener.onFailed(requestId, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                // Only an HTTP response with a body can carry a server message; a timeout or no
                // connection falls through to onConnectionFailed.
                if (error.networkResponse != null) {
                    if (error.networkResponse.data != null) {
                        try {
                            String body = new String(error.networkResponse.data);
                            JSONObject jsonObj = new JSONObject(body);

                            String errorMessage = jsonObj.getString("message");
                            failedListener.onFailed(requestId, errorMessage);

                            Date today = new Date();
                            // A server-reported error also refreshes the last-check time, unlike a
                            // connection failure.
                            AppSharedPrefs.setLastGetAppVersionTime(mContext, today.getTime());

                            // Returning here keeps a parsed server error from also triggering
                            // onConnectionFailed.
                            return;
                        } catch (JSONException e) {
                        }
                    }
                }
                failedListener.onConnectionFailed(requestId, error.getMessage());
            }
        });

        // Adding request to request queue
        MyApp.getInstance().addToRequestQueue(jsonObjReq, "check_app_version");
    }

    public void doGetLatestApp(final int requestId,
                               final String appId,
                               final String appMarket,
                               final OnSuccessListener successListener,
                               final OnFailedListener failedListener) {
        // Fixed low version values are sent, and the response's latest_version_code is never read;
        // only download_url and app_name are used.
        String appVersion = "1.0";
        int versionCode = 1;
        String url = String.format(MyApp.appHost + "/quasavo/1/app/version?app_id=%s&app_market=%s&app_version=%s&app_version_code=%d",
                appId, appMarket, appVersion, versionCode);
        Log.d(TAG, url);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {
                            String downloadPath = response.getString("download_url");

                            // A missing app_name throws before the download starts, so onFailed is
                            // called instead of onSuccess.
                            String appName = response.getString("app_name");
                            if (!TextUtils.isEmpty(downloadPath)) {
                                String fileName = appId+".apk";
                                 // The download starts without any confirmation dialog, using
                                 // mContext, which must already be an activity.
                                 downloadAPK(appName,
                                        downloadPath,
                                        fileName);
                            }

                            successListener.onSuccess(requestId);

                        } catch (JSONException e) {
                            failedListener.onFailed(requestId, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                if (error.networkResponse != null) {
                    if (error.networkResponse.data != null) {
                        try {
                            String body = new String(error.networkResponse.data);
                            JSONObject jsonObj = new JSONObject(body);

                            String errorMessage = jsonObj.getString("message");
                            failedListener.onFailed(requestId, errorMessage);

                            // Unlike doCheckAppVersion, no check time is recorded for this
                            // request.
                            return;
                        } catch (JSONException e) {
                        }
                    }
                }
                // Also reached when the error body exists but is not JSON or lacks "message".
                failedListener.onConnectionFailed(requestId, error.getMessage());
            }
        });

        // Adding request to request queue
        MyApp.getInstance().addToRequestQueue(jsonObjReq, "get_latest_app");
    }
}
