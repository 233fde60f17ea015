/*
 * Holds one do-not-text entry: its database id, phone number and note.
 */
package com.quasavo.excelsms;

public class DoNotTextObject {
	long mDNCId;
	String mPhoneNumber;
	String mNote;

	public DoNotTextObject(long id, String phone_number, String note) {
		mDNCId = id;
		mPhoneNumber = phone_number;
		mNote = note;
	}
}
