package com.quasavo.excelsms.fragments;
import android.app.Fragment;
import android.os.Message;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.LabelValueObject;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.RawContactObject;
import com.quasavo.excelsms.RawGroupSMSObject;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;

import java.io.File;
import java.util.ArrayList;

public class ImportSMSFragment extends Fragment implements LicenseListener, RewardAdListener {
	
	private Boolean mStopNow;
	private XlsFuncJNI xlsFunc;
	
	private String mFilePath;
	private String mImportFileName;
	private int mRowNo;
	private int mColNo;
	private int mRowNum;
	private int mColNum;
	
    /**
     * Reads the chosen file on a worker thread and reports progress through mHandler.
     */
    class LoadThread extends Thread {
    	
	    public int importRawGroupSMSCSVBegin() {
    		int i, k; 
    		ArrayList<RawGroupSMSObject> smsArray;
    		ArrayList<LabelValueObject> rawDefines, rawPreMessages;
    		Boolean containsDefine, containsPreMessage, containsSubject;
    		Boolean containsMessage, containsEmailMessage;
    		String rawSubject, rawMessage, rawEmailMessage;
    		ArrayList<String> columnHeaders;
    		RawGroupSMSObject rawGroupSMS;
    		
    		smsArray = new ArrayList<RawGroupSMSObject>();
    		rawDefines = new ArrayList<LabelValueObject>();
    		rawPreMessages = new ArrayList<LabelValueObject>();
    		containsDefine = false;
    		containsPreMessage = false;
    		containsSubject = false;
    		containsMessage = false;
    		containsEmailMessage = false;
    		rawSubject = "";
    		rawMessage = "";
    		rawEmailMessage = "";
    		
    		File csvFile = new File(mFilePath, mImportFileName);

        	if (xlsFunc.readCSVFileBegin(csvFile.getAbsolutePath()) != 0) {
        		importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
        		return -1;
        	}
        	mRowNum = xlsFunc.getLastRow();
            if (mRowNum == 0) {
        		importFailed(String.format(getString(R.string.error_file_is_empty), mImportFileName));
        		return -1;
            }
            // report the total row count
        	Message msg = new Message();
			// what=1 carries the total row count, what=2 the zero-based row being read, and what=3
			// completion. No completion message follows a failure.
			msg.what = 1;
			msg.arg1 = mRowNum;
			mHandler.sendMessage(msg);
			
        	// Both the built-in names and the titles from preferences are accepted as column
        	// headers. A missing preference falls back to the built-in name.
        	String tabMobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(getActivity());
        	if (tabMobileColumnTitle == null) {
        		tabMobileColumnTitle = "Mobile";
        	}
        	String tabEmailaddressColumnTitle = AppSharedPrefs.getEmailAddressColumnTitle(getActivity());
        	if (tabEmailaddressColumnTitle == null) {
        		tabEmailaddressColumnTitle = "EmailAddress";
        	}
        	
	        while (mRowNo < mRowNum && mStopNow == false) {
	        	// report progress
	        	msg = new Message();
    			msg.what = 2;
    			msg.arg1 = mRowNo;
    			mHandler.sendMessage(msg);
	        	
	        	mColNo = 0;
	        	i = xlsFunc.readCSVFileARow();
	        	if (i != 0) {
	        		importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
	        		return -1;
	        	}
	        	mColNum = xlsFunc.readCSVFileColNum();
	    		ArrayList<String> rowValues = new ArrayList<String>();
	    		mColNo = 0;
	    		while (mColNo < mColNum) {
	    			rowValues.add(xlsFunc.readCSVFileACell(mColNo));
	    			mColNo++;
	    		}
	        	// An empty row is skipped without closing an open Define or PreMessage block.
	        	if (rowValues.size() == 0) {
	    			mRowNo ++;
	        		continue;
	        	}
	        	// A Define row with at least three columns opens a block. Following rows are
	        	// label/value pairs in columns 1 and 2 while columns 0 and 3 stay blank. Any other
	        	// row closes the block and is then checked against the rules below.
	        	if (!containsDefine && mColNum >= 3 && 
	        			rowValues.get(0).equalsIgnoreCase("Define")) {
	        		containsDefine = true;
	    			mRowNo ++;
	        		continue;
	        	} else if (containsDefine && 
	        			(mColNum < 3 || !rowValues.get(0).trim().isEmpty() || !rowValues.get(3).trim().isEmpty())) {
	        		containsDefine = false;
	        	}
	        	if (containsDefine) {
	        		LabelValueObject lvo = new LabelValueObject();
	        		lvo.label = rowValues.get(1).trim();
	        		lvo.value = rowValues.get(2);
	        		rawDefines.add(lvo);
	    			mRowNo ++;
	        		continue;
	        	}
	        	
	        	if (!containsPreMessage && mColNum >= 3 && 
	        			rowValues.get(0).equalsIgnoreCase("PreMessage")) {
	        		containsPreMessage = true;
	    			mRowNo ++;
	        		continue;
	        	} else if (containsPreMessage && 
	        			(mColNum < 3 || !rowValues.get(0).trim().isEmpty() || !rowValues.get(3).trim().isEmpty())) {
	        		containsPreMessage = false;
	        	}
	        	if (containsPreMessage) {
	        		LabelValueObject lvo = new LabelValueObject();
	        		lvo.label = rowValues.get(1).trim();
	        		lvo.value = rowValues.get(2);
	        		rawPreMessages.add(lvo);
	    			mRowNo ++;
	        		continue;
	        	}
	        	
	        	// Subject, Message and EmailMessage rows each take their text from column 1 and
	        	// consume only that one row.
	        	if (mColNum >= 2 && rowValues.get(0).trim().equalsIgnoreCase("Subject")) {
	        		containsSubject = true;
	        	}
	        	if (containsSubject) {
	        		rawSubject = rowValues.get(1).trim();
	        		containsSubject = false;
	    			mRowNo ++;
	        		continue;
	        	}
	        	
	        	if (mColNum >= 2) {
	        		String key = rowValues.get(0).trim();
	        		if (key.equalsIgnoreCase("Message") || 
	        				key.equalsIgnoreCase("Short Message") || 
	        				key.equalsIgnoreCase("ShortMessage")) {
	        			containsMessage = true;
	        		}
	        	}
	        	if (containsMessage) {
	        		rawMessage = rowValues.get(1).trim();
	        		containsMessage = false;
	    			mRowNo ++;
	        		continue;
	        	} else if (mColNum >= 2) {
	        		String key = rowValues.get(0).trim();
	        		if (key.equalsIgnoreCase("EmailMessage") || 
	        				key.equalsIgnoreCase("Email Message") ||
	        				key.equalsIgnoreCase("Email Body") ||
	        				key.equalsIgnoreCase("EmailBody")) {
	        			containsEmailMessage = true;
	        		}
	        	}
	        	if (containsEmailMessage) {
	        		rawEmailMessage = rowValues.get(1).trim();
	        		containsEmailMessage = false;
	    			mRowNo ++;
	        		continue;
	        	}
	        	
	        	// To rows are skipped.
	        	if (mColNum >= 2 && rowValues.get(0).trim().equalsIgnoreCase("To")) {
	    			mRowNo ++;
	        		continue;
	        	}
	        	
	    		// A row that matched none of the keyword rows is the column header row of a new
	    		// group. Aliases are normalized so later lookups only compare against Message and
	    		// EmailMessage.
	    		columnHeaders = new ArrayList<String>();
	        	mColNo = 0;
	        	while (mColNo < mColNum) {
	        		String header = rowValues.get(mColNo);
	        		if (header.equalsIgnoreCase("ShortMessage") || header.equalsIgnoreCase("Message")) {
	        			header = "Message";
	        		}
	        		if (header.equalsIgnoreCase("Email Message") || 
	        				header.equalsIgnoreCase("EmailBody") ||
	        				header.equalsIgnoreCase("Email Body")) {
	        			header = "EmailMessage";
	        		}
	        		columnHeaders.add(header);
	    			mColNo ++;
	        	}
	        	if (columnHeaders.isEmpty()) {
		    		importFailed(String.format(getString(R.string.error_not_found_column_header), mRowNo));
	    			return -1;
	        	}
    			boolean containsMobile = false;
				boolean containsEmailaddress = false;
    			boolean enableSendMail = AppSharedPrefs.getEnableSendMail(getActivity());
	        	mColNo = 0;
	        	while (mColNo < mColNum) {
	        		String header = columnHeaders.get(mColNo);
		    		if (header.equalsIgnoreCase("Mobile") || 
		    				header.equalsIgnoreCase(tabMobileColumnTitle)) {
	        			containsMobile = true;
	        		}
		    		if (header.equalsIgnoreCase("EmailAddress") || 
		    				header.equalsIgnoreCase(tabEmailaddressColumnTitle)) {
	        			containsEmailaddress = true;
	        		}
		    		mColNo ++;
	        	}
	        	// With mail sending enabled, either an address column or a mobile column is
	        	// enough; otherwise a mobile column is required. mRowNo in the message is the
	        	// zero-based index of the header row.
	        	if (enableSendMail) {
	        		if (!containsMobile && !containsEmailaddress) {
			    		importFailed(String.format(getString(R.string.error_not_found_mobile_and_emailaddress), mRowNo));
		    			return -1;
	        		}
	        	} else {
	        		if (!containsMobile) {
			    		importFailed(String.format(getString(R.string.error_not_found_mobile), mRowNo));
		    			return -1;
	        		}
	        	}
	    		ArrayList<RawContactObject> contacts = new ArrayList<RawContactObject>();
    			mRowNo ++;
	        	while (mRowNo < mRowNum && mStopNow == false) {
	    			msg = new Message();
	    			msg.what = 2;
	    			msg.arg1 = mRowNo;
	    			mHandler.sendMessage(msg);
	    			
	            	i = xlsFunc.readCSVFileARow();
		        	if (i != 0) {
		        		importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
		        		return -1;
		        	}
	            	rowValues = new ArrayList<String>();
		    		mColNo = 0;
	        		// Recipient rows are read with the header's column count so that columnValues
	        		// lines up index by index with columnHeaders.
	        		while (mColNo < mColNum) {
	    	    		rowValues.add(xlsFunc.readCSVFileACell(mColNo));
	    	    		mColNo++;
	        		}
	        		mColNo = 0;
	        		String value = rowValues.get(0).trim();
	            	if (i == 1 && value.equalsIgnoreCase("Define")) {
	            		containsDefine = true;
	            		containsPreMessage = false;
	            		containsSubject = false;
            			containsMessage = false;
	            		containsEmailMessage = false;
	            		break;
	            	}
	            	if (i == 1 && (value.equalsIgnoreCase("Message") || 
	            			value.equalsIgnoreCase("Short Message") || 
	            			value.equalsIgnoreCase("ShortMessage"))) {
	            		containsDefine = false;
	            		containsPreMessage = false;
	            		containsSubject = false;
	        			containsMessage = true;
	            		containsEmailMessage = false;
	            		break;
	            	}
	            	if (i == 1 && (value.equalsIgnoreCase("EmailMessage") || 
	            			value.equalsIgnoreCase("Email Message") ||
	            			value.equalsIgnoreCase("Email Body") ||
	            			value.equalsIgnoreCase("EmailBody"))) {
	            		containsDefine = false;
	            		containsPreMessage = false;
	            		containsSubject = false;
	        			containsMessage = false;
	            		containsEmailMessage = true;
	            		break;
	            	}
		    		ArrayList<String> columnValues = new ArrayList<String>();
	        		String mobile = "";
	        		String emailaddress = "";
	        		String message = "";
	        		int resultCode = 0;
	        		int deliveryResultCode = 0;
	        		mColNo = 0;
	        		while (mColNo < mColNum) {
	        			String cell = rowValues.get(mColNo).trim();
	        			String header = columnHeaders.get(mColNo);
	        			if (header.equalsIgnoreCase("Mobile") || 
	        					header.equalsIgnoreCase(tabMobileColumnTitle)) {
	        				if (mobile.length() == 0) {
	        					mobile = cell; 
	        				} else {
	        					// Several Mobile columns in one row are joined with newlines and
	        					// split again below into one contact per number. Cells "111" and
	        					// "222" give "111\n222" and two contacts. Cells "111" and an empty
	        					// cell give "111\n", which String.split turns into one contact
	        					// because trailing empty strings are dropped.
	        					mobile += "\n" + cell;
	        				}
	        			}
	        			if (header.equalsIgnoreCase("EmailAddress") || 
	        					header.equalsIgnoreCase(tabEmailaddressColumnTitle)) {
	        				if (emailaddress.length() == 0) {
	        					emailaddress = cell; 
	        				} else {
	        					emailaddress += "\n" + cell;
	        				}
	        			} 
	        			if (header.equalsIgnoreCase("Message")) {
	        				message = cell.trim();
	        			}
	        			if (header.equalsIgnoreCase("SendResult")) {
	        				// SendResult maps OK to -1 and Failed to 1. Any other text leaves 0,
	        				// which the counters below treat as not yet sent.
	        				if (cell.equalsIgnoreCase("OK")) {
	        					resultCode = -1;
	        				} else if (cell.equalsIgnoreCase("Failed")) {
	        					resultCode = 1;
	        				}
	        			}
	        			if (header.equalsIgnoreCase("DeliveryResult")) {
	        				if (cell.equalsIgnoreCase("OK")) {
	        					deliveryResultCode = -1;
	        				}
	        			}
	        			
	    				columnValues.add(cell);
	        			mColNo++;
	        		}
	        		if (mobile == null) mobile = "";
	        		if (emailaddress == null) emailaddress = "";
	        		if (mobile.length() == 0 && emailaddress.length() == 0) {
		    			mRowNo ++;
	        			continue;
	        		}
	        		String[] mobileArray = mobile.split("[\n]");
	        		for (k = 0; k < mobileArray.length; k++) {
	        			mobile = mobileArray[k];
	            		RawContactObject contact = new RawContactObject();
	            		contact.mobile = mobile;
	            		contact.emailaddress = emailaddress;
	            		// All contacts made from one row share the same columnValues list and the
	            		// same joined email addresses, so editing one contact's fields affects its
	            		// siblings.
	            		contact.fieldValues = columnValues;
		    			contact.resultCode = resultCode;
		    			contact.deliveryResultCode = deliveryResultCode;
		    			contact.deliveryTimeStamp = null;
		    			contact.sendEmailResultCode = 0;
		    			contact.sendEmailResultMessage = "";
	            		contacts.add(contact);
	        		}
	    			mRowNo ++;
	        	}
	        	// A header with no recipient rows adds no group.
	        	if (contacts.size() == 0) {
	        		continue;
	        	}
        		rawGroupSMS = new RawGroupSMSObject();
        		// rawDefines and rawPreMessages are created once and never cleared, so every group
        		// holds the same two lists, each holding all blocks read up to the end of the
        		// file. rawSubject and the messages carry over to later groups unless a new row
        		// replaces them.
        		rawGroupSMS.rawDefines = rawDefines;
        		rawGroupSMS.rawPreMessages = rawPreMessages;
        		rawGroupSMS.rawMessage = rawMessage;
        		rawGroupSMS.rawEmailMessage = rawEmailMessage;
        		rawGroupSMS.rawSubject = rawSubject;
        		rawGroupSMS.rawContacts = contacts;
        		rawGroupSMS.columnHeaders = columnHeaders;
        		smsArray.add(rawGroupSMS);
            }
	        MyApp.setGroupMessages(smsArray);

	        // The list is stored even when empty, so a failed import still replaces the groups
	        // held in MyApp.
	        if (smsArray.size() == 0) {
	    		importFailed(getString(R.string.error_not_found_message_recipient));
    			return -1;
	        }
	        
	        return 0;
    	}
	    
        @Override
        public void run() {

			// Setting mStopNow ends both row loops. Groups read so far, including a partial last
			// one, are still stored.
			mStopNow = false;
			
			mRowNo = 0;
			
			int i;
			
    		int length = mImportFileName.length();
    		// Only names longer than four characters ending in .csv take the CSV path. Everything
    		// else, including a bare ".csv", goes to the Excel importer.
    		if (length > 4 && mImportFileName.substring(length - 4).equalsIgnoreCase(".csv")) {
    			
    			i = importRawGroupSMSCSVBegin();

				// The reader is closed whether the import succeeded or failed.
				xlsFunc.readCSVFileEnd();

    			if (i != 0) {
    	            return;
    			}
    			
    		} else {
    			
    			i = importRawGroupSMSBegin();

   				xlsFunc.readExcelFileEnd();

    			if (i != 0) {
		            return;
    			}
    		}

            // report completion
            Message msg = new Message();
            msg.what = 3;
            mHandler.sendMessage(msg);
    	}
    }
    
    class SendThread extends Thread {

    			/**
    			 * Sleeps l milliseconds. An interrupt is logged and ignored, and the result is
    			 * always 0.
    			 */
    			private int doSomeWork(int l) {
    				try {
    					sleep(l);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    				return 0;
    			}
    			
    			/**
    			 * Counts contacts still to send: anything not already OK and not deselected, so
    			 * Failed contacts are counted again.
    			 */
    			private int getNeedToSendCount() {
    				int count = 0;
    				ArrayList<RawGroupSMSObject> smsArray = MyApp.getGroupMessages();
    				for (int i = 0; i < smsArray.size(); i++) {
    					for (int j = 0; j < smsArray.get(i).rawContacts.size(); j++) {
       						if (smsArray.get(i).rawContacts.get(j).resultCode == -1) continue;
    						if (smsArray.get(i).rawContacts.get(j).unselected) continue;
    						count++;
    					}
    				}
    				return count;
    			}

    			/**
    			 * Counts contacts with no result yet and no send timestamp.
    			 */
    			private int getUnsentCount() {
    				int count = 0;
    				ArrayList<RawGroupSMSObject> smsArray = MyApp.getGroupMessages();
    				for (int i = 0; i < smsArray.size(); i++) {
    					for (int j = 0; j < smsArray.get(i).rawContacts.size(); j++) {
       						if (smsArray.get(i).rawContacts.get(j).resultCode != 0) continue;
    						if (smsArray.get(i).rawContacts.get(j).sendTimeStamp != null) continue;
    						count++;
    					}
    				}
    				return count;
    			}

    			/**
    			 * Counts contacts sent OK whose delivery has neither a result nor a timestamp.
    			 */
    			private int getUndeliveriedCount() {
    				int count = 0;
    				ArrayList<RawGroupSMSObject> smsArray = MyApp.getGroupMessages();
    				for (int i = 0; i < smsArray.size(); i++) {
    					for (int j = 0; j < smsArray.get(i).rawContacts.size(); j++) {
       						if (smsArray.get(i).rawContacts.get(j).resultCode != -1) continue;
       						if (smsArray.get(i).rawContacts.get(j).deliveryResultCode != 0) continue;
    						if (smsArray.get(i).rawContacts.get(j).deliveryTimeStamp != null) continue;
    						count++;
    					}
    				}
    				return count;
    			}

	}
	
}
