/*
 * Routes each outgoing SMS to an account and builds the PendingIntents that bring its result back.
 * The caller adds accounts, sets the sent and delivery receivers, calls start, then calls
 * sendMessage once per message, and finally calls end and the two unregister methods. sendMessage
 * picks the first connected account whose hourly count leaves room for the message's parts, and
 * records those parts only when that account accepts the send. mCurrentAccount, mLastErrorCode and
 * mLastError describe only the latest sendMessage call.
 */
package com.quasavo.excelsms.send_message;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;

import com.quasavo.excelsms.ExcelSMSDBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends SMS through the first connected account (default account first) that is still within its
 * hourly limit. The sent and delivery results come back as broadcasts ACTION_SMS_SENT and
 * ACTION_SMS_DELIVERED to the receivers set here, with getResultCode() = the SmsManager result
 * (Activity.RESULT_OK = -1 on success), extra "errorCode" from the radio, and every extra the
 * caller gave (e.g. "messageNo", "contactNo") plus "phoneNumber" and "message".
 */
public class MessageService {
    static final String TAG = "MessageService";

    public static final String ACTION_SMS_SENT = "com.quasavo.excelsms.send_message.SMS_SENT";
    public static final String ACTION_SMS_DELIVERED = "com.quasavo.excelsms.send_message.SMS_DELIVERED";

    // Every message gets its own PendingIntents, so their extras never mix.
    private static final AtomicInteger sRequestCode = new AtomicInteger(1);

    private Context mContext;
    private List<MessageServiceAccount> mAccounts = new ArrayList<MessageServiceAccount>();
    private MessageServiceAccount mCurrentAccount;
    private BroadcastReceiver mSentReceiver;
    private BroadcastReceiver mDeliveryReceiver;
    private boolean mSentRegistered = false;
    private boolean mDeliveryRegistered = false;
    private int mLastErrorCode = 0;
    private String mLastError = "";

    public MessageService(Context context) {
        mContext = context;
    }

    /**
     * On API 33 and up the receiver is registered as not exported; resultIntent makes every result
     * intent explicit to this package.
     */
    private void register(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= 33)
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(receiver, filter);
    }

    /**
     * Registers at once, and keeps only the latest receiver for the later unregister call.
     */
    public void setMessageSentBoardcast(BroadcastReceiver receiver) {
        mSentReceiver = receiver;
        register(receiver, ACTION_SMS_SENT);
        mSentRegistered = true;
    }

    /**
     * A non-null delivery receiver is one of the three conditions sendMessage checks before it
     * asks for delivery reports.
     */
    public void setMessageDeliveryBoardcast(BroadcastReceiver receiver) {
        mDeliveryReceiver = receiver;
        register(receiver, ACTION_SMS_DELIVERED);
        mDeliveryRegistered = true;
    }

    public boolean messageSentBoardcastIsRegistered() {
        return mSentRegistered;
    }

    public boolean messageDeliveryBoardcastIsRegistered() {
        return mDeliveryRegistered;
    }

    /**
     * If unregistering fails, the error is only logged and the flag is cleared anyway, so a second
     * call does no harm.
     */
    public void unregisterMessageSentBoardcast(Context context) {
        if (mSentRegistered) {
            try {
                context.unregisterReceiver(mSentReceiver);
            } catch (Exception e) {
                Log.d(TAG, "unregister sent receiver: " + e.getMessage());
            }
        }
        mSentRegistered = false;
    }

    public void unregisterMessageDeliveryBoardcast(Context context) {
        if (mDeliveryRegistered) {
            try {
                context.unregisterReceiver(mDeliveryReceiver);
            } catch (Exception e) {
                Log.d(TAG, "unregister delivery receiver: " + e.getMessage());
            }
        }
        mDeliveryRegistered = false;
    }

    /** A default account goes before the others. */
    public void addServiceAccount(MessageServiceAccount account) {
        // Each default account goes to the front, ahead of any earlier default. Adding A
        // (default), then B, then C (default) gives [C, A, B].
        if (account.mIsDefault)
            mAccounts.add(0, account);
        else
            mAccounts.add(account);
    }

    /**
     * Returns the live list, so changing it changes the send order.
     */
    public List<MessageServiceAccount> getAllAccounts() {
        return mAccounts;
    }

    /** Connects every account; the ones that fail are left out of sending. */
    public void start() {
        // Accounts connect one at a time on the calling thread. A plugin carrier account can wait
        // up to its connect timeout, so this call may block.
        for (MessageServiceAccount account : mAccounts) {
            account.mConnected = account.startConnection();
            Log.d(TAG, "account " + account.getAccount() + " connected=" + account.mConnected);
        }
    }

    /**
     * Every account ends up unconnected, so sendMessage finds no account until start runs again.
     */
    public void end() {
        for (MessageServiceAccount account : mAccounts) {
            if (account.mConnected)
                account.endConnection();
            account.mConnected = false;
        }
    }

    /** The account that took the last message, or null when none could. */
    public MessageServiceAccount getCurrentAccount() {
        return mCurrentAccount;
    }

    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    public String getLastError() {
        return mLastError;
    }

    public Boolean sendMessage(String phoneNumber, String message, Map<String, Object> extras) {
        return sendMessage(phoneNumber, message, extras, true);
    }

    /**
     * Hands one message to an account. True means the result will come as a broadcast; false
     * means it failed at once (getLastErrorCode / getLastError) and no broadcast follows.
     * receiveDelivery false asks for no delivery report (used for pre-messages). An Integer extra
     * "simSubscriptionId" picks the SIM.
     */
    public Boolean sendMessage(String phoneNumber, String message, Map<String, Object> extras, boolean receiveDelivery) {
        // Parts are counted with the default SmsManager before any account or SIM is chosen.
        // canSend checks this count, and the same count is recorded after a successful send.
        int parts = SmsManager.getDefault().divideMessage(message).size();
        // Cleared first, so a failed call leaves getCurrentAccount null.
        mCurrentAccount = null;
        boolean anyConnected = false;
        for (MessageServiceAccount account : mAccounts) {
            if (!account.mConnected)
                continue;
            anyConnected = true;
            // Example: the limit is 100, 98 parts went out in the last hour, and the message has 3
            // parts. 98 + 3 = 101 > 100, so this account is skipped and the next connected one is
            // tried.
            if (account.canSend(parts)) {
                mCurrentAccount = account;
                break;
            }
        }
        if (mCurrentAccount == null) {
            // Tells apart two cases: accounts are connected but all are over their limit, or no
            // account connected at all (start failed or was never called).
            if (anyConnected) {
                mLastErrorCode = SmsManager.RESULT_ERROR_LIMIT_EXCEEDED;
                mLastError = "Hourly SMS limit reached";
            } else {
                mLastErrorCode = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
                mLastError = "No SMS account available";
            }
            return false;
        }

        PendingIntent sentIntent = resultIntent(ACTION_SMS_SENT, phoneNumber, message, extras);
        PendingIntent deliveryIntent = null;
        // A delivery intent is made only when the caller, the account and a set delivery receiver
        // all allow it. Otherwise the account gets null and no delivery broadcast follows.
        if (receiveDelivery && mCurrentAccount.mReceiveDelivery && mDeliveryReceiver != null)
            deliveryIntent = resultIntent(ACTION_SMS_DELIVERED, phoneNumber, message, extras);
        int subscriptionId = -1;
        // Only an Integer value picks a SIM. A missing key or any other type leaves -1, the
        // default SIM. The extra is still copied into the result intents.
        if (extras != null && extras.get("simSubscriptionId") instanceof Integer)
            subscriptionId = (Integer) extras.get("simSubscriptionId");

        int result = mCurrentAccount.send(phoneNumber, message, subscriptionId, sentIntent, deliveryIntent);
        // Nothing is recorded on failure, so rejected parts do not count toward the hourly limit.
        if (result != 0) {
            mLastErrorCode = result;
            mLastError = mCurrentAccount.mLastError;
            return false;
        }
        // Stores the parts under the account's numeric id. canSend's hourly count reads by this
        // id, so the next message sees these parts.
        ExcelSMSDBHelper.Shared(mContext).addSMSTimeStamp(mCurrentAccount.getAppId(), parts);
        mLastErrorCode = 0;
        mLastError = "";
        return true;
    }

    private PendingIntent resultIntent(String action, String phoneNumber, String message, Map<String, Object> extras) {
        Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("message", message);
        if (extras != null) {
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                Object value = entry.getValue();
                // Integer, Long and Boolean values keep their types for the typed getters. Any
                // other non-null value is stored as its toString text, and null values are
                // skipped.
                if (value instanceof Integer)
                    intent.putExtra(entry.getKey(), (Integer) value);
                else if (value instanceof Long)
                    intent.putExtra(entry.getKey(), (Long) value);
                else if (value instanceof Boolean)
                    intent.putExtra(entry.getKey(), (Boolean) value);
                else if (value != null)
                    intent.putExtra(entry.getKey(), value.toString());
            }
        }
        // A message's sent and delivery intents take two consecutive codes, so FLAG_UPDATE_CURRENT
        // never replaces the extras of another pending message. FLAG_MUTABLE lets the sender fill
        // in fields such as "errorCode".
        return PendingIntent.getBroadcast(mContext, sRequestCode.getAndIncrement(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
