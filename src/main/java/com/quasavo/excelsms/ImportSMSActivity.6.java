package com.quasavo.excelsms;
import android.os.Message;
import android.util.Log;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.listener.LicenseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ImportSMSActivity extends BaseActivity implements LicenseListener {
	private int mColNum;
	private String mFileName;
	private String mFilePath;
	private int mRowNo;
	private int mRowNum;
	private Boolean mSaveAll;
	private Boolean mSaveSource;
	private String mSendResultFileName;
	private XlsFuncJNI xlsFunc;

	class SaveThread extends Thread {
		
		/**
		 * Pads the current row with empty cells from From (inclusive) to To (exclusive). It does
		 * nothing when From >= To.
		 */
		public void appendEmptyColumns(int From, int To) {
			for (int col = From; col < To; col++) {
				// Each call appends the next cell of the current row, and the first argument is
				// the row width, so every row must be padded out to mColNum cells before the next
				// row starts.
				xlsFunc.genExcelFileARowCell((int) mColNum, col, "unicode", "");
			}			
		}
		// Writes all group messages and their send results to an Excel file
		public int genSMSResult() {
			int returnValue;
			String propName, propValue;
	
			mRowNum = 0;
			mColNum = 0;

			ArrayList<RawGroupSMSObject> groupMessageArray = MyApp.getGroupMessages();
			
			String mobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(ImportSMSActivity.this);
			if(mobileColumnTitle == null) mobileColumnTitle = "Mobile";
			// 第一次遍历，统计行列数量，
			boolean SendResultColumnExisted = false;
			boolean DeliveryResultColumnExisted = false;
			for (int groupMessageIndex = 0; groupMessageIndex < groupMessageArray.size(); groupMessageIndex++) {
				// group rows
				if (mSaveAll) {
					// Row count passed to genExcelFileBegin must match the rows written below:
					// Subject, Message, EmailMessage, To and the header row, plus one per contact.
					// With two groups of 3 contacts each and mSaveAll, this gives 2 × (3 + 5) =
					// 16.
					mRowNum += groupMessageArray.get(groupMessageIndex).rawContacts.size() + 5; // include 5 rows: Subject, Message, EmailMessage, To, column header
				} else {
					mRowNum += 5; // include 5 rows: Subject, Message, EmailMessage, To, column header
					for (int contactIndex = 0; contactIndex < groupMessageArray.get(groupMessageIndex).rawContacts.size(); contactIndex++) {
						if (!groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).unselected) {
							mRowNum++;
						}
					}
				}

				if (groupMessageArray.get(groupMessageIndex).rawDefines != null && groupMessageArray.get(groupMessageIndex).rawDefines.size() > 0) {
					// One extra row for the "Define" heading before the label and value rows.
					mRowNum += groupMessageArray.get(groupMessageIndex).rawDefines.size() + 1;
				}

				// column
				for (int colIndex = 0; colIndex < groupMessageArray.get(groupMessageIndex).columnHeaders.size(); colIndex++) {
					String colName = groupMessageArray.get(groupMessageIndex).columnHeaders.get(colIndex);
					if (colName.equalsIgnoreCase("SendResult")) SendResultColumnExisted = true;
					if (colName.equalsIgnoreCase("DeliveryResult")) DeliveryResultColumnExisted = true;
					
				}
				// The sheet is as wide as the widest group; narrower rows are padded with empty
				// cells.
				if (groupMessageArray.get(groupMessageIndex).columnHeaders.size() > mColNum) {
					mColNum = groupMessageArray.get(groupMessageIndex).columnHeaders.size();
				}

			}
			
			// The result headers are appended in place to each group's shared columnHeaders list.
			// The SendResult and DeliveryResult checks stop a repeat save from adding them a
			// second time.
			if(!mSaveSource) {
				if(!SendResultColumnExisted) {
					mColNum += 8; // 8 columns: SIM, SendResult, ResultCode, ResultMessage, SendPlugin, SendTimeStamp, SendEmailResult, SendEmailResultMessage
					for (int groupMessageIndex = 0; groupMessageIndex < groupMessageArray.size(); groupMessageIndex++) {
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SIM");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SendResult");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("ResultCode");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("ResultMessage");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SendPlugin");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SendTimeStamp");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SendEmailResult");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SendEmailResultMessage");
					}					
				}
				if(!DeliveryResultColumnExisted) {
					mColNum += 1;
					for (int groupMessageIndex = 0; groupMessageIndex < groupMessageArray.size(); groupMessageIndex++) {
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("DeliveryResult");
					}					
				}
			}

			mRowNo = 0;
			File xlsFile;
			if(!mSaveSource) {
				xlsFile = new File(mFilePath, mSendResultFileName);
			} else {
				xlsFile = new File(mFilePath, mFileName);
			}
			// A non-zero code aborts before any row is written, and run() reports it as a failure.
			returnValue = xlsFunc.genExcelFileBegin(xlsFile.getAbsolutePath(), mRowNum, mColNum);

			if (returnValue != 0)
				return returnValue;
			int importCount = 0;
			for (int groupMessageIndex = 0; groupMessageIndex < groupMessageArray.size(); groupMessageIndex++) {
				// define
				if (groupMessageArray.get(groupMessageIndex).rawDefines != null && groupMessageArray.get(groupMessageIndex).rawDefines.size() > 0) {
					// header row "Define", then one row per label and value
					xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "Define");
					appendEmptyColumns(1, mColNum);

					// content
					for (int defineIndex = 0; defineIndex < groupMessageArray.get(groupMessageIndex).rawDefines.size(); defineIndex++) {
						xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "");
						propName = groupMessageArray.get(groupMessageIndex).rawDefines.get(defineIndex).label;
						xlsFunc.genExcelFileARowCell((int) mColNum, 1, "unicode", propName);

						propValue = groupMessageArray.get(groupMessageIndex).rawDefines.get(defineIndex).value;
						xlsFunc.genExcelFileARowCell((int) mColNum, 2, "unicode", propValue);

						appendEmptyColumns(3, mColNum);

					}
				}

				// Subject
				xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "Subject");
				String rawSubject = groupMessageArray.get(groupMessageIndex).rawSubject;
				xlsFunc.genExcelFileARowCell((int) mColNum, 1, "unicode", rawSubject);
				appendEmptyColumns(2, mColNum);
				
				// Message
				xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "Message");
				String rawMessage = groupMessageArray.get(groupMessageIndex).rawMessage;
				xlsFunc.genExcelFileARowCell((int) mColNum, 1, "unicode", rawMessage);
				appendEmptyColumns(2, mColNum);

				// EmailMessage
				xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "EmailMessage");
				String rawEmailMessage = groupMessageArray.get(groupMessageIndex).rawEmailMessage;
				// An email body that is blank or only whitespace falls back to the SMS text.
				if(rawEmailMessage.trim().length() == 0) {
					rawEmailMessage = groupMessageArray.get(groupMessageIndex).rawMessage;
				}
				xlsFunc.genExcelFileARowCell((int) mColNum, 1, "unicode", rawEmailMessage);
				appendEmptyColumns(2, mColNum);
				

				// To
				xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "To");
				appendEmptyColumns(1, mColNum);

				// Header
				int colIndex = 0;
				for (colIndex = 0; colIndex < groupMessageArray.get(groupMessageIndex).columnHeaders.size(); colIndex++) {
					String colName = groupMessageArray.get(groupMessageIndex).columnHeaders.get(colIndex);
					xlsFunc.genExcelFileARowCell((int) mColNum, colIndex, "unicode", colName);
				}
				appendEmptyColumns(colIndex, mColNum);

				// content
				for (int contactIndex = 0; contactIndex < groupMessageArray.get(groupMessageIndex).rawContacts.size(); contactIndex++) {
					if (mSaveAll || !groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).unselected) {
						String fieldString = "";
						for (colIndex = 0; colIndex < groupMessageArray.get(groupMessageIndex).columnHeaders.size(); colIndex++) {
							String colName = groupMessageArray.get(groupMessageIndex).columnHeaders.get(colIndex);
							fieldString = "";
							if (colName.equalsIgnoreCase("SIM")) {
								if(!mSaveSource) {
									int sim = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).simSlot;
									if(sim != 0)
										fieldString = String.format(Locale.US, "%d", sim);
									else
										fieldString = "";
								}
							} else if (colName.equalsIgnoreCase("SendResult")) {
								if(!mSaveSource) {
									int returnCode = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).resultCode;
									// A result code of -1 means sent and 0 means not yet sent. Any
									// other code is a failure, so code 5 gives "Failed" here and
									// "5" under ResultCode.
									if (returnCode == -1)
										fieldString = "OK";
									else if (returnCode == 0)
										fieldString = "Unsent";
									else
										fieldString = "Failed";
								}
							} else if (colName.equalsIgnoreCase("ResultCode")) {
								if(!mSaveSource) {
									int returnCode = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).resultCode;
									if (returnCode == -1 || returnCode == 0)
										fieldString = "";
									else
										fieldString = String.format(Locale.US, "%d", returnCode);
								}
							} else if (colName.equalsIgnoreCase("ResultMessage")) {
								if(!mSaveSource) {
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).resultMessage;
									if (fieldString == null)
										fieldString = "";
								}
							} else if (colName.equalsIgnoreCase("SendPlugin")) {
								if(!mSaveSource) {
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).serviceAccount;
									if (fieldString == null)
										fieldString = "";
								}
							} else if (colName.equalsIgnoreCase("SendTimeStamp")) {
								if(!mSaveSource) {
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).sendTimeStamp;
									if (fieldString == null)
										fieldString = "";
								}
							} else if(colName.equalsIgnoreCase("DeliveryResult")) {
								if(!mSaveSource) {
									int deliveryReturnCode = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).deliveryResultCode;
									if(deliveryReturnCode == -1) 
										fieldString = "OK";
									else if(deliveryReturnCode == 0)
										fieldString = "Undeliveried";
									else
										fieldString = "Failed";
									// Without waiting for delivery reports, the delivery column
									// stays blank whatever the code is.
									if(!AppSharedPrefs.getSentSMSWaitForDelivery(ImportSMSActivity.this)) {
										fieldString = "";
									}
								}
							} else if (colName.equalsIgnoreCase("SendEmailResult")) {
								// These two email columns are filled even when saving the source
								// file.
								int sendEmailReturnCode = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).sendEmailResultCode;
								if (sendEmailReturnCode == -1)
									fieldString = "OK";
								else if (sendEmailReturnCode == 0)
									fieldString = "Unsent";
								else
									fieldString = String.format(Locale.US, "Failed(%d)", sendEmailReturnCode);	
								
								String emailAddress = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).emailaddress;
								if(emailAddress == null) {
									emailAddress = "";
								}
								// A contact with no email address gets a blank result, whatever
								// code it holds.
								if(emailAddress.length() == 0) {
									fieldString = "";
								}
							} else if (colName.equalsIgnoreCase("SendEmailResultMessage")) {
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).sendEmailResultMessage;
									if (fieldString == null)
										fieldString = "";
							} else {
								// The mobile column is found by a case-insensitive match on the
								// preference title, or "Mobile" if none is set. In result mode it
								// comes from the contact's mobile field, not the imported value.
								if(colName.equalsIgnoreCase(mobileColumnTitle) && !mSaveSource) {
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).mobile;
									if (fieldString == null)
										fieldString = "";
								} else {
									// fieldValues is indexed by header position, so source values
									// must line up with columnHeaders. Appended result columns are
									// caught by the name checks above and never reach this index.
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).fieldValues.get(colIndex);
								}
							}
							
							
							xlsFunc.genExcelFileARowCell((int) mColNum, colIndex, "unicode", fieldString);
						}
						appendEmptyColumns(colIndex, mColNum);

						// Progress update with the count of contact rows written so far. Codes 7,
						// 9 and 100 mark start, success and failure.
						Message message = new Message();
						message.what = 8;
						message.arg1 = importCount++;
						mHandler.sendMessage(message);
					}
				}

			}
			xlsFunc.genExcelFileEnd();
			
			return 0;

		}

		@Override
		public void run() {
			// Writing is refused while the semaphore is held elsewhere. An error is posted instead
			// and no file is touched.
			AccessSemaphore semaphore = new AccessSemaphore();
			if(!semaphore.canAccess()) {
				Message msg = new Message();
				msg.what = 100;
				msg.obj = getString(R.string.fail_wait_for_sending_sms);
				mHandler.sendMessage(msg);
				return;
			}
			semaphore.beginAccess();
			Log.d("ImportSMS", "begin Semaphore Access SaveThread");
			
			Message message = new Message();
			message.what = 7;
			mHandler.sendMessage(message);

			int returnCode = -1;
			returnCode = genSMSResult();
			// The semaphore is released before the result message, so the handler may start new
			// work at once.
			semaphore.endAccess();
			Log.d("ImportSMS", "end Semaphore Access SaveThread");
			if (returnCode != 0) {
				message = new Message();
				message.what = 100;
				String format = getString(R.string.gen_file_fail);
				if(!mSaveSource) {
					message.obj = String.format(format, mSendResultFileName);					
				} else {
					message.obj = String.format(format, mFileName);
				}
				mHandler.sendMessage(message);
			} else {
				message = new Message();
				message.what = 9;
				String format = getString(R.string.gen_file_succeed);
				if(!mSaveSource) {
					message.obj = String.format(format, mSendResultFileName);
				} else {
					message.obj = String.format(format, mFileName);
				}
				mHandler.sendMessage(message);
			}
		}


	}

	class SendThread extends Thread {
		/**
		 * An interrupt is logged and swallowed, and the method always returns 0.
		 */
		private int doSomeWork(int calcTime) {
        	// Delay here.
			try {
				Thread.sleep(calcTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Counts selected contacts not yet sent successfully, so failed and unsent ones both
		 * count.
		 */
		private int getNeedToSendCount() {
			
			int count = 0;
			
			ArrayList<RawGroupSMSObject> groupMessageArray = MyApp.getGroupMessages();
			for (int i = 0; i < groupMessageArray.size(); i++) {
				for(int j = 0; j < groupMessageArray.get(i).rawContacts.size(); j++) {
					if(groupMessageArray.get(i).rawContacts.get(j).resultCode != -1 && !groupMessageArray.get(i).rawContacts.get(j).unselected) {
						count ++;
					}
				}
			}
			
			return count;
		}
		
		/**
		 * Counts contacts still at code 0 with no send timestamp, so attempted sends are excluded.
		 */
		private int getUnsentCount() {
			
			int count = 0;
			
			ArrayList<RawGroupSMSObject> groupMessageArray = MyApp.getGroupMessages();
			for (int i = 0; i < groupMessageArray.size(); i++) {
				for(int j = 0; j < groupMessageArray.get(i).rawContacts.size(); j++) {
					if(groupMessageArray.get(i).rawContacts.get(j).resultCode == 0) { 
						if(groupMessageArray.get(i).rawContacts.get(j).sendTimeStamp == null) {
							count ++;
						}
					}
				}
			}
			
			return count;
		}

		/**
		 * Counts successfully sent contacts whose delivery is still 0 and has no delivery
		 * timestamp.
		 */
		private int getUndeliveriedCount() {
			
			int count = 0;
			
			ArrayList<RawGroupSMSObject> groupMessageArray = MyApp.getGroupMessages();
			for (int i = 0; i < groupMessageArray.size(); i++) {
				for(int j = 0; j < groupMessageArray.get(i).rawContacts.size(); j++) {
					if(groupMessageArray.get(i).rawContacts.get(j).resultCode == -1) { 
						if(groupMessageArray.get(i).rawContacts.get(j).deliveryResultCode == 0 && groupMessageArray.get(i).rawContacts.get(j).deliveryTimeStamp == null) {
							count ++;
						}
					}
				}
			}
			
			return count;
		}

	}	

}
