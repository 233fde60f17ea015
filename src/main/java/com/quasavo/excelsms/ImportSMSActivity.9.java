package com.quasavo.excelsms;

import android.os.Message;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.listener.LicenseListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Imports groups of messages and recipients from an Excel sheet. mRowNo and mColNo are shared
 * cursors that each helper advances, so every step reads from where the previous step stopped.
 */
public class ImportSMSActivity extends BaseActivity implements LicenseListener {

	private int mRowNo;
	private int mColNo;

	private int mRowNum;
	private int mColNum;
	private XlsFuncJNI xlsFunc;

	private String mImportFileName;
	private String mFilePath;

	private Boolean mStopNow;

	class LoadThread extends Thread
	{
		/**
		 * Reads an optional message row, with the label in column 0 and the text in column 1.
		 * Returns 1 with the text appended, 0 when rows run out, -104 when column 0 holds another
		 * label, or -1 after reporting a read error. On success mRowNo stays on the message row,
		 * and the caller steps past it.
		 */
		public int importGroupSMSMessage(StringBuilder message){
			int irlt;

			mColNo = 0;

			while(mRowNo < mRowNum) {
				irlt = xlsFunc.readExcelFileARowColNum(mRowNo);
				irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(irlt == -1) {//when current row is hide.
					mRowNo++;
					continue;
				}
				// A result of -2 skips the label check, so the row is still taken as the message
				// row.
				if(irlt != -2){
					if(irlt != 1){
						String cellposname = colNameInExcel(mColNo) + mRowNo;
						String errorMessage = String.format(getString(R.string.error_get_cellvalue), cellposname, irlt * -1);
						importFailed(errorMessage);
						return -1;
					}
					xlsFunc.getCellType();
					String value = xlsFunc.getCellValue();
					value = value.trim();

					if (   value.equalsIgnoreCase("Message")
						|| value.equalsIgnoreCase("Short Message")
						|| value.equalsIgnoreCase("ShortMessage")
						){
					}
					else{
						return -104;
					}
				}
				break;
			}

			if(mRowNo >= mRowNum){
				return 0;
			}

			mColNo = 1;
			irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
			// A result of 0 is accepted as well as 1. Elsewhere in this class, 0 is treated as an
			// empty cell.
			if((irlt != 0) && (irlt != 1)) {
				String cellposname = colNameInExcel(mColNo) + mRowNo;
				String errorMessage = String.format(getString(R.string.error_get_cellvalue), cellposname, irlt * -1);
				importFailed(errorMessage);
				return -1;
			}
			message.append(xlsFunc.getCellValue().trim());
			return 1;
		}

		/**
		 * Same steps as importGroupSMSMessage, but for the email body row. Returns -106 when
		 * column 0 holds another label.
		 */
		public int importGroupEmailMessage(StringBuilder message){
			int irlt;

			mColNo = 0;

			while(mRowNo < mRowNum) {
				irlt = xlsFunc.readExcelFileARowColNum(mRowNo);
				irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(irlt == -1) {//when current row is hide.
					mRowNo++;
					continue;
				}
				if(irlt != -2){
					if(irlt != 1){
						String cellposname = colNameInExcel(mColNo) + mRowNo;
						String errorMessage = String.format(getString(R.string.error_get_cellvalue), cellposname, irlt * -1);
						importFailed(errorMessage);
						return -1;
					}
					xlsFunc.getCellType();
					String value = xlsFunc.getCellValue();
					value = value.trim();

					if (   value.equalsIgnoreCase("EmailMessage")
						|| value.equalsIgnoreCase("Email Message")
						|| value.equalsIgnoreCase("Email Body")
						|| value.equalsIgnoreCase("EmailBody")
						){
					}
					else{
						return -106;
					}
				}
				break;
			}

			if(mRowNo >= mRowNum){
				return 0;
			}

			mColNo = 1;
			irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
			if((irlt != 0) && (irlt != 1)) {
				String cellposname = colNameInExcel(mColNo) + mRowNo;
				String errorMessage = String.format(getString(R.string.error_get_cellvalue), cellposname, irlt * -1);
				importFailed(errorMessage);
				return -1;
			}
			message.append(xlsFunc.getCellValue().trim());
			return 1;
		}

		/**
		 * Reads an optional Define block into label/value pairs. Returns an empty list when the
		 * first visible row is not labelled Define.
		 */
		public ArrayList<LabelValueObject> importGroupSMSDefine()
		{
			ArrayList<LabelValueObject> labelvalues = new ArrayList<LabelValueObject>();
			int irlt;
			mColNo = 0;

			while(mRowNo < mRowNum) {
				/////	for Define
				irlt = xlsFunc.readExcelFileARowColNum(mRowNo);
				irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(irlt == -1) {//when current row is hide.
					mRowNo++;
					continue;
				}
				if(irlt != -2){
					if(irlt != 1){
						return labelvalues;
					}

					String filetype = xlsFunc.getCellValue();
					filetype = filetype.trim();
					if  (filetype.equalsIgnoreCase("Define")){
					}
					else{
						return labelvalues;
					}
				}
				break;
			}

			if(mRowNo >= mRowNum){
				return labelvalues;
			}

			mRowNo++;

			while(mRowNo < mRowNum){
				irlt = xlsFunc.readExcelFileARowColNum(mRowNo);
				if(irlt != 1){
					break;
				}

				xlsFunc.getFirstCol();
				int icolLast = xlsFunc.getLastCol();
				// A define row must reach at least column 3; a shorter row ends the block.
				if(icolLast < 3){
					break;
				}

				//////////check cell [mRowNo, 0] is null or not
				mColNo = 0;
				irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);

				// A result of 1 in column 0, or in column 3 below, ends the block. Define rows use
				// only columns 1 and 2.
				if(irlt == 1){
					break;
				}

				//////////check cell [mRowNo, 3] is null or not
				mColNo = 3;
				irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(irlt == 1){
					break;
				}

				// column 1 holds the label, column 2 the value
				mColNum = 3;
				int irowOldOK = mRowNo;
				String filterkey = "";

				mColNo = 1;
				while(mColNo < mColNum){
					StringBuilder contents = new StringBuilder();
					irlt = importGroupSMSGetCurrentCell(contents);
					// importGroupSMSGetCurrentCell can move mRowNo. Stepping back makes the
					// mRowNo++ below land on the next row instead of skipping one.
					if(irowOldOK != mRowNo){
						mRowNo--;
						break;
					}

					if(irlt == 0){
						break;
					}

					if(irlt == 1){
						// An empty label drops the row without adding a pair.
						if(contents.length() == 0 && mColNo == 1){
							break;
						}
					}
					else{
						break;
					}

					if(mColNo == 1){
						filterkey = contents.toString();
					}
					else{
						LabelValueObject labelvalue = new LabelValueObject();
						labelvalue.label = filterkey;
						labelvalue.value = contents.toString();
						labelvalues.add(labelvalue);
					}

					mColNo++;
				}

				mRowNo++;
			}

			return labelvalues;
		}

		/**
		 * Reads the sheet as a series of groups. Each group is an optional Define block, an
		 * optional subject, optional Message, EmailMessage and To rows, a header row, then
		 * recipient rows up to the next section label. Returns 0, -1 after importFailed, or a
		 * helper's error code.
		 */
		public int importRawGroupSMSBegin()
		{
			int irlt;

			File destFile = new File(mFilePath, mImportFileName);
			irlt = xlsFunc.readExcelFileBegin(ImportSMSActivity.this, destFile.getAbsolutePath());

			if(irlt == 0){
			}
			else{
				String errorMessage = String.format(getString(R.string.error_not_97_2003_excel), mImportFileName);
				importFailed(errorMessage);
				return -1;
			}

			xlsFunc.getFirstRow();
			int irowLast = xlsFunc.getLastRow();

			int icolLast;

			// The last row index is used as an exclusive bound for mRowNo. A value of 0 is
			// reported as an empty file.
			mRowNum = irowLast;

			// Both the Define block and each header row overwrite this before it is read.
			mColNum = 8;

			if(mRowNum == 0){
				//////////////////////////////////////////////////
				String errorMessage = String.format(getString(R.string.error_file_is_empty), mImportFileName);
				importFailed(errorMessage);
				return -1;
			}

			// what 1 carries the row count and what 2 the current row, both in arg1.
			Message msgSetMaxTo = new Message();
			msgSetMaxTo.what = 1;
			msgSetMaxTo.arg1 = mRowNum;
			mHandler.sendMessage(msgSetMaxTo);

			ArrayList<RawGroupSMSObject> groupMessages = new ArrayList<RawGroupSMSObject>();

			String mobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(ImportSMSActivity.this);
			if(mobileColumnTitle == null){
				mobileColumnTitle = "Mobile";
			}
			String emailAddressColumnTitle = AppSharedPrefs.getEmailAddressColumnTitle(ImportSMSActivity.this);
			if(emailAddressColumnTitle == null){
				emailAddressColumnTitle = "EmailAddress";
			}

			int addedSMSMessagesCounter = 0;

			// These are declared outside the loop, so a group with no message or email row keeps
			// the previous group's text.
			String rawMessage = "";
			String rawEmailMessage = "";

			while(true){
				if(mRowNo >= mRowNum){
					break;
				}
				if(mStopNow){
					break;
				}

				Message msgSetProgressTo = new Message();
				msgSetProgressTo.what = 2;
				msgSetProgressTo.arg1 = mRowNo;
				mHandler.sendMessage(msgSetProgressTo);

				ArrayList<LabelValueObject> rawDefines;

				mColNo = 0;
				rawDefines = importGroupSMSDefine();
				if(rawDefines != null && !rawDefines.isEmpty()){
				}

				String rawSubject;
				StringBuilder contstruct = new StringBuilder();
				irlt = importGroupSMSSubject(contstruct);
				if(irlt == 1){
					rawSubject = contstruct.toString();
					rawSubject = rawSubject.trim();
					mRowNo++;
					mColNo = 0;
				}
				else{
					rawSubject = "";
				}

				contstruct = new StringBuilder();
				irlt = importGroupSMSMessage(contstruct);
				//without a message row the header row follows directly
				if(irlt != 0 && irlt != -104){
					if(irlt != 1){
						return irlt;
					}
					rawMessage = contstruct.toString();
					rawMessage = rawMessage.trim();
					mRowNo++;
					mColNo = 0;

					contstruct = new StringBuilder();
					irlt = importGroupEmailMessage(contstruct);
					// -106 means there is no email row; the To row then follows the message row
					// directly.
					if(irlt != 0 && irlt != -106){
						rawEmailMessage = contstruct.toString();
						rawEmailMessage = rawEmailMessage.trim();
						mRowNo++;
						mColNo = 0;
					}

					// A To row is required after a message row, and any non-zero result aborts the
					// import.
					irlt = importGroupSMSCurrentCellIs("To");
					if(irlt == 0){
					}
					else{
						return irlt;
					}

					mRowNo++;
				}
				////////////read userinfo HeaderRow

				irlt = xlsFunc.readExcelFileARowColNum(mRowNo);
				if(irlt != 1){
					/////////show error userinfo not 97-2003 excel ////////////////
					String errorMessage = String.format(getString(R.string.error_not_97_2003_excel), mImportFileName);
					importFailed(errorMessage);
					return -1;
				}

				///////////////read user informations
				xlsFunc.getFirstCol();
				icolLast = xlsFunc.getLastCol();
				mColNum = icolLast;

				ArrayList<String> columnHeaders = new ArrayList<String>();

				/////////read all column names
				mColNo = 0;
				while(mColNo < mColNum){
					StringBuilder colValue = new StringBuilder();
					irlt = importGroupSMSGetCurrentCell(colValue);
					// Empty headers are kept as "" so that the list index equals the column number
					// in the lookups below.
					if(irlt == 0){
						columnHeaders.add("");
					}
					else if (irlt == 1){
						String colName = colValue.toString();
						// Synonyms fold to "Message" and "EmailMessage". "Short Message" with a
						// space is not folded here.
						if(colName.equalsIgnoreCase("ShortMessage")
							|| colName.equalsIgnoreCase("Message")){
							colName = "Message";
						}
						if(colName.equalsIgnoreCase("Email Message")
							|| colName.equalsIgnoreCase("EmailBody")
							|| colName.equalsIgnoreCase("Email Body")){
							colName = "EmailMessage";
						}
						columnHeaders.add(colName);
					}
					else{
						return irlt;
					}
					mColNo++;
				}

				if(columnHeaders.isEmpty()){
					String errorMessage = String.format(getString(R.string.error_not_found_column_header), mRowNo);
					importFailed(errorMessage);
					return -1;
				}

				boolean sendMailEnabled = AppSharedPrefs.getEnableSendMail(ImportSMSActivity.this);

				mColNo = 0;
				boolean foundMobileColumn = false;
				boolean foundEmailColumn = false;

				/////////look for the mobile and email address columns
				while(mColNo < mColNum){
					String colName = columnHeaders.get(mColNo);
					if(colName.equalsIgnoreCase("Mobile")
						|| colName.equalsIgnoreCase(mobileColumnTitle)){
						foundMobileColumn = true;
					}
					if(colName.equalsIgnoreCase("EmailAddress")
							|| colName.equalsIgnoreCase(emailAddressColumnTitle)){
						foundEmailColumn = true;
					}
					mColNo++;
				}

				// With mail sending on, either column is enough; otherwise a mobile column is
				// required.
				if(sendMailEnabled){
					if(!foundMobileColumn  && !foundEmailColumn){
						String errorMessage = String.format(getString(R.string.error_not_found_mobile_and_emailaddress), mRowNo);
						importFailed(errorMessage);
						return -1;
					}
				}
				else {
					if(!foundMobileColumn){
						String errorMessage = String.format(getString(R.string.error_not_found_mobile), mRowNo);
						importFailed(errorMessage);
						return -1;
					}
				}

				ArrayList<RawContactObject> recipients = new ArrayList<RawContactObject>();

				mRowNo++;

				/////////////read recipient rows
				while(true){
					if(mRowNo >= mRowNum){
						break;
					}

					msgSetProgressTo = new Message();
					msgSetProgressTo.what = 2;
					msgSetProgressTo.arg1 = mRowNo;
					mHandler.sendMessage(msgSetProgressTo);

					mColNo = 0;
					StringBuilder mobileString = new StringBuilder();
					irlt = importGroupSMSGetCurrentCell(mobileString);
					if(irlt == 0 || irlt == 1){
					}
					else{
						return irlt;
					}

					String mobileStr = mobileString.toString();

					// A section label in column 0 ends this group. mRowNo stays on that row, so
					// the next pass of the outer loop reads it again.
					if((irlt == 1) && (mobileStr.equalsIgnoreCase("Define")))
					{
						break;
					}

					if((irlt == 1) && (mobileStr.equalsIgnoreCase("Message")
						|| mobileStr.equalsIgnoreCase("Short Message")
						|| mobileStr.equalsIgnoreCase("ShortMessage")))
					{
						break;
					}

					if((irlt == 1) && (mobileStr.equalsIgnoreCase("EmailMessage")
						|| mobileStr.equalsIgnoreCase("Email Message")
						|| mobileStr.equalsIgnoreCase("Email Body")
						|| mobileStr.equalsIgnoreCase("EmailBody")))
					{
						break;
					}

					ArrayList<String> fieldValues = new ArrayList<String>();

					mobileStr = "";
					String emailAddressStr = "";
					String messageStr;

					int resultCode = 0;
					int deliveryResultCode = 0;

					/////////read all column values
					mColNo = 0;
					while(mColNo < mColNum){
						StringBuilder colValue = new StringBuilder();
						irlt = importGroupSMSGetCurrentCell(colValue);
						if(irlt == 0 || irlt == 1){
						}
						else{
							return irlt;
						}

						String colValueStr = "";
						if(irlt != 0){
							colValueStr = colValue.toString();
						}
						colValueStr = colValueStr.trim();

						String colName = columnHeaders.get(mColNo);

						if(colName.equalsIgnoreCase("Mobile")
							|| colName.equalsIgnoreCase(mobileColumnTitle)){
							// Several mobile columns are joined with newlines and split below into
							// one recipient each.
							if(mobileStr.length() == 0){
								mobileStr = colValueStr;
							}
							else{
								mobileStr = mobileStr + "\n" + colValueStr;
							}
						}
						if(colName.equalsIgnoreCase("EmailAddress")
							|| colName.equalsIgnoreCase(emailAddressColumnTitle)){
							if(emailAddressStr.length() == 0){
								emailAddressStr = colValueStr;
							}
							else{
								emailAddressStr = emailAddressStr + "\n" + colValueStr;
							}
						}
						if(colName.equalsIgnoreCase("Message")){
							messageStr = colValueStr.trim();
						}
						// resultCode becomes -1 for OK, 1 for Failed, and stays 0 for anything
						// else.
						if(colName.equalsIgnoreCase("SendResult")){
							if(colValueStr.equalsIgnoreCase("OK")){
								resultCode = -1;
							}
							else if(colValueStr.equalsIgnoreCase("Failed")){
								resultCode = 1;
							}
						}
						if(colName.equalsIgnoreCase("DeliveryResult")){
							if(colValueStr.equalsIgnoreCase("OK")){
								deliveryResultCode = -1;
							}
						}
						fieldValues.add(colValueStr);

						mColNo++;
					}

					if(mobileStr == null){
						mobileStr = "";
					}
					if(emailAddressStr == null){
						emailAddressStr = "";
					}

					// Rows with neither a mobile nor an email address are skipped.
					if(mobileStr.length() == 0 && emailAddressStr.length() == 0){
						mRowNo++;
						continue;
					}

					String[] mobilesTmp = {};
					// split drops trailing empty strings. "123\n" gives ["123"], "\n456" gives
					// ["", "456"], and "" gives one empty mobile, so an email-only row still
					// yields one recipient.
					mobilesTmp = mobileStr.split("[\n]");
					for(String mobileTmp : mobilesTmp){
						RawContactObject recipient = new RawContactObject();
						recipient.mobile = mobileTmp;
						recipient.emailaddress = emailAddressStr;
						// All recipients from one row share the same fieldValues list and email
						// string.
						recipient.fieldValues = fieldValues;
						recipient.resultCode = resultCode;
						recipient.deliveryResultCode = deliveryResultCode;
						recipient.deliveryTimeStamp = null;
						recipient.sendEmailResultCode = 0;
						recipient.sendEmailResultMessage = "";

						recipients.add(recipient);
						addedSMSMessagesCounter++;

						// The Lite cap counts recipients across all groups. Reaching it stops this
						// row, then the row loop, and, once the group is saved, the group loop.
						if(MyApp.isLite() && !MyApp.upgradedToPro && (addedSMSMessagesCounter >= MyApp.LITE_RECIPIENT_MAXCOUNT)){
							break;
						}
					}

					if(MyApp.isLite() && !MyApp.upgradedToPro && (addedSMSMessagesCounter >= MyApp.LITE_RECIPIENT_MAXCOUNT)){
						break;
					}

					mRowNo++;
				}

				if(recipients.size() != 0)
				{
					RawGroupSMSObject groupMessage = new RawGroupSMSObject();
					groupMessage.rawDefines = rawDefines;
					groupMessage.rawMessage = rawMessage;
					groupMessage.rawEmailMessage = rawEmailMessage;
					groupMessage.rawSubject = rawSubject;
					groupMessage.rawContacts = recipients;
					groupMessage.columnHeaders = columnHeaders;
					groupMessages.add(groupMessage);

					if(MyApp.isLite() && !MyApp.upgradedToPro && (addedSMSMessagesCounter >= MyApp.LITE_RECIPIENT_MAXCOUNT)){
						break;
					}
				}
			}

			// This is set before the empty check, so an empty list is stored even when the import
			// then fails.
			MyApp.setGroupMessages(groupMessages);

			if(groupMessages.size() == 0){
				String errorMessage = getString(R.string.error_not_found_message_recipient);
				importFailed(errorMessage);
				return -1;
			}

			return 0;
		}
	}

}
