/*
 * Holds one message recipient: a contact id and phone number, name and organization fields filled
 * from the Android contacts provider, and that recipient's send, delivery and reply results.
 * getRecipientInfo runs four provider queries: display name, structured name, organization and
 * nickname. For each it keeps the first row that has a non-empty value. The static getters repeat
 * single lookups without needing an instance, and phoneNumberType2Label turns a provider phone
 * type code into one of the label constants. Custom serialization reads back the stored fields and
 * then resets the names and send results, so a restored recipient needs getRecipientInfo again
 * before names show.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RecipientObject implements Serializable {

    /**
     * Display labels that phoneNumberType2Label returns for the provider's phone type codes.
     */
    public static final String PROPERTYLABEL_OTHER = "Other";
    public static final String PROPERTYLABEL_MOBILE = "Mobile";
    public static final String PROPERTYLABEL_WORK = "Work";
    public static final String PROPERTYLABEL_HOME = "Home";
    public static final String PROPERTYLABEL_MAIN = "Main";
    public static final String PROPERTYLABEL_PAGER = "Pager";
    public static final String PROPERTYLABEL_WORKFAX = "Workfax";
    public static final String PROPERTYLABEL_HOMEFAX = "Homefax";
    public static final String PROPERTYLABEL_IPHONE = "iPhone";
    public static final String PROPERTYLABEL_ANNIVERSARY = "Anniversary";

    /**
     * Row id in ContactsContract.Contacts; every query in getRecipientInfo builds its selection
     * from this value.
     */
    public int mContactId;
    public String mPhoneNumber;
    public String mFullName;
    public String mLastName;
    public String mFirstName;
    public String mMiddleName;
    public String mPrefix;
    public String mSuffix;
    public String mJobTitle;
    public String mNickName;
    public String mCompany;
    /**
     * Send, reply and delivery results start as 0 or null in the constructor. readObject resets
     * the send and reply ones but keeps the delivery values, simSlot and the service fields it
     * read.
     */
    public int sendMessageResultCode;
    public String sendResultMessage;
    public int sendPlugin;
    public String sendTimeStamp;
    public String replyTime;
    public String replyMessage;
    public int deliveryMessageResultCode;
    public String deliveryResultMessage;
    public String deliveryTimeStamp;
    public int simSlot;
    public String serviceAccount;
    public String serviceType;

    /**
     * Name fields start as empty strings rather than null, so callers can test length() without a
     * null check before getRecipientInfo runs. replyMessage is also empty, while the other result
     * strings stay null.
     */
    public RecipientObject(int contactId, String phoneNumber)
    {
        mContactId = contactId;
        mPhoneNumber = phoneNumber;

        mFullName = "";
        mLastName = "";
        mFirstName = "";
        mMiddleName = "";
        mJobTitle = "";
        mNickName = "";
        mCompany = "";
        mPrefix = "";
        mSuffix = "";
        sendMessageResultCode = 0;
        sendResultMessage = null;
        sendPlugin = 0;
        sendTimeStamp = null;
        replyTime = null;
        replyMessage = "";
        deliveryMessageResultCode = 0;
        deliveryResultMessage = null;
        deliveryTimeStamp = null;
        simSlot = 0;
    }

    /**
     * defaultWriteObject already writes every non-transient field, including these two. The id and
     * number are then written a second time, and readObject must read them back in exactly this
     * order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(mContactId);
        out.writeObject(mPhoneNumber);
    }

    /**
     * Reads in the order writeObject wrote: the default fields first, then the int id, then the
     * number string.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mContactId = in.readInt();
        mPhoneNumber = (String)in.readObject();

        // Name fields and send/reply results are cleared after reading, so a deserialized
        // recipient shows no names until getRecipientInfo runs again.
        mFullName = "";
        mLastName = "";
        mFirstName = "";
        mMiddleName = "";
        mJobTitle = "";
        mNickName = "";
        mCompany = "";
        mPrefix = "";
        mSuffix = "";
        sendMessageResultCode = 0;
        sendResultMessage = null;
        sendPlugin = 0;
        sendTimeStamp = null;
        replyTime = null;
        replyMessage = "";
    }

    /**
     * Fills the name, organization and nickname fields from four content-provider queries keyed by
     * mContactId. When a query returns no rows, the matching fields keep their previous values;
     * clearRecipientInfo resets them first.
     */
    public void getRecipientInfo(Context context)
    {
        Cursor c0 = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts._ID + " = " + mContactId,
                null, null);
        // Loops until a row yields a non-blank display name. A null name becomes empty, and a name
        // made only of spaces trims to empty, so the loop moves on to the next row.
        if(c0.moveToFirst()) {
            do {
                mFullName = c0.getString(c0.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if(mFullName == null)
                    mFullName = "";
                else
                {
                    mFullName = mFullName.trim();
                }
            } while(mFullName.length() <= 0 && c0.moveToNext());
        }
        c0.close();

        // Selects this contact's data rows of the structured-name MIME type; a contact can have
        // several such rows.
        String nameWhere = ContactsContract.Data.CONTACT_ID + "=" + mContactId + " AND "
                + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/name'";
        String nameColumns[] = { ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX
        };
        Cursor nameCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, nameColumns, nameWhere, null, null );     // orderBy = null
        // Stops at the first row where family, given or middle name is non-empty, and prefix and
        // suffix come from that same row. If no row qualifies, the last row's values remain.
        if(nameCursor.moveToFirst()) {
            do {
                mLastName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                if(mLastName == null)
                    mLastName = "";
                mFirstName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                if(mFirstName == null)
                    mFirstName = "";
                mMiddleName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                if(mMiddleName == null)
                    mMiddleName = "";
                mPrefix = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                if(mPrefix == null)
                    mPrefix = "";
                mSuffix = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                if(mSuffix == null)
                    mSuffix = "";
            } while(mLastName.length() <= 0 && mFirstName.length() <= 0 && mMiddleName.length() <= 0 && nameCursor.moveToNext());
        }
        nameCursor.close();

        // Organization rows for this contact; only COMPANY and TITLE are read from the cursor.
        String companyWhere = ContactsContract.Data.CONTACT_ID + "=" + mContactId + " AND "
                + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/organization'";
        String companyColumns[] = { ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                ContactsContract.CommonDataKinds.Organization.TITLE
        };
        Cursor companyCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, companyColumns, companyWhere, null, null );     // orderBy = null
        // Keeps the first row with a company or a title, and takes both fields from that row.
        // Nulls become empty strings so the loop test never sees null.
        if(companyCursor.moveToFirst()) {
            do {
                mCompany = companyCursor.getString(companyCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                if(mCompany == null)
                    mCompany = "";
                mJobTitle = companyCursor.getString(companyCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                if(mJobTitle == null)
                    mJobTitle = "";
            } while(mCompany.length() <= 0 && mJobTitle.length() <= 0 && companyCursor.moveToNext());
        }
        companyCursor.close();

        String nicknameWhere = ContactsContract.Data.CONTACT_ID + "=" + mContactId + " AND "
                + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/nickname'";
        String nicknameColumns[] = { ContactsContract.CommonDataKinds.Nickname.NAME
        };
        Cursor nicknameCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, nicknameColumns, nicknameWhere, null, null );     // orderBy = null
        // The first non-empty nickname wins; if every row is empty or null, mNickName ends as an
        // empty string.
        if(nicknameCursor.moveToFirst()) {
            do {
                mNickName = nicknameCursor.getString(nicknameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                if(mNickName == null)
                    mNickName = "";
            } while(mNickName.length() <= 0 && nicknameCursor.moveToNext());
        }
        nicknameCursor.close();
    }

    /**
     * Resets only the contact-derived name fields. The id, phone number and send, delivery and
     * reply results are left as they are.
     */
    public void clearRecipientInfo()
    {
        mFullName = "";
        mLastName = "";
        mFirstName = "";
        mMiddleName = "";
        mJobTitle = "";
        mNickName = "";
        mCompany = "";
        mPrefix = "";
        mSuffix = "";
    };

    /**
     * Returns the TITLE of the first organization row whose title is non-empty. It returns an
     * empty string when the contact has no such row.
     */
    public static final String getJobTitle(Context context, int contactId)
    {
        String s = "";
        String companyWhere = ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
                + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/organization'";
        String companyColumns[] = { ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                ContactsContract.CommonDataKinds.Organization.TITLE
        };
        Cursor companyCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, companyColumns, companyWhere, null, null );     // orderBy = null
        if(companyCursor.moveToFirst()) {
            do {
                s = companyCursor.getString(companyCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                if(s == null)
                    s = "";
            } while(s.length() <= 0 && companyCursor.moveToNext());
        }
        companyCursor.close();
        return s;
    }

    /**
     * Returns the contact's trimmed display name, or an empty string when the contact is missing
     * or has no name. Same loop as the first query in getRecipientInfo.
     */
    public static final String getFullName(Context context, int contactId)
    {
        String fullname = "";
        Cursor c0 = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts._ID + " = " + contactId,
                null, null);
        if(c0.moveToFirst()) {
            do {
                fullname = c0.getString(c0.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if(fullname == null)
                    fullname = "";
                else
                {
                    fullname = fullname.trim();
                }
            } while(fullname.length() <= 0 && c0.moveToNext());
        }
        c0.close();
        return fullname;
    }

    /**
     * Returns the contact's first non-empty nickname, or an empty string.
     */
    public static final String getNickName(Context context, int contactId)
    {
        String s = "";
        String nicknameWhere = ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
                + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/nickname'";
        String nicknameColumns[] = { ContactsContract.CommonDataKinds.Nickname.NAME
        };
        Cursor nicknameCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, nicknameColumns, nicknameWhere, null, null );     // orderBy = null
        if(nicknameCursor.moveToFirst()) {
            do {
                s = nicknameCursor.getString(nicknameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                if(s == null)
                    s = "";
            } while(s.length() <= 0 && nicknameCursor.moveToNext());
        }
        nicknameCursor.close();
        return s;
    }
    /**
     * Maps a provider phone type to a label and never returns null. For example, TYPE_MOBILE gives
     * "Mobile", TYPE_COMPANY_MAIN gives "Main", TYPE_OTHER_FAX gives "Other", TYPE_CAR gives
     * "Car", and any type not listed gives "Other".
     */
    public static final String phoneNumberType2Label(int type, String label)
    {
        String phoneLabel = "";
        if(type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            phoneLabel = PROPERTYLABEL_MOBILE;
        else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
            phoneLabel = PROPERTYLABEL_WORK;
        else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN || type == ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN)
            phoneLabel = PROPERTYLABEL_MAIN;
        else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
            phoneLabel = PROPERTYLABEL_HOME;
        else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
            phoneLabel = PROPERTYLABEL_WORKFAX;
        else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME)
            phoneLabel = PROPERTYLABEL_HOMEFAX;
        else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER)
            phoneLabel = PROPERTYLABEL_PAGER;
        else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER || type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX)
            phoneLabel = PROPERTYLABEL_OTHER;
        else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_CAR)
            phoneLabel = "Car";
        else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
            // A null custom label falls back to "Other". A non-null one is compared trimmed and
            // case-insensitively, so " iphone " becomes "iPhone", while any other label, such as
            // "Boat ", is returned untrimmed as given.
            if(label != null) {
                String s = label.trim();
                if (s.equalsIgnoreCase("iPhone"))
                    phoneLabel = PROPERTYLABEL_IPHONE;
                else
                    phoneLabel = label;
            }
            else
                phoneLabel = PROPERTYLABEL_OTHER;
        }
        else
            phoneLabel = PROPERTYLABEL_OTHER;
        return phoneLabel;
    }

}
