/*
 * Plain holder for the outcome of sending to one row, with no methods. It keeps the send, delivery
 * and reply results with their timestamps, the SIM slot, service details, and the earlier (mPre)
 * send result values.
 */
package com.quasavo.excelsms;

public class SMSSendResultObject {

    public int mRowNo;
    public int mResult;
    public String mMessage;
    public String mResultMessage;
    public String mSendTimeStamp;
    public int mDeliveryResult;
    public String mDeliveryResultMessage;
    public String mDeliveryTimeStamp;
    public int mSimSlot;
    public String mReplyTime;
    public String mReplyMessage;
    public long mTaskId;
    public String mPreSendTimeStamp;
    public int mPreResult;
    public String mPreResultMessage;
    public int mSendPlugin;
    public String mMobile;
    public int mSendEmailResult;
    public String mSendEmailResultMessage;
    public String mServiceAccount;
    public String mServiceType;
    public int mGroupMessageNo;
    public int mPreMessageIndex;
}
