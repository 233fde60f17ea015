package com.quasavo.excelsms.listener;

/**
 * Told by MainListener, on the main thread, that the licence state has changed.
 */
public interface LicenseListener {
    void onLicenseChanged();
}
