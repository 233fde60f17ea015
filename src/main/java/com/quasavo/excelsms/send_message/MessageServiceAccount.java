package com.quasavo.excelsms.send_message;

import android.app.PendingIntent;
import android.content.Context;

import com.quasavo.excelsms.ExcelSMSDBHelper;

import java.util.Date;

/**
 * One way of sending SMS for MessageService, with its hourly limit. The SMS it sent are counted in
 * the sms_timestamp table under the account number.
 */
public abstract class MessageServiceAccount {
    protected Context mContext;
    protected int mAccountType;
    protected String mAccount;
    protected int mLimitPerHour;
    protected boolean mIsDefault = false;
    protected boolean mReceiveDelivery = false;
    protected String mLastError = "";
    boolean mConnected = false;

    public MessageServiceAccount(Context context, int accountType, String account, int limitPerHour) {
        mContext = context;
        mAccountType = accountType;
        mAccount = account;
        mLimitPerHour = limitPerHour;
    }

    /** 0 is a carrier account: the phone's own SMS or a plugin app's. */
    public int getAccountType() {
        return mAccountType;
    }

    /** "0" is the phone itself, "1".."N" the plugin apps. */
    public String getAccount() {
        return mAccount;
    }

    public void setDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }

    public void setReceiveDelivery(Boolean receiveDelivery) {
        mReceiveDelivery = receiveDelivery != null && receiveDelivery;
    }

    public void setLimitPerHour(int limitPerHour) {
        mLimitPerHour = limitPerHour;
    }

    int getAppId() {
        try {
            return Integer.parseInt(mAccount);
        } catch (Exception e) {
            return 0;
        }
    }

    /** SMS parts this account sent in the last hours hours. */
    public int getSMSOutgoingInHours(int hours) {
        long now = new Date().getTime() / 1000;
        return ExcelSMSDBHelper.Shared(mContext).getSMSCountAfter(getAppId(), now - hours * 3600L);
    }

    /** True when parts more SMS stay within the hourly limit. */
    boolean canSend(int parts) {
        return getSMSOutgoingInHours(1) + parts <= mLimitPerHour;
    }

    public abstract boolean startConnection();

    public abstract void endConnection();

    /**
     * Hands the SMS over for sending; 0 when done, else an SmsManager error code with mLastError
     * set. subscriptionId is the SIM to use, -1 for the default one.
     */
    abstract int send(String phoneNumber, String message, int subscriptionId, PendingIntent sentIntent, PendingIntent deliveryIntent);
}
