package com.quasavo.excelsms;

import android.os.Handler;
import android.os.Message;

import androidx.core.app.JobIntentService;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.io.File;
import java.util.ArrayList;

public class SendSMSService extends JobIntentService {

    class SendInBackGroundThread extends Thread
    {
        private ScheduleObject mTask;
        private long mTaskId;
        
        private String mImportFileName;
        private String mFilePath;
        
        private int mRowNo;
        private int mRowNum;
        private int mColNo;
        private int mColNum;
        
        private String mTemplateSubject;
        private String mTemplateMessage;
        
        private XlsFuncJNI xlsFunc;
        
        private Handler mHandler;

        private ArrayList<RawGroupSMSObject> mGroupMessages;

        private Boolean mStopNow;

		class LoadThread extends Thread {

			public int importRawGroupSMSBegin()
			{
				//Load the file
				File imported_file = new File(mFilePath, mImportFileName);
				int ret = xlsFunc.readExcelFileBegin(SendSMSService.this, imported_file.getAbsolutePath());
				if (ret != 0)
				{
					importFailed(String.format(getString(R.string.error_not_97_2003_excel), mImportFileName));
					return -1;
				}

				xlsFunc.getFirstRow();
				mRowNum = xlsFunc.getLastRow();
				mColNum = 8;

				// A last row of 0 is treated as an empty file.
				if (mRowNum == 0) {
					importFailed(String.format(getString(R.string.error_file_is_empty), mImportFileName));
					return -1;
				}

				// Report the total row count to the handler
				Message msgToUi = new Message();
				msgToUi.what = 1;
				msgToUi.arg1 = mRowNum;
				mHandler.sendMessage(msgToUi);

				mGroupMessages = new ArrayList<RawGroupSMSObject>();

				String mobileTitle = AppSharedPrefs.getMobileColumnTitle(SendSMSService.this);
				if (mobileTitle == null) mobileTitle = "Mobile";

				String emailaddressTitle = AppSharedPrefs.getEmailAddressColumnTitle(SendSMSService.this);
				if (emailaddressTitle == null) emailaddressTitle = "EmailAddress";

				int nRecipientCount = 0;

				// Kept across groups: a group without its own message reuses the last one read
				String rawMessage = "";
				String rawEmailMessage = "";

				ExcelSMSDBHelper dbh = ExcelSMSDBHelper.Shared(SendSMSService.this);
				// mStopNow is only checked between groups; once a group's recipient rows are
				// started they are read to the end.
				while (mRowNo < mRowNum && mStopNow == false)
				{
					// Report the current row to the handler
					Message msg = new Message();					
					msg.what = 2;
					msg.arg1 = mRowNo;
					mHandler.sendMessage(msg);
								
					mColNo = 0;

					String rawSubject = null;

					//Check Define is next row
					ArrayList<LabelValueObject> mainDefines = importGroupSMSDefine();
					if (mainDefines==null || mainDefines.isEmpty() == true) {
					}

					//Check PreMessage is next row
					ArrayList<LabelValueObject> preMessages = importGroupSMSPreMessage();
					if (preMessages==null || preMessages.isEmpty() == true) {
					}

					//Check The subject is in the next row
					StringBuilder subject = new StringBuilder();
					ret = importGroupSMSSubject(subject);
					// A subject row is consumed only when found. Otherwise the template subject is
					// used, and unlike the message it does not carry over from the previous group.
					if (ret == 1) {
						//found
						rawSubject = subject.toString().trim();
						mRowNo++;
						mColNo = 0;
					}
					else {
						rawSubject = mTemplateSubject;
						if (rawSubject == null) rawSubject = "";
					}

					//Check the message is in the next row
					StringBuilder message = new StringBuilder();
					ret = importGroupSMSMessage(message);
					// 0 or -104 means there is no message row here. The template message replaces
					// the carried-over one only if it is set, and the group goes straight to the
					// column check without needing a To row.
					if (ret == 0 || ret == -104)
					{
						if (mTemplateMessage != null) {
							rawMessage = mTemplateMessage;
						}
					}
					else if (ret == 1)
					{
						rawMessage = message.toString().trim();
						mRowNo++;
						mColNo = 0;

						//Check the EmailMessage is in the next row
						StringBuilder emailMessage = new StringBuilder();
						ret = importGroupEmailMessage(emailMessage);
						if (ret == 0 || ret == -106)
						{
						}
						else
						{
							rawEmailMessage = emailMessage.toString().trim();
							mRowNo++;
							mColNo = 0;						
						}

						// After the message row and the optional email message row, the current
						// cell must read To. Its row is then skipped so mRowNo points at the
						// column header row.
						ret = importGroupSMSCurrentCellIs("To");
						if (ret != 0)
						{
							return ret;
						}

						mRowNo++;
					}
					else
					{
						return ret;
					}

					//Check col count
					int column_count = xlsFunc.readExcelFileARowColNum(mRowNo);
					// Any count other than 1 ends the import, and the count is shown in the error
					// text.
					if (column_count != 1)
					{
						importFailed(String.format(getString(R.string.error_not_97_2003_excel_errorcode), mImportFileName, column_count));
						return -1;
					}


					//Check column headers
					xlsFunc.getFirstCol();
					// mColNum now follows this group's header row and bounds every data row below
					// it, replacing the earlier 8.
					mColNum = xlsFunc.getLastCol();
					ArrayList<String> columnHeaders = new ArrayList<String>();
					for (mColNo = 0; mColNo < mColNum; ++mColNo)
					{
						StringBuilder coldata = new StringBuilder();
						int ret2 = importGroupSMSGetCurrentCell(coldata);
						if (ret2 == 0) {
							columnHeaders.add("");
						}
						else if (ret2 == 1)
						{
							String headername = coldata.toString();
							// Aliases are folded to Message and EmailMessage so later lookups need
							// only one name; the Message check also normalizes its case.
							if (headername.equalsIgnoreCase("ShortMessage")) headername = "Message";
							if (headername.equalsIgnoreCase("Message")) headername = "Message";

							if (headername.equalsIgnoreCase("EmailBody")) headername = "EmailMessage";
							if (headername.equalsIgnoreCase("Email Body")) headername = "EmailMessage";
							if (headername.equalsIgnoreCase("Email Message")) headername = "EmailMessage";

							columnHeaders.add(headername);
						}
						else
						{
							return ret2;
						}
					}

					if (columnHeaders.isEmpty() == true)
					{
						importFailed(String.format(getString(R.string.error_not_found_column_header), mRowNo));
						return -1;
					}

					boolean sendEmailChecked = AppSharedPrefs.getEnableSendMail(SendSMSService.this);
					//Check that a Mobile and/or an EmailAddress column exists
					boolean bFoundMoble = false;
					boolean bFoundAddress = false;
					for (mColNo = 0; mColNo < mColNum; mColNo++) {
						String ret2 = columnHeaders.get(mColNo);
						// A column counts as Mobile by the literal name or by the title from
						// preferences, which defaults to Mobile when unset; EmailAddress works the
						// same way.
						if (ret2.equalsIgnoreCase("Mobile") == true || ret2.equalsIgnoreCase(mobileTitle) == true) {
							bFoundMoble = true;
						}
						if (ret2.equalsIgnoreCase("EmailAddress") == true || ret2.equalsIgnoreCase(emailaddressTitle) == true) {
							//Check a column to check if it is EmailAddress column or not
							bFoundAddress = true;
						}
					}

					// With email sending enabled, either a Mobile or an EmailAddress column is
					// enough; otherwise a Mobile column is required.
					if (sendEmailChecked == true) {
						if (bFoundMoble == false && bFoundAddress == false) {
							importFailed(String.format(getString(R.string.error_not_found_mobile_and_emailaddress), mRowNo));
							return -1;
						}
					}
					else {
						if (bFoundMoble == false) {
							importFailed(String.format(getString(R.string.error_not_found_mobile), mRowNo));
							return -1;
						}
					}

					//Build the recipients
					ArrayList<RawContactObject> rawContacts = new ArrayList<RawContactObject>();

					// Step past the header row to the first recipient row.
					mRowNo++;
					while (mRowNo < mRowNum)
					{		
						dbh.heartBeat(mTask.mTaskId);

						Message msg1 = new Message();
						msg1.what = 2;
						msg1.arg1 = mRowNo;
						mHandler.sendMessage(msg1);

						mColNo = 0;
						StringBuilder coldata = new StringBuilder();
						int ret2 = importGroupSMSGetCurrentCell(coldata);
						if (ret2 == 0 || ret2 == 1)
						{

						}
						else
						{
							return ret2;
						}

						String value = coldata.toString();
						if (ret2 == 0) {
							value = "";
						}
						// Marker rows end this group without advancing mRowNo, so the next pass of
						// the outer loop reads that same row as the start of the next group.
						if (ret2 == 1 && (value.equalsIgnoreCase("Define") == true)) {
							//Next is Define
							break;
						}
						else if (ret2 == 1 && ((value.equalsIgnoreCase("Message") == true) ||  (value.equalsIgnoreCase("Short Message") == true) || (value.equalsIgnoreCase("ShortMessage") == true))) {
							//Next is Message section, no other rows
							break;
						}
						else if (ret2 == 1 && ((value.equalsIgnoreCase("EmailMessage") == true) ||  (value.equalsIgnoreCase("Email Message") == true) || (value.equalsIgnoreCase("Email Body") == true) || (value.equalsIgnoreCase("EmailBody") == true))){
							//Next is Email Message section, no other rows
							break;
						}

						ArrayList<String> fieldValues = new ArrayList<String>();

						//Collect the fields in the left columns
                		String mobiles = "";
                		String emailAddresses = "";
                    	int resultCode = 0;
						int deliveryResultCode = 0;
                    	String sendTimeStamp = null;
                    	String serviceAccount = null;

						int preResultCode = 0;
						String preSendTimeStamp = null;
						int preMessageIndex = 0;

                    	for (mColNo=0; mColNo < mColNum; mColNo++)
                    	{
    						StringBuilder coldata_value = new StringBuilder();
    						int ret_col = importGroupSMSGetCurrentCell(coldata_value);
    						if (ret_col == 0 || ret_col == 1)
    						{
    							
    						}
    						else
    						{
                    				return ret_col;
                    			}

    						String the_value = "";
    						if (ret_col == 0) the_value = "";
    						if (ret_col == 1) the_value = coldata_value.toString();
    						the_value = the_value.trim();

							String headerName = columnHeaders.get(mColNo);

    						if (headerName.equalsIgnoreCase("Mobile") == true || headerName.equalsIgnoreCase(mobileTitle) == true) {
    							if (mobiles.length() == 0) mobiles = the_value;
    							else mobiles += "\n" + the_value;
    						}
    						if (headerName.equalsIgnoreCase("EmailAddress") == true || headerName.equalsIgnoreCase(emailaddressTitle) == true) {
    							if (emailAddresses.length() == 0) emailAddresses = the_value;
    							else emailAddresses += "\n" + the_value;
    						}

    						if (headerName.equalsIgnoreCase("Message") == true) {
								the_value = the_value.trim();
							}

    						// OK maps to -1, the only code kept as already sent; Failed maps to 1.
    						if (headerName.equalsIgnoreCase("SendResult") == true) {
								if (the_value.equalsIgnoreCase("OK") == true)
								{
									resultCode = -1;
								}
								else if (the_value.equalsIgnoreCase("Failed") == true)
								{
									resultCode = 1;
								}
							}

							if (headerName.equalsIgnoreCase("DeliveryResult") == true) {
								if (the_value.equalsIgnoreCase("OK") == true)
								{
									deliveryResultCode = -1;
								}
							}

    						// A numeric ResultCode overrides SendResult only if its column comes
    						// later; an unparsable value leaves the code unchanged.
    						if (headerName.equalsIgnoreCase("ResultCode") == true) {
								if (the_value.length() > 0) {
									try
									{
										int iValue = Integer.parseInt(the_value);
										resultCode = iValue;
									}
									catch (NumberFormatException e)
									{}
								}
    						}

    						if (headerName.equalsIgnoreCase("SendPlugin") == true) {
								if (the_value.length() > 0) {
									serviceAccount = the_value;
								}
    						}

    						if (headerName.equalsIgnoreCase("SendTimeStamp") == true) {
								if (the_value.length() > 0) {
									sendTimeStamp = the_value;
								}
    						}

							if (headerName.equalsIgnoreCase("PreSendTimeStamp") == true) {
								if (the_value.length() > 0) {
									preSendTimeStamp = the_value;
								}
							}

							if (headerName.equalsIgnoreCase("PreMessage") == true) {
								if (the_value.length() > 0) {
									try
									{
										int iValue = Integer.parseInt(the_value);
										preMessageIndex = iValue;
									}
									catch (NumberFormatException e)
									{}
								}
							}

							if (headerName.equalsIgnoreCase("PreSendResult") == true) {
								if (the_value.equalsIgnoreCase("OK") == true)
								{
									preResultCode = -1;
								}
								else if (the_value.equalsIgnoreCase("Failed") == true)
								{
									preResultCode = 1;
								}
							}

    						// Values are stored trimmed and in header order, so fieldValues lines
    						// up index for index with columnHeaders.
    						fieldValues.add(the_value);
                    	}

                    	if (mobiles == null) mobiles = "";
                    	if (emailAddresses == null) emailAddresses = "";

						// A row with neither a mobile nor an email address is skipped. mRowNo must
						// be advanced here because continue bypasses the increment at the end of
						// the loop.
						if (mobiles.length() == 0 && emailAddresses.length() == 0) {
							++mRowNo;
							continue;
						}

                    	// Several Mobile columns were joined with newlines, and each number
                    	// becomes its own contact sharing this row's email addresses and
                    	// fieldValues list. Because split drops trailing empties, "123" followed
                    	// by an empty cell gives ["123"]. A row with only an email address gives
                    	// [""], which is one contact with an empty mobile.
                    	String[] resultMobiles = mobiles.split("[\n]");
                    	for (int i = 0; i < resultMobiles.length; ++i)
                    	{
							String mobile = resultMobiles[i];

							RawContactObject rawContact = new RawContactObject();
							rawContact.mobile = mobile;
							rawContact.emailaddress = emailAddresses;
							rawContact.fieldValues = fieldValues;
                            
                        	rawContact.resultCode = resultCode;
                            rawContact.serviceAccount = serviceAccount;
                            
                            rawContact.sendTimeStamp = sendTimeStamp;
							rawContact.deliveryResultCode = deliveryResultCode;
							rawContact.deliveryTimeStamp = null;

							rawContact.sendEmailResultCode = 0;
							rawContact.sendEmailResultMessage = "";

							rawContact.preResultCode = preResultCode;
							rawContact.preMessageIndex = preMessageIndex;
							rawContact.preSendTimeStamp = preSendTimeStamp;


                            // Only rows already sent successfully keep their send state
                            if (rawContact.resultCode != -1) {
								// Rows marked Failed (1), or with any numeric ResultCode other
								// than -1, start again from 0, and their delivery state is cleared
								// as well.
								rawContact.resultCode = 0;
								rawContact.serviceType = null;
								rawContact.serviceAccount = null;
								rawContact.sendTimeStamp = null;
								rawContact.deliveryResultCode = 0;
								rawContact.deliveryTimeStamp = null;
                            }

                            rawContacts.add(rawContact);
							nRecipientCount++;
							// nRecipientCount runs across all groups, so the Lite cap limits the
							// whole file, and a row with several mobiles can stop partway through.
							if (MyApp.is_whitelabel_app && MyApp.isLite() && MyApp.upgradedToPro == false && nRecipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
							{
								break;
							}
                    	}

						// The cap is checked again here and after the group is stored so that all
						// three loops unwind; the row that hit it is not stepped past.
						if (MyApp.is_whitelabel_app && MyApp.isLite() && MyApp.upgradedToPro == false && nRecipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
						{
							break;
						}

						mRowNo++;
                	}

					// A group with no recipient rows is dropped, but its message still carries
					// over to later groups.
					if (rawContacts.size() != 0) {
						RawGroupSMSObject rawGroupSMS = new RawGroupSMSObject();
						rawGroupSMS.rawDefines = mainDefines;
						rawGroupSMS.rawPreMessages = preMessages;
						rawGroupSMS.rawMessage = rawMessage;
						rawGroupSMS.rawEmailMessage = rawEmailMessage;
						rawGroupSMS.rawSubject = rawSubject;
						rawGroupSMS.rawContacts = rawContacts;
						rawGroupSMS.columnHeaders = columnHeaders;

						mGroupMessages.add(rawGroupSMS);
						
						if (MyApp.is_whitelabel_app && MyApp.isLite() && MyApp.upgradedToPro == false && nRecipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
						{
							break;
						}
					}
				}

                if (mGroupMessages.size() == 0) {
                	importFailed(getString(R.string.error_not_found_message_recipient));
                	return -1;
                }

				return 0;
			}
			
		}

	}
}
