package com.quasavo.excelsms;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;

import java.io.File;
import java.util.ArrayList;

/**
 * Imports a CSV or Excel sheet of message groups on a worker thread and reports progress to
 * mHandler. Each group is optional Define, Subject and message rows, then a column header row,
 * then one recipient per data row.
 */
public class ImportSMSActivity extends BaseActivity implements
        LicenseListener {
    private XlsFuncJNI           xlsFunc;
    private String               mFilePath;
    private String               mImportFileName;
    private int                  mRowNo;
    private int                  mColNo;
    private int                  mRowNum;
    private int                  mColNum;
    
    private IBinarySendMessage   mSendService;

    private Boolean              mStopNow;

    /**
     * Runs the import off the UI thread. Message codes sent to mHandler: 1 carries the total row
     * count, 2 the current row, 3 success.
     */
    class LoadThread extends Thread {

        /**
         * Returns 0 when at least one group with recipients was read. Returns -1 after reporting
         * the error through importFailed. mRowNo always points at the next row to read, and each
         * path that consumes a row advances it before continuing.
         */
        public int importRawGroupSMSCSVBegin() {
            int iRet;
            File file = new File(mFilePath, mImportFileName);
            iRet = xlsFunc.readCSVFileBegin(file.getAbsolutePath());
            if (iRet != 0) {
                importFailed(String.format(getString(R.string.error_not_csv),
                        mImportFileName));
                return -1;
            }
            mRowNum = xlsFunc.getLastRow();
            // A file with no rows is rejected before any progress message is sent.
            if (mRowNum == 0) {
                importFailed(String.format(getString(R.string.error_file_is_empty),
                        mImportFileName));
                return -1;
            }
            {
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = mRowNum;
                mHandler.sendMessage(msg);
            }
            ArrayList<RawGroupSMSObject> rawGroupSMSObjects = new ArrayList<RawGroupSMSObject>();
            String MSCol = AppSharedPrefs.getMobileColumnTitle(ImportSMSActivity.this);
            if (MSCol == null) {
                MSCol = "Mobile";
            }
            String EACol = AppSharedPrefs.getEmailAddressColumnTitle(ImportSMSActivity.this);
            if (EACol == null) {
                EACol = "EmailAddress";
            }
            // Defines, subject and messages are not reset between groups, so a later group keeps
            // earlier values unless it sets its own. Every group shares this one define list.
            ArrayList<LabelValueObject> rawDefineArray = new ArrayList<LabelValueObject>();
            int iDef = 0;
            int isSub = 0;
            int isMsg = 0;
            int isEmailMsg = 0;
            int nSend = 0;
            String rawMessage = "";
            String rawEmailMessage = "";
            String rawSubject = "";
            while (mRowNo < mRowNum && !mStopNow) {
                {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = mRowNo;
                    mHandler.sendMessage(msg);
                }
                mColNo = 0;
                iRet = xlsFunc.readCSVFileARow();
                if (iRet != 0) {
                    importFailed(String.format(getString(R.string.error_not_csv),
                            mImportFileName));
                    return -1;
                }
                mColNum = xlsFunc.readCSVFileColNum();
                ArrayList<String> headArr = new ArrayList<String>();
                for(mColNo = 0;mColNo < mColNum;mColNo++ ) {
                    String pCell;
                    pCell = xlsFunc.readCSVFileACell(mColNo);
                    headArr.add(pCell);
                }
                // Rows with no cells are skipped without changing any mode.
                if (headArr.size() == 0) {
                    mRowNo ++;
                    continue;
                }
                // Outside a Define block, rows with fewer than three columns skip the Define
                // checks and go on to the Subject, Message and header checks.
                if (iDef == 0 && mColNum < 3) {
                    // too few columns to start a define block
                }
                else if ((iDef == 0) && (headArr.get(0).equalsIgnoreCase("Define"))) {
                    mRowNo++;
                    iDef = 1;
                    continue;
                }
                else if ((iDef != 0) && (mColNum < 3 || !headArr.get(0).trim().isEmpty() || !headArr.get(3).trim().isEmpty())) {
                    iDef = 0;
                }
                // Inside a Define block, column 2 is the label and column 3 the raw value. The
                // value is stored untrimmed.
                if (iDef != 0) {
                    LabelValueObject item = new LabelValueObject();
                    String label = headArr.get(1).trim();
                    item.label = label;
                    item.value = headArr.get(2);
                    rawDefineArray.add(item);
                    mRowNo ++;
                    continue;
                }
                // Subject, Message and EmailMessage rows take their text from the second column.
                // Each one overwrites any earlier value.
                if (mColNum >= 2 && headArr.get(0).trim().equalsIgnoreCase("Subject")) {
                    isSub = 1;
                }
                if (isSub != 0) {
                    rawSubject = headArr.get(1).trim();
                    mRowNo++;
                    isSub = 0;
                    continue;
                }
                if (mColNum >= 2) {
                    String Col0 = headArr.get(0).trim();
                    if (Col0.equalsIgnoreCase("Message") || Col0.equalsIgnoreCase("Short Message") || Col0.equalsIgnoreCase("ShortMessage")) {
                        isMsg = 1;
                    }
                }
                if (isMsg != 0) {
                    rawMessage = headArr.get(1).trim();
                    mRowNo++;
                    isMsg = 0;
                    continue;
                }
                if (mColNum >= 2) {
                    String Col0 = headArr.get(0).trim();
                    if (Col0.equalsIgnoreCase("EmailMessage") || Col0.equalsIgnoreCase("Email Message") || Col0.equalsIgnoreCase("Email Body") || Col0.equalsIgnoreCase("EmailBody")) {
                        isEmailMsg = 1;
                    }
                }
                if (isEmailMsg != 0) {
                    rawEmailMessage = headArr.get(1).trim();
                    mRowNo++;
                    isEmailMsg = 0;
                    continue;
                }
                // "To" rows are skipped.
                if (mColNum >=2 && headArr.get(0).trim().equalsIgnoreCase("To")) {
                    mRowNo++;
                    continue;
                }
                // Any other row is taken as the column header row. Message-type titles are
                // normalized so later lookups can match only "Message" and "EmailMessage".
                ArrayList<String> rawColumnHeaders = new ArrayList<String>();
                for(mColNo = 0; mColNo < mColNum;mColNo++) {
                    String hTmp = headArr.get(mColNo);
                    if(hTmp.equalsIgnoreCase("ShortMessage") || hTmp.equalsIgnoreCase("Message")) {
                        hTmp = "Message";
                    }
                    if(hTmp.equalsIgnoreCase("Email Message") || hTmp.equalsIgnoreCase("EmailBody")
                            || hTmp.equalsIgnoreCase("Email Body")){
                        hTmp = "EmailMessage";
                    }
                    rawColumnHeaders.add(hTmp);
                }
                if (rawColumnHeaders.isEmpty()) {
                    importFailed(String.format(
                            getString(R.string.error_not_found_column_header),
                            mRowNo));
                    return -1;
                }
                boolean enableSendMail = AppSharedPrefs.getEnableSendMail(ImportSMSActivity.this);
                boolean isFoundMS = false;
                boolean isFoundEA = false;
                // The mobile and email columns are matched by their fixed names or by the titles
                // set in preferences.
                for(mColNo = 0; mColNo < mColNum;mColNo++) {
                    String hTmp = rawColumnHeaders.get(mColNo);
                    if (hTmp.equalsIgnoreCase("Mobile") || hTmp.equalsIgnoreCase(MSCol)) {
                        isFoundMS = true;
                    }
                    if (hTmp.equalsIgnoreCase("EmailAddress") || hTmp.equalsIgnoreCase(EACol)) {
                        isFoundEA = true;
                    }
                }
                // With mail sending enabled, a mobile or an email column is enough; otherwise a
                // mobile column is required.
                if (enableSendMail) {
                    if (isFoundMS == false && isFoundEA == false) {
                        importFailed(String.format(getString(R.string.error_not_found_mobile_and_emailaddress), mRowNo));
                        return -1;
                    }
                }
                else {
                    if (isFoundMS == false) {
                        importFailed(String.format(getString(R.string.error_not_found_mobile), mRowNo));
                        return -1;
                    }
                }
                ArrayList<RawContactObject> rawContacts = new ArrayList<RawContactObject>();
                mRowNo++;
                // Reads data rows for this header until the file ends or the import is stopped.
                while (mRowNo < mRowNum && !mStopNow) {
                    int eof;
                    {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1 = mRowNo;
                        mHandler.sendMessage(msg);
                    }
                    eof = xlsFunc.readCSVFileARow();
                    if (eof != 0) {
                        importFailed(String.format(getString(R.string.error_not_csv),
                                mImportFileName));
                        return -1;
                    }
                    ArrayList<String> cellArr = new ArrayList<String>();
                    for(mColNo = 0;mColNo < mColNum;mColNo++ ) {
                        String pCell;
                        pCell = xlsFunc.readCSVFileACell(mColNo);
                        cellArr.add(pCell);
                    }
                    mColNo = 0;
                    String Cell0 = cellArr.get(0).trim();
                    if (eof == 1 && Cell0.equalsIgnoreCase("Define")) {
                        iDef = 1;
                        isSub = 0;
                        isMsg = 0;
                        isEmailMsg = 0;
                        break;
                    }
                    if (eof == 1 && (Cell0.equalsIgnoreCase("Message") || Cell0.equalsIgnoreCase("Short Message") || Cell0.equalsIgnoreCase("ShortMessage"))) {
                        isMsg = 1;
                        isSub = 0;
                        iDef = 0;
                        isEmailMsg = 0;
                        break;
                    }
                    if (eof == 1 && (Cell0.equalsIgnoreCase("EmailMessage") || Cell0.equalsIgnoreCase("Email Message") || Cell0.equalsIgnoreCase("Email Body") || Cell0.equalsIgnoreCase("EmailBody"))) {
                        isEmailMsg = 1;
                        isSub = 0;
                        iDef = 0;
                        isMsg = 0;
                        break;
                    }
                    ArrayList<String> valueArray = new ArrayList<String>();
                    String ms = "";
                    String ea = "";
                    // -1: OK, 1: failed, 0: unknown
                    int resultCode = 0;
                    int deliveryResultCode = 0;
                    for (mColNo = 0; mColNo < mColNum; mColNo++) {
                        String pCell = cellArr.get(mColNo);
                        String valuetmp = pCell.trim();
                        String colkeyname = rawColumnHeaders.get(mColNo);
                        // Several mobile columns are joined with newlines and split below into one
                        // recipient each. For example, "111" and "222" become two recipients with
                        // the same email and row values.
                        if (colkeyname.equalsIgnoreCase("Mobile") || colkeyname.equalsIgnoreCase(MSCol)) {
                            if(ms.length() == 0) {
                                ms = valuetmp;
                            }else{
                                ms += "\n" + valuetmp;
                            }
                        }
                        if (colkeyname.equalsIgnoreCase("EmailAddress") || colkeyname.equalsIgnoreCase(EACol)) {
                            if(ea.length() == 0) {
                                ea = valuetmp;
                            }else{
                                ea += "\n" + valuetmp;
                            }
                        }
                        if(colkeyname.equalsIgnoreCase("Message")) {
                            valuetmp = valuetmp.trim();
                        }
                        if (colkeyname.equalsIgnoreCase("SendResult")) {
                            if (valuetmp.equalsIgnoreCase("OK")) {
                                resultCode = -1;
                            } else if (valuetmp.equalsIgnoreCase("Failed")) {
                                resultCode = 1;
                            }
                        }
                        if (colkeyname.equalsIgnoreCase("DeliveryResult")) {
                            if(valuetmp.equalsIgnoreCase("OK")) {
                                deliveryResultCode = -1;
                            }
                        }

                            valueArray.add(valuetmp);
                    }
                    if(ms == null) {
                        ms = "";
                    }
                    if(ea == null) {
                        ea = "";
                    }
                    // Rows with neither a mobile nor an email are skipped.
                    if (ms.length() == 0 && ea.length() == 0) {
                        mRowNo++;
                        continue;
                    }
                    // An email-only row still gives one recipient, because splitting "" yields a
                    // single empty mobile.
                    String[] mobileArr = ms.split("[\n]");
                    for(String mobileOne:mobileArr){
                        RawContactObject rawCts = new RawContactObject();
                        rawCts.mobile = mobileOne;
                        rawCts.emailaddress = ea;
                        rawCts.fieldValues = valueArray;
                        rawCts.resultCode = resultCode;
                        rawCts.deliveryResultCode = deliveryResultCode;
                        rawCts.deliveryTimeStamp = null;
                        rawCts.sendEmailResultCode = 0;
                        rawCts.sendEmailResultMessage = "";
                        rawContacts.add(rawCts);
                        nSend++;
                        // The Lite cap counts recipients across all groups. Hitting it stops this
                        // row, the data loop and, after the current group is stored, the whole
                        // import.
                        if (MyApp.isLite() && !MyApp.upgradedToPro
                                && nSend >= MyApp.LITE_RECIPIENT_MAXCOUNT) {
                            break;
                        }
                    }
                    if (MyApp.isLite() && !MyApp.upgradedToPro
                            && nSend >= MyApp.LITE_RECIPIENT_MAXCOUNT) {

                        break;
                    }
                    mRowNo++;
                }

                // A header with no usable data rows adds no group. mRowNo has already moved past
                // those rows.
                if (rawContacts.size() == 0) {
                    continue;
                }

                {
                    RawGroupSMSObject rawGroupSMS = new RawGroupSMSObject();
                    rawGroupSMS.rawDefines = rawDefineArray;
                    rawGroupSMS.rawMessage = rawMessage;
                    rawGroupSMS.rawEmailMessage = rawEmailMessage;
                    rawGroupSMS.rawSubject = rawSubject;
                    rawGroupSMS.rawContacts = rawContacts;
                    rawGroupSMS.columnHeaders = rawColumnHeaders;
                    rawGroupSMSObjects.add(rawGroupSMS);
                    if (MyApp.isLite() && !MyApp.upgradedToPro && nSend >= MyApp.LITE_RECIPIENT_MAXCOUNT) {
                        break;
                    }
                }
            }

            // The groups are published even when the list is empty, replacing any earlier import.
            MyApp.setGroupMessages(rawGroupSMSObjects);
            if (rawGroupSMSObjects.size() != 0) {
                return 0;
            } else {
                importFailed(getString(R.string.error_not_found_message_recipient));
                return -1;
            }
        }

        @Override
        public void run() {

            // Resets the stop flag and row position so the thread always starts from the first
            // row.
            mStopNow = false;
            mRowNo = 0;
            int iRet = 0;
            int n = mImportFileName.length();
            // Only names longer than ".csv" that end in it, ignoring case, take the CSV path;
            // everything else is read as Excel. The matching reader is ended whether or not the
            // import succeeded.
            if (n > 4 && mImportFileName.substring(n-4).equalsIgnoreCase(".csv")) {
                iRet = importRawGroupSMSCSVBegin();
                xlsFunc.readCSVFileEnd();
            } else {
                iRet = importRawGroupSMSBegin();
                xlsFunc.readExcelFileEnd();
            }
            // On failure importFailed has already reported the error, so no completion message is
            // sent.
            if (iRet != 0) return;

            Message msg = new Message();
            msg.what = 3;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Holds the send service binder only while connected. mSendService is null before connection
     * and after disconnection.
     */
    class SendServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSendService = IBinarySendMessage.Stub.asInterface(service);
            Log.d("ImportSMSActivity", "classname="+name+" service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSendService = null;
            Log.d("ImportSMSActivity", "classname="+name+" service disconnected");
        }

    }
}
