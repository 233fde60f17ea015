/*
 * Edits the stored mail account settings: onCreate fills the form from AppSharedPrefs, decrypts
 * the saved password through SAKeyStore, and wires the spinner, Cancel and Save controls.
 * onChooseMailType shows or hides the address, host, port and SSL rows based on the spinner
 * position, and it reruns on each selection. Save checks username, password and port before any
 * write, then stores every field, encrypting the password under the same key alias used to read
 * it, and closes the activity. Cancel closes without writing anything.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.quasavo.keystore.SAKeyStore;

import java.util.Locale;

public class EditMailAccountActivity extends BaseActivity {

	public static final String TAG = "EditMailAccountActivity";

	Spinner mMailTypeSpinner;
	EditText mEmailAddressEditText;
	EditText mHostNameEditText;
	EditText mPortEditText;
	CheckBox mEnableSSLCheckBox;
	CheckBox mEnableTLSCheckBox;
	EditText mUserNameEditText;
	EditText mPasswordEditText;

	/**
	 * Maps the spinner position to row visibility: positions 0 and 1 hide all six rows, 2 shows
	 * only the two mail-address rows, and any other value shows all six. Only visibility changes
	 * here; hidden fields keep their text and are still written by Save.
	 */
	private void onChooseMailType( ) {
		final RelativeLayout row_mail_address_1 = (RelativeLayout) findViewById(R.id.row_mail_address_1);
		final RelativeLayout row_mail_address_2 = (RelativeLayout) findViewById(R.id.row_mail_address_2);
		final RelativeLayout row_hostname_1 = (RelativeLayout) findViewById(R.id.row_hostname_1);
		final RelativeLayout row_hostname_2 = (RelativeLayout) findViewById(R.id.row_hostname_2);
		final RelativeLayout row_port_1 = (RelativeLayout) findViewById(R.id.row_port_1);
		final RelativeLayout row_enablessl_1 = (RelativeLayout) findViewById(R.id.row_enablessl_1);

		final int idx = mMailTypeSpinner.getSelectedItemPosition();

		if ( idx == 0 ) {
			row_mail_address_1.setVisibility(View.GONE);
			row_mail_address_2.setVisibility(View.GONE);
			row_hostname_1.setVisibility(View.GONE);
			row_hostname_2.setVisibility(View.GONE);
			row_port_1.setVisibility(View.GONE);
			row_enablessl_1.setVisibility(View.GONE);
		} else if ( idx == 1 ) {
			row_mail_address_1.setVisibility(View.GONE);
			row_mail_address_2.setVisibility(View.GONE);
			row_hostname_1.setVisibility(View.GONE);
			row_hostname_2.setVisibility(View.GONE);
			row_port_1.setVisibility(View.GONE);
			row_enablessl_1.setVisibility(View.GONE);
		} else if ( idx == 2 ) {
			row_mail_address_1.setVisibility(View.VISIBLE);
			row_mail_address_2.setVisibility(View.VISIBLE);
			row_hostname_1.setVisibility(View.GONE);
			row_hostname_2.setVisibility(View.GONE);
			row_port_1.setVisibility(View.GONE);
			row_enablessl_1.setVisibility(View.GONE); 
		} else {
			row_mail_address_1.setVisibility(View.VISIBLE);
			row_mail_address_2.setVisibility(View.VISIBLE);
			row_hostname_1.setVisibility(View.VISIBLE);
			row_hostname_2.setVisibility(View.VISIBLE);
			row_port_1.setVisibility(View.VISIBLE);
			row_enablessl_1.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows msg with one button whose listener is empty, so pressing it only dismisses the dialog;
	 * back and outside touches are turned off, which leaves that button as the only way to close
	 * it.
	 */
	public void alertMessage(String msg) {

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {  

			}
		};

		AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme)).create();
		alertDialog.setMessage( msg );
		alertDialog.setButton(getString(R.string.yes), buttonListener);
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The layout is set before super.onCreate, so BaseActivity's onCreate already runs with
		// these views in place.
		setContentView(R.layout.activity_editmailaccount);

		super.onCreate( savedInstanceState  );

		getSupportActionBar().setTitle(getString(R.string.title_mail_account));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String mailPassword = "";

		mMailTypeSpinner = (Spinner) findViewById(R.id.spinner_mail_type);

		mEmailAddressEditText = (EditText) findViewById(R.id.edittext_mail_address);
		mEmailAddressEditText.setText(AppSharedPrefs.getMailAccountMailAddress(this));

		mHostNameEditText = (EditText) findViewById(R.id.edittext_mail_hostname);
		mHostNameEditText.setText(AppSharedPrefs.getMailAccountHostName(this));

		mPortEditText = (EditText) findViewById(R.id.edittext_mail_port);
		// Formatting with Locale.US keeps the digits ASCII, so the Save handler's Integer.parseInt
		// can read this same text back.
		mPortEditText.setText(String.format(Locale.US, "%d", AppSharedPrefs.getMailAccountPort(this)));

		mUserNameEditText = (EditText) findViewById(R.id.edittext_mail_username);
		mUserNameEditText.setText(AppSharedPrefs.getMailAccountUserName(this));

		mPasswordEditText = (EditText) findViewById(R.id.edittext_mail_password);
		// Uses the same alias as the Save handler's encryptString call, so reading and writing the
		// stored password both address one key.
		SAKeyStore keyStore = new SAKeyStore();
		keyStore.createNewKeys(this, "key_mailpassword");
		// Any exception from decryption leaves the password field empty instead of ending
		// onCreate.
		try
		{
			mailPassword = keyStore.decryptString("key_mailpassword", AppSharedPrefs.getMailAccountPassword(this), this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mailPassword = "";
		}

		mPasswordEditText.setText(mailPassword);

		mEnableSSLCheckBox = (CheckBox) findViewById(R.id.checkbox_mail_enable_ssl);
		mEnableSSLCheckBox.setChecked(AppSharedPrefs.getMailAccountEnableSSL(this));

		mEnableTLSCheckBox = (CheckBox) findViewById(R.id.checkbox_mail_enable_tls);
		mEnableTLSCheckBox.setChecked(AppSharedPrefs.getMailAccountEnableTLS(this));

		// Runs before the spinner has an adapter or its restored selection; the listener
		// registered below calls onChooseMailType again whenever the spinner reports a selected
		// item.
		onChooseMailType();

		// Create an ArrayAdapter using the string array and the default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mailaccount_types, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		mMailTypeSpinner.setAdapter(adapter);
		// The stored type is a position index into R.array.mailaccount_types, and Save writes back
		// getSelectedItemPosition, so reordering that array changes which type a stored value
		// means.
		mMailTypeSpinner.setSelection(AppSharedPrefs.getMailAccountType(this));

		mMailTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent,  View view,  int position,  long id) {

				onChooseMailType();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();

			}});

		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Both values are trimmed, and the trimmed forms are what get saved; a password
				// made only of spaces counts as empty and brings up the alert instead of saving.
				String userName = mUserNameEditText.getText().toString().trim();
				String password = mPasswordEditText.getText().toString().trim();

				if ( (userName.length() == 0) || (password.length() == 0) ) {

					alertMessage(getString(R.string.empty_username_or_password));

					return;

				}

				String mailServerPort = mPortEditText.getText().toString();
				// Only empty text gets the default. Anything else must parse as an int, or the
				// save is refused before anything is written.
				if ( mailServerPort.compareTo("") == 0 )
					mailServerPort = "465";	// default port
				int port;
				try {
					port = Integer.parseInt(mailServerPort);
				} catch (NumberFormatException e) {
					mPortEditText.requestFocus();
					return;
				}

				// Every check that can refuse the save has already run, so from here all fields
				// are written and a refused save leaves every stored value as it was. Mail address
				// and host name are stored untrimmed.
				AppSharedPrefs.setMailAccountType(EditMailAccountActivity.this, mMailTypeSpinner.getSelectedItemPosition() );

				AppSharedPrefs.setMailAccountMailAddress(EditMailAccountActivity.this, mEmailAddressEditText.getText().toString() );

				// Mail hostname
				AppSharedPrefs.setMailAccountHostName(EditMailAccountActivity.this, mHostNameEditText.getText().toString() );

				// Mail port
				AppSharedPrefs.setMailAccountPort(EditMailAccountActivity.this, port);

				// Mail username
				AppSharedPrefs.setMailAccountUserName(EditMailAccountActivity.this, userName );

				// Mail password
				String mailPassword = password;
				SAKeyStore keyStore = new SAKeyStore();
				keyStore.createNewKeys(EditMailAccountActivity.this, "key_mailpassword");
				// Only the output of encryptString is stored, under the alias onCreate decrypts
				// with.
				mailPassword = keyStore.encryptString("key_mailpassword", mailPassword, EditMailAccountActivity.this);

				AppSharedPrefs.setMailAccountPassword(EditMailAccountActivity.this, mailPassword );

				// Mail ssl
				CheckBox chkBox = (CheckBox) findViewById(R.id.checkbox_mail_enable_ssl);
				boolean isChecked = chkBox.isChecked();
				AppSharedPrefs.setMailAccountEnableSSL(EditMailAccountActivity.this, isChecked );

				// Mail tls
				chkBox = (CheckBox) findViewById(R.id.checkbox_mail_enable_tls);
				isChecked = chkBox.isChecked();
				AppSharedPrefs.setMailAccountEnableTLS(EditMailAccountActivity.this, isChecked );

				EditMailAccountActivity.this.finish();

			}});

	}
}
