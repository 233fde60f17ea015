/*
 * Shows contact groups as an expandable list. Tapping a member row toggles that phone number in
 * the app-wide selection held by MyApp, and tapping a group's first child row toggles every member
 * at once. Loading runs on LoadThread, which queries the groups summary and hands the open cursor
 * to mHandler, so the adapter is built on the main thread while LOADING_DIALOG is shown. Pressing
 * back saves the selection on another thread under SAVING_DIALOG and finishes only after the save
 * completes.
 */
package com.quasavo.excelsms;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

// This activity is a tab in SelectRecipientsActivity
public class SelectFromAllGroupsActivity extends BaseActivity {
	/**
	 * Dialog ids passed to showDialog and dismissDialog and switched on in onCreateDialog.
	 * LOADING_DIALOG covers the group query and SAVING_DIALOG covers the back-key save.
	 */
	static final int LOADING_DIALOG = 1;
	static final int SAVING_DIALOG = 2;	
	GroupsCursorTreeAdapter mAdapter;   
	ExpandableListView mListView;   
	static final String TAG = "ExcelSMS";
	/**
	 * Both flags are set by LoadThread from the columns the summary cursor exposes, and they
	 * decide which filter the second query uses.
	 */
	Boolean mExistSummaryPhones;
	Boolean mExistSummaryCount;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Both dialogs are non-cancelable, so the user cannot close them before the matching
		// dismissDialog call; an unknown id returns null.
		switch(id) {
		case LOADING_DIALOG:
			ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.DialogTheme));
			dialog.setMessage(getString(R.string.wait_for_reading_groups));
			dialog.setCancelable(false);
			return dialog;
		case SAVING_DIALOG:
			ProgressDialog dialog2 = new ProgressDialog(new ContextThemeWrapper(this, R.style.DialogTheme));
			dialog2.setMessage(getString(R.string.wait_for));
			dialog2.setCancelable(false);
			return dialog2;
		default:
			break;
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_groupslist);
		super.onCreate(savedInstanceState);

		// Shown before the worker starts and dismissed in mHandler once the adapter has been set.
		showDialog(LOADING_DIALOG);
	    getSupportActionBar().hide();
		
	    mListView = (ExpandableListView) findViewById(R.id.listview);	   
	    mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		    	public boolean onChildClick(ExpandableListView parent, View v,
		    			int groupPosition, int childPosition, long id) {
		    		Cursor cursor = mAdapter.getChild(groupPosition, childPosition);
		    		CheckBox checkbox = (CheckBox) v.findViewById(R.id.recipientcheckbox); 
		    		// Child position 0 acts as the group's toggle-all row. Its new checked state
		    		// is the inverse of the current one, and each member number is then added or
		    		// removed to match; numbers already in the wanted state are left alone.
		    		if (childPosition==0) {
		    			Boolean clickAll = !(checkbox.isChecked());
		    			if (clickAll) checkbox.setChecked(true);
		    			else checkbox.setChecked(false);
		    			
		    			cursor.moveToFirst();
		    			while (cursor.moveToNext()) {
		    			        int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
		    			        String phoneNumber = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex("data1")));
		    			        		    			        
		    					// save
		    					SelectedRecipientsObject selectedRecipients = MyApp.getSelectedRecipients();
		    					if (selectedRecipients.isSelected(contactId, phoneNumber)) {
		    						if (clickAll == false) {
		    							selectedRecipients.deleteRecipient(contactId, phoneNumber);
			    					}
		    					} else 
		    					if (clickAll) {
			    					selectedRecipients.addRecipient(contactId, phoneNumber);
		    					}
		    				}
		    			// Redraws the member rows so their checkboxes reflect the bulk change.
		    			mAdapter.notifyDataSetChanged();
		    			return true; 
		    		}
		    		else {
		    			// Ordinary member row: flips the selection for this number. The selection
		    			// is keyed by the number's digits, so the same number shown under another
		    			// group flips too.
		    			int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
	    		        String phoneNumber = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex("data1")));
	    				// save
	    				SelectedRecipientsObject selectedRecipients = MyApp.getSelectedRecipients();
	    				if (selectedRecipients.isSelected(contactId, phoneNumber)) {
	    					checkbox.setChecked(false);
	    					selectedRecipients.deleteRecipient(contactId, phoneNumber);
	    				} else {
	    					checkbox.setChecked(true);
	    					selectedRecipients.addRecipient(contactId, phoneNumber);
	    				}
		    		}    		    			
		    		
		    		return true;
		    	}
		    });
	    
		// The adapter stays null until mHandler builds it, and onResume checks for that before
		// refreshing.
		mAdapter = null;
		mListView.setAdapter((ExpandableListAdapter) null);
		
		LoadThread loadThread = new LoadThread();
		loadThread.start();
	}
	/**
	 * Runs both content-provider queries off the main thread. The final cursor is passed on to
	 * mHandler still open and is not closed here.
	 */
	class LoadThread extends Thread{
		@Override
		public void run() {
			mExistSummaryPhones = false;
			mExistSummaryCount = false;
			// cursor to read data
			Uri summaryUri = ContactsContract.Groups.CONTENT_SUMMARY_URI;
			// This first summary query only probes which columns exist. If it returns no rows,
			// both flags stay false and the unfiltered query below is used.
			Cursor summaryCursor = getContentResolver().query(summaryUri, null, null, null, null);
			if (summaryCursor.moveToFirst()) {
				if (summaryCursor.getColumnIndex("summ_phones")>=0) {
					mExistSummaryPhones = true;
				}
				if (summaryCursor.getColumnIndex("summ_count")>=0) {
					mExistSummaryCount = true;
				}
			}
			summaryCursor.close();
			
			Cursor cursor;
			// Prefers filtering on summ_phones so only groups with phone numbers appear, then
			// falls back to summ_count (groups with members), and otherwise lists every
			// non-deleted group; all three sort by title.
			if (mExistSummaryPhones) {
				// filter to list groups only with phone number
				String selection = "deleted=? AND summ_phones>0"; 
				String[] selection_params = new String[]{"0"};
				String sort_order = "title COLLATE LOCALIZED ASC";
				cursor = getContentResolver().query(summaryUri, null, selection, selection_params, sort_order);
			}
			else if (mExistSummaryCount) {
				// filter to list groups only with members
				String selection = "deleted=? AND summ_count>0"; 
				String[] selection_params = new String[]{"0"};
				String sort_order = "title COLLATE LOCALIZED ASC";
				cursor = getContentResolver().query(summaryUri, null, selection, selection_params, sort_order);
			} else {
				// no filter to list groups
				String selection = "deleted=? "; 
				String[] selection_params = new String[]{"0"};
				String sort_order = "title COLLATE LOCALIZED ASC";
				cursor = getContentResolver().query(summaryUri, null, selection, selection_params, sort_order);
			}
			
			// get out of this thread, before adapter get created
			Message m = new Message();	
			m.what = HANDLER_END;
			m.obj = cursor;
			mHandler.sendMessage(m);
		}	
	};

	static final int HANDLER_END = 1;	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 */
	Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message message) {
			if (message.what == HANDLER_END) {
				// cursor is generated, now is safe to create adapter
				Cursor cursor = (Cursor)message.obj;				
				
				// The adapter reads its context from this static field; onDestroy clears the field
				// only if it still points at this instance.
				GroupsCursorTreeAdapter.mContext = SelectFromAllGroupsActivity.this;				
				mAdapter = new GroupsCursorTreeAdapter(cursor, SelectFromAllGroupsActivity.this,
						R.layout.groups_listitem, 
						R.layout.recipients_listitem,
						new String[] {ContactsContract.Groups.TITLE}, new int[] {R.id.groupname},
						new String[] {ContactsContract.Contacts.DISPLAY_NAME, 
								ContactsContract.CommonDataKinds.Phone.NUMBER},
						new int[] {R.id.recipientname, R.id.recipientphonenumber});
				mListView.setAdapter(mAdapter);	
				if (!SelectFromAllGroupsActivity.this.isFinishing())
    			{
    			    SelectFromAllGroupsActivity.this.dismissDialog(LOADING_DIALOG);
    			}
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes checkbox states on return, since the shared selection may have been changed
		// from another tab in the meantime.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the static context only if another instance has not replaced it since.
		if (GroupsCursorTreeAdapter.mContext == this) {
			GroupsCursorTreeAdapter.mContext = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Back is consumed (returns true), so the activity does not close before saveToDatabase
		// finishes; finish is called on the UI thread after the save. Other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {					    
			// show waiting message
			showDialog(SAVING_DIALOG);
			
			// long running work in a separate thread
			Thread thread = new Thread() {
				public void run() {
					// save changes to database
					SelectedRecipientsObject selectedRecipients = MyApp.getSelectedRecipients();
					selectedRecipients.saveToDatabase(SelectFromAllGroupsActivity.this);
					// end
					SelectFromAllGroupsActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// dismiss waiting message
							if (!SelectFromAllGroupsActivity.this.isFinishing())
			    			{
			    			    SelectFromAllGroupsActivity.this.dismissDialog(SAVING_DIALOG);
			    			    // finish the activity
								SelectFromAllGroupsActivity.this.finish();			
			    			}
						}
					});
				};			
			};
			thread.start();
			return true;
		}
		return false;
	}
}
