/*
 * Edits the message body held in MyApp. onCreate loads the body into the EditText and keeps a
 * character count, an encoding label and underlines of characters outside GSM_CHARACTERS_REGEX
 * current on every change. The tag and template buttons insert text at the current selection, and
 * templates come back from SMSTemplateGroupChooseActivity through onActivityResult. Done and Back
 * write the text back and set the modified flag when it differs from the stored body or no body is
 * stored; Cancel leaves MyApp untouched.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditMessageActivity extends BaseActivity {

	/**
	 * Request code passed to startActivityForResult for the template chooser; onActivityResult
	 * checks it so only that result is accepted.
	 */
	private static int REQUESTCODE_TEMPLATE_GROUP = 1;

	TextView mTextCharactersCount;
	TextView mCharactersEncodingTextView;

	Button mButtonCancel;

	EditText mEditMessageBody;

	Button mButtonDone;
	
	Button mButtonAddATag;
	Button mButtonTemplate;
	
	/**
	 * Labels shown in the tag dialog; entry i is the display name for placeholder mTagNames[i], so
	 * both arrays must keep the same order and length.
	 */
	String[] mLocalizedTagNames;
	
	/**
	 * Placeholders inserted into the body; the tag dialog's row position indexes this array
	 * directly, e.g. tapping the fourth row (position 3) inserts "{LastName}".
	 */
	String[] mTagNames;

	/**
	 * Character class of letters, digits, space, line breaks and the listed punctuation; the
	 * trailing * lets each find() match a run of such characters, or an empty string where none
	 * stand.
	 */
	public static final String GSM_CHARACTERS_REGEX = "[A-Za-z0-9 \\r\\n@!\"#$%&amp;'()*+,\\-./:=<>?^{}\\\\\\[~\\]|]*";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_editmessagebody);

		super.onCreate( savedInstanceState  );

		getSupportActionBar().setTitle(getString(R.string.title_edit_message));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTextCharactersCount = (TextView) findViewById(R.id.textCharactersCount);
		
		mCharactersEncodingTextView = (TextView) findViewById(R.id.character_encoding);

		mButtonCancel = (Button) findViewById(R.id.ButtonCancel);
		mButtonDone = (Button) findViewById(R.id.ButtonDone);
		
		mButtonAddATag = (Button) findViewById(R.id.ButtonAddATag);
		mButtonTemplate = (Button) findViewById(R.id.ButtonTemplate);

		mEditMessageBody = (EditText) findViewById(R.id.EditMessageBody);
		mEditMessageBody.setText(MyApp.getMessageBody());

		// Shows the length of the loaded text in UTF-16 chars; the listeners below keep it
		// current.
		mTextCharactersCount.setText(String.format("%d", mEditMessageBody.getText().toString().length()));
		
		mCharactersEncodingTextView.setText( getCharactersEncoding() );
		
		mLocalizedTagNames = new String[10];
		mLocalizedTagNames[0] = getString(R.string.fullname);
		mLocalizedTagNames[1] = getString(R.string.firstname);
		mLocalizedTagNames[2] = getString(R.string.middlename);
		mLocalizedTagNames[3] = getString(R.string.lastname);
		mLocalizedTagNames[4] = getString(R.string.prefix);
		mLocalizedTagNames[5] = getString(R.string.suffix);
		mLocalizedTagNames[6] = getString(R.string.nickname);
		mLocalizedTagNames[7] = getString(R.string.nickorfirstname);
		mLocalizedTagNames[8] = getString(R.string.company);
		mLocalizedTagNames[9] = getString(R.string.jobtitle);

		mTagNames = new String[10];
    	mTagNames[0] = "{FullName}";
		mTagNames[1] = "{FirstName}";
		mTagNames[2] = "{MiddleName}";
		mTagNames[3] = "{LastName}";
        mTagNames[4] = "{Prefix}";
        mTagNames[5] = "{Suffix}";
        mTagNames[6] = "{NickName}";
        mTagNames[7] = "{NickOrFirstName}";
        mTagNames[8] = "{Company}";
        mTagNames[9] = "{JobTitle}";

		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();

			}});

		mButtonDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// With no stored body, any text, even an empty one, is stored and flagged;
				// otherwise only a changed text is stored, so an unchanged body leaves the
				// modified flag as it was.
				if ( MyApp.getMessageBody() == null ) {

					MyApp.myLog("EditMessageActivity 1 setMessageBody: " + mEditMessageBody.getText().toString() );

					MyApp.setMessageBody(mEditMessageBody.getText().toString());

					MyApp.setMessageBodyModified(true);					

				} else if ( MyApp.getMessageBody().compareTo( mEditMessageBody.getText().toString() ) != 0 ) {

					MyApp.myLog("EditMessageActivity 2 setMessageBody: " + mEditMessageBody.getText().toString() );

					MyApp.setMessageBody(mEditMessageBody.getText().toString());

					MyApp.setMessageBodyModified(true);

				}

				finish();				

			}});

		// Refreshes the count on key events as well; returning false lets the key still reach the
		// EditText, and the TextWatcher below updates the count after each edit.
		mEditMessageBody.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				mTextCharactersCount.setText(String.format("%d", mEditMessageBody.getText().toString().length()));

				return false;
			}});

		mEditMessageBody.addTextChangedListener(new TextWatcher(){  
		    public void afterTextChanged(Editable s) {     
		    	mTextCharactersCount.setText(String.format("%d", mEditMessageBody.getText().toString().length()));
		    	
		    	mCharactersEncodingTextView.setText( getCharactersEncoding() );
		    	
				nonLatinUnderLined( s );		    	
		    }  
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {  

		    }  
		    public void onTextChanged(CharSequence s, int start, int before, int count){  

		    }  
		});   
		
		// The body was set before the TextWatcher was attached, so the loaded text is underlined
		// here once.
		nonLatinUnderLined( mEditMessageBody.getText() );
		
		mButtonAddATag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectATag( );
			}});
		
		mButtonTemplate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent tempIntent = new Intent().setClass(EditMessageActivity.this, SMSTemplateGroupChooseActivity.class);
				startActivityForResult(tempIntent, REQUESTCODE_TEMPLATE_GROUP);
			}});


	}

	/**
	 * Underlines each gap between regex matches. For "ab€cd": the match "ab" sets lastLatinEnd to
	 * 2, the empty match at 2 underlines nothing, then "cd" starts at 3, so [2,3) is underlined. A
	 * gap at the end of the text is still covered by the empty match found at the text's end.
	 */
	void nonLatinUnderLined( Editable s ) {
		// Find non-latin character then underLined.
    	Pattern p=Pattern.compile( GSM_CHARACTERS_REGEX );  
    	Matcher m=p.matcher(s.toString());
    	
    	// End of the previous run of latin characters
    	int lastLatinEnd = 0;
    	while (m.find()) {  
    		final int latinCharactersBegin = m.start();
    		if ( latinCharactersBegin > lastLatinEnd )
    		    	s.setSpan( new UnderlineSpan(), lastLatinEnd, latinCharactersBegin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

    		lastLatinEnd = m.end();
    		
    	}  

    	
	}
	
	// Get a string for display the message is latin or not.
	String getCharactersEncoding( ) {
		
		String messageBodyString = mEditMessageBody.getText().toString();
		
    	if ( messageBodyString == null )
    		return getString(R.string.encoding_latin);
    	
		// Pad so that the first part is filled up to the segment size
    	messageBodyString += "                                                                                                                                                                ";
		
		// divideMessage picks the encoding and so the part length from the content, and the space
		// padding fills the first part to that length; a first part shorter than 100 chars is
		// reported as non-latin.
		ArrayList<String> divideMsgList = SmsManager.getDefault().divideMessage(messageBodyString);
		String aNumberMessage = divideMsgList.get(0);
		if ( aNumberMessage.length() < 100 ) 
			return getString(R.string.encoding_non_latin);
		
		return getString(R.string.encoding_latin);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if ( REQUESTCODE_TEMPLATE_GROUP==requestCode ) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if ( bundle != null ) {
					String templateBody = bundle.getString("message");
					if ( templateBody != null ) {
						// The selection ends are ordered with min/max because start can exceed end
						// after a backwards selection; with no selection both are the cursor, and
						// the template is inserted there.
						int selectionStart = mEditMessageBody.getSelectionStart();
						int selectionEnd = mEditMessageBody.getSelectionEnd();
						mEditMessageBody.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd),
								templateBody, 0, templateBody.length());

					}
				}

			}        	
		}

	}
	
	@Override 
	public void onBackPressed() {

		// Applies the same rule as Done, so Back also keeps the edit; only Cancel discards it.
		if ( MyApp.getMessageBody() == null || MyApp.getMessageBody().compareTo( mEditMessageBody.getText().toString() ) != 0 ) {
			
			MyApp.setMessageBody(mEditMessageBody.getText().toString());

			MyApp.setMessageBodyModified(true);
			
		}

		super.onBackPressed();

	} 

	public void selectATag() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));  
		ListView listView = new ListView(this);
		// Each row map binds "title" to the tagname view and false to tagcheckbox, so every
		// checkbox starts unchecked.
		List<Map<String, Object>> listToShow = new ArrayList<Map<String, Object>>();
		for ( int i = 0; i < mLocalizedTagNames.length; i++ ) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", mLocalizedTagNames[i]);
			map.put("checked", false );
			listToShow.add(map);
		}
		SimpleAdapter listViewAdapter = new SimpleAdapter(this, 
				listToShow, 
				R.layout.tagitem, 
				new String[] { "title", "checked" }, 
				new int[] { R.id.tagname, R.id.tagcheckbox });
		listView.setAdapter(listViewAdapter);

		builder.setView(listView);

		builder.setTitle(getString(R.string.select_atag));
		
		// The positive button, labelled cancel, has an empty listener and only dismisses; with
		// back and outside touches turned off, this button and a tap on a tag are the only ways to
		// close the dialog.
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{

			}
		});

		Dialog searchTagDialog = builder.create();  

		searchTagDialog.setCancelable(false);
		searchTagDialog.setCanceledOnTouchOutside(false);

		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Replaces the ordered selection with the chosen placeholder, as for templates,
				// then closes the dialog.
				int selectionStart = mEditMessageBody.getSelectionStart();
				int selectionEnd = mEditMessageBody.getSelectionEnd();
				mEditMessageBody.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd),
						mTagNames[position], 0, mTagNames[position].length());

				searchTagDialog.cancel();
			}});


		searchTagDialog.show();
	}
	
	
	
}
