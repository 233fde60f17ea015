/*
 * Edits one text value passed in through the "textLabel" and "textValue" extras, which the
 * starting intent must carry. Done and Back put the edited text back under "textValue" in the
 * starting intent and return it with RESULT_OK; Cancel finishes without setting a result.
 */
package com.quasavo.excelsms;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditMultilineTextActivity extends BaseActivity {

	TextView mTextLabel;

	Button mButtonCancel;

	EditText mEditTextBody;

	Button mButtonDone;

	String mLabelValue;

	String mTextValue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_editmultilinetext);

		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(getString(R.string.edit));		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();

		mLabelValue = extras.getString("textLabel");

		mTextValue = extras.getString("textValue");

		mTextLabel = (TextView) findViewById(R.id.textLabel);

		mButtonCancel = (Button) findViewById(R.id.ButtonCancel);

		mButtonDone = (Button) findViewById(R.id.ButtonDone);

		mEditTextBody = (EditText) findViewById(R.id.EditTextBody);
		mEditTextBody.setText( mTextValue );

		mTextLabel.setText(mLabelValue);

		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();

			}});

		mButtonDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The starting intent is reused as the result, so the caller also gets back any
				// other extras it sent.
				getIntent().putExtra("textValue", mEditTextBody.getText().toString());

				EditMultilineTextActivity.this.setResult(RESULT_OK, getIntent());

				finish();				

			}});

	}

	@Override 
	public void onBackPressed() {

		getIntent().putExtra("textValue", mEditTextBody.getText().toString());

		setResult(RESULT_OK, getIntent());

		super.onBackPressed();

	} 


}
