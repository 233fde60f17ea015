/*
 * Lists phone entries from the device contacts as checkable rows and records each tick in the
 * app-wide selection object from MyApp. Three receivers, open only to this app's broadcasts,
 * either rerun the search or tick/untick every listed row when the choose broadcasts carry tab id
 * 1. A search that arrives while the window lacks focus waits until onResume. Each search replaces
 * mCurrentCursor and its adapter and closes the previous cursor. Pressing Back saves the selection
 * to the database on a worker thread behind a non-cancelable progress dialog, then finishes.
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
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class SelectFromAllContactsActivity extends BaseActivity {
	private ListView mListView;
	private SimpleCursorAdapter mAdapter;
	/**
	 * Cursor behind mAdapter. It is closed when replaced in showResults and in onDestroy.
	 */
	private Cursor mCurrentCursor;
	private BroadcastReceiver mSearchBroadcast;
	private BroadcastReceiver mChooseAllBroadcast;
	private BroadcastReceiver mUnchooseAllBroadcast;
	/**
	 * Search text that showResults reads; null or empty lists every entry.
	 */
	private String mQuery;
	/**
	 * Set when a search broadcast arrives without window focus, so that onResume runs the search
	 * later.
	 */
	private boolean mQueryPending;
	
	/**
	 * Id of the non-cancelable saving dialog built in onCreateDialog.
	 */
	static final int SAVING_DIALOG = 2;
	static final String TAG = "ExcelSMS";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_recipientslist);
		super.onCreate(savedInstanceState);

		mQuery = null;
		
		getSupportActionBar().hide();
		
		mSearchBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mQuery = intent.getStringExtra("_query");
				Log.d(TAG, "query=" + mQuery);
				// Without focus the query is only stored, and onResume runs it when the screen
				// returns.
				if (SelectFromAllContactsActivity.this.hasWindowFocus()) {
					Log.d(TAG, "Get Window Focus");
					mQueryPending = false;
					showResults(mQuery);
				} else {
					mQueryPending = true;
				}
			}
		};
		
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		registerReceiver(mSearchBroadcast, new IntentFilter("com.quasavo.excelsms.search_contacts"), Context.RECEIVER_NOT_EXPORTED);

		mChooseAllBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int tabid = intent.getIntExtra("_tabid", 0);
				if (tabid != 1) { // 不满足条件的tabID时跳出
					return;
				}
				chooseAll(true);
			}
		};
		
		registerReceiver(mChooseAllBroadcast, new IntentFilter("com.quasavo.excelsms.choose_all_contacts"), Context.RECEIVER_NOT_EXPORTED);

		mUnchooseAllBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int tabid = intent.getIntExtra("_tabid", 0);
				if (tabid != 1) { // 不满足条件的tabID时跳出
					return;
				}
				chooseAll(false);
			}
		};
		
		registerReceiver(mUnchooseAllBroadcast, new IntentFilter("com.quasavo.excelsms.unchoose_all_contacts"), Context.RECEIVER_NOT_EXPORTED);

		mListView = (ListView) findViewById(R.id.listview);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                int contactid = 0;
                String phonenumber = "";
                
                // Rows are keyed by contact id plus number (data1), so a contact with two numbers
                // gives two separate selections.
                Cursor c = (Cursor) mAdapter.getItem(position);
            	contactid = c.getInt(c.getColumnIndex("contact_id"));
            	phonenumber = CommonUtil.emptyIfNull(c.getString(c.getColumnIndex("data1")));
            	
                SelectedRecipientsObject selected = MyApp.getSelectedRecipients();
                
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.recipientcheckbox);
                // Updates the shared selection and the visible checkbox together; getView reads
                // the selection again when the row is rebound.
                if (selected.isSelected(contactid, phonenumber)) {
        	        checkBox.setChecked(false);
        	        selected.deleteRecipient(contactid, phonenumber);
                } else {
        	        checkBox.setChecked(true);
        	        selected.addRecipient(contactid, phonenumber);
                }
            }
        });
		
		// mQuery is still null here, so every entry is listed; showResults filters by the mQuery
		// field, not by its argument.
		showResults("");
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog loadingDialog = null;
        switch(id) {
        case SAVING_DIALOG:
    		loadingDialog = new ProgressDialog(
					new ContextThemeWrapper(this, R.style.DialogTheme));
    		loadingDialog.setMessage(getString(R.string.wait_for));
    		loadingDialog.setCancelable(false);
    		dialog = loadingDialog;
        }
        return dialog;
    }

    /**
     * Walks only the rows of the current cursor, so with a search active only matching entries are
     * added or removed. notifyDataSetChanged then redraws the checkboxes.
     */
    private void chooseAll(Boolean state) {
    	if (mAdapter == null)
    		return;
    	
    	int count = mAdapter.getCount();
    	for (int i = 0; i < count; i++) {
            Cursor c = (Cursor) mAdapter.getItem(i);
            int contactid = c.getInt(c.getColumnIndex("contact_id"));
            String phonenumber = CommonUtil.emptyIfNull(c.getString(c.getColumnIndex("data1")));
            SelectedRecipientsObject selected = MyApp.getSelectedRecipients();
            if (state) {
            	selected.addRecipient(contactid, phonenumber);
            } else {
            	selected.deleteRecipient(contactid, phonenumber);
            }
    	}
    	mAdapter.notifyDataSetChanged();
    }

	@Override
    protected void onResume() {
    	super.onResume();
    	// A deferred search runs now. Otherwise the rows are redrawn so their checkboxes match the
    	// shared selection.
    	if (mQueryPending) {
    		mQueryPending = false;
    		showResults(mQuery);
    	} else if (mAdapter != null) {
    		mAdapter.notifyDataSetChanged();
    	}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mSearchBroadcast);
		unregisterReceiver(mChooseAllBroadcast);
		unregisterReceiver(mUnchooseAllBroadcast);
		// Closes the cursor that is still bound to the list.
		if (mCurrentCursor != null) {
			mCurrentCursor.close();
		}
	}
	
	/**
	 * The query parameter goes unused; filtering uses mQuery.
	 */
	private void showResults(String query) {
		String recipientChoice = AppSharedPrefs.getRecipientChoice(this);

        // Phone.TYPE, LABEL and NUMBER are the data2, data3 and data1 columns. The click handlers
        // and getView read them by those raw names.
        String[] mProjection = new String[6];
        mProjection[0] = "_id";
        mProjection[1] = "contact_id";
        mProjection[2] = "display_name";
        mProjection[3] = ContactsContract.CommonDataKinds.Phone.TYPE;
        mProjection[4] = ContactsContract.CommonDataKinds.Phone.LABEL;
        mProjection[5] = ContactsContract.CommonDataKinds.Phone.NUMBER;
        String[] from = new String[2];
        from[0] = "display_name";
        from[1] = "data1";
        int[] to = new int[2];
        to[0] = R.id.recipientname;
        to[1] = R.id.recipientphonenumber;
        
        // The remove_duplicate_entries parameter asks the provider to leave out duplicate rows.
        Uri CONTENT_SUMMARY_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendQueryParameter("remove_duplicate_entries", "1").build();
        Cursor oldCursor = mCurrentCursor;
        
        // The "amobile" preference keeps only rows whose type column data2 equals 2. A search
        // matches the name or number anywhere through %…% patterns passed as selection arguments.
        if (recipientChoice.compareToIgnoreCase("amobile") == 0) {
        	if (mQuery == null || (mQuery.length() == 0)) {
                mCurrentCursor = getContentResolver().query(CONTENT_SUMMARY_URI, mProjection, "data2 = 2", null, "display_name asc");
        	} else {
                mCurrentCursor = getContentResolver().query(CONTENT_SUMMARY_URI, mProjection, "data2 = 2 and (display_name LIKE ? or data1 LIKE ?)", new String[]{"%" + mQuery + "%", "%" + mQuery + "%"}, "display_name asc");
        	}
        } else {
        	if (mQuery == null || (mQuery.length() == 0)) {
                mCurrentCursor = getContentResolver().query(CONTENT_SUMMARY_URI, mProjection, null, null, "display_name asc");
        	} else {
                mCurrentCursor = getContentResolver().query(CONTENT_SUMMARY_URI, mProjection, "display_name LIKE ? or data1 LIKE ?", new String[]{"%" + mQuery + "%", "%" + mQuery + "%"}, "display_name asc");
        	}
        }
        
        mAdapter = new SimpleCursorAdapter(this, R.layout.recipients_listitem, mCurrentCursor, from, to) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	// Recycled views keep their old values, so every field and the checkbox are set on
            	// each call.
            	convertView = super.getView(position, convertView, parent);
                TextView phoneTextView = (TextView) convertView.findViewById(R.id.recipientphonenumber);
        		int contactid = 0;
            	int datatype = 0;
            	String label = "";
            	String phonenumber = "";

                Cursor c = (Cursor) getItem(position);
            	contactid = c.getInt(c.getColumnIndex("contact_id"));
            	datatype = c.getInt(c.getColumnIndex("data2"));
            	label = c.getString(c.getColumnIndex("data3"));
            	phonenumber = CommonUtil.emptyIfNull(c.getString(c.getColumnIndex("data1")));
            	
            	// Shows "label: number", with the label derived from the type code and the custom
            	// label.
            	String s = RecipientObject.phoneNumberType2Label(datatype, label);
                phoneTextView.setText(String.format("%s: %s", s, phonenumber));

                TextView nickname = (TextView) convertView.findViewById(R.id.recipientnickname);
                // Nickname and job title are looked up by contact id each time a row is drawn.
                String nickname_str = RecipientObject.getNickName(SelectFromAllContactsActivity.this, contactid);
                nickname.setText(nickname_str);

                TextView jobtitle = (TextView) convertView.findViewById(R.id.recipientjobtitle);
                String jobtitle_str = RecipientObject.getJobTitle(SelectFromAllContactsActivity.this, contactid);
                jobtitle.setText(jobtitle_str);
                
                SelectedRecipientsObject selected = MyApp.getSelectedRecipients();
                
                CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.recipientcheckbox);
                // Both branches are needed because a recycled row may still show an old check
                // state.
                if (selected.isSelected(contactid, phonenumber)) {
    		        checkBox.setChecked(true);
                } else {
    		        checkBox.setChecked(false);
                }
                
                return convertView;
            }
        };
        
        // The old cursor is closed only after the new adapter is attached, so the list never
        // points at a closed cursor.
        mListView.setAdapter(mAdapter);
        if (oldCursor != null) {
        	oldCursor.close();
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    // Back is consumed. The save runs off the UI thread while the dialog blocks input, and
	    // then the UI thread dismisses the dialog and finishes.
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    	
	    	showDialog(SAVING_DIALOG);
	    	
	    	Thread t = new Thread() {
		    	@Override
		    	public void run() {
		    		MyApp.getSelectedRecipients().saveToDatabase(SelectFromAllContactsActivity.this);
		    		runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Skips dismissing and finishing if the activity is already finishing
							// when the save ends.
							if (!isFinishing()) {
								dismissDialog(SAVING_DIALOG);
								finish();
							}
						}
		    		});
		    	}
	    	};
	    	t.start();
	    	return true;
	    }
	    // Other keys return false without calling the superclass handler.
	    return false;
	}
}
