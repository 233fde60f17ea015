/*
 * Lets the user view the device identifier and the current license expiry, enter a license key,
 * and have it checked against the license server. Saving shows a progress dialog and calls
 * doCheckLicense, which sends a Volley GET and routes the JSON reply to one of two listener
 * interfaces. A validated reply stores the expiry and key in AppSharedPrefs, notifies MyApp and
 * MainListener, and then closes with RESULT_OK after two seconds. A rejection clears the stored
 * key and shows an alert, while a transport error only shows an alert. Cancel and Back both close
 * with RESULT_CANCELED.
 */
package com.quasavo.excelsms.sms_thunder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.BaseActivity;
import com.quasavo.excelsms.MainListener;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.utils.AppUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLicenseActivity extends BaseActivity {
    private static final String TAG = "CheckLicenseActivity";

    ImageView mCheckLicenseLogo;
    View mLayoutExpire;
    TextView mTVExpire;
    TextView mTVIMEI;
    EditText mETLicenseKey;
    TextView mTVNote;

    /**
     * Key read from preferences at startup; a non-null value means a key was saved before, which
     * also reveals the expiry row.
     */
    private String mLicenseKey;

    private String mExpireDate;
    private String mIMEI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checklicense);

        getSupportActionBar().setTitle(getString(R.string.title_checklicense));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Identifier shown on screen and passed to the check, though doCheckLicense reads it again
        // itself.
        mIMEI = AppUtil.getIMEI(this);

        mCheckLicenseLogo = (ImageView) findViewById(R.id.iv_check_license_logo);
        if (MyApp.mCheckLicenseLogo > 0) {
            mCheckLicenseLogo.setImageResource(MyApp.mCheckLicenseLogo);
        }

        mLayoutExpire = findViewById(R.id.layout_expire);
        mTVExpire = (TextView) findViewById(R.id.value_expire);

        // The expiry row starts hidden and is shown only when a stored key exists, but its text is
        // filled either way.
        mLayoutExpire.setVisibility(View.GONE);
        mTVExpire.setText(MyApp.getInstance().getLicenseExpireString());

        mTVIMEI = (TextView) findViewById(R.id.value_imei);
        mTVIMEI.setText(mIMEI);

        mETLicenseKey = (EditText) findViewById(R.id.edit_licensekey);
        mLicenseKey = AppSharedPrefs.getSMSThunderLicenseKey(this);
        if (mLicenseKey != null) {
            mLayoutExpire.setVisibility(View.VISIBLE);
            mETLicenseKey.setText(mLicenseKey);
        }

        mTVNote = (TextView) findViewById(R.id.value_note);
        mTVNote.setText("");

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });

        Button saveButton = (Button) findViewById(R.id.save);
        final Handler handlerUI = new Handler();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimmed so spaces typed or pasted around the key are not sent to the server.
                final String licensekey = mETLicenseKey.getText().toString().trim();

                Log.d(TAG, "licensekey length=" + licensekey.length());

                final ProgressDialog pDialog = new ProgressDialog(CheckLicenseActivity.this);
                pDialog.setMessage(getString(R.string.processing));
                pDialog.show();

                // pDialog is hidden by both failure callbacks and by the changed-expiry branch of
                // the success callback.
                doCheckLicense(mIMEI, licensekey, new OnSuccessListener() {
                    @Override
                    public void onCheckLicenseSuccess(Date date) {
                        Date existingExpireDate = AppSharedPrefs.getSMSThunderLicenseExpired(CheckLicenseActivity.this);
                        // Equal millisecond timestamps mean the server returned the expiry already
                        // stored, so nothing is saved and only a notice is shown.
                        if (existingExpireDate.getTime() == date.getTime()) {
                            String msg = getString(R.string.license_expired_not_changed);
                            Toast.makeText(CheckLicenseActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Both values are saved before onLicenseKeyChanged runs and before the
                            // expiry text is refreshed from MyApp.
                            AppSharedPrefs.setSMSThunderLicenseExpired(CheckLicenseActivity.this, date);
                            AppSharedPrefs.setSMSThunderLicenseKey(CheckLicenseActivity.this, licensekey);
                            pDialog.hide();
                            MyApp.getInstance().onLicenseKeyChanged();
                            mTVExpire.setText(MyApp.getInstance().getLicenseExpireString());
                            String msg = getString(R.string.succeed_renewed_license);
                            Toast.makeText(CheckLicenseActivity.this, msg, Toast.LENGTH_LONG).show();
                        }

                        MainListener.getInstance().postLicenseChangedCallback();
                        // Runs in both branches; the two-second delay keeps the screen up so the
                        // toast can be read before the activity finishes with RESULT_OK.
                        handlerUI.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK, getIntent());
                                finish();
                            }
                        }, 2000);
                    }
                }, new OnFailedListener() {
                    @Override
                    public void onCheckLicenseFailed(String errorMessage) {
                        // A server rejection empties the stored key (an empty string, not null)
                        // and broadcasts the change, unlike a connection failure, which leaves the
                        // stored key and expiry untouched.
                        AppSharedPrefs.setSMSThunderLicenseKey(CheckLicenseActivity.this, "");
                        pDialog.hide();
                        MyApp.getInstance().onLicenseKeyChanged();
                        MainListener.getInstance().postLicenseChangedCallback();
                        alertMessage(errorMessage);
                    }

                    @Override
                    public void onCheckLicenseConnectionFailed(String errorMessage) {
                        pDialog.hide();
                        // The fallback covers a null or empty message, for example when the error
                        // body held no JSON message and the Volley error had none either.
                        if (TextUtils.isEmpty(errorMessage))
                            errorMessage = getString(R.string.connection_failed_check_license);

                        alertMessage(errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Shows msg in a themed dialog whose single OK button only dismisses it.
     */
    void alertMessage(String msg) {
        // Callbacks can arrive after the user has left, so no dialog is built for an activity that
        // is already finishing.
        if (isFinishing())
            return;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        builder.setMessage(msg)
                .setPositiveButton(getString(R.string.ok), dialogClickListener)
                .create()
                .show();
    }

    /**
     * Receives the expiry date parsed from a reply whose "validated" field equals 1.
     */
    public interface OnSuccessListener {
        public void onCheckLicenseSuccess(Date date);
    }
    /**
     * Separates a server-side rejection of the key from a failure to reach the server or read its
     * error.
     */
    public interface OnFailedListener {
        public void onCheckLicenseFailed(String errorMessage);
        public void onCheckLicenseConnectionFailed(String errorMessage);
    }

    /**
     * Parses an RFC 3339 timestamp and returns whole seconds since the epoch, so sub-second
     * precision is dropped before callers multiply by 1000. If parsing throws, the stack trace is
     * printed and whatever the Time object holds after the failed parse is converted instead.
     */
    public long timeFromJsonTime(String str) {
        Time time = new Time();

        try {
            time.parse3339(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passing true makes toMillis ignore the daylight-saving flag during conversion.
        return time.toMillis(true) / 1000;
    }

    /**
     * The imei argument is replaced by a fresh AppUtil.getIMEI read before it is used in the URL.
     */
    public void doCheckLicense(String imei, String licensekey, final OnSuccessListener successListener, final OnFailedListener failedListener) {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        imei = AppUtil.getIMEI(this);

        String url = MyApp.checkLicenseHost + "/quasavo/1/app/license_key?app_id=YOUR_APP_ID&imei=" + imei;

        // the base url is logged before the license key is appended
        Log.d(TAG, url);

        // The key is added only when non-empty and is percent-encoded with Uri.encode, so
        // characters such as & or = cannot break the query string; an empty key sends the
        // identifier alone.
        if (!TextUtils.isEmpty(licensekey))
            url += "&license_key=" + Uri.encode(licensekey);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {
                            String expiredDateStr = response.getString("expired");
                            // Seconds are scaled back to milliseconds for Date, e.g. 1000 seconds
                            // becomes 1,000,000 ms.
                            long timestamp = timeFromJsonTime(expiredDateStr) * 1000;
                            Date date = new Date(timestamp);

                            Log.d(TAG, date.toString());

                            int isValidated = response.getInt("validated");

                            // Any other value, such as 0, is treated as a rejected or expired
                            // license and reported with the license_expired string.
                            if (isValidated == 1) {
                                successListener.onCheckLicenseSuccess(date);
                            } else {
                                String msg = getString(R.string.license_expired);
                                failedListener.onCheckLicenseFailed(msg);
                            }
                        }
                        catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                String errorMessage = null;

                // prefer the server's "message" field when the error body is JSON
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // The raw error body is decoded with the platform default charset before being
                    // tried as JSON.
                    String str = new String(error.networkResponse.data);
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        // getString throws when "message" is absent, which falls through to
                        // Volley's own message below.
                        errorMessage = jsonObject.getString("message");
                        failedListener.onCheckLicenseConnectionFailed(errorMessage);
                        return;
                    } catch (JSONException e) {
                    }
                }

                // errorMessage is still null whenever the body was missing or held no usable
                // message, so Volley's message, possibly null, is passed on and the listener
                // substitutes its default text.
                if (errorMessage == null)
                    errorMessage = error.getMessage();

                failedListener.onCheckLicenseConnectionFailed(errorMessage);
            }
        });

        // Queued under the tag "check_license"; Volley later delivers the response or error to the
        // listeners above on the main thread.
        MyApp.getInstance().addToRequestQueue(jsonObjReq, "check_license");
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }
}
