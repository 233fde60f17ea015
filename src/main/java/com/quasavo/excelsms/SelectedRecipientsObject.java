/*
 * Holds the chosen recipients in a map keyed by the digits of each phone number, so different
 * formattings of one number collapse to a single entry and contactId plays no part in lookups.
 * saveToDatabase replaces the stored rows with the map's contents, and restoreFromDatabase
 * rebuilds the map from those rows.
 */
package com.quasavo.excelsms;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SelectedRecipientsObject implements Serializable{	
	private Map<String, Object> mRecipients;
	
	public SelectedRecipientsObject() {
		mRecipients = new HashMap<String, Object>(); 
	}
	
	public void saveToDatabase(Context context) {
		ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(context);
		dbHelper.selectedRecipients_DeleteAll();
		for(String key:getKeys()) {
			dbHelper.selectedRecipients_Add(key, (RecipientObject)mRecipients.get(key));
		}
	};
	
	public void restoreFromDatabase(Context context) {
		mRecipients = new HashMap<String, Object>(); 
		ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(context);
		// A null result leaves the map empty.
		String [] phone_numbers = dbHelper.selectedRecipients_AllPhonenumbers();
		if (phone_numbers == null) {
			return;
		}
		for(String key:phone_numbers) {
			RecipientObject r = dbHelper.selectedRecipients_Get(key);
			mRecipients.put(key, r);
		}
	};
	
	/**
	 * Keeps only digits: "+1 (555) 123-4567" becomes "15551234567", and null gives "".
	 */
	private String trimPhoneNumber(String phoneNumber) {
		if (phoneNumber==null) {
			return "";
		}
		return phoneNumber.replaceAll("[^\\d]", "");
	}
	
	/**
	 * Replaces any earlier entry with the same digits, and always returns true.
	 */
	public Boolean addRecipient (int contactId, String phoneNumber) {
		RecipientObject rx = new RecipientObject(contactId, phoneNumber);
		String trimmedPhoneNumber = trimPhoneNumber(phoneNumber);	
		mRecipients.put(trimmedPhoneNumber, rx);
		
		return true;
	}
	public int getRecipientsCount() {
		return mRecipients.size();
	}
	
	public Boolean deleteRecipient(int contactId, String phoneNumber) {
		String trimmedPhoneNumber = trimPhoneNumber(phoneNumber);
		mRecipients.remove(trimmedPhoneNumber);
		
		return true;
	}
	
	public void deleteAllRecipients() {
		mRecipients.clear();
	}
	
	public Boolean isSelected(int contactId, String phoneNumber) {
		String trimmedPhoneNumber = trimPhoneNumber(phoneNumber);
		if (mRecipients.get(trimmedPhoneNumber) != null) {
			return true;
		}
		return false;
	}
	
	
	public RecipientObject getRecipient(int contactId, String phoneNumber) {
		String trimmedPhoneNumber = trimPhoneNumber(phoneNumber);
		Object o = mRecipients.get(trimmedPhoneNumber);
		
		return (RecipientObject)o;
	}
	
	public String[] getKeys() {
		String[] keys = new String[mRecipients.size()] ;
		mRecipients.keySet().toArray(keys);
		return keys;
	}
	
	/**
	 * Expects an already-trimmed key, such as one from getKeys; a formatted number finds nothing
	 * unless it is made of digits only.
	 */
	public RecipientObject getRecipient(String phoneNumber) {
		Object o = mRecipients.get(phoneNumber);
		
		return (RecipientObject)o;
	}
	
	/**
	 * Sets each stored recipient's result code back to 0.
	 */
	public void resetSendMessageResultCode() {
		Iterator<Map.Entry<String, Object>> iterator = mRecipients.entrySet().iterator();
		while(iterator.hasNext()) {
			RecipientObject value = (RecipientObject)iterator.next().getValue();
			value.sendMessageResultCode = 0;
		}		
	}
}
