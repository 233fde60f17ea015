// Stands in for the maker's cloud-storage wrapper over Dropbox (1) and Google Drive (2), sign-in
// services that are not rebuilt: each cloud is a local folder (files/cloud/dropbox, files/cloud/gdrive)
// and signing in only marks it linked.
package com.quasavo.excelcontacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public abstract class CloudStorageHelper {
    private static final String TAG = "CloudStorageHelper";

    protected Context mContext;
    protected File mRoot;
    private boolean mAuthenticating = false;
    private int mLastErrorCode = 0;
    private String mLastError = null;

    public abstract int cloudType();

    public abstract String cloudName();

    // 1 = Dropbox, 2 = Google Drive, any other type null.
    public static CloudStorageHelper getCloudStorageHelper(int type, Context context) {
        if (type == 1)
            return new CloudStorageHelper(context, "dropbox") {
                public int cloudType() { return 1; }
                public String cloudName() { return "Dropbox"; }
            };
        if (type == 2)
            return new CloudStorageHelper(context, "gdrive") {
                public int cloudType() { return 2; }
                public String cloudName() { return "Google Drive"; }
            };
        return null;
    }

    CloudStorageHelper(Context context, String folder) {
        mContext = context;
        mRoot = new File(context.getFilesDir(), "cloud/" + folder);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("cloud_storage", Context.MODE_PRIVATE);
    }

    private int setError(int code, String message) {
        mLastErrorCode = code;
        mLastError = message;
        if (code != 0)
            Log.d(TAG, cloudName() + ": " + message);
        return code;
    }

    // Makes the cloud's folder; 0 = ok.
    public int initSession() {
        if (!mRoot.isDirectory() && !mRoot.mkdirs())
            return setError(-1, "Can't open " + cloudName() + " folder");
        return setError(0, null);
    }

    public boolean isLinked() {
        return prefs().getBoolean("linked_" + cloudType(), false);
    }

    // Signing in: marks the cloud linked; the end* calls then report it once.
    public void startAuthentication() {
        prefs().edit().putBoolean("linked_" + cloudType(), true).commit();
        mAuthenticating = true;
    }

    // True once after startAuthentication, when the cloud is linked.
    public boolean endAuthenticationOnResume() {
        boolean done = mAuthenticating && isLinked();
        mAuthenticating = false;
        return done;
    }

    public boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, Intent data) {
        return endAuthenticationOnResume();
    }

    // Uses the stored session (non-interactive): marks the cloud linked; 0 = ok.
    public int link() {
        prefs().edit().putBoolean("linked_" + cloudType(), true).commit();
        return setError(0, null);
    }

    // Signs out: the cloud is no longer linked.
    public void unlink() {
        prefs().edit().putBoolean("linked_" + cloudType(), false).commit();
    }

    // The folder standing for the account; null with an error code when not linked.
    public String getAccountName(boolean refresh) {
        if (!isLinked()) {
            setError(-1, cloudName() + " is not signed in");
            return null;
        }
        setError(0, null);
        return mRoot.getAbsolutePath();
    }

    // Files and folders in the folder (empty when it doesn't exist); error code set if not linked.
    public ArrayList<CloudStorageFile> getFilesInFolder(String folder) {
        ArrayList<CloudStorageFile> files = new ArrayList<CloudStorageFile>();
        if (!isLinked()) {
            setError(-1, cloudName() + " is not signed in");
            return files;
        }
        setError(0, null);
        File[] list = new File(mRoot, folder).listFiles();
        if (list != null) {
            for (File f : list)
                files.add(new CloudStorageFile(f));
        }
        return files;
    }

    // Copies the cloud file to localPath; 0 = ok.
    public int downloadFile(CloudStorageFile file, String localPath) {
        try {
            Files.copy(file.file.toPath(), new File(localPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return setError(-1, "Failed to download " + file.fileName + ": " + e.getMessage());
        }
        return setError(0, null);
    }

    // Makes the folder; returns the folder to upload to (as given), null on error.
    public String createFolder(String folder) {
        File dir = new File(mRoot, folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            setError(-1, "Failed to create folder " + folder);
            return null;
        }
        setError(0, null);
        return folder;
    }

    // Copies the local file into the folder under name; 0 = ok.
    public int uploadFile(File file, String name, String folder) {
        if (folder == null)
            return setError(-1, "No folder to upload " + name + " to");
        try {
            Files.copy(file.toPath(), new File(new File(mRoot, folder), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return setError(-1, "Failed to upload " + name + ": " + e.getMessage());
        }
        return setError(0, null);
    }

    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    // Text of the last error, null when the last call succeeded.
    public String getLastError() {
        return mLastError;
    }
}
