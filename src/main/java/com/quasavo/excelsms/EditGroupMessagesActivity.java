/*
 * Shows each group message from the shared MyApp.getGroupMessages() list as six consecutive
 * expandable sections: defines, pre-messages, subject, SMS body, email body and recipients. A
 * group position maps to its data by dividing by ITEMCOUNT_PER_GROUP to get the message index and
 * taking the remainder to get the section type. Clicking a child starts an editor activity with a
 * request code from 0 to 4, or opens an in-place recipient dialog whose field editors use request
 * code 5. onActivityResult picks the branch by request code, writes the returned text into the
 * shared RawGroupSMSObject, marks the data modified and refreshes the adapters.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// This class and its layout implement editing group information for sending out SMS to group of recipients
public class EditGroupMessagesActivity extends BaseActivity {

    /**
     * The single expandable list that holds every section of every group message, driven by
     * mAdapter.
     */
    ExpandableListView mListView;
    /**
     * Reads MyApp.getGroupMessages() on each call instead of keeping its own copy, so
     * notifyDataSetChanged is enough after the shared data changes.
     */
    MyExpandableAdapter mAdapter;
    /**
     * Adapter for the rows of the recipient dialog that is open; onActivityResult refreshes it
     * after a field edit with request code 5.
     */
    SimpleAdapter mRecipientAdapter;
    /**
     * Each map has the keys "label", "value" and "fieldIndex", and editARecipient rebuilds the
     * whole list each time it opens a dialog.
     */
    List<Map<String, Object>> mRecipientData;         // data used for each list item in editing Recipients

    /**
     * Loads the layout, restores the shared group data after a recreate, attaches the adapter and
     * click dispatcher, and expands the first four sections of each group.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.setContentView(R.layout.activity_groupslist);
        super.onCreate(savedInstanceState);
        Log.d("MyApp", "EditGroupMessagesActivity onCreate");
        // The group data is held by MyApp, so a saved bundle is handed to MyApp to rebuild it
        // before the adapter reads the list.
        if (savedInstanceState != null)
            MyApp.onRestoreInstanceState(savedInstanceState);


       getSupportActionBar().setTitle(getString(R.string.title_edit_message));
       // Shows the up arrow in the action bar so the user can navigate back from the editor.
       getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter needs no data argument because every call it gets looks up the current group
        // list through MyApp.
        mAdapter = new MyExpandableAdapter(this);
        mListView = (ExpandableListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);

        // Sends each child click to the matching editor according to the section type encoded in
        // groupPosition.
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(final ExpandableListView parent, final View view, final int groupPosition, final int childPosition, final long id) {

                // For example, with six sections per group, groupPosition 13 gives i = 2 and j =
                // 1, which is the pre-messages section of the third group message.
                int i = groupPosition / ITEMCOUNT_PER_GROUP;
                int j = groupPosition % ITEMCOUNT_PER_GROUP;   // highest index corresponds to the Recipients list
                // Returning false leaves the click unhandled when the position points past the
                // current list.
                if (i >= MyApp.getGroupMessages().size()) return false;  // error condition
                if (j == 0) {                  // edit a Defines item
                    Intent intent = new Intent();
                    intent.setClass (EditGroupMessagesActivity.this, EditMultilineTextActivity.class);
                    RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);
                    // Both guards return false when a define row has no backing entry, so no
                    // editor is started.
                    if (rgso.rawDefines == null) return false;
                    if (childPosition >= rgso.rawDefines.size()) return false;

                    // The label and value seed the editor, and groupIndex and childIndex come back
                    // in the result so onActivityResult knows which entry to overwrite.
                    intent.putExtra("textLabel", rgso.rawDefines.get(childPosition).label);
                    intent.putExtra("textValue", rgso.rawDefines.get(childPosition).value);
                    intent.putExtra("groupIndex", i);
                    intent.putExtra("childIndex", childPosition);
                    // Request code 0 selects the define branch in onActivityResult.
                    EditGroupMessagesActivity.this.startActivityForResult (intent, 0);
                } else if (j == 1) {           // edit a PreItem
                    Intent intent = new Intent();
                    intent.setClass (EditGroupMessagesActivity.this, EditMultilineTextActivity.class);
                    RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);
                    // Same null and range guards as the defines branch, applied to the pre-message
                    // list.
                    if (rgso.rawPreMessages == null) return false;
                    if (childPosition >= rgso.rawPreMessages.size()) return false;

                    intent.putExtra("textLabel", rgso.rawPreMessages.get(childPosition).label);
                    intent.putExtra("textValue", rgso.rawPreMessages.get(childPosition).value);
                    intent.putExtra("groupIndex", i);
                    intent.putExtra("childIndex", childPosition);
                    // Request code 1 selects the pre-message branch in onActivityResult.
                    EditGroupMessagesActivity.this.startActivityForResult (intent, 1);
                } else if (j == 2) {           // edit Subject
                    Intent intent = new Intent();
                    intent.setClass (EditGroupMessagesActivity.this, EditMultilineTextActivity.class);
                    RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);

                    // The subject has no label of its own, so the resource title is used;
                    // childPosition is always 0 here because the section has exactly one child.
                    intent.putExtra("textLabel", getString(R.string.title_subject));
                    intent.putExtra("textValue", rgso.rawSubject);
                    intent.putExtra("groupIndex", i);
                    intent.putExtra("childIndex", childPosition);
                    // Request code 2 selects the subject branch in onActivityResult.
                    EditGroupMessagesActivity.this.startActivityForResult (intent, 2);
                } else if (j == 3) {           // edit Message body
                    Intent intent = new Intent();
                    intent.setClass (EditGroupMessagesActivity.this, EditCustomMessageActivity.class);

                    RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);

                    // The SMS body is sent under "messageBody", and the result is read back under
                    // the same key for request code 3.
                    intent.putExtra("messageBody", rgso.rawMessage);

                    // Tag names are the trimmed, non-blank column headers; headers [" Name", "",
                    // "City "] give the tags ["Name", "City"].
                    ArrayList<String> tagNames = new ArrayList <String> ();
                    for (int k = 0; k < rgso.columnHeaders.size(); k++)
                        if (rgso.columnHeaders.get(k).trim().length() > 0)
                            tagNames.add(rgso.columnHeaders.get(k).trim());
                    String[] tags = tagNames.toArray(new String[tagNames.size()]);

                    intent.putExtra("tagNames", tags);
                    // No childIndex is needed because each group has only one message body.
                    intent.putExtra("groupIndex", i);

                    EditGroupMessagesActivity.this.startActivityForResult(intent, 3);
                } else if (j == 4) {                    // edit Email body
                    Intent intent = new Intent();
                    intent.setClass (EditGroupMessagesActivity.this, EditCustomMessageActivity.class);

                    RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);


                    // The email body goes to the same custom message editor under the key
                    // "emailBody".
                    intent.putExtra("emailBody", rgso.rawEmailMessage);

                    ArrayList<String> tagNames = new ArrayList <String> ();
                    for (int k = 0; k < rgso.columnHeaders.size(); k++)
                        if (rgso.columnHeaders.get(k).trim().length() > 0)
                            tagNames.add(rgso.columnHeaders.get(k).trim());
                    // Same tag list as for the SMS body, built from the non-blank trimmed column
                    // headers.
                    String[] tags = tagNames.toArray(new String[tagNames.size()]);

                    intent.putExtra("tagNames", tags);
                    intent.putExtra("groupIndex", i);

                    // Request code 4 selects the email body branch in onActivityResult.
                    EditGroupMessagesActivity.this.startActivityForResult (intent, 4);
                } else if (j >= 5) {                  // edit a Recipient
                    editARecipient(i, childPosition);
                }
                // Every click that passes the guards counts as handled, including recipient clicks
                // that open a dialog instead of an activity.
                return true;
            }
        });

        // expand Defines, Pre-Messages, Subject and Message groups by default
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            // Sections 0 to 3 start expanded, while the email body (4) and recipients (5) start
            // collapsed until the user opens them.
            int j = i % ITEMCOUNT_PER_GROUP;
            if (j == 0 || j == 1  || j == 2 || j == 3)
                mListView.expandGroup(i);
        }

    }
    // save data when change orientation
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // The shared group data is written into the bundle before super saves view state, so
        // onCreate can hand it back to MyApp after a rotation.
        MyApp.onSaveInstanceState(savedInstanceState);
        Log.d("MyApp", "EditGroupMessagesActivity onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Each group message uses exactly this many list groups, so message i owns group positions i*6
     * to i*6+5 and every adapter method splits positions with / and %.
     */
    static final int ITEMCOUNT_PER_GROUP = 6;    // let us name 6 item types for editing as follows:
                                                // groupIndex * ITEMCOUNT_PER_GROUP + 0: Defines
                                                // + 1: Preitems
                                                // + 2: Subject
                                                // + 3: Message
                                                // + 4: Email message
                                                // + 5 and above: Recipients

    public class MyExpandableAdapter extends BaseExpandableListAdapter {

        /**
         * Builds the adapter for the expandable list and keeps the given context.
         */
        public MyExpandableAdapter(Context context) {
            myContext = context;
        }

        /**
         * Child and group objects are not used; getChildView and getGroupView read the fields
         * straight from the RawGroupSMSObject for the position.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return null;   // all the work is done in getChildView
        }

        /**
         * Child ids repeat across groups, which is why hasStableIds reports false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Gives the number of rows in a section; for example, a recipients section with 3 contacts
         * has 4 rows, the last being "Add Recipient".
         */
        public int getChildrenCount(int groupPosition) {
            int i = groupPosition / ITEMCOUNT_PER_GROUP;
            // A group position past the end of the list has no rows, so nothing is drawn under it.
            if (i >= MyApp.getGroupMessages().size()) return 0;

            int j = groupPosition % ITEMCOUNT_PER_GROUP;   // find out which item
            RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);
            if (j == 0) {                  // Defines
                // A null list counts as empty rather than failing.
                return (rgso.rawDefines == null)? 0 : rgso.rawDefines.size();
            }
            else if (j == 1) {             // PreItems
                return (rgso.rawPreMessages == null)? 0 : rgso.rawPreMessages.size();
            } else if (j == 2) {
                return 1;              // Subject - we limit to only one subject
            }
            else if (j == 3) {
                return 1;              // Message body - we also only allow one message
            }

            else if (j == 4) {
                return 1;              // Email message body - we also only allow one email body
            }
            else {
                // numberOfRecipients() plus one so the final child can serve as the add row.
                return rgso.numberOfRecipients() + 1;       // extra one row to take care of the "Add Recipient"
            }
        }

        public int getGroupCount() {
            // Two group messages give 12 list groups, one for each section of each message.
            return MyApp.getGroupMessages().size() * ITEMCOUNT_PER_GROUP;
        }

        public Object getGroup(int groupPosition) {
            return null;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Reuses convertView when one is given and fills its header with the section title, with
         * counts formatted in for defines, pre-messages and recipients.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.groups_listitem, parent, false);
            }
            else
                view = convertView;
            TextView headerTxt = (TextView)view.findViewById(R.id.groupname);
            headerTxt.setGravity(Gravity.CENTER_VERTICAL);

            String str = "";

            int i = groupPosition / ITEMCOUNT_PER_GROUP;
            int j= groupPosition % ITEMCOUNT_PER_GROUP;
            if (i >= MyApp.getGroupMessages().size()) return view;     // error condition
            RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);

            if (j == 0)
                str = String.format(getString(R.string.title_define), (rgso.rawDefines != null) ? rgso.rawDefines.size() : 0);

            else {
                if (j == 1) {
                    str = String.format(getString(R.string.title_pre_message), (rgso.rawPreMessages != null) ? rgso.rawPreMessages.size() : 0);

                } else if (j == 2) {
                    str = String.format(getString(R.string.title_subject));
                } else if (j == 3) {
                    str = String.format(getString(R.string.title_message));
                } else if (j == 4) {
                    str = String.format(getString(R.string.title_email_message));
                } else {
                    // The count in the header leaves out the extra "Add Recipient" row.
                    int i2 = rgso.numberOfRecipients();
                    str = String.format(getString(R.string.title_recipients), i2);
                }
            }
            headerTxt.setText(str);

            return view;
        }

        /**
         * Inflates a new view on every call instead of reusing convertView, choosing the layout by
         * section type.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            final LayoutInflater inflater = getLayoutInflater();

            View view;
            int i = groupPosition / ITEMCOUNT_PER_GROUP;
            int j = groupPosition % ITEMCOUNT_PER_GROUP;

            // Gives no view when the group index is past the end of the list.
            if (i >= MyApp.getGroupMessages().size()) return null;     // error condition

            RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);
            if (j == 2) { //subject
                view = inflater.inflate(R.layout.group_subject_listitem, parent, false);
                TextView textView = (TextView) view.findViewById(R.id.subject);
                textView.setText(rgso.rawSubject);
                return view;
            } else if (j == 3 || j == 4) { //message or email message
                view = inflater.inflate(R.layout.group_message_listitem, parent, false);
                TextView textView = (TextView) view.findViewById(R.id.message);
                // Sections 3 and 4 share one layout, and j decides whether the SMS body or the
                // email body is shown.
                textView.setText((j == 3) ? rgso.rawMessage: rgso.rawEmailMessage);
                return view;
            } else if (j == 0) { //defines
                view = inflater.inflate(R.layout.group_define_listitem, parent, false);
                // If childPosition is outside the defines list, the inflated row is returned with
                // its texts left unset.
                if (childPosition < ((rgso.rawDefines != null) ? rgso.rawDefines.size(): 0)) {
                    String label = rgso.rawDefines.get(childPosition).label;
                    String value = rgso.rawDefines.get(childPosition).value;
                    TextView textView = (TextView) view.findViewById(R.id.label);
                    textView.setText(label);
                    textView = (TextView) view.findViewById(R.id.value);
                    textView.setText(value);

                }
                return view;
            } else if (j == 1) { //pre-message
                // Pre-messages are label and value pairs, so they reuse the define row layout and
                // bounds check.
                view = inflater.inflate(R.layout.group_define_listitem, parent, false);
                if (childPosition < ((rgso.rawPreMessages != null) ? rgso.rawPreMessages.size(): 0)) {
                    String label = rgso.rawPreMessages.get(childPosition).label;
                    String value = rgso.rawPreMessages.get(childPosition).value;
                    TextView textView = (TextView) view.findViewById(R.id.label);
                    textView.setText(label);
                    textView = (TextView) view.findViewById(R.id.value);
                    textView.setText(value);

                }
                return view;
            }


            // From here on only the recipients section remains; rows below numberOfRecipients()
            // show a contact and the final row is the add prompt.
            if (childPosition < rgso.numberOfRecipients()) {  // an existing recipient
                view = inflater.inflate(R.layout.group_recipients_listitem, parent, false);
                TextView textView = (TextView) view.findViewById(R.id.mobile);
                textView.setText(rgso.rawContacts.get(childPosition).mobile); // display the mobile number
                textView = (TextView) view.findViewById(R.id.otherinfo);
                String str = "";
                // get the headers and values

                int k = 0;
                // The user's configured mobile column title, or "Mobile" if none is stored;
                // columns matching either name are treated as the phone number.
                String ts = AppSharedPrefs.getMobileColumnTitle(EditGroupMessagesActivity.this);
                if (ts == null) ts = "Mobile";
                for (k = 0; k < rgso.rawContacts.get(childPosition).fieldValues.size(); k++) {
                    // A contact with more values than there are headers gets an empty header for
                    // the extra values.
                    String header = (k < rgso.columnHeaders.size()) ? rgso.columnHeaders.get(k) : "";
                    String value = rgso.rawContacts.get(childPosition).fieldValues.get(k);
                    header = header.trim();
                    // Mobile columns are skipped since the number already appears in its own view;
                    // headers [Name, Mobile, City] with values [Ann, 123, Paris] give "Name : Ann"
                    // and "City : Paris" on two lines.
                    if (header.compareToIgnoreCase("Mobile") == 0 || header.compareToIgnoreCase(ts) == 0) continue;
                    value = value.trim();
                    // Blank values are left out so empty cells do not create "Header : " lines.
                    if (value.length() > 0) {
                        if (str.length() > 0) str += "\n";
                        str += header + " : " + value;  // not append the mobile number
                    }
                }

                textView.setText(str);
            }
            else {
                // The add row reuses the message layout, showing only the "Add Recipient" text.
                view = inflater.inflate(R.layout.group_message_listitem, parent, false);
                TextView textView = (TextView) view.findViewById(R.id.message);
                textView.setText(getString(R.string.add_recipient)); // display Add recipient
            }
            return view;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Every child can be selected so clicks reach the child listener, including the add row
         * and the single-row sections.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private Context myContext;
    };   // MyExpandableAdapter

    /**
     * Opens a dialog listing one row per named column, filled from the contact when recipientIndex
     * is an existing recipient or blank when it is the add row, whose index equals the count.
     */
    public void editARecipient (final int groupIndex, final int recipientIndex ) {    // essentially a smaller version of activity

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper (this, R.style.DialogTheme));

        ListView listView = new ListView(this);

        // show the existing data of a recipient, or all the columnHeaders with empty values for a new one
        mRecipientData = new ArrayList<Map<String, Object>>();
        RawGroupSMSObject rgso = MyApp.getGroupMessages().get(groupIndex);
        // ir is the boundary between editing (recipientIndex < ir) and adding (recipientIndex ==
        // ir, the add row).
        int ir = rgso.numberOfRecipients();

        // For an existing contact, each field value whose header is non-blank becomes a row, and
        // fieldIndex keeps the original column index so skipped blank headers do not shift later
        // fields.
        if (recipientIndex < ir) {

            for (int k = 0; k < rgso.rawContacts.get(recipientIndex).fieldValues.size(); k++) {
                String header = (k < rgso.columnHeaders.size()) ? rgso.columnHeaders.get(k) : "";
                String value = rgso.rawContacts.get(recipientIndex).fieldValues.get(k);
                header = header.trim();
                value = value.trim();
                if (header.length() > 0) {
                    Map<String, Object> k1 = new HashMap<String, Object>();
                    k1.put("label", header);
                    k1.put("value", value);
                    k1.put("fieldIndex", k);
                    mRecipientData.add(k1);
                }
            }


        }
        else {
            // For a new contact, there is one empty row per non-blank header, in column order.
            for (int k = 0; k < rgso.columnHeaders.size(); k++) {
                String header = rgso.columnHeaders.get(k).trim();
                if (header.length() > 0) {
                    Map<String, Object> k1 = new HashMap<String, Object>();
                    k1.put("label", header);
                    k1.put("value", "");
                    k1.put("fieldIndex", k);
                    mRecipientData.add(k1);
                }
            }
        }

        // The SimpleAdapter binds the "label" and "value" keys of each map to the two text views
        // of the define row layout.
        mRecipientAdapter = new SimpleAdapter(
                this,
                mRecipientData,
                R.layout.group_define_listitem,
                new String[]{"label", "value"},
                new int[]{R.id.label, R.id.value});
        listView.setAdapter(mRecipientAdapter);

        builder.setView(listView);
        builder.setTitle(getString(R.string.edit_a_recipient));


        // Editing gives Done and Delete buttons; adding gives Done, which appends the contact, and
        // Cancel, which discards it.
        if (recipientIndex < ir) {              // positive and negative buttons' functions depend on if this is adding or editing
            // Nothing needs saving here, because each field edit of an existing contact was
            // already written back by onActivityResult with request code 5.
            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    RawGroupSMSObject rgso = MyApp.getGroupMessages().get(groupIndex);
                    // Removes the contact by position, so later recipients move up one index
                    // before the list is refreshed.
                    rgso.rawContacts.remove(recipientIndex);     // if negative button is selected, delete the recipient
                    MyApp.setGroupMessagesModified(true);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        else {
            // Builds a new contact from the values collected in mRecipientData and appends it to
            // the end of the recipients list.
            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    RawGroupSMSObject rgso = MyApp.getGroupMessages().get(groupIndex);

                    // collect the entered values by column
                    int ic = rgso.columnHeaders.size();
                    // One slot per column header, all starting as "", so columns with blank
                    // headers, which have no dialog row, are stored as empty strings.
                    String []values = new String[ic];
                    int l = 0;

                    for (l = 0; l < ic; l++)
                        values[l] = "";

                    String mobileHeader = AppSharedPrefs.getMobileColumnTitle(EditGroupMessagesActivity.this);
                    if (mobileHeader == null) mobileHeader = "Mobile";

                    String mobile = "";     // first get the mobile number

                    for (l = 0; l < mRecipientData.size(); l++) {
                        String v = (String) mRecipientData.get(l).get("value");
                        // fieldIndex maps each dialog row back to its column, so values[m] lands
                        // in the right place even when some headers were skipped.
                        int m = (Integer) mRecipientData.get(l).get("fieldIndex");

                        // A row whose header matches "Mobile" or the configured title sets the
                        // contact's mobile; if several rows match, the last one wins.
                        if (rgso.columnHeaders.get(m).trim().compareToIgnoreCase("Mobile") == 0 || rgso.columnHeaders.get(m).trim().compareToIgnoreCase(mobileHeader) == 0) {  // look for mobile column
                            mobile = v;
                        }
                        values[m] = v;
                    }

                    ArrayList <String> l1 = new ArrayList <String> ();   // fieldValues

                    for (l = 0; l < ic; l++) l1.add(values[l]);
                    RawContactObject sd = new RawContactObject();
                    sd.mobile = mobile;
                    sd.fieldValues = l1;
                    // The new contact is appended last, so it appears just above the "Add
                    // Recipient" row after the refresh.
                    rgso.rawContacts.add(sd);
                    MyApp.setGroupMessagesModified(true);

                    mAdapter.notifyDataSetChanged();
                }
            });
            // Cancel just closes the dialog, and the rows held in mRecipientData are never added
            // to the group.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }

        final AlertDialog dialog = builder.create();
        // With back and outside touches disabled, the dialog can only close through its two
        // buttons.
        dialog.setCancelable(false); //user can NOT dismiss by pressing on back button
        dialog.setCanceledOnTouchOutside(false); // user can NOT dismiss

        // Each row click opens the multiline editor for that field, and the result comes back
        // through onActivityResult with request code 5.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                HashMap<String, Object> obj = (HashMap<String, Object>) mRecipientData.get(i);

                Intent intent = new Intent();
                intent.setClass (EditGroupMessagesActivity.this, EditMultilineTextActivity.class);

                intent.putExtra("textLabel", (String) obj.get("label"));
                intent.putExtra("textValue", (String) obj.get("value"));
                intent.putExtra("groupIndex", groupIndex);
                // For a new contact this is the recipient count, so onActivityResult skips the
                // contact update and only changes the dialog row.
                intent.putExtra("childIndex", recipientIndex);
                intent.putExtra("fieldIndex", (Integer) obj.get("fieldIndex"));
                // position is the dialog row index, which can differ from fieldIndex when blank
                // headers were skipped.
                intent.putExtra("position", i);

                EditGroupMessagesActivity.this.startActivityForResult (intent, 5);
             }
        });

        dialog.show();
    } // editARecipient  ---- call when add or edit a recipient

    /**
     * Handles results only when the result code is RESULT_OK; each branch writes into the group at
     * the returned groupIndex and marks the data modified only when the text has changed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {         // Edit a DEFINE
            Bundle extras = data.getExtras();

            int i = extras.getInt("groupIndex");
            int j = extras.getInt("childIndex");
             RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);

            String strval = extras.getString("textValue");

            // The comparison keeps the modified flag and the refresh from firing when the user
            // returns the same text.
            if (rgso.rawDefines.get(j).value.compareTo(strval) != 0) {
                rgso.rawDefines.get(j).value = strval;                      // set value

                MyApp.setGroupMessagesModified(true);
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == 1 && resultCode == RESULT_OK) {   // edit a pre-message

            Bundle extras = data.getExtras();

            int i = extras.getInt("groupIndex");
            int j = extras.getInt("childIndex");
            RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);

            String strval = extras.getString("textValue");

            // Same pattern as defines, applied to the pre-message at childIndex.
            if (rgso.rawPreMessages.get(j).value.compareTo(strval) != 0) {
                rgso.rawPreMessages.get(j).value = strval;

                MyApp.setGroupMessagesModified(true);
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == 2 && resultCode == RESULT_OK) {       // edit Subject

            Bundle extras = data.getExtras();

            int i = extras.getInt("groupIndex");
            RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);

            String strval = extras.getString("textValue");

            // Only one subject exists per group, so groupIndex alone locates it.
            if (rgso.rawSubject.compareTo(strval) != 0) {
                rgso.rawSubject = strval;

                MyApp.setGroupMessagesModified(true);
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == 3 && resultCode == RESULT_OK) {             // edit Message body

            Bundle extras = data.getExtras();

            int i = extras.getInt("groupIndex");
            RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);

            // The custom message editor returns the edited body under "messageBody".
            String strval = extras.getString("messageBody");

            if (rgso.rawMessage.compareTo(strval) != 0) {
                rgso.rawMessage = strval;

                MyApp.setGroupMessagesModified(true);
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == 4 && resultCode == RESULT_OK) {         // edit Email message body

            Bundle extras = data.getExtras();

            int i = extras.getInt("groupIndex");
            RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);

            // This branch reads "messageBody" from the result and stores it as the email body.
            String strval = extras.getString("messageBody");

            if (rgso.rawEmailMessage.compareTo(strval) != 0) {
                rgso.rawEmailMessage = strval;

                MyApp.setGroupMessagesModified(true);
                mAdapter.notifyDataSetChanged();
            }
        }

        else if (requestCode == 5 && resultCode == RESULT_OK) {         // edit a field of a recipient

            Bundle extras = data.getExtras();

            int i = extras.getInt("groupIndex");
            int j = extras.getInt("childIndex");
            int k = extras.getInt("fieldIndex");
            int position = extras.getInt("position");
            RawGroupSMSObject rgso = MyApp.getGroupMessages().get(i);

            String strval = extras.getString("textValue");

            // Only an existing contact is changed here; for a new contact (index equal to the
            // count) the value lives in the dialog rows until Done appends it.
            if (j < rgso.numberOfRecipients()) {        // editing an existing recipient
                if (rgso.rawContacts.get(j).fieldValues.get(k).compareTo(strval) != 0) {
                    // The column value is replaced in place at index k, the original column
                    // position, not the dialog row position.
                    rgso.rawContacts.get(j).fieldValues.set(k, strval);
                    // editing the recipients list

                    String ts = AppSharedPrefs.getMobileColumnTitle(this);
                    if (ts == null) ts = "Mobile";

                    // When the edited column is the mobile column, the separate mobile field is
                    // kept in step with the field value.
                    if (rgso.columnHeaders.get(k).trim().compareToIgnoreCase("Mobile") == 0 || rgso.columnHeaders.get(k).trim().compareToIgnoreCase(ts) == 0) {
                        rgso.rawContacts.get(j).mobile = strval;
                    }

                    MyApp.setGroupMessagesModified(true);
                    mAdapter.notifyDataSetChanged();
                }

            }
            // Updates the dialog row at position so the still-open dialog shows the new value, and
            // for a new contact, Done will pick it up.
            if (mRecipientData != null && mRecipientAdapter != null) {
                ((HashMap<String, Object>) mRecipientData.get(position)).put("value", strval);

                mRecipientAdapter.notifyDataSetChanged();
            }
        }

    }     // onActivityResult

}
