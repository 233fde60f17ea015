/*
 * Edits one SMS template or creates a new one, and files it under at most one group chosen in a
 * spinner. onCreate reads the templateId and groupId extras and loads the template when an id is
 * given. It then fills the three text fields and builds the spinner from all groups, with a blank
 * placeholder at index 0. A null mTemplate marks create mode throughout: it hides the delete menu
 * and selects the insert path on save. Save, cancel and delete each set a result on the launching
 * intent and finish.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public class SMSTemplateEditActivity extends BaseActivity {
	
	/**
	 * Value of mTemplateId in create mode, when no templateId extra was passed.
	 */
	private static int NEW_TEMPLATE_ID = -1;
	/**
	 * Group id of the spinner's placeholder row; choosing it means the template belongs to no
	 * group.
	 */
	private static int EMPTY_GROUP_ID = -1;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete action is offered only when an existing template was loaded.
		if (mTemplate != null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_edit_template, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_edit_template_delete) {
			if (mTemplate != null) {
				ExcelSMSDBHelper.Shared(this).deleteTemplate(mTemplate.mTemplateId);
				
				// RESULT_OK lets the caller reload its list once the template is gone.
				setResult(RESULT_OK, getIntent());
				finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	EditText mTemplateNameEditText;
	EditText mTemplateSubjectEditText;
	Spinner mGroupsSpinner;
	EditText mMessageBodyEditText;
	
	long mTemplateId;
	SMSTemplateObject mTemplate;
	/**
	 * Starts as the groupId extra or EMPTY_GROUP_ID. For an existing template it becomes the
	 * template's first linked group, if that group is in the spinner list. Save compares the new
	 * choice against it.
	 */
	long mGroupId;
	
	/**
	 * Spinner rows use ArrayAdapter's default text, which is each group's toString, so a null name
	 * shows as empty.
	 */
	public class GroupListAdapter extends ArrayAdapter<SMSTemplateGroupObject> {
		private Context mContext;
		private int resourceId;
		public GroupListAdapter(Context context, int resource,
				List<SMSTemplateGroupObject> objects) {
			super(context, resource, objects);
			this.resourceId = resource;
			this.mContext = context;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_edittemplate);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getString(R.string.edit_template));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = this.getIntent().getExtras();
		
		mGroupId = EMPTY_GROUP_ID;
		
		if (extras != null && extras.containsKey("templateId")) {
			mTemplateId = extras.getLong("templateId");
			mTemplate = ExcelSMSDBHelper.Shared(this).getTemplate(mTemplateId);
		} else {
			mTemplateId = NEW_TEMPLATE_ID;
			mTemplate = null;
		}
		
		if (extras != null && extras.containsKey("groupId")) {
			mGroupId = extras.getLong("groupId");
		}
		
		mGroupsSpinner = (Spinner)this.findViewById(R.id.spinner_template_groups);
		
		mMessageBodyEditText = (EditText)this.findViewById(R.id.edit_template_message_body);
		if (mTemplate != null && mTemplate.mMessage != null) {
			mMessageBodyEditText.setText(mTemplate.mMessage);
		} else {
			mMessageBodyEditText.setText("");
		}
		
		mTemplateNameEditText = (EditText)this.findViewById(R.id.edit_template_name);
		if (mTemplate != null && mTemplate.mTitle != null) {
			mTemplateNameEditText.setText(mTemplate.mTitle);
		} else {
			mTemplateNameEditText.setText("");
		}
		
		mTemplateSubjectEditText = (EditText)this.findViewById(R.id.edit_template_subject);
		if (mTemplate != null && mTemplate.mSubject != null) {
			mTemplateSubjectEditText.setText(mTemplate.mSubject);
		} else {
			mTemplateSubjectEditText.setText("");
		}
		
		List<SMSTemplateGroupObject> list = ExcelSMSDBHelper.Shared(this).fetchAllTemplateGroups();
		{
			// Index 0 is the placeholder and every real group moves down one row; the selection
			// loops below search by id, so the shift does not affect them.
			SMSTemplateGroupObject emptyGroup = new SMSTemplateGroupObject(EMPTY_GROUP_ID, "           ");
			list.add(0, emptyGroup);
		}
		
		ArrayAdapter<SMSTemplateGroupObject> dataAdapter =
				new GroupListAdapter(this,
						android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mGroupsSpinner.setAdapter(dataAdapter);
		// New template: preselect the group passed in. For example, groupId 7 found at index 3
		// selects row 3; an unknown id or EMPTY_GROUP_ID leaves row 0, the placeholder.
		if (mTemplate == null) {
			int selIndex = 0;
			for (int i = 0; i < list.size(); i++) {
				SMSTemplateGroupObject group = list.get(i);
				if (group.mGroupId == mGroupId) {
					selIndex = i;
					break;
				}
			}
			mGroupsSpinner.setSelection(selIndex);
		} else {
			// Only the first linked group is shown; with no links, or a group not in the list, row
			// 0 stays selected.
			List<Long> groupIDs = ExcelSMSDBHelper.Shared(this).fetchGroupIdsOfTemplate(mTemplate.mTemplateId);
			int selIndex = 0;
			if (groupIDs != null && groupIDs.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					SMSTemplateGroupObject group = list.get(i);
					if (group.mGroupId == groupIDs.get(0)) {
						selIndex = i;
						mGroupId = group.mGroupId;
						break;
					}
				}
			}
			mGroupsSpinner.setSelection(selIndex);
		}
		
		mGroupsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		Button cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED, getIntent());
				SMSTemplateEditActivity.this.finish();
			}
		});
		
		Button saveButton = (Button)findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				int selIndex = mGroupsSpinner.getSelectedItemPosition();
				SMSTemplateGroupObject selGroup = (SMSTemplateGroupObject) mGroupsSpinner.getItemAtPosition(selIndex);
				String messageBody = mMessageBodyEditText.getText().toString().trim();
				String templateName = mTemplateNameEditText.getText().toString().trim();
				String templateSubject = mTemplateSubjectEditText.getText().toString().trim();
				
				// A body that is empty after trimming aborts the save silently and keeps the
				// screen open; title and subject may be empty.
				if (messageBody.length() == 0) {
					return;
				}
				
				if (mTemplate == null) {
					// Id 0 is a placeholder; the id returned by createTemplate is written back
					// before the group link uses it.
					SMSTemplateObject newTemplate = new SMSTemplateObject(0, templateName, templateSubject, messageBody);
					long newTemplateId = ExcelSMSDBHelper.Shared(SMSTemplateEditActivity.this).createTemplate(newTemplate);
					newTemplate.mTemplateId = newTemplateId;
					
					if (selGroup.mGroupId != EMPTY_GROUP_ID)
						ExcelSMSDBHelper.Shared(SMSTemplateEditActivity.this).addTemplateGroupMember(selGroup.mGroupId, newTemplate.mTemplateId);
				} else {
					SMSTemplateObject newTemplate = new SMSTemplateObject(mTemplate.mTemplateId, templateName, templateSubject, messageBody);
					ExcelSMSDBHelper.Shared(SMSTemplateEditActivity.this).updateTemplate(newTemplate);
					
					// Links change only when the choice differs from mGroupId. For example, moving
					// from group 5 to group 7 deletes link 5 and then adds 7; moving from 5 to the
					// placeholder only deletes link 5.
					if (selGroup.mGroupId != mGroupId) {
						if (mGroupId != EMPTY_GROUP_ID)
							ExcelSMSDBHelper.Shared(SMSTemplateEditActivity.this).deleteGroupTemplateLink(mGroupId, mTemplate.mTemplateId);
						
						if (selGroup.mGroupId != EMPTY_GROUP_ID)
							ExcelSMSDBHelper.Shared(SMSTemplateEditActivity.this).addTemplateGroupMember(selGroup.mGroupId, newTemplate.mTemplateId);
					}
				}
				
				setResult(RESULT_OK, getIntent());
				SMSTemplateEditActivity.this.finish();
			}
		});
	}
	
	/**
	 * Does not call the superclass, so the back key leaves this screen open; it closes through
	 * save, cancel or delete.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
}
