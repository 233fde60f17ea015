/*
 * Lets the user pick which recipients of each loaded group message get sent, by showing every
 * message from the app-wide list as two expandable sections: its text and its recipient
 * checkboxes. The adapter reads and writes each contact's unselected flag directly on the shared
 * list, and every change is reported through MyApp.setSelectedFlagModified. A tappable label
 * switches between single mode, where each checkbox updates its own contact, and range mode. In
 * range mode, two checkbox taps mark the ends of a span that may cross messages. Every contact in
 * that span gets the value of the select-all checkbox.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ChooseGroupRecipientsActivity extends BaseActivity {
	/**
	 * Each message takes this many list groups in a row, so groupPosition/2 is the message index
	 * and groupPosition%2 the kind (0 text, 1 recipients); e.g. position 5 is the recipient list
	 * of message 2.
	 */
	static final int ITEMCOUNT_PER_GROUP = 2;

	MyExpandableAdapter mAdapter;
	ExpandableListView mListView;

	SimpleAdapter mRecipientAdapter;
	List<Map<String, Object>> mRecipientData;

	/**
	 * Value a finished range writes into every contact it covers; it follows the select-all
	 * checkbox, which starts checked.
	 */
	boolean startIsChecked;
	boolean isRangeSelection;
	/**
	 * Message index and child position of the first tap of a pending range, or -1 for both while
	 * no start is marked.
	 */
	int startGroupIndex, startChildPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_group_recipients);

		getSupportActionBar().setTitle(getString(R.string.title_choose_recipients));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mAdapter = new MyExpandableAdapter(this);
		mListView = (ExpandableListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		// All groups start expanded so the text and recipients of each message show without
		// tapping headers.
		for (int gi = 0; gi < mAdapter.getGroupCount(); ++gi) {
			int idx = (gi % ITEMCOUNT_PER_GROUP);
			mListView.expandGroup(gi);
		}

		CheckBox selectAllCheckBox = (CheckBox)findViewById(R.id.selectAllCheckBox);
		selectAllCheckBox.setChecked(true);

		final TextView tvRangeText = (TextView)findViewById(R.id.rangeTextView);
		tvRangeText.setText(getString(R.string.range_select_single));
		isRangeSelection = false;
		startIsChecked = true;
		selectAllCheckBox.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					startIsChecked = isChecked;
				}
			});
		// Entering range mode clears any earlier start so the next checkbox tap begins a new
		// range.
		tvRangeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				isRangeSelection = !isRangeSelection;
				if (isRangeSelection) {
					tvRangeText.setText(getString(R.string.range_select_range));
					startGroupIndex = -1;
					startChildPosition = -1;
				} else {
					tvRangeText.setText(getString(R.string.range_select_single));
				}
			}
		});

		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				int gid = (groupPosition/ITEMCOUNT_PER_GROUP);
				int idx = (groupPosition% ITEMCOUNT_PER_GROUP);

				// Rows past the loaded messages are left to the list's default handling; others
				// are consumed.
				if (gid>=MyApp.getGroupMessages().size())
					return false;

				return true;
			}
		});
		
	}

	/**
	 * Serves two groups per message, built from MyApp.getGroupMessages() on every call, so later
	 * changes to that list show after a redraw.
	 */
	public class MyExpandableAdapter extends BaseExpandableListAdapter {
		private Context myContext;
		public MyExpandableAdapter(Context context) {
			myContext = context;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final int gid = (groupPosition/ITEMCOUNT_PER_GROUP);
			int idx = (groupPosition% ITEMCOUNT_PER_GROUP);
			if (gid>=MyApp.getGroupMessages().size())
				return null;
			RawGroupSMSObject gsms = (RawGroupSMSObject) MyApp.getGroupMessages().get(gid);

			// The text group has exactly one child, the raw message.
			if (idx==0) { //message
				convertView = getLayoutInflater().inflate(R.layout.group_message_listitem, parent, false);

				TextView tvMessage = (TextView)convertView.findViewById(R.id.message);
				tvMessage.setText(gsms.rawMessage);

				return convertView;
			}
			LayoutInflater inflater = ChooseGroupRecipientsActivity.this.getLayoutInflater();
			
			if (childPosition<gsms.numberOfRecipients()) {
				convertView = inflater.inflate(
						R.layout.group_choose_recipients_listitem, parent, false);
				CheckBox cbSelected = (CheckBox) convertView.findViewById(R.id.selectedCheckBox);
				// The box is ticked when the contact is not unselected; this is set before the
				// listener is attached, so filling the row does not trigger a change.
				cbSelected.setChecked(!gsms.rawContacts.get(childPosition).unselected);
				cbSelected.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
							if (isRangeSelection) {
								if (startGroupIndex != -1) {
									int gi = gid, ci = childPosition;
									// Folds a position into one sortable number, message first
									// then child; this ordering holds while a message has fewer
									// than 100000 recipients.
									int s1 = gi * 100000 + ci;
									int s2 = startGroupIndex*100000+startChildPosition;
									// If the second tap comes before the start, the ends trade
									// places. E.g. start (1,3) and tap (0,2) give s1=2 <
									// s2=100003. The walk then runs from (0,2) through (1,3).
									if (s1 < s2) {
										// swap
										gi = startGroupIndex;
										ci = startChildPosition;
										startGroupIndex = gid;
										startChildPosition = childPosition;
									}
									// The walk goes from the start child to the end of each
									// message, breaking on the end position, so both ends are
									// included.
									for (int gidx = startGroupIndex; gidx < MyApp.getGroupMessages().size(); ++gidx) {
										for (int cidx = (gidx == startGroupIndex) ? startChildPosition : 0; cidx < ((RawGroupSMSObject) MyApp.getGroupMessages().get(gidx)).rawContacts.size(); ++cidx) {
											((RawGroupSMSObject) MyApp.getGroupMessages().get(gidx)).rawContacts.get(cidx).unselected = !startIsChecked;
											if (gidx == gi && cidx == ci)
												break;
										}
										if (gidx == gi)
											break;
									}
									// The range is finished, so the next tap starts a new one.
									startGroupIndex = -1;
									startChildPosition = -1;
									
								} else {
									// mark as start
									startGroupIndex = gid;
									startChildPosition = childPosition;
								}
								// Redraws every row from the flags; a start tap changes no flag,
								// so its box goes back to the stored state.
								mAdapter.notifyDataSetChanged();
								MyApp.setSelectedFlagModified(true);
							} else {
							    ((RawGroupSMSObject) MyApp.getGroupMessages().get(gid)).rawContacts.get(childPosition).unselected = isChecked ? false : true;
							    MyApp.setSelectedFlagModified(true);
							}
						}
					});

				TextView mtv = (TextView)convertView.findViewById(R.id.mobile);
				mtv.setText(gsms.rawContacts.get(childPosition).mobile);

				TextView otv = (TextView)convertView.findViewById(R.id.otherinfo);
				String str = "";
				// The configured mobile column name falls back to "Mobile" when none is stored.
				String mobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(ChooseGroupRecipientsActivity.this);
				if (mobileColumnTitle==null)
					mobileColumnTitle = "Mobile";
				// Pairs each value with the header at the same index; missing headers give an
				// empty name. Mobile columns and blank values are skipped. E.g. headers [Name,
				// Mobile] with values [Ann, 555] show "Name : Ann".
				for(int ci=0; ci<gsms.rawContacts.get(childPosition).fieldValues.size(); ++ci) {
					String cname = "";
					if (ci<gsms.columnHeaders.size())
						cname = gsms.columnHeaders.get(ci);
					String cvalue = gsms.rawContacts.get(childPosition).fieldValues.get(ci);
					String ts = cname.trim();
					if (ts.compareToIgnoreCase("Mobile")==0 || ts.compareToIgnoreCase(mobileColumnTitle)==0)
						continue;
					ts = cvalue.trim();
					if (ts.length()>0) {
						if (str.length()>0)
							str += "\n";
						str += cname.trim() + " : " + ts;
					}
				}
				otv.setText(str);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int gid = (groupPosition/ITEMCOUNT_PER_GROUP);
			if (gid>=MyApp.getGroupMessages().size())
				return 0;
			int idx = (groupPosition% ITEMCOUNT_PER_GROUP);
			RawGroupSMSObject gsms = (RawGroupSMSObject) MyApp.getGroupMessages().get(gid);
			// The text group always has one child, while the recipient group has one per
			// recipient.
			if (idx==0) // message
				return 1;

			return gsms.numberOfRecipients();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getGroupCount() {
			// Two groups per message; an empty message list gives an empty view.
			return MyApp.getGroupMessages().size()*ITEMCOUNT_PER_GROUP;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Header rows reuse the recycled view when one is given, since they hold only a title.
			if (convertView==null)
				convertView = getLayoutInflater().inflate(R.layout.groups_listitem, parent, false);

			TextView groupNameView = (TextView) convertView.findViewById(R.id.groupname);
			groupNameView.setGravity(Gravity.CENTER_VERTICAL);
			String groupName = "";
			int gid = (groupPosition/ITEMCOUNT_PER_GROUP);
			int idx = (groupPosition% ITEMCOUNT_PER_GROUP);
			if (gid>=MyApp.getGroupMessages().size())
				return convertView;
			RawGroupSMSObject gsms = (RawGroupSMSObject) MyApp.getGroupMessages().get(gid);
			if (idx == 0) {
				groupName = String.format(getString(R.string.title_message));
			} else {
				int groupSize = gsms.numberOfRecipients();
				// The recipient header shows the recipient count through the format string.
				groupName = String.format(getString(R.string.title_recipients), groupSize);
			}

			groupNameView.setText(groupName);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, which shift whenever the message list changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}



	}


}
