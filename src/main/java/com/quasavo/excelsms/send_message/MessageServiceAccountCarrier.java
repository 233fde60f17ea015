package com.quasavo.excelsms.send_message;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.util.Log;

import com.quasavo.excelsms.sendplugin.IBinarySendMessage;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A carrier account. Account "0" sends through this phone's SmsManager (the SIM given by a
 * subscription id, else the default one). Account "i" sends through group-SMS plugin app i, a
 * separate app whose IBinarySendMessage service is bound by its category (package name).
 */
public class MessageServiceAccountCarrier extends MessageServiceAccount {
    static final String TAG = "MessageServiceAccountCarrier";
    static final int CONNECT_TIMEOUT_SECONDS = 10;

    private String mCategory;
    private IBinarySendMessage mService;
    private ServiceConnection mConnection;

    public MessageServiceAccountCarrier(Context context, int accountType, String account, int limitPerHour) {
        super(context, accountType, account, limitPerHour);
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    boolean isPhone() {
        return "0".equals(mAccount);
    }

    /**
     * The phone needs nothing. A plugin is bound and waited for, so this must not run on the main
     * thread. False when the plugin is not installed or does not answer.
     */
    @Override
    public boolean startConnection() {
        if (isPhone())
            return true;
        if (mCategory == null)
            return false;
        Intent intent = new Intent(IBinarySendMessage.class.getName());
        intent.setPackage(mCategory);
        if (mContext.getPackageManager().resolveService(intent, 0) == null) {
            Log.d(TAG, "plugin " + mAccount + " has no send service");
            return false;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IBinarySendMessage.Stub.asInterface(service);
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        boolean bound;
        try {
            bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (bound) {
            try {
                latch.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.d(TAG, "interrupted");
            }
        }
        if (mService == null) {
            endConnection();
            return false;
        }
        return true;
    }

    @Override
    public void endConnection() {
        if (mConnection != null) {
            try {
                mContext.unbindService(mConnection);
            } catch (Exception e) {
                Log.d(TAG, "unbindService: " + e.getMessage());
            }
        }
        mConnection = null;
        mService = null;
    }

    /**
     * Whether this account may send SMS: this app's SEND_SMS permission for the phone, the
     * plugin's own answer otherwise (a RemoteException means the plugin is too old or gone).
     */
    public boolean checkPermission() throws RemoteException {
        if (isPhone())
            return mContext.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
        if (mService == null)
            throw new RemoteException("plugin " + mAccount + " is not connected");
        return mService.checkPermission();
    }

    @Override
    int send(String phoneNumber, String message, int subscriptionId, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        mLastError = "";
        try {
            if (!isPhone()) {
                if (mService == null) {
                    mLastError = "Plugin " + mAccount + " is not connected";
                    return SmsManager.RESULT_ERROR_GENERIC_FAILURE;
                }
                int result = mService.sendMessage(phoneNumber, message, sentIntent, deliveryIntent);
                if (result != 0)
                    mLastError = "Plugin " + mAccount + " error " + result;
                return result;
            }
            SmsManager smsManager = (subscriptionId >= 0) ? SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                    : SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(message);
            if (parts.size() > 1) {
                // The result intents go with the last part only, so each message reports once.
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
                ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
                for (int i = 0; i < parts.size(); i++) {
                    boolean last = (i == parts.size() - 1);
                    sentIntents.add(last ? sentIntent : null);
                    deliveryIntents.add(last ? deliveryIntent : null);
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, deliveryIntents);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, sentIntent, deliveryIntent);
            }
            return 0;
        } catch (Exception e) {
            mLastError = (e.getMessage() == null) ? e.toString() : e.getMessage();
            Log.d(TAG, "send failed: " + mLastError);
            return SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        }
    }
}
