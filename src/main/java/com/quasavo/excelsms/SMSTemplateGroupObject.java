/*
 * Holds a group's id, name and optional template id list; a null list counts as zero templates and
 * a null name shows as empty text.
 */
package com.quasavo.excelsms;

import java.util.List;

public class SMSTemplateGroupObject {
	public SMSTemplateGroupObject(long groupId, String groupName) {
		mGroupId = groupId;
		mGroupName = groupName;
	}
	long mGroupId;
	String mGroupName;
	List<Long> mTemplateIds;
	
	public int getTemplatesCount() {
		if (mTemplateIds == null) {
			return 0;
		}
		return mTemplateIds.size();
	}
	
	@Override
    public String toString() {
		return mGroupName == null ? "" : mGroupName;
    }
}
