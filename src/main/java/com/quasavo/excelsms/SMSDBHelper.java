/*
 * Reads, deletes and inserts rows in the system SMS content provider. A lazily created shared
 * instance keeps the Context it was first built with. At construction, if the app's write-SMS
 * permission flag is set, it checks once whether the provider has a sub_id column; saveSentSMS
 * later uses that result to tag inserted sent messages with a SIM subscription. getAllSMSes
 * returns inbox and sent rows as SMSObject values, and the deleteAllSMSes overloads remove every
 * row or only the older ones.
 */
package com.quasavo.excelsms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SMSDBHelper {
    private Context context;
    /**
     * Set once in the constructor. It stays false if MyApp.has_write_sms_permission was false at
     * that moment, even if permission is granted later.
     */
    private Boolean mExistSubscriptionIdField;

    private static SMSDBHelper shared = null;
    /**
     * Returns the instance built on the first call; the Context passed on later calls is ignored.
     */
    public static SMSDBHelper Shared(Context p_context) {
        if (shared == null) {
            shared = new SMSDBHelper(p_context);
        }
        return shared;
    }

    public SMSDBHelper(Context p_context){
        context = p_context;

        mExistSubscriptionIdField = false;
        if(MyApp.has_write_sms_permission) {
            mExistSubscriptionIdField = existSubscriptionIdField();
        }
    }

    /**
     * Returns inbox and sent SMS messages newer than the given date.
     * @return the messages, newest first
     */
    public List<SMSObject> getAllSMSes(long sinceDate) {
        List<SMSObject> lstSms = new ArrayList<SMSObject>();
        SMSObject objSMS;
        Uri message = Uri.parse("content://sms/");
        ContentResolver cr = context.getContentResolver();
        // Rows whose date is strictly greater than sinceDate, newest first. The provider's date
        // column is in milliseconds since the epoch, the same unit saveSentSMS writes.
        Cursor cur = cr.query(message, null,
                "date > " + sinceDate, null, "date desc");
        try {
        if (cur != null && cur.moveToFirst()) {
            long threadId;
            long smsId;
            String address;
            String person;
            String body;
            long smsTime;
            int type;
            boolean isRead;

            do {    // Read all text message from phone
                type = cur.getInt(cur
                        .getColumnIndexOrThrow("type"));
                // Keeps only inbox and sent rows; every other message type is skipped and never
                // reaches the list.
                if (type == Telephony.Sms.MESSAGE_TYPE_INBOX
                        || type == Telephony.Sms.MESSAGE_TYPE_SENT) {
                    smsId = cur.getLong(cur
                            .getColumnIndexOrThrow("_id"));
                    threadId = cur
                            .getLong(cur
                                    .getColumnIndexOrThrow("thread_id"));
                    address = cur
                            .getString(
                                cur.getColumnIndexOrThrow("address"));
                    if (address != null) {
                        // Strips hyphens, parentheses and spaces, so "(12) 345-67" becomes
                        // "1234567". Other characters, such as a leading "+", stay.
                        address = address
                            .replaceAll("[\u002D]", "")
                            .replaceAll("[\u0028]", "")
                            .replaceAll("[\u0029]", "")
                            .replaceAll("\u0020", "");
                    }
                    person = cur
                            .getString(cur
                                    .getColumnIndexOrThrow("person"));
                    body = cur.getString(cur
                            .getColumnIndexOrThrow("body"));
                    smsTime = cur
                            .getLong(cur.getColumnIndexOrThrow("date"));
                    // A read value of 1 marks the message as read; any other value counts as
                    // unread.
                    if (cur.getInt(cur
                            .getColumnIndexOrThrow("read")) == 1) {
                        isRead = true;
                    } else {
                        isRead = false;
                    }
                    objSMS = new SMSObject();
                    objSMS.mSmsId = smsId;
                    objSMS.mThreadId = threadId;
                    objSMS.mAddress = address;
                    objSMS.mPerson = person;
                    objSMS.mBody = body;
                    objSMS.mSmsTime = smsTime;
                    objSMS.mIsRead = isRead;
                    if (type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
                        objSMS.mFolderType = Telephony.Sms.MESSAGE_TYPE_INBOX;
                    }
                    else {
                        objSMS.mFolderType = Telephony.Sms.MESSAGE_TYPE_SENT;
                    }
                    lstSms.add(objSMS);
                }
            } while (cur.moveToNext());

        }
        } finally {
            // Closing in finally releases the cursor even when getColumnIndexOrThrow throws for a
            // missing column.
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        return lstSms;
    }
    /**
     * Deletes all SMS messages from phone.
     */
    public int deleteAllSMSes() {
        Uri message = Uri.parse("content://sms/");
        ContentResolver cr = context.getContentResolver();
        // Null selection and arguments apply the delete to the whole provider URI; the method
        // returns the row count the provider reports.
        int count = cr.delete(message, null, null);
        return count;
    }
    /**
     * Deletes rows strictly older than sinceDate, the complement of what getAllSMSes(sinceDate)
     * reads. A row dated exactly sinceDate is neither read nor deleted.
     */
    public int deleteAllSMSes(long sinceDate) {
        Uri message = Uri.parse("content://sms/");
        ContentResolver cr = context.getContentResolver();
        int count = cr.delete(message, "date < " + sinceDate, null);
        return count;
    }
    /**
     * Checks whether the SMS provider has a sub_id column.
     */
    public Boolean existSubscriptionIdField() {
        Boolean result = false;

        Uri message = Telephony.Sms.CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(message, null, null, null, null);
        if (cursor != null) {
            try {

                // getColumnIndexOrThrow throws IllegalArgumentException when sub_id is absent, and
                // that exception is what turns the result to false. A null cursor also gives
                // false.
                int columnIndex = cursor.getColumnIndexOrThrow("sub_id");
                // An empty table still reports true, since finding the column index is enough.
                if (cursor.moveToFirst()) {
                    cursor.getInt(columnIndex);
                }
                result = true;
            }
            catch(IllegalArgumentException e)
            {
                result = false;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
    /**
     * Adds message to Sent box in SMS Application.
     */
    public Boolean saveSentSMS(String address, String smsBody, int simSlot, boolean bSMSSendCompleted) {
        // Returns false without touching the provider when the permission flag is off.
        Boolean bVal = false;
        if(!MyApp.has_write_sms_permission)
            return false;
        try {
            Uri message = Telephony.Sms.CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("body", smsBody);
            // Current time in milliseconds, the same unit that getAllSMSes and deleteAllSMSes
            // compare against.
            values.put("date", (new Date()).getTime());
            values.put("read", 1); // Here you can write
            // 0 for unread
            // sms
            values.put("type",
                    Telephony.Sms.MESSAGE_TYPE_SENT);
            // The row is always filed as sent; only the status column records whether sending
            // completed or failed.
            if (bSMSSendCompleted) {
                values.put("status", Telephony.TextBasedSmsColumns.STATUS_COMPLETE);
            } else {
                values.put("status", Telephony.TextBasedSmsColumns.STATUS_FAILED);
            }

            // sub_id is only added outside the Google Play build and when the constructor found
            // the column.
            if(!MyApp.is_google_play_version && mExistSubscriptionIdField)
            {
                List<Integer> subscriptionIdList = new ArrayList<Integer>();
                SubscriptionManager sm = SubscriptionManager.from(context);
                List<SubscriptionInfo> subscriptionInfos = sm.getActiveSubscriptionInfoList();
                // The id list is filled only when more than one subscription is active. With a
                // single SIM it stays empty, so no sub_id is written.
                if (subscriptionInfos != null && subscriptionInfos.size() > 1) {
                    for (int i = 0; i < subscriptionInfos.size(); i++) {
                        int subscriptionId = subscriptionInfos.get(i).getSubscriptionId();
                        subscriptionIdList.add(subscriptionId);
                    }
                }
                // simSlot is 1-based
                if(simSlot > 0 && simSlot <= subscriptionIdList.size()) {
                    // With two active subscriptions, simSlot 2 takes the second entry's id. A
                    // simSlot of 0 or beyond the list size leaves sub_id unset.
                    values.put("sub_id", subscriptionIdList.get(simSlot - 1));
                }
            }

            // insert returns the new row's Uri, or null when the provider rejects it. Any
            // exception in this block also yields false.
            Uri id = context.getContentResolver().insert(message, values);
            if (id == null) {
                Log.d("TAG", "insert failed. " + address + " " + smsBody);
                bVal = false;
            }
            else {
                bVal = true;
            }
        }catch (Exception ex) {
            bVal = false;
            ex.printStackTrace();
        }
        return bVal;
    }
}
