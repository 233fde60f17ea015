/*
 * Lists template groups so the user can pick one, then hands the chosen group to
 * SMSTemplateChooseActivity and relays its choice back. fetchData loads the groups, sorts them by
 * name and prepends an all-templates entry with id ALL_TEMPLATES_ID, and onCreate shows them
 * through GroupListAdapter. A tapped row starts the chooser for a result. When it returns
 * RESULT_OK, any message and subject it sent are copied into this activity's own intent, which
 * becomes the result before this screen finishes.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SMSTemplateGroupChooseActivity extends BaseActivity {
	
	private List<SMSTemplateGroupObject> mGroups;
	private GroupListAdapter mAdapter;
	private ListView mListView;
	private static int REQUESTCODE_TEMPLATELIST = 1;
	private static int ALL_TEMPLATES_ID = -1;
	
	public class GroupListAdapter extends ArrayAdapter<SMSTemplateGroupObject> {
		
		private int resourceId;
		private Context mContext; 
	
		public GroupListAdapter(Context context, int textViewResourceId, List<SMSTemplateGroupObject> objects) 
		{
			super(context, textViewResourceId, objects);
			
			resourceId = textViewResourceId;
			mContext = context;
		}
		
		/**
		 * Builds a fresh row from the layout resource on every call. The member count is set only
		 * when the group has at least one template id, so empty groups show no number.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SMSTemplateGroupObject group = getItem(position);

			LinearLayout groupView;
			// inflate listview item 
			groupView = new LinearLayout(getContext());
		    String inflater = Context.LAYOUT_INFLATER_SERVICE;
		    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
		    vi.inflate(resourceId, groupView, true);
		    
		    TextView groupTextView = (TextView) groupView.findViewById(R.id.groupname);
		    TextView memberCountView = (TextView) groupView.findViewById(R.id.membercount);
		    groupTextView.setText(group.mGroupName);
		    if (group.getTemplatesCount() > 0) {
		    	memberCountView.setText(String.format("%d", group.getTemplatesCount()));
		    }
			return groupView;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_fileslist);
		super.onCreate(savedInstanceState);
		this.mListView = (ListView) findViewById(R.id.listview);
		getSupportActionBar().setTitle(getString(R.string.title_smstemplate));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		fetchData();
		
		mAdapter = new GroupListAdapter(this, R.layout.template_group_listitem, mGroups);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The group's id and name go to the chooser, which uses them to pick and title its
				// list.
				SMSTemplateGroupObject group = (SMSTemplateGroupObject) parent.getAdapter().getItem(position);
				if (group == null) {
					return;
				}
				Intent intent = new Intent().setClass(SMSTemplateGroupChooseActivity.this, SMSTemplateChooseActivity.class);
				intent.putExtra("groupId", group.mGroupId);
				intent.putExtra("groupName", group.mGroupName);
				
				startActivityForResult(intent, REQUESTCODE_TEMPLATELIST);
			}
		});
	}
	
	/**
	 * Orders named groups case-insensitively and puts null names last; two null names compare
	 * equal. For example, "beta", null, "Alpha" sorts to "Alpha", "beta", null.
	 */
	private final Comparator<Object> templateGroupComparator = 
			new Comparator<Object>() {
		@Override
		public final int compare(Object o1, Object o2) {
			SMSTemplateGroupObject a = (SMSTemplateGroupObject) o1;
			SMSTemplateGroupObject b = (SMSTemplateGroupObject) o2;
			
			if (a.mGroupName != null && b.mGroupName == null) {
				return -1;
			} else if (a.mGroupName == null && b.mGroupName != null) {
				return 1;
			} else if (a.mGroupName == null) {
				return 0;
			}
			return a.mGroupName.compareToIgnoreCase(b.mGroupName);
		}
	};
	
	public void fetchData() {
		mGroups = ExcelSMSDBHelper.Shared(this).fetchAllTemplateGroups();
		
		// Sorting runs before the all-templates entry is added, so that entry stays first whatever
		// its name.
		Collections.sort(mGroups, templateGroupComparator);
		
		SMSTemplateGroupObject allGroup = new SMSTemplateGroupObject(ALL_TEMPLATES_ID, getString(R.string.alltemplates));
		// Only this entry's id list is filled here, which gives it a count covering all templates.
		allGroup.mTemplateIds = ExcelSMSDBHelper.Shared(this).fetchAllTemplates();
		mGroups.add(0, allGroup);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUESTCODE_TEMPLATELIST == requestCode) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String message = bundle.getString("message");
					if (message != null) {
						getIntent().putExtra("message", message);
					}
					String subject = bundle.getString("subject");
					if (subject != null) {
						getIntent().putExtra("subject", subject);
					}
					// The result is set only when at least one value came back. finish still runs
					// on any RESULT_OK, so otherwise the caller receives the default result unless
					// one was set earlier.
					if (message != null || subject != null) {
						setResult(RESULT_OK, getIntent());
					}
				}
				finish();
			}
		}
    }
}
