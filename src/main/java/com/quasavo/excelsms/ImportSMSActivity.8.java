package com.quasavo.excelsms;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImportSMSActivity extends BaseActivity implements LicenseListener {

	private int mRowNum, mColNum;
	private int mRowNo, mColNo;
	private XlsFuncJNI xlsFunc;

	class LoadThread extends Thread {

		/**
		 * Posts the text to mHandler as what 100; every caller returns -1 right after.
		 */
		public void importFailed(String errMsg) {
	        Message msg = new Message();
	        msg.what = 100;
	        msg.obj = errMsg;
	        mHandler.sendMessage(msg);
        }

		/**
		 * Two-letter column name from a zero-based index, e.g. 27 gives 27/26 = 1 and 27%26 = 1,
		 * so "AB". Only 0..701 (A..ZZ) work; from 702 up the first substring runs past "Z" and
		 * throws.
		 */
		public String	colNameInExcel(int iCol) {
			int iCol0 =  iCol % 26;
			int iCol1 = iCol / 26;
			String colName = "";
			String colTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

			// Second letter block starts at "A" (column index 26 is "AA")
			if (iCol1 > 0) {
				colName = colTable.substring(iCol1 - 1, iCol1);
			}
			colName += colTable.substring(iCol0, iCol0 + 1);

			return colName;
		}

		/**
		 * Returns 1 with trimmed text appended to a, 0 for an empty cell or no cell left, -1 after
		 * reporting an error. Rows where the cell reads -1 are skipped, moving mRowNo forward as a
		 * side effect.
		 */
		public int importGroupSMSGetCurrentCell(StringBuilder a) {
			int iRet = 0;
			
			if(mRowNo < mRowNum && mColNo < mColNum){
				// Row column count is reloaded only on column 0, so callers must read column 0 of
				// a row before its other columns.
				if( mColNo == 0 ) {
					xlsFunc.readExcelFileARowColNum(mRowNo);
				}
				iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(iRet == -1){
					for (mRowNo++; mRowNo < mRowNum; mRowNo++) {
						if (mColNo == 0) {
							xlsFunc.readExcelFileARowColNum(mRowNo);
						}
					    iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
					    if (iRet != -1) break;
					}
				}
			}
			else{
				return 0;
			}
			
			if (iRet == 0) {
			}
			else if (iRet == -2) {
			}
			else if (iRet == -1) {
			}
			else if (iRet == 1) {
				String aStr = xlsFunc.getCellValue();
				if (xlsFunc.getCellType().compareToIgnoreCase("decimal") == 0) {
					try {
					Double dVal = new Double(aStr);
					// Numeric cells lose their decimals, e.g. "13812345678.0" becomes
					// "13812345678"; Java rounds half up, so 2.5 becomes "3". If parsing fails the
					// raw text is kept.
					aStr = String.format(Locale.US, "%.0f", dVal);  // No decimal
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				aStr = aStr.trim();
				if( aStr.length() == 0 ) {
					return 0;
				}
				a.append(aStr);
				return 1;
			}
			else {
				String colName = colNameInExcel(mColNo) + mRowNo;
				importFailed(String.format(getString(R.string.error_get_cellvalue), colName, iRet*(-1)));
				return -1;
			}

			return 0;
		}

		/**
		 * Returns 0 only when the cell equals a ignoring case and surrounding spaces. Running out
		 * of cells, an empty cell or any other text is reported and gives -1.
		 */
		public int importGroupSMSCurrentCellIs(String a) {
			int iRet = 0;
			
			if(mRowNo < mRowNum && mColNo < mColNum){
				if (mColNo == 0) {
					xlsFunc.readExcelFileARowColNum(mRowNo);
				}
				iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(iRet == -1){
					for (mRowNo++; mRowNo < mRowNum; mRowNo++) {
					    if (mColNo == 0) {
							xlsFunc.readExcelFileARowColNum(mRowNo);
						}
					    iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
					    if (iRet != -1) break;
					}
				}
			}
			else{
				String colName = colNameInExcel(mColNo) + mRowNo;
				importFailed(String.format(getString(R.string.error_invalid_fileformat), a, colName));
            	return -1;
			}
			
			if (iRet == 0) {
				String colName = colNameInExcel(mColNo) + mRowNo;
				importFailed(String.format(getString(R.string.error_value_should_be), a, colName));
            	return -1;
			}
			else if (iRet == -2) {
			}
			else if (iRet == -1) {
			}
			else if (iRet == 1) {
				String aStr = xlsFunc.getCellValue();
				aStr = aStr.trim();
				if (aStr.equalsIgnoreCase(a)) {
					return 0;
				}
			}
			else {
				String colName = colNameInExcel(mColNo) + mRowNo;
				importFailed(String.format(getString(R.string.error_get_cellvalue), colName, iRet*(-1)));
				return -1;
			}

			String colName = colNameInExcel(mColNo) + mRowNo;
			importFailed(String.format(getString(R.string.error_value_should_be), a, colName));
			return -1;
		}

		/**
		 * Scans column A from mRowNo for the first cell present. If it is not "Subject", returns
		 * -105 with mRowNo left on that row. Returns 0 when no rows remain; otherwise appends
		 * column B of the same row and leaves mColNo at 1.
		 */
		public int importGroupSMSSubject(StringBuilder a) {
			for (mColNo = 0; mRowNo < mRowNum; mRowNo++) {
				xlsFunc.readExcelFileARowColNum(mRowNo);
				int iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if (iRet == -1) {
					continue;
				}
				if (iRet == -2) {
					break;
				}
				else if (iRet == 1) {
					xlsFunc.getCellType();
					String aStr = xlsFunc.getCellValue();

					aStr = aStr.trim();
					if (!aStr.equalsIgnoreCase("Subject") ) {
						return -105;
					}
				}
				else {
					String colName = colNameInExcel(mColNo) + mRowNo;
					importFailed(String.format(getString(R.string.error_get_cellvalue), colName, iRet*(-1)));
					return -1;
				}
				break;
			}
			if (mRowNo >= mRowNum) {
				return 0;
			}
			mColNo = 1;
			int iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
			if (iRet == 0 || iRet == 1) {
				String aStr = xlsFunc.getCellValue();
				aStr = aStr.trim();
				a.append(aStr);
				return 1;
			} else {
				String colName = colNameInExcel(mColNo) + mRowNo;
				importFailed(String.format(getString(R.string.error_get_cellvalue), colName, iRet*(-1)));
				return -1;
			}
		}

	}

	//Send SMS
	private MessageService messageService;

	private int mCurrentI; //MessageSentIndex
	private int mCurrentJ; //CellContact Index
	private int mSentSucceed, mSentFail;
	private Boolean mCanSendNext;

	class ReceiveTask extends AsyncTask{
		private int mTaskResultCode;
		private int mTaskErrorCode;
		private String mTaskErrorMessage;

		private int mTaskI;
		private int mTaskJ;
		private String mTaskPhoneNumber;
		private String mTaskMessageBody;

		// constructor
		public ReceiveTask(int i, int j, int result, int errorcode, String errormessage,
						   String phonenumber, String messagebody){
			this.mTaskI = i;
			this.mTaskJ = j;
			this.mTaskErrorCode = errorcode;
			this.mTaskErrorMessage = errormessage;
			this.mTaskResultCode = result;
			this.mTaskPhoneNumber = phonenumber;
			this.mTaskMessageBody = messagebody;
		}

		private int doSomeWork(int milliseconds) {
			try{
				Thread.sleep(milliseconds);
			}
			catch (InterruptedException intEx){
				intEx.printStackTrace();
			}
			return 0;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			int i = this.mTaskI;
			int j = this.mTaskJ;
			int resultCode = this.mTaskResultCode;
			int errorCode = this.mTaskErrorCode;
			String errorMessage = this.mTaskErrorMessage;
			String phoneNumber = this.mTaskPhoneNumber;
			String messageBody = this.mTaskMessageBody;

			ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
			Log.d("ExcelSMS", "onReceive messageNo=" + i + ",contactNo=" + j + " resultCode=" + resultCode);
			Log.d("ExcelSMS", "onReceive originalResult=" + groupMessages.get(i).rawContacts.get(j).resultCode);
			int simSlot = groupMessages.get(i).rawContacts.get(j).simSlot;
			
			Boolean saveInSent = AppSharedPrefs.getSaveSMSInSent(ImportSMSActivity.this);
			// -1 counts as success. A stored resultCode of 0 means no report yet, so each contact
			// adds to one counter at most once: a success after a failure moves it from mSentFail
			// to mSentSucceed, and a second different failure code is not counted again.
			if( resultCode == -1 ) {
				if( groupMessages.get(i).rawContacts.get(j).resultCode != resultCode ) {
					if( groupMessages.get(i).rawContacts.get(j).resultCode != 0 ) {
						mSentFail--;
					}
					mSentSucceed++;

					if( saveInSent ) {
						SMSDBHelper.Shared(ImportSMSActivity.this).saveSentSMS(
								phoneNumber, messageBody, simSlot, true);
					}
				}

			}
			else {
				if( groupMessages.get(i).rawContacts.get(j).resultCode != resultCode ) {
					if( groupMessages.get(i).rawContacts.get(j).resultCode == 0 ) {
						mSentFail++;
					}
					if( saveInSent ) {
						SMSDBHelper.Shared(ImportSMSActivity.this).saveSentSMS(
								phoneNumber, messageBody, simSlot, false);
					}
				}
			}
			// Only the callback for the contact currently being sent releases the next send; late
			// callbacks for earlier contacts do not.
			if( mCurrentI == i && mCurrentJ == j ) {
				mCanSendNext = true;
			}
			// Must come after the counter checks above, which compare against the previous stored
			// code.
			groupMessages.get(i).rawContacts.get(j).resultCode = resultCode;

			Log.d("ExcelSMS", "sendSuccess=" + mSentSucceed + ",sendFail=" + mSentFail);
			//Update to Database [Start]
			String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			groupMessages.get(i).rawContacts.get(j).sendTimeStamp = s;
			groupMessages.get(i).rawContacts.get(j).resultMessage = "";
			// A generic error code is only a fallback; a non-empty errorMessage below replaces it.
			if (resultCode == 1 && errorCode != 0) {
				groupMessages.get(i).rawContacts.get(j).resultMessage = String.format("errorCode is %d", errorCode);
			}
			if (errorMessage != null && errorMessage.length() > 0) {
				groupMessages.get(i).rawContacts.get(j).resultMessage = errorMessage;
			}

			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(ImportSMSActivity.this);
			// Upsert keyed by (-1, i, j): update the existing send-result row, otherwise create
			// one, so repeated callbacks for the same contact keep a single row.
			List<SMSSendResultObject> results = dbHelper.fetchSendResults(-1L, i, j);
			if (results != null && results.size() > 0) {
				SMSSendResultObject r = results.get(0);
				r.mResult = resultCode;
				r.mServiceAccount = groupMessages.get(i).rawContacts.get(j).serviceAccount;
				r.mServiceType = groupMessages.get(i).rawContacts.get(j).serviceType;
				r.mSendTimeStamp = s;
				r.mResultMessage = groupMessages.get(i).rawContacts.get(j).resultMessage;
				dbHelper.updateSendResult(r);
			}
			else {
				dbHelper.createSendResult(
						-1L, i, j, resultCode,
						groupMessages.get(i).rawContacts.get(j).serviceType,
						groupMessages.get(i).rawContacts.get(j).serviceAccount,
						s,
						groupMessages.get(i).rawContacts.get(j).resultMessage,
						groupMessages.get(i).rawContacts.get(j).simSlot
				);
			}
			//Update to Database [End]

			// Adjust message service account's limit if needed
			if (AppSharedPrefs.getAutoAdjustSMSOutgoingLimit(ImportSMSActivity.this)
					&& groupMessages.get(i).rawContacts.get(j).serviceType != null
					&& groupMessages.get(i).rawContacts.get(j).serviceAccount != null
					&& messageService != null
					&& String.format(Locale.US, "%d", 0).compareTo(groupMessages.get(i).rawContacts.get(j).serviceType) == 0
					&& resultCode == 5) {
				List<MessageServiceAccount> accounts = messageService.getAllAccounts();
				int newLimit = 0;
				for (int k=0; accounts != null && k<accounts.size(); k++) {
					MessageServiceAccount account = accounts.get(k);
					if (account.getAccountType() == 0) {
						if (account.getAccount().compareTo(groupMessages.get(i).rawContacts.get(j).serviceAccount) == 0) {
							// Result 5 on a type "0" service is treated as hitting the outgoing
							// limit. The new limit is the last hour's count minus 2, at least 20:
							// 50 sent gives 48, 15 sent gives 20. It only ever lowers the saved
							// default, then applies it to every type-0 account.
							newLimit = account.getSMSOutgoingInHours(1) - 2;
							if (newLimit < 20) {
								newLimit = 20;
							}
						}
					}
				}
				Log.d("ImportSMS", "Exceed SMS Limit, Plugin " + groupMessages.get(i).rawContacts.get(j).serviceAccount + " outgoing " + newLimit);
				if (newLimit < AppSharedPrefs.getSMSDefaultSMSOutgoingLimit(ImportSMSActivity.this)) {
					Log.d("ImportSMS", "Change Limit to " + newLimit);
					AppSharedPrefs.setSMSDefaultSMSOutgoingLimit(ImportSMSActivity.this, newLimit);

					for (int k=0; accounts != null && k<accounts.size(); k++) {
						MessageServiceAccount account = accounts.get(k);
						if (account.getAccountType() == 0) {
							((MessageServiceAccountCarrier)account).setLimitPerHour(newLimit);
						}
					}
				}
			}

			notifySendResult(phoneNumber, messageBody, resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
			// Only successful sends are added here.
			if( resultCode == -1 ) {
				dbHelper.sentSMS_Add(phoneNumber, messageBody);
			}

			return null;
		}
	}

	class DeliveryTask extends AsyncTask{
		private int mTaskResultCode;
		private int mTaskErrorCode;
		private String mTaskErrorMessage;

		private int mTaskI;
		private int mTaskJ;

		public DeliveryTask(int i, int j, int resultCode, int errorCode, String errorMsg){
			this.mTaskI = i;
			this.mTaskJ = j;
			this.mTaskErrorCode = errorCode;
			this.mTaskErrorMessage = errorMsg;
			this.mTaskResultCode = resultCode;
		}

		private int doSomeWork(int milliseconds) {
			try{
				Thread.sleep(milliseconds);
			}
			catch (InterruptedException intEx){
				intEx.printStackTrace();
			}
			return 0;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			int i = this.mTaskI;
			int j = this.mTaskJ;
			int resultCode = this.mTaskResultCode;
			String errorMessage = this.mTaskErrorMessage;

			ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
			groupMessages.get(i).rawContacts.get(j).deliveryResultCode = resultCode;
			Log.d("ExcelSMS", "onDeliveryReceive messageNo=" + i + ",contactNo=" + j + " resultCode=" + resultCode);

			String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			groupMessages.get(i).rawContacts.get(j).deliveryTimeStamp = s;
			groupMessages.get(i).rawContacts.get(j).deliveryResultMessage = "";
			if( errorMessage != null && errorMessage.length() > 0 ) {
				groupMessages.get(i).rawContacts.get(j).deliveryResultMessage = errorMessage;
			}
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(ImportSMSActivity.this);
			List<SMSSendResultObject> results = dbHelper.fetchSendResults(-1L, i, j);
			// Delivery is written only onto an existing send-result row; if none exists, only the
			// in-memory contact keeps it.
			if( results != null && results.size() > 0 ) {
				SMSSendResultObject r = results.get(0);
				r.mDeliveryResult = resultCode;
				r.mDeliveryTimeStamp = s;
				r.mDeliveryResultMessage = groupMessages.get(i).rawContacts.get(j).deliveryResultMessage;
				dbHelper.updateDeliveryResult(r);
			}

			return null;
		}
	}

}
