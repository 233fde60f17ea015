/*
 * Lists the phone numbers of starred contacts, optionally limited to mobile numbers by a stored
 * preference, and lets the user toggle each number in the app-wide selection from MyApp. Each
 * row's checkbox is recomputed in getView from that shared selection. Bulk select and clear arrive
 * as broadcasts from SelectRecipientsActivity carrying a tab index, and chooseAll applies them to
 * every row. The receivers are registered in onCreate and unregistered in onDestroy, which also
 * releases the cursor. Pressing back saves the selection on a worker thread and finishes when the
 * save is done.
 */
package com.quasavo.excelsms;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

// This activity is a tab in SelectRecipientsActivity
public class SelectFromFavoritesContactsActivity extends BaseActivity {
	/**
	 * The only dialog this tab creates; it is shown during the back-key save.
	 */
	static final int SAVING_DIALOG = 2;	
	private SimpleCursorAdapter mAdapter;   
	private ListView mListView;   
	static final String TAG = "ExcelSMS";
	private BroadcastReceiver mChooseAllBroadcast;
	private BroadcastReceiver mUnchooseAllBroadcast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_recipientslist);
		super.onCreate(savedInstanceState);
	    getSupportActionBar().hide();
	    
	    // When the stored recipient choice equals "amobile", ignoring case, the query adds a
	    // mobile-type condition; any other value lists all starred numbers.
	    String primeLaneEnabled = AppSharedPrefs.getRecipientChoice(this);
		Cursor cursor;
		String sort_order = "display_name asc";
	    if (primeLaneEnabled.compareToIgnoreCase("amobile") == 0) {
	    	String where_clause = ContactsContract.CommonDataKinds.Phone.STARRED + "= 1 and " + 
	    			ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
	    	// Both branches query the phone data URI with remove_duplicate_entries=1 appended and
	    	// sort by display name; they differ only in the where clause. The query runs on the
	    	// main thread.
	    	Uri uri =  ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendQueryParameter(
					"remove_duplicate_entries", "1").build();	   
	    	cursor = getContentResolver().query(uri, null, where_clause, null, sort_order);				
	    }else {
	    	String where_clause = ContactsContract.CommonDataKinds.Phone.STARRED + "= 1";
	    	Uri uri =  ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendQueryParameter(
					"remove_duplicate_entries", "1").build();	    
	    	cursor = getContentResolver().query(uri, null, where_clause, null, sort_order);				
	    }
		
	    mAdapter = new SimpleCursorAdapter(this, R.layout.recipients_listitem, cursor, 		
		    		new String[] {ContactsContract.Contacts.DISPLAY_NAME, 
		    				ContactsContract.CommonDataKinds.Phone.NUMBER},
		    		new int[] {R.id.recipientname, R.id.recipientphonenumber}){
		    	// override the getView to associate view with adapter
		    	// inner class can access to enclosing class instance
		    	// enclosing class instance here is this activity
		    	@Override
		    	public View getView(int position, View convertView, ViewGroup parent) {
					// The base view binds name and number; the rest of the row is filled from the
					// cursor that getItem positions on this row.
					View v = super.getView(position, convertView, parent);
					// phone number: type: phone number
					TextView recipientphonenumberView = (TextView)v.findViewById(R.id.recipientphonenumber);
					Cursor cursorItem = (Cursor) this.getItem(position);
					int contactId = cursorItem.getInt(cursorItem.getColumnIndex("contact_id"));	    			    
			        // data1, data2 and data3 are the phone row's number, type and custom label
			        // columns. They are combined into the text label, colon, number, with the
			        // label coming from phoneNumberType2Label.
			        int phoneType = cursorItem.getInt(cursorItem.getColumnIndex("data2"));
			        String phoneTypeName = cursorItem.getString(cursorItem.getColumnIndex("data3"));
			        String phoneNumber = CommonUtil.emptyIfNull(cursorItem.getString(cursorItem.getColumnIndex("data1")));
			        recipientphonenumberView.setText(String.format("%s: %s", 
			        		RecipientObject.phoneNumberType2Label(phoneType, phoneTypeName), phoneNumber));    			        
			        // nickname
			        TextView recipientnicknameView = (TextView)v.findViewById(R.id.recipientnickname);
			        recipientnicknameView.setText(RecipientObject.getNickName(SelectFromFavoritesContactsActivity.this, contactId));
			        // job title
			        TextView recipientjobtitleView = (TextView)v.findViewById(R.id.recipientjobtitle);
			        recipientjobtitleView.setText(RecipientObject.getJobTitle(SelectFromFavoritesContactsActivity.this, contactId));
			        // show selected is checked
			        SelectedRecipientsObject recipients = MyApp.getSelectedRecipients();
			        CheckBox recipientCheckBox = (CheckBox)v.findViewById(R.id.recipientcheckbox);	 
					// Set on every call because rows are recycled through convertView; otherwise a
					// reused view would keep a previous row's checked state.
					if (recipients.isSelected(contactId, phoneNumber)) {
						recipientCheckBox.setChecked(true);
					} else {
						recipientCheckBox.setChecked(false);
					}	
					return v;
				};
		  };
		  
	    mListView = (ListView) findViewById(R.id.listview);	    
	    mListView.setAdapter(mAdapter);	    
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    	public void onItemClick(AdapterView<?> parent, View v,
	    			int position, long arg3) {
	    		// Toggles this row: a selected number is removed and any other is added. The
	    		// checkbox is updated directly rather than through a list refresh.
	    		Cursor cursorItem = (Cursor) SelectFromFavoritesContactsActivity.this.mAdapter.getItem(position);
	    		int contactId = cursorItem.getInt(cursorItem.getColumnIndex("contact_id"));	
	    		String phoneNumber = CommonUtil.emptyIfNull(cursorItem.getString(cursorItem.getColumnIndex("data1")));    				
	    		// save
	    		SelectedRecipientsObject selectedRecipients = MyApp.getSelectedRecipients();
	    		CheckBox recipientCheckBox = (CheckBox)v.findViewById(R.id.recipientcheckbox);	    				
	    		if (selectedRecipients.isSelected(contactId, phoneNumber)) {
	    			recipientCheckBox.setChecked(false);
	    			selectedRecipients.deleteRecipient(contactId, phoneNumber);
	    		} else {
	    			recipientCheckBox.setChecked(true);
	    			selectedRecipients.addRecipient(contactId, phoneNumber);
	    		}
	    	}	    	
	    });	    	      
	    
	    // The choose-all broadcast reaches every tab, so each receiver acts only when the _tabid
	    // extra equals this tab's index. A missing extra yields 0, which never matches here.
	    mChooseAllBroadcast = new BroadcastReceiver() {	    	
			@Override
			public void onReceive(Context context,Intent intent) {
				int tabId = intent.getIntExtra("_tabid", 0);
				if (tabId == SelectRecipientsActivity.TAB_ALL_FAVORITES) {
					SelectFromFavoritesContactsActivity.this.chooseAll(true);
				}
			}
	    };
	    // Registered as not exported, so other apps cannot deliver these actions to it.
	    this.registerReceiver(mChooseAllBroadcast, new IntentFilter(SelectRecipientsActivity.ACTION_CHOOSE_ALL_CONTACTS), Context.RECEIVER_NOT_EXPORTED);	
	    
	    mUnchooseAllBroadcast = new BroadcastReceiver() {	    	
			@Override
			public void onReceive(Context context,Intent intent) {
				int tabId = intent.getIntExtra("_tabid", 0);
				if (tabId == SelectRecipientsActivity.TAB_ALL_FAVORITES) {
					SelectFromFavoritesContactsActivity.this.chooseAll(false);
				}
			}
	    };
	    this.registerReceiver(mUnchooseAllBroadcast, new IntentFilter(SelectRecipientsActivity.ACTION_UNCHOOSE_ALL_CONTACTS), Context.RECEIVER_NOT_EXPORTED);	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == SAVING_DIALOG) {
			ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.DialogTheme));
			dialog.setMessage(getString(R.string.wait_for));
			dialog.setCancelable(false);
			return dialog;
		}
		return null;
	}
 	
	/**
	 * Walks every adapter row and adds or removes its number. Because the selection is keyed by
	 * digits, adding an already-selected number just replaces its entry. A single refresh at the
	 * end redraws all checkboxes, and the method returns early if no adapter exists.
	 */
	private void chooseAll(Boolean value) {
		if (mAdapter== null) {
			return;
		}
		int nCount = mAdapter.getCount();
		for(int i =0;  i< nCount; i++) {
			Cursor cursorItem = (Cursor) SelectFromFavoritesContactsActivity.this.mAdapter.getItem(i);
			int contactId = cursorItem.getInt(cursorItem.getColumnIndex("contact_id"));	
			String phoneNumber = CommonUtil.emptyIfNull(cursorItem.getString(cursorItem.getColumnIndex("data1")));    				
			// select
			SelectedRecipientsObject selectedRecipients = MyApp.getSelectedRecipients();	    				
			if (value) 	selectedRecipients.addRecipient(contactId, phoneNumber);
			else selectedRecipients.deleteRecipient(contactId, phoneNumber);			
		}
		mAdapter.notifyDataSetChanged();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws checkboxes on return, since other tabs share the selection and may have changed
		// it.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters both receivers registered in onCreate; changeCursor(null) closes the cursor
		// the adapter held.
		this.unregisterReceiver(mChooseAllBroadcast);
		this.unregisterReceiver(mUnchooseAllBroadcast);
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Back is consumed, so finishing waits for saveToDatabase on the worker thread. Dismissal
		// and finish run on the UI thread and are skipped if the activity is already finishing;
		// other keys return false unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {					    
			// show waiting message
			showDialog(SAVING_DIALOG);
			
			// long running work in a separate thread
			Thread thread = new Thread() {
				public void run() {
					// save changes to database
					SelectedRecipientsObject selectedRecipients = MyApp.getSelectedRecipients();
					selectedRecipients.saveToDatabase(SelectFromFavoritesContactsActivity.this);
					// end
					SelectFromFavoritesContactsActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// dismiss waiting message
							if (!SelectFromFavoritesContactsActivity.this.isFinishing())
			    			{
			    			    SelectFromFavoritesContactsActivity.this.dismissDialog(SAVING_DIALOG);
			    			 // finish the activity
								SelectFromFavoritesContactsActivity.this.finish();			    			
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
