/*
 * Shows the template ids of one group, or of all templates when no group id is passed, and lets
 * the user add, open and bulk-delete them. fetchData picks the query by mGroupId. refreshList
 * reloads the adapter after each change, including a RESULT_OK from the edit screen. The options
 * menu follows the list, because refreshList calls invalidateOptionsMenu, which reruns
 * onPrepareOptionsMenu. Leaving by back or by deleting the group returns RESULT_OK to the caller.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SMSTemplateListActivity extends BaseActivity {
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mOptionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_template_list, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete-all shows only when the list has templates; delete-group shows only when a real
		// group's list is empty. For example, an empty group with id 4 offers only delete-group,
		// while an empty all-templates view offers neither.
		MenuItem item_all = menu.findItem(R.id.action_template_list_delete_all);
		MenuItem item_group = menu.findItem(R.id.action_template_list_delete_group);
		if (mTemplates == null || mTemplates.size() == 0) {
			item_all.setEnabled(false).setVisible(false);
			if (mGroupId == ALL_TEMPLATES_ID) {
				item_group.setEnabled(false).setVisible(false);
			} else {
				item_group.setEnabled(true).setVisible(true);
			}
		} else {
			item_all.setEnabled(true).setVisible(true);
			item_group.setEnabled(false).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void invalidOptionsMenuHelper() {
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_template_list_add) {
			Intent intent = new Intent().setClass(SMSTemplateListActivity.this, SMSTemplateEditActivity.class);
			// Passing the current group lets the edit screen preselect it, so a new template lands
			// in this group by default.
			intent.putExtra("groupId", mGroupId);
			startActivityForResult(intent, REQUESTCODE_EDITTEMPLATE);
			return true;
		} else if (itemId == R.id.action_template_list_delete_all) {
			DialogInterface.OnClickListener accept = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Calls deleteTemplate once for each listed id, then reloads so the menu is
					// rebuilt from the new list.
					for (int i = 0; i < mTemplates.size(); i++) {
						long templateId = mTemplates.get(i);
						ExcelSMSDBHelper.Shared(SMSTemplateListActivity.this).deleteTemplate(templateId);
					}
					refreshList();
				}
			};
			DialogInterface.OnClickListener dismiss = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.DialogTheme);
			AlertDialog dialog = new AlertDialog.Builder(ctw).create();
			dialog.setMessage(getString(R.string.do_you_want_to_delete_all_templates));
			dialog.setButton(getString(R.string.ok), accept);
			dialog.setButton2(getString(R.string.cancel), dismiss);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle(getString(R.string.action_template_list_delete_all));
			dialog.show();
			return true;
		} else if (itemId == R.id.action_template_list_delete_group) {
			// Reachable only while the group's list is empty, per onPrepareOptionsMenu; the screen
			// then closes with RESULT_OK because it has nothing left to show.
			ExcelSMSDBHelper.Shared(this).deleteTemplateGroup(mGroupId);
			setResult(RESULT_OK, getIntent());
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	public class TemplateListAdapter extends ArrayAdapter<Long> {
		private Context mContext;
		private int resourceId;
		public TemplateListAdapter(Context context, int resource, List<Long> objects) {
			super(context, resource, objects);
			this.resourceId = resource;
			this.mContext = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row reads its template from the database by id on every call and builds a new
			// row view, without reusing convertView.
			long templateId = getItem(position);
			SMSTemplateObject template = ExcelSMSDBHelper.Shared(SMSTemplateListActivity.this).getTemplate(templateId);
			
			LinearLayout templateItomView = new LinearLayout(getContext());
		    String inflater = Context.LAYOUT_INFLATER_SERVICE;
		    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
		    vi.inflate(resourceId, templateItomView, true);
		    
		    TextView messageTextView = (TextView) templateItomView.findViewById(R.id.messagebody);
		    TextView templateNameView = (TextView) templateItomView.findViewById(R.id.template_name);
		    messageTextView.setText(template.mMessage);
		    templateNameView.setText(template.mTitle);
			return templateItomView;
		}
	}
	
	private Menu mOptionsMenu;
	private List<Long> mTemplates;
	private TemplateListAdapter mAdapter;
	private ListView mListView;
	private long mGroupId;
	private String mGroupName;
	private static int ALL_TEMPLATES_ID = -1;
	private static int REQUESTCODE_EDITTEMPLATE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_templatelist);
		super.onCreate(savedInstanceState);
		this.mListView = (ListView) findViewById(R.id.listview);
		Bundle extras = this.getIntent().getExtras();
		// Without a groupId extra the screen lists all templates; without a groupName extra the
		// title is an empty string.
		if (extras != null && extras.containsKey("groupId")) {
			mGroupId = extras.getLong("groupId");
		} else {
			mGroupId = ALL_TEMPLATES_ID;
		}
		if (extras != null && extras.containsKey("groupName")) {
			mGroupName = extras.getString("groupName");
		} else {
			mGroupName = "";
		}
		
		getSupportActionBar().setTitle(mGroupName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		fetchData();
		
		mAdapter = new TemplateListAdapter(this, R.layout.template_listitem, mTemplates);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Long templateIdWrap = (Long) parent.getAdapter().getItem(position);
				if (templateIdWrap == null) {
					return;
				}
				
				long templateId = templateIdWrap;
				
				Intent intent = new Intent().setClass(SMSTemplateListActivity.this, SMSTemplateEditActivity.class);
				// Both ids go to the edit screen, so it opens the template with its current group
				// as the fallback choice.
				intent.putExtra("templateId", templateId);
				intent.putExtra("groupId", mGroupId);
				startActivityForResult(intent, REQUESTCODE_EDITTEMPLATE);
			}
		});
	}
	
	public void fetchData() {
		if (mGroupId == ALL_TEMPLATES_ID) {
			mTemplates = ExcelSMSDBHelper.Shared(this).fetchAllTemplates();
		} else {
			mTemplates = ExcelSMSDBHelper.Shared(this).fetchTemplatesInGroup(mGroupId);
		}
	}
	
	/**
	 * mAdapter is null until onCreate builds it, so earlier calls do nothing. clear() empties the
	 * list the adapter was built with; fetchData then assigns a new list to mTemplates, and addAll
	 * copies its ids into the adapter, keeping the two in step.
	 */
	public void refreshList() {
		if (mAdapter != null) {
			mAdapter.clear();
			fetchData();
			mAdapter.addAll(mTemplates);
			mAdapter.notifyDataSetChanged();
			invalidOptionsMenuHelper();
		}
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK from the edit screen, whether from save or delete, triggers a reload; a
		// cancel leaves the list as it is.
		if (REQUESTCODE_EDITTEMPLATE == requestCode && resultCode == RESULT_OK) {
			refreshList();
		}
    }
	
	@Override
	public void onBackPressed() {
		// Sets RESULT_OK before the normal back handling, whether or not anything changed here.
		setResult(RESULT_OK, getIntent());
		super.onBackPressed();
	}
	
}
