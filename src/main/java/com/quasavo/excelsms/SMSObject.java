package com.quasavo.excelsms;

/**
 * One SMS row, read from the phone's SMS provider or from the app's own sms_all table.
 */
public class SMSObject {
    public long mSmsId;
    public long mThreadId;
    public String mAddress;
    public String mPerson;
    public String mBody;
    public long mSmsTime;
    public int mFolderType;
    public boolean mIsRead;
}
