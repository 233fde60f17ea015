/*
 * Holds one template's id, title, subject and message, with digest and modified fields. The
 * three-argument constructor sets the subject to an empty string. calDigest joins title, subject
 * and message with "|", reading null as empty, passes the result to CommonUtil.md5 and stores its
 * value in mDigest.
 */
package com.quasavo.excelsms;

public class SMSTemplateObject {
	public SMSTemplateObject(long templateId, String title, String message) {
		mTemplateId = templateId;
		mTitle = title;
		mMessage = message;
		mSubject = "";
	}
	
	public SMSTemplateObject(long templateId, String title, String subject, String message) {
		mTemplateId = templateId;
		mTitle = title;
		mMessage = message;
		mSubject = subject;
	}

	long mTemplateId;
	String mTitle;
	String mSubject;
	String mMessage;
	String mDigest;
	long mModified;
	
	public String calDigest() {
		String title = (mTitle == null ? "" : mTitle);
		String subject = (mSubject == null ? "" : mSubject);
		String message = (mMessage == null ? "" : mMessage);
		mDigest = CommonUtil.md5(title + "|" + subject + "|" + message);
		return mDigest;
	}
}
