/*
 * Edits an SMS or email message body passed in by the caller and returns the edited text as the
 * "messageBody" extra on the launching intent with RESULT_OK. onCreate reads the extras and wires
 * the buttons, plus a TextWatcher that updates the character count and encoding label and
 * underlines characters outside the GSM set. Tags chosen in the selectATag dialog and template
 * text returned from SMSTemplateGroupChooseActivity are both inserted at the cursor, replacing any
 * selection.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Spanned;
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

/*
 * Supports edit custom message, including email sms and normal sms
 * extras: emailBody
 *         messageBody
 *         tagNames
 */
public class EditCustomMessageActivity extends BaseActivity {

	TextView mTextCharactersCount;
	TextView mCharactersEncodingTextView;
	
	Button mButtonCancel;
	Button mButtonDone;
	Button mButtonAddATag;
	Button mButtonTemplate;
	
	EditText mEditMessageBody;
	
	/**
	 * True when the caller sent "emailBody"; it only hides the tip text, because both Done and
	 * Back return the result under "messageBody".
	 */
	Boolean mIsEmailBody;
	
	/**
	 * mTagNames holds each tag wrapped in braces for insertion, and mLocalizedTagNames holds the
	 * plain name shown in the picker, at the same indices.
	 */
	String mTagNames[];
	String mLocalizedTagNames[];
	
	/**
	 * Matches runs of characters treated as GSM-encodable; the star also allows empty matches,
	 * which nonLatinUnderLined uses to reach a gap at the end of the text.
	 */
	public static final String GSM_CHARACTERS_REGEX = "[A-Za-z0-9 \\r\\n@!\"#$%&amp;'()*+,\\-./:=<>?^{}\\\\\\[~\\]|]*";
	
	/**
	 * Request code that onActivityResult checks before reading a template result.
	 */
	private static int REQUESTCODE_TEMPLATE_GROUP = 1;
	
	public void onCreate(Bundle bundle) {
		setContentView(R.layout.activity_editmessagebody);
		
		super.onCreate(bundle);
		
		getSupportActionBar().setTitle(getString(R.string.title_edit_message));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The launching intent must carry extras including a "tagNames" array, whose length is
		// read below; whether "emailBody" is present selects email mode.
		Bundle extras = getIntent().getExtras();
		
		String messageBody;
		if (extras.containsKey("emailBody")) {
			messageBody = extras.getString("emailBody");
			mIsEmailBody = true;
		}
		else {
			messageBody = extras.getString("messageBody");
			mIsEmailBody = false;
		}
		
		String tagNames[] = extras.getStringArray("tagNames");
		
		TextView tipTextView = (TextView)findViewById(R.id.tipmessage);
		if (mIsEmailBody) {
			tipTextView.setVisibility(View.INVISIBLE);
		}
		
		mTextCharactersCount	= (TextView)findViewById(R.id.textCharactersCount);
		mCharactersEncodingTextView = (TextView)findViewById(R.id.character_encoding);
		mButtonCancel			= (Button)findViewById(R.id.ButtonCancel);
		mButtonDone				= (Button) findViewById(R.id.ButtonDone);
		mButtonAddATag			= (Button) findViewById(R.id.ButtonAddATag);
		mButtonTemplate			= (Button) findViewById(R.id.ButtonTemplate);
		
		mEditMessageBody 		= (EditText) findViewById(R.id.EditMessageBody);
		mEditMessageBody.setText(messageBody);
		
		// The count is the plain string length, not the number of SMS parts.
		mTextCharactersCount.setText(String.format("%d", mEditMessageBody.getText().toString().length()));
		
		mCharactersEncodingTextView.setText(getCharactersEncoding());
		
		mLocalizedTagNames = new String[tagNames.length];
		mTagNames = new String[tagNames.length];
		
		for (int i = 0; i < tagNames.length; i++) {
			mLocalizedTagNames[i] = tagNames[i];
			// For example, a tag "Name" is listed as Name and inserted as {Name}.
			mTagNames[i] = String.format("{%s}", tagNames[i]);
		}
		
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Done stores the text on this activity's own intent and returns that intent as the
		// result.
		mButtonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent().putExtra("messageBody", mEditMessageBody.getText().toString());
				setResult(RESULT_OK, getIntent());
				
				finish();
			}
		});
		
		// Also refreshes the count on key events; returning false leaves the key for the EditText
		// to handle as usual.
		mEditMessageBody.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				mTextCharactersCount.setText(String.format("%d", mEditMessageBody.getText().toString().length()));
				return false;
			}
		});
		
		// After every edit the count, encoding label and underlines are recomputed from the whole
		// text. Adding spans does not change the text, so it does not re-run this watcher.
		mEditMessageBody.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				mTextCharactersCount.setText(String.format("%d", mEditMessageBody.getText().toString().length()));
				mCharactersEncodingTextView.setText(getCharactersEncoding());
				nonLatinUnderLined(editable);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		});
		
		// Underlines the initial text once, since the watcher fires only on later edits.
		nonLatinUnderLined(mEditMessageBody.getText());
		
		mButtonAddATag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectATag();
			}
		});
		
		mButtonTemplate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent().setClass(EditCustomMessageActivity.this, SMSTemplateGroupChooseActivity.class);
				startActivityForResult(intent, REQUESTCODE_TEMPLATE_GROUP);
			}
		});
		
		// Only the template button is hidden by this flag; tag insertion stays available.
		if (CommonUtil.dontAllowTemplate) {
			mButtonTemplate.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Underlines each stretch lying between consecutive GSM matches. For "Hi é!" the matcher finds
	 * "Hi " (0–3), then an empty match at 3, then "!" (4–5); since 4 is past the previous end 3,
	 * only é at 3–4 is underlined. A trailing non-GSM character is caught by the empty match at
	 * the end of the text.
	 */
	void nonLatinUnderLined(Editable text) {
		Pattern nonGsmPattern = Pattern.compile(GSM_CHARACTERS_REGEX);
		Matcher matcher = nonGsmPattern.matcher(text.toString());
		int index = 0;
		while(matcher.find()) {
			int start = matcher.start();
			if (start > index) {
				UnderlineSpan underlineSpan = new UnderlineSpan();
				text.setSpan(underlineSpan, index, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			index = matcher.end();
		}
	}
	
	/**
	 * Infers the encoding from how SmsManager splits the padded text. A multipart segment holds up
	 * to 153 characters in the 7-bit GSM alphabet but only 67 in 16-bit encoding, so a first part
	 * under 100 characters means at least one character forced 16-bit encoding.
	 */
	String getCharactersEncoding() {
		String message = mEditMessageBody.getText().toString();
		
		if (message == null) {
			return getString(R.string.encoding_latin);
		}
		
		// pad the message so the length of the first part shows the encoding used
		message += "                                                                                                                                                                ";
		ArrayList<String> messageList = SmsManager.getDefault().divideMessage(message);
		if (messageList.get(0).length() < 100) {
			return getString(R.string.encoding_non_latin);
		}
		
		return getString(R.string.encoding_latin);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful template pick is handled, and the chooser must return the text under
		// "message"; otherwise the body is left unchanged.
		if (REQUESTCODE_TEMPLATE_GROUP == requestCode && resultCode == RESULT_OK) {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			
			String messageToInsert = bundle.getString("message");
			if (messageToInsert == null) {
				return;
			}
			
			int selectionStart = mEditMessageBody.getSelectionStart();
			int selectionEnd = mEditMessageBody.getSelectionEnd();

			// Min and max order the range because a selection can run backwards; with no selection
			// both ends are the cursor, so the text is simply inserted there.
			mEditMessageBody.getText().replace(Math.min(selectionStart, selectionEnd),
					Math.max(selectionStart, selectionEnd),
							messageToInsert, 0,
							messageToInsert.length());		
		}
	}
	
	/**
	 * Back behaves like Done and returns the current text with RESULT_OK, so only the Cancel
	 * button closes without a result.
	 */
	public void onBackPressed() {
		getIntent().putExtra("messageBody", mEditMessageBody.getText().toString());
		setResult(RESULT_OK, getIntent());
		
		super.onBackPressed();
	}
	
	/*
	 * show a simple list dialog to select a tag
	 */
	public void selectATag() {
		// Builds a list dialog of the plain tag names; the "checked" value is always false and
		// only fills the row's check box.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));

		ListView listView1 = new ListView(this);
		
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mLocalizedTagNames.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", mLocalizedTagNames[i]);
			map.put("checked", false);
			items.add(map);
		}
			
		SimpleAdapter adapter = new SimpleAdapter(
				this, items, R.layout.tagitem, 
				new String[] {"title", "checked"},
				new int[] {R.id.tagname, R.id.tagcheckbox}
				);
		
		listView1.setAdapter(adapter);
		
		builder.setView(listView1);
		
		builder.setTitle(getString(R.string.select_atag));
		
		// The only button is labelled cancel and just dismisses the dialog. Because back and
		// outside touches are disabled, this button and a tag pick are the only ways to close it.
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

			}
		});
		
		final Dialog dialog = builder.create();
		
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Inserts the braced form of the tapped tag from the same list index, replacing
				// any selection, then closes the dialog.
				int selectionStart = mEditMessageBody.getSelectionStart();
				int selectionEnd = mEditMessageBody.getSelectionEnd();

				mEditMessageBody.getText().replace(Math.min(selectionStart, selectionEnd),
						Math.max(selectionStart, selectionEnd),
								mTagNames[index], 0,
								mTagNames[index].length());
				
				dialog.cancel();
			}
		});
		
		dialog.show();
	}
}
