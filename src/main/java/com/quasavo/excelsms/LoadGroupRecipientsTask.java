/*
 * Reads the phone numbers of every contact in one contacts group on a background thread and
 * returns them as a MatrixCursor through a Handler. Constructing the task shows a blocking
 * progress dialog whose cancel button sends HANDLER_CANCEL to that handler; the adapter answers by
 * calling cancelTask, which sets mStopNow so the loops stop early. When not stopped,
 * doInBackground sends HANDLER_END with the cursor and the number of phone rows. The first row is
 * a select-all header whose contact id is -1 and whose type column holds the group id.
 */
package com.quasavo.excelsms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Locale;

public class LoadGroupRecipientsTask extends AsyncTask<Object, Object, Object> {
    Context mContext;
    ProgressDialog mDialog;
    String []mChildFields;
    int mGroupId;
    /**
     * Written by cancelTask and polled by both loops in doInBackground; volatile makes the write
     * visible to the background thread.
     */
    volatile Boolean mStopNow;
    Handler mHandler;
    public LoadGroupRecipientsTask(Context context, int groupId, Handler handler) {
        super();
        mContext = context;
        mGroupId = groupId;
        mHandler = handler;
        
        // Same column order as the adapter's child fields; every row array built below follows it.
        mChildFields = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

		mStopNow = false;
		mDialog = new ProgressDialog(new ContextThemeWrapper(mContext, R.style.DialogTheme));
		// Back presses and outside touches cannot close the dialog; only the cancel button or the
		// end of the load dismisses it.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(mContext.getString(R.string.wait_for_reading_recipients));
		mDialog.setButton(mContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = new Message();
						msg.what = GroupsCursorTreeAdapter.HANDLER_CANCEL;
						mHandler.sendMessage(msg);
					}
				});
		// Shown as soon as the task is constructed, before execute is called.
		mDialog.show();
    }
    
	public void cancelTask(){
		mDialog.dismiss();
		mStopNow = true;
		// cancel(true) may interrupt the worker, but the loops stop at their next mStopNow check
		// and no result message is sent.
		cancel(true);
	}

    @Override
    protected Object doInBackground(Object... params) {
        /* get contact ids of the group */
    	String selection = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + mGroupId + " AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
    	Cursor contacts = mContext.getContentResolver().query(
    			ContactsContract.Data.CONTENT_URI,
    			new String [] {ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
    			selection,
    			null,
    			null);
    	// Sorting phones by contact and then by number keeps each contact's rows together.
    	String orderBy = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " asc," + ContactsContract.CommonDataKinds.Phone.NUMBER + " asc";
    	MatrixCursor cc = new MatrixCursor(mChildFields, 10);
    	int total = 0;
    	int contactId;
    	// A group with no members gets no header row, so the result is an empty cursor with a
    	// total of 0.
    	if (contacts.moveToFirst()){
    		String groupIdStr = String.format(Locale.US, "%d", mGroupId);
        	cc.addRow(new String[] {mContext.getString(R.string.select_all_contacts), "-1", groupIdStr, "", "",});
    		String recipientChoice = AppSharedPrefs.getRecipientChoice(mContext);
        	do{
        		if (mStopNow)
        			break;
        		contactId = contacts.getInt(contacts.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));
        		Cursor cursor;
    			Uri phonesUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    			// Asks the provider to drop duplicate entries; numbers that still match each other
    			// are filtered out below.
    			phonesUri = phonesUri.buildUpon().appendQueryParameter("remove_duplicate_entries", "1").build();
        		// Only mobile-type numbers are read when the recipient choice equals "amobile" in
        		// any letter case; otherwise all of the contact's numbers are read.
        		if (recipientChoice.compareToIgnoreCase("amobile") == 0)
    				cursor = mContext.getContentResolver().query(
    					phonesUri, 
    					null, 
    					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId + " and "+
    							ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null,
    					orderBy);
        		else
        			cursor = mContext.getContentResolver().query(
        					phonesUri, 
        					null, 
        					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null,
        					orderBy);
    			if (cursor.moveToFirst())
    			{		
    				ArrayList<String> phoneList = new ArrayList<String>();
    				String displayName, phoneNumber, customType, phoneTypeId, phoneContactId, lastContactId = "";
    				do{
    					if (mStopNow)
    	    				break;
    					displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
    					if (displayName != null)
    						displayName = displayName.trim();
    					phoneContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
    					phoneTypeId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
    		            customType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
    					phoneNumber = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
    					{
    						// phoneList holds the numbers already kept for the current contact and
    						// is reset when the contact id changes, so duplicates are removed only
    						// within one contact.
    						if (phoneContactId.compareTo(lastContactId) != 0)
    						{
    							lastContactId = phoneContactId;
    							phoneList.clear();
    						}
    						
    						boolean isDup = false;
    						for(int i = 0; i < phoneList.size(); i++)
    						{
    							// Numbers are compared with comparePhoneNumber rather than equals;
    							// if a contact has two numbers that compare as 0, only the first
    							// is kept and counted.
    							if (CommonUtil.comparePhoneNumber(phoneNumber, phoneList.get(i)) == 0)
    							{
    								isDup = true;
    								break;
    							}
    						}
    						if (!isDup)
    						{
    							phoneList.add(phoneNumber);
    							total++;
    							cc.addRow(new String[] {displayName, 
    									phoneContactId, 
    									phoneTypeId,
    									customType,
    									phoneNumber});
    						}
    					}
    				}while(cursor.moveToNext());
    			}
    			cursor.close();
        	}while(contacts.moveToNext());
    	}
    	contacts.close();

		// A stopped load sends nothing, so the adapter stores no partial result for the group.
		if (!mStopNow) {
    		Message msg = new Message();
    		msg.what = GroupsCursorTreeAdapter.HANDLER_END;
    		msg.obj = cc;
    		msg.arg1 = total;
    		if (mHandler != null)
    			mHandler.sendMessage(msg);
		}
    	// The dialog is dismissed whether the load finished or was stopped.
    	mDialog.dismiss();
    	return null;
    }
}
