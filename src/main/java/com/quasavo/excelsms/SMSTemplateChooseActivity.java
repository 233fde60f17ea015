/*
 * Lists SMS templates, either all of them or only one group's, and returns the picked template's
 * subject and message to the caller. onCreate reads the groupId and groupName extras, loads
 * template ids through ExcelSMSDBHelper, and binds the ids to a list. Each row and the click
 * handler load the full template again by id.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SMSTemplateChooseActivity extends BaseActivity {

    /**
     * Sentinel group id meaning no group filter; it is used when the intent has no groupId extra.
     */
    private static int ALL_TEMPLATES_ID = -1;

    private List<Long> mTemplates;
    private ListView mListView;
    private TemplateListAdapter mAdapter;
    private String mGroupName;
    private long mGroupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate, so BaseActivity's onCreate runs with the views
        // already in place.
        setContentView(R.layout.activity_templatelist);
        super.onCreate(savedInstanceState);

        mListView = findViewById(R.id.listview);
        Bundle extraBundle = getIntent().getExtras();
        if(extraBundle != null && extraBundle.containsKey("groupId"))
            mGroupId = extraBundle.getLong("groupId");
        else
            mGroupId = ALL_TEMPLATES_ID;
        if(extraBundle != null && extraBundle.containsKey("groupName"))
            mGroupName = extraBundle.getString("groupName");
        else
            mGroupName = "";

        // The title is empty when no groupName extra was passed.
        getSupportActionBar().setTitle(mGroupName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the adapter is built, because the adapter takes the mTemplates list
        // directly.
        fetchData();

        mAdapter = new TemplateListAdapter(this, R.layout.template_listitem, mTemplates);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Long templateId = (Long)parent.getAdapter().getItem(position);
                if(templateId == null)
                    return;
                long templateId1 = templateId.longValue();
                SMSTemplateObject m = ExcelSMSDBHelper.Shared(SMSTemplateChooseActivity.this).getTemplate(templateId1);
                // The result reuses the launching intent, so the groupId and groupName extras go
                // back along with subject and message.
                getIntent().putExtra("subject", m.mSubject);
                getIntent().putExtra("message", m.mMessage);
                setResult(RESULT_OK,getIntent());
                finish();
            }
        });
    }
    public void fetchData()
    {
        if(mGroupId == ALL_TEMPLATES_ID)
            mTemplates = ExcelSMSDBHelper.Shared(this).fetchAllTemplates();
        else {
            mTemplates = ExcelSMSDBHelper.Shared(this).fetchTemplatesInGroup(mGroupId);
        }
    }
    public class TemplateListAdapter extends ArrayAdapter<Long> {
        private Context mContext;
        private int resourceId;
        public TemplateListAdapter(Context context, int resourceId, List<Long> items) {
            super(context, resourceId, items);
            this.resourceId = resourceId;
            this.mContext = context;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call loads the template from the database and inflates a fresh row; convertView
            // is not reused.
            long templateId = (long)getItem(position);
            SMSTemplateObject m = ExcelSMSDBHelper.Shared(SMSTemplateChooseActivity.this).getTemplate(templateId);
            LinearLayout listItemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resourceId, listItemView, true);
            TextView txtMessageBody = listItemView.findViewById(R.id.messagebody);
            txtMessageBody.setText(m.mMessage);
            TextView txtTemplateName = listItemView.findViewById(R.id.template_name);
            txtTemplateName.setText(m.mTitle);
            return listItemView;
        }
    }
}
