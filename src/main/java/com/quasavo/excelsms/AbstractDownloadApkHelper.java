/*
 * Abstract contract whose subclasses download an APK from a URL and report whether downloading is
 * allowed.
 */
package com.quasavo.excelsms;

import android.app.Activity;

public abstract class AbstractDownloadApkHelper {
	
	public abstract void downloadApk(Activity activity, String url, String packageName, String versionName);
	
	public abstract boolean allowDownloadApk();

	public abstract void downloadApkRelease();
	
}
