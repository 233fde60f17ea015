/*
 * Shows contact groups as expandable rows whose children are the group's phone numbers, which are
 * loaded off the main thread and then cached. The first time a group's children are requested,
 * getChildrenCursor starts a LoadGroupRecipientsTask and returns an empty cursor. The task posts
 * its finished MatrixCursor back through mHandle, which stores the cursor and its count in static
 * maps keyed by group id and then refreshes the adapter. Later requests for that group get a copy
 * of the cached cursor. bindChildView draws a select-all header row from that cache and an
 * ordinary row for each phone entry, ticking boxes from the shared selected-recipients list.
 */
package com.quasavo.excelsms;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class GroupsCursorTreeAdapter extends SimpleCursorTreeAdapter {
    /**
     * Static, so each new adapter replaces the context seen by every instance; the task and the
     * string lookups read it.
     */
    public static Context mContext;
    /**
     * Message codes shared with LoadGroupRecipientsTask: CANCEL comes from the progress dialog's
     * button, and END carries the loaded cursor in obj and the phone count in arg1.
     */
    final static int HANDLER_CANCEL = 1;
    final static int HANDLER_END = 2;
    int mGroupId;
    LoadGroupRecipientsTask mTask;
    ProgressDialog mDialog;
    Boolean mStopNow;
    /**
     * Set true when a load starts and false when its result is stored.
     */
    Boolean mThreadRunning;

	/**
	 * Column order must match the rows LoadGroupRecipientsTask builds (name, contact id, type,
	 * label, number); the header row reuses the type column for the group id.
	 */
	private static String [] mChildFields = {
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
};

	 /**
	  * Cache of loaded child cursors by group id; it is static, so it outlives each adapter and
	  * all of them share it. Values are MatrixCursor instances.
	  */
	 private static Map<Integer, Object> childCursors =
		        new HashMap<Integer, Object>();
	 /**
	  * Phone-row count per group id, not counting the header row; it is shown as the header's
	  * total.
	  */
	 private static Map<Integer, Integer> childCursorCounts =
		        new HashMap<Integer, Integer>();
   
	 @Override
    public long getChildId(int groupPos, int childPos) {
        return childPos;
    }

    public GroupsCursorTreeAdapter(
            Cursor cursor, Context context, int groupLayout,
            int childLayout, String[] groupFrom, int[] groupTo,
            String[] childrenFrom, int[] childrenTo) {
        super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
                childrenFrom, childrenTo);
        mContext = context;
    }
    
    @Override
    protected Cursor getChildrenCursor(Cursor groups) {
      // Given the group, we return a cursor for all the children within that group

      int _id = groups.getInt(groups.getColumnIndex("_id"));
	  // Holds the group most recently asked for. HANDLER_END files its result under the group id
	  // stored in the loaded cursor's header row.
	  mGroupId = _id;
      // A cache hit hands out a copy, so the cached cursor itself is never given to the adapter.
      MatrixCursor cc = (MatrixCursor)childCursors.get(_id);
      if (cc != null){
    	  return copyOf(cc);
      }else{

 		// On a miss, start the load and return an empty cursor with the same columns; the group
 		// shows no children until HANDLER_END stores the result and notifyDataSetChanged lets the
 		// adapter ask again.
 		mThreadRunning = true;
 		mTask = new LoadGroupRecipientsTask(mContext, mGroupId, mHandle);
 		mTask.execute();
 		cc = new MatrixCursor(mChildFields, 10);
      }
      return cc;
    }

    
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the adapter; messages sent from the task's background thread are handled there.
	 */
	Handler mHandle = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case HANDLER_CANCEL:
				// Forwards the dialog's cancel button to mTask, which is the task started most
				// recently.
				mTask.cancelTask();
				break;
			case HANDLER_END:
				// An empty cursor (a group with no members) has no header row, so the most
				// recently requested group id is used as the key instead.
				MatrixCursor cc = (MatrixCursor)msg.obj;
				int groupId = cc.moveToFirst()
						? cc.getInt(cc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))
						: mGroupId;
		        childCursors.put(groupId, cc);
		        childCursorCounts.put(groupId, msg.arg1);
		        mThreadRunning = false;
		        notifyDataSetChanged();
			    break;
			}
		}
	};
    
	/**
	 * Builds a new MatrixCursor with the same columns and rows, reading every cell back with
	 * getString, so all values come out as text. Capacity is at least 1 because the source may be
	 * empty. The source's position is moved.
	 */
	private static MatrixCursor copyOf(MatrixCursor src) {
		String[] cols = src.getColumnNames();
		MatrixCursor copy = new MatrixCursor(cols, Math.max(src.getCount(), 1));
		for (int i = 0; i < src.getCount(); i++) {
			src.moveToPosition(i);
			Object[] row = new Object[cols.length];
			for (int j = 0; j < cols.length; j++)
				row[j] = src.getString(j);
			copy.addRow(row);
		}
		return copy;
	}

	/**
	 * Sleeps the calling thread for the given milliseconds and returns 0; an interrupt is printed
	 * and otherwise ignored.
	 */
	private int doSomeWork(int milliSecond){
		try {
			Thread.sleep(milliSecond);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
    protected void bindChildView(View convertView, Context context,
            Cursor cursor, boolean isLastChild) {
		CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.recipientcheckbox);
        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));    
        if (displayName != null)
        	displayName = displayName.trim();
        // Contact id -1 marks the header row the task adds first; that row's type column holds the
        // group id that is used as the key into both caches.
        int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

        if (contactId == -1){			//This is first entry, by default, all sub items are selected
	        ((TextView) convertView.findViewById(R.id.recipientname)).setText(displayName);
	        ((TextView) convertView.findViewById(R.id.recipientphonenumber)).setText(
	        		String.format("%s: %s", 
	        				mContext.getString(R.string.total),
	        				String.format("%d", childCursorCounts.get(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))))
	        						));
	        ((TextView) convertView.findViewById(R.id.recipientnickname)).setText("");
	        ((TextView) convertView.findViewById(R.id.recipientjobtitle)).setText("");
	        // The header box starts checked and is cleared if any following row of this cursor has
	        // a contact and number not in the selected list; for example, rows A and B with only A
	        // selected leave it unchecked.
	        checkBox.setChecked(true);
	        MatrixCursor cc = (MatrixCursor)childCursors.get(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
	        // Before the group's load is cached there is nothing to check against, so the box
	        // stays checked.
	        if (cc == null)
	        	return ;
	        
	        cc.moveToFirst();
	        String phoneNumber;
	        // Advances the cursor being bound through the remaining rows, leaving it past the last
	        // row or on the first unselected one.
	        while(cursor.moveToNext())
	        {
	            contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        		phoneNumber = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
	        	if (!MyApp.getSelectedRecipients().isSelected(contactId, phoneNumber))
	        	{
	        		checkBox.setChecked(false);
	        		break;
	        	}
	        }
	        return ;
        }else{
	        ((TextView) convertView.findViewById(R.id.recipientname)).setText(displayName);
	        // Ordinary row: the label comes from the phone type and custom label via
	        // phoneNumberType2Label and is followed by the number.
	        int phoneTypeId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	        String customType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
	        String phoneNumber = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
	        ((TextView) convertView.findViewById(R.id.recipientphonenumber)).setText(
	        		String.format("%s: %s", 
	        				RecipientObject.phoneNumberType2Label(phoneTypeId, customType), phoneNumber));
	        
	        String nickname, title;
	        // Nickname and job title are looked up by contact id for each bound row.
	        nickname = RecipientObject.getNickName(context, contactId);
	        ((TextView) convertView.findViewById(R.id.recipientnickname)).setText(nickname);
	        title = RecipientObject.getJobTitle(context, contactId);
	        ((TextView) convertView.findViewById(R.id.recipientjobtitle)).setText(title);
	        // The box reflects whether this exact contact and number pair is selected.
	        if (MyApp.getSelectedRecipients().isSelected(contactId, phoneNumber))
	        	checkBox.setChecked(true);
	        else
	        	checkBox.setChecked(false);
        }
    }

	@Override
    protected void bindGroupView(View convertView, Context context,
            Cursor cursor, boolean isExpanded) {
  
        TextView textView = (TextView) convertView.findViewById(R.id.groupname);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        
        String title = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)));
        
        // getColumnIndex returns -1 when the group cursor lacks SUMMARY_WITH_PHONES, so the count,
        // as in "Family(12)", appears only when that column was queried; otherwise the title is
        // shown alone.
        int summPhoneSpot = cursor.getColumnIndex(ContactsContract.Groups.SUMMARY_WITH_PHONES);
        if (summPhoneSpot >= 0)
        {
        	int total = cursor.getInt(summPhoneSpot);
        	textView.setText(String.format("%s(%d)", title, total));
        }else{
        	textView.setText(String.format("%s", title));
        }
    }

}
