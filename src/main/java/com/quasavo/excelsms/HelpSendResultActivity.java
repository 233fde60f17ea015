/*
 * Shows the help screen for send result codes, with its action bar title set and an up button.
 */
package com.quasavo.excelsms;

import android.os.Bundle;

public class HelpSendResultActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_helpresultcode);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getString(R.string.pref_title_send_result_code));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
