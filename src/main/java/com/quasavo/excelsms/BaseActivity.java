/*
 * Gives the app's screens a permission request that reports granted and denied permissions through
 * one callback, an Up arrow that acts as Back, and a check and request for the default SMS role.
 * requestPermissions stores the callback and the already granted list in fields.
 * onRequestPermissionsResult reads them back, merges in the system's answers and clears the
 * callback. Only one request can be pending at a time, because a second call replaces the stored
 * callback. The default SMS request returns under REQUEST_CODE_DEFAULT_SMS, and this class has no
 * onActivityResult that handles it.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: runtime permission requests with a callback, and the default SMS
 * app check and change.
 */
public class BaseActivity extends AppCompatActivity {
    static final String TAG = "BaseActivity";

    /**
     * Request code that onRequestPermissionsResult filters on; results under any other code go
     * only to super.
     */
    static final int REQUEST_CODE_PERMISSIONS = 9001;
    static final int REQUEST_CODE_DEFAULT_SMS = 9002;

    public interface RequestPermissionCallBack {
        void requestPermissionCompleted(List<String> successPermissions, List<String> failPermissions);
    }

    /**
     * Held between requestPermissions and onRequestPermissionsResult; null means no request is
     * pending, so a late or unrelated result is ignored.
     */
    private RequestPermissionCallBack mPermissionCallBack;
    /**
     * Permissions already granted when the request started; the result handler copies this list
     * and appends the newly granted ones.
     */
    private List<String> mGrantedPermissions;

    /**
     * Asks for the permissions not yet granted and reports the granted and the denied ones. When
     * all are granted already, the callback runs at once. A permission the user denied before is
     * first explained with reason and the names in permissionNames (same order as permissions).
     */
    public void requestPermissions(List<String> permissions, List<String> permissionNames, String reason,
                                   final RequestPermissionCallBack callBack) {
        final List<String> granted = new ArrayList<String>();
        final List<String> missing = new ArrayList<String>();
        boolean explain = false;
        String names = "";
        // Index i pairs each permission with its display name in permissionNames; a null or
        // shorter list just leaves those names out.
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i);
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                missing.add(permission);
                // True for a permission the user has denied before; one such permission is enough
                // to show the explanation dialog for all missing ones.
                if (shouldShowRequestPermissionRationale(permission))
                    explain = true;
                if (permissionNames != null && i < permissionNames.size())
                    names += "\n" + permissionNames.get(i);
            }
        }
        // Nothing to ask: the callback gets every permission as granted and an empty denied list,
        // and the fields stay untouched.
        if (missing.size() == 0) {
            callBack.requestPermissionCompleted(granted, missing);
            return;
        }
        // Stored before the system request or the dialog, since the answer arrives later in
        // onRequestPermissionsResult.
        mPermissionCallBack = callBack;
        mGrantedPermissions = granted;
        if (!explain) {
            requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        // Without a reason, names starts with a newline that trim removes, e.g. "\nContacts\nSMS"
        // becomes "Contacts\nSMS".
        builder.setMessage(TextUtils.isEmpty(reason) ? names.trim() : reason + "\n" + names);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reports every missing permission as denied and clears the callback, so no
                // later result can call it a second time.
                mPermissionCallBack = null;
                callBack.requestPermissionCompleted(granted, missing);
            }
        });
        // The dialog can't be dismissed without a button, so the callback is reached through one
        // of the two buttons.
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSIONS || mPermissionCallBack == null)
            return;
        // Copied so the stored list is not changed by the appends below.
        List<String> granted = new ArrayList<String>(mGrantedPermissions);
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            // If grantResults is shorter (for example empty after an interrupted request), the
            // remaining permissions count as denied.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                granted.add(permissions[i]);
            else
                denied.add(permissions[i]);
        }
        // Cleared before the call, so a callback that starts a new request keeps its own stored
        // callback.
        RequestPermissionCallBack callBack = mPermissionCallBack;
        mPermissionCallBack = null;
        callBack.requestPermissionCompleted(granted, denied);
    }

    /**
     * The Up arrow of the action bar acts as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isDefaultSMSApp() {
        // Compares against the package the system reports as default; a null report gives false.
        return getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
    }

    /**
     * Opens the system screen that makes this app the default SMS app.
     */
    public void startChangeDefaultSMSApp() {
        Intent intent;
        // From API 29 the SMS role request is used; older versions, or a null RoleManager, fall
        // back to ACTION_CHANGE_DEFAULT with this package as the extra.
        RoleManager roleManager = (Build.VERSION.SDK_INT >= 29) ? getSystemService(RoleManager.class) : null;
        if (roleManager != null) {
            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        }
        try {
            // If the screen can't be started, the failure is only logged and the caller gets no
            // signal.
            startActivityForResult(intent, REQUEST_CODE_DEFAULT_SMS);
        } catch (Exception e) {
            Log.d(TAG, "startChangeDefaultSMSApp failed: " + e.getMessage());
        }
    }
}
