/*
 * Lets the user create, edit or delete a single do-not-text entry (a phone number plus a note)
 * stored through ExcelSMSDBHelper. On creation it reads an optional "dncId" extra, loads that
 * entry and fills both fields from it, or starts with empty fields for a new entry. Save creates
 * or updates depending on whether an entry was loaded, while delete appears only for a loaded
 * entry. Each path that leaves the screen returns the launching intent, with RESULT_OK after a
 * change and RESULT_CANCELED after cancel.
 */
package com.quasavo.excelsms;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class DoNotTextEditActivity extends BaseActivity
{
    /**
     * Value stored in mDNCId when the intent carries no "dncId" extra.
     */
    private static int NEW_DNC_ID = -1;
    /**
     * Null means the screen is creating a new entry rather than editing one; every branch below
     * tests this.
     */
    DoNotTextObject mDNC;
    EditText mPhoneNumberEditText;
    EditText mNoteEditText;
    long mDNCId;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The delete action is only offered when an existing entry was loaded, so a new entry has
        // nothing to delete.
        if (mDNC != null)
        {
            getMenuInflater().inflate(R.menu.menu_edit_dnc, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        
        if (id == R.id.action_edit_dnc_delete)
        {
            if (mDNC != null)
            {
                ExcelSMSDBHelper.Shared(this).deleteDNC(mDNC.mDNCId);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
            
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_editdnc);
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setTitle(getString(R.string.edit_dnc));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Bundle b = getIntent().getExtras();
        // Without the extra, or if getDNC yields null, the screen behaves as a new-entry form.
        if (b != null && b.containsKey("dncId"))
        {
            mDNCId = b.getLong("dncId");
            mDNC = ExcelSMSDBHelper.Shared(this).getDNC(mDNCId);
        }
        else
        {
            mDNCId = NEW_DNC_ID;
            mDNC = null;
        }
        
        mPhoneNumberEditText = (EditText) findViewById(R.id.edit_dnc_phonenumber);
        // Null fields on a loaded entry are shown as empty text.
        if(mDNC == null || mDNC.mPhoneNumber == null) {
        	mPhoneNumberEditText.setText("");
        } else {
        	mPhoneNumberEditText.setText(mDNC.mPhoneNumber);
        }
        
        mNoteEditText = (EditText) findViewById(R.id.edit_dnc_note);
        if(mDNC == null || mDNC.mNote == null) {
        	mNoteEditText.setText("");
        } else {
        	mNoteEditText.setText(mDNC.mNote);
        }
        
        Button cancelBtn = (Button) findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
        });
        
        Button okBtn = (Button) findViewById(R.id.save);
        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
            	// Both values are trimmed, so a number of only spaces counts as empty.
            	String pNum = mPhoneNumberEditText.getText().toString().trim();
            	String note = mNoteEditText.getText().toString().trim();
            	
            	// An empty number saves nothing and keeps the screen open.
            	if(pNum.length() == 0) {
            		
            	} else {
            		if(mDNC == null) {
            			// save new
                		DoNotTextObject newDNC = new DoNotTextObject(0, pNum, note);
                		// The 0 id passed to the constructor is overwritten with the value
                		// createDNC returns.
                		newDNC.mDNCId = ExcelSMSDBHelper.Shared(DoNotTextEditActivity.this).createDNC(newDNC);
                		
                	} else {
                		
                		// Reuses the loaded entry's id with the edited number and note.
                		DoNotTextObject updDNC = new DoNotTextObject(mDNC.mDNCId, pNum, note);
                    	ExcelSMSDBHelper.Shared(DoNotTextEditActivity.this).updateDNC(updDNC);
                	}
            		
            		setResult(Activity.RESULT_OK, getIntent());
            		finish();
            	}
            	
            }
        });
    }
    
    // Back is ignored; the screen is left through cancel or save
    @Override
    public void onBackPressed()
    {
    	
    }
}
