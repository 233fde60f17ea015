package com.quasavo.excelsms;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.JobIntentService;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SendSMSService extends JobIntentService {

    class SendInBackGroundThread extends Thread{
        private XlsFuncJNI xlsFunc;
        private ArrayList<RawGroupSMSObject> mGroupMessages;
        private int mRowNum;
        private int mColNum;
        private int mRowNo;
        private String mImportFileName;
        private String mFilePath;
        private Handler mHandler;
        private String mSendResultFileName;
        private ScheduleObject mTask;

        class SaveThread extends Thread{
            // Builds the send-result spreadsheet: lays out the header columns, writes each group's defines,
            // pre-messages, subject, message and recipient rows, and fills in the send, pre-send and
            // delivery status of each contact.
            public int genSMSResult(){
                // These counters live on the outer thread, so they are reset before each build.
                mRowNum = 0;
                mColNum = 0;
                String mobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(SendSMSService.this);
                if(mobileColumnTitle == null)
                    mobileColumnTitle = "Mobile";
                boolean bSMSResultColumnExist = false;
                boolean bPreSMSResultColumnExist = false;
                boolean bDeliveryResultColumnExist = false;
                for(int i=0;i<mGroupMessages.size();i++){
                    // Each group takes its contact rows plus five fixed rows: Subject, Message,
                    // EmailMessage, To and the column-header row. For example, 3 contacts and 2
                    // defines with no pre-messages gives 3 + 5 + (2 + 1) = 11 rows.
                    mRowNum += mGroupMessages.get(i).rawContacts.size() + 5;
                    if(mGroupMessages.get(i).rawDefines != null && mGroupMessages.get(i).rawDefines.size()>0)
                        mRowNum += mGroupMessages.get(i).rawDefines.size() + 1;
                    if(mGroupMessages.get(i).rawPreMessages != null && mGroupMessages.get(i).rawPreMessages.size()>0)
                        mRowNum += mGroupMessages.get(i).rawPreMessages.size() + 1;
                    String columnHeader;
                    for(int j=0;j<mGroupMessages.get(i).columnHeaders.size();j++){
                        columnHeader = mGroupMessages.get(i).columnHeaders.get(j);
                        if(columnHeader.equalsIgnoreCase("SendResult"))
                            bSMSResultColumnExist = true;
                        if(columnHeader.equalsIgnoreCase("DeliveryResult"))
                            bDeliveryResultColumnExist = true;
                        if(columnHeader.equalsIgnoreCase("PreSendResult"))
                            bPreSMSResultColumnExist = true;
                    }
                    if(mGroupMessages.get(i).columnHeaders.size() > mColNum)
                        mColNum = mGroupMessages.get(i).columnHeaders.size();
                }
                // The result columns are added only when no group already has them. A header found
                // in any one group suppresses them for all groups. The header lists are changed in
                // place, so a later call sees the columns as present and does not add them twice.
                if(!bSMSResultColumnExist) {
                    // mColNum is the widest group's header count. Every group gets the same
                    // additions, so adding the count once keeps the width correct.
                    mColNum += 9;
                    for (int i = 0; i < mGroupMessages.size(); i++) {
                        mGroupMessages.get(i).columnHeaders.add("SIM");
                        mGroupMessages.get(i).columnHeaders.add("PreMessage");
                        mGroupMessages.get(i).columnHeaders.add("SendResult");
                        mGroupMessages.get(i).columnHeaders.add("ResultCode");
                        mGroupMessages.get(i).columnHeaders.add("ResultMessage");
                        mGroupMessages.get(i).columnHeaders.add("SendPlugin");
                        mGroupMessages.get(i).columnHeaders.add("SendTimeStamp");
                        mGroupMessages.get(i).columnHeaders.add("SendEmailResult");
                        mGroupMessages.get(i).columnHeaders.add("SendEmailResultMessage");
                    }
                }
                if(!bPreSMSResultColumnExist){
                    mColNum += 4;
                    for (int i = 0; i < mGroupMessages.size(); i++) {
                        mGroupMessages.get(i).columnHeaders.add("PreSendResult");
                        mGroupMessages.get(i).columnHeaders.add("PreResultCode");
                        mGroupMessages.get(i).columnHeaders.add("PreResultMessage");
                        mGroupMessages.get(i).columnHeaders.add("PreSendTimeStamp");
                    }
                }
                if(!bDeliveryResultColumnExist){
                    mColNum += 1;
                    for (int i = 0; i < mGroupMessages.size(); i++) {
                        mGroupMessages.get(i).columnHeaders.add("DeliveryResult");
                    }
                }
                mRowNo = 0;
                // Drops the last four characters, so the import name is taken to end in a
                // four-character extension. A shorter name makes substring throw. For example,
                // "list.xls" becomes "list_result.xls".
                mSendResultFileName = mImportFileName.substring(0, mImportFileName.length()-4);
                mSendResultFileName += "_result.xls";

                int nCount = 0;
                File sendsmsfile;
                // Never overwrites an earlier result. It tries "list_1_result.xls", then
                // "list_2_result.xls", and so on until a name is free.
                while(true){
                    sendsmsfile = new File(mFilePath, mSendResultFileName);
                    if(!sendsmsfile.exists())
                        break;
                    nCount++;
                    mSendResultFileName = mImportFileName.substring(0, mImportFileName.length()-4);
                    mSendResultFileName += "_" + nCount + "_result.xls";
                }
                mTask.mSMSResultFilePath = sendsmsfile.getAbsolutePath();

                // The row and column totals passed here must match the cells written below. Every
                // row is padded with empty strings to exactly mColNum cells. A nonzero result
                // returns at once, without genExcelFileEnd.
                int retVal = xlsFunc.genExcelFileBegin(mTask.mSMSResultFilePath, mRowNum, mColNum);
                if(retVal != 0){
                    return retVal;
                }

                int nContactIndex=0;
                String columnHeader;
                for(int i=0;i<mGroupMessages.size();i++){
                    // Block layout: a "Define" title row, then one row per define with column 0
                    // empty, the label in column 1 and the value in column 2. This gives the size
                    // + 1 rows counted above.
                    if(mGroupMessages.get(i).rawDefines != null && mGroupMessages.get(i).rawDefines.size()>0){
                        xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Define");
                        for(int col=1;col<mColNum;col++){
                            xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                        }
                        for(int j=0;j<mGroupMessages.get(i).rawDefines.size();j++){
                            xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "");

                            String label = mGroupMessages.get(i).rawDefines.get(j).label;
                            xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", label);

                            String value = mGroupMessages.get(i).rawDefines.get(j).value;
                            xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", value);

                            for(int col=3;col<mColNum;col++){
                                xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                            }
                        }
                    }
                    // Pre-messages use the same layout as defines, under a "PreMessage" title row.
                    if(mGroupMessages.get(i).rawPreMessages != null && mGroupMessages.get(i).rawPreMessages.size()>0){
                        xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "PreMessage");
                        for(int col=1;col<mColNum;col++){
                            xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                        }
                        for(int j=0;j<mGroupMessages.get(i).rawPreMessages.size();j++){
                            xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "");

                            String label = mGroupMessages.get(i).rawPreMessages.get(j).label;
                            xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", label);

                            String value = mGroupMessages.get(i).rawPreMessages.get(j).value;
                            xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", value);

                            for(int col=3;col<mColNum;col++){
                                xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                            }
                        }
                    }

                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Subject");
                    String subject = mGroupMessages.get(i).rawSubject;
                    xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", subject);
                    for(int col=2;col<mColNum;col++){
                        xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                    }

                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Message");
                    String message = mGroupMessages.get(i).rawMessage;
                    xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", message);
                    for(int col=2;col<mColNum;col++){
                        xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                    }

                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "EmailMessage");
                    message = mGroupMessages.get(i).rawEmailMessage;
                    // A blank email message falls back to the SMS text. rawEmailMessage must not
                    // be null here.
                    if(message.trim().length() == 0)
                        message = mGroupMessages.get(i).rawMessage;
                    xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", message);
                    for(int col=2;col<mColNum;col++){
                        xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                    }

                    // The "To" row only marks where the recipients start. The next row holds the
                    // group's headers, padded out to the common width.
                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "To");
                    for(int col=1;col<mColNum;col++){
                        xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                    }
                    int col;
                    for(col=0;col<mGroupMessages.get(i).columnHeaders.size();col++){
                        String value = mGroupMessages.get(i).columnHeaders.get(col);
                        xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", value);
                    }
                    // Groups with fewer headers than the widest group are padded, so all rows stay
                    // mColNum cells wide.
                    for(int colno=col;colno<mColNum;colno++){
                        xlsFunc.genExcelFileARowCell(mColNum, colno, "unicode", "");
                    }
                    for(int j=0;j<mGroupMessages.get(i).rawContacts.size();j++){
                        for(col=0;col<mGroupMessages.get(i).columnHeaders.size();col++){
                            columnHeader = mGroupMessages.get(i).columnHeaders.get(col);
                            String value = "";
                            if(columnHeader.equalsIgnoreCase("SIM")){
                                int slotnum = mGroupMessages.get(i).rawContacts.get(j).simSlot;
                                // A slot or index of 0 means none was set, so the cell stays
                                // empty.
                                if(slotnum != 0)
                                    value = String.format(Locale.US, "%d", slotnum);
                            } else if(columnHeader.equalsIgnoreCase("PreMessage")) {
                                int slotnum = mGroupMessages.get(i).rawContacts.get(j).preMessageIndex;
                                if(slotnum != 0)
                                    value = String.format(Locale.US, "%d", slotnum);
                            } else if(columnHeader.equalsIgnoreCase("SendResult")) {
                                value = "Failed";
                                int result = mGroupMessages.get(i).rawContacts.get(j).resultCode;
                                // A resultCode of -1 means sent and 0 means not attempted. Any
                                // other value is a failure, and only those other values appear in
                                // the ResultCode column.
                                if(result == -1)
                                    value = "OK";
                                else if (result == 0)
                                    value = "Unsent";
                            } else if(columnHeader.equalsIgnoreCase("ResultCode")) {
                                value = "";
                                int result = mGroupMessages.get(i).rawContacts.get(j).resultCode;
                                if(result != -1 && result != 0)
                                    value = String.format(Locale.US, "%d", result);
                            } else if(columnHeader.equalsIgnoreCase("ResultMessage")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).resultMessage;
                                if(value == null) value = "";
                            } else if(columnHeader.equalsIgnoreCase("PreSendResult")) {
                                // Pre-send codes follow the same -1 / 0 / other scheme as the main
                                // send result.
                                int result = mGroupMessages.get(i).rawContacts.get(j).preResultCode;
                                if(result == -1)
                                    value = "OK";
                                else if (result == 0)
                                    value = "Unsent";
                                else
                                    value = "Failed";
                            } else if(columnHeader.equalsIgnoreCase("PreResultCode")) {
                                value = "";
                                int result = mGroupMessages.get(i).rawContacts.get(j).preResultCode;
                                if(result != -1 && result != 0)
                                    value = String.format(Locale.US, "%d", result);
                            } else if(columnHeader.equalsIgnoreCase("PreResultMessage")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).preResultMessage;
                                if(value == null) value = "";
                            } else if(columnHeader.equalsIgnoreCase("PreSendTimeStamp")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).preSendTimeStamp;
                                if(value == null) value = "";
                            } else if(columnHeader.equalsIgnoreCase("SendPlugin")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).serviceAccount;
                                if(value == null) value = "";
                            } else if(columnHeader.equalsIgnoreCase("SendTimeStamp")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp;
                                if(value == null) value = "";
                            } else if(columnHeader.equalsIgnoreCase("DeliveryResult")) {
                                value = "Failed";
                                int deliveryresult = mGroupMessages.get(i).rawContacts.get(j).deliveryResultCode;
                                if(deliveryresult == -1)
                                    value = "OK";
                                else if (deliveryresult == 0)
                                    value = "Undeliveried";
                                // When waiting for delivery is off, the delivery cell is left
                                // blank whatever the code says. The preference is read again for
                                // each contact.
                                boolean bSMSWaitDelivery = AppSharedPrefs.getSentSMSWaitForDelivery(SendSMSService.this);
                                if(!bSMSWaitDelivery)
                                    value = "";
                            } else if(columnHeader.equalsIgnoreCase("SendEmailResult")) {
                                // Email results use the same -1 / 0 scheme, but a failure keeps
                                // its code in the text, for example "Failed(3)".
                                int emailresult = mGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode;
                                if(emailresult == -1)
                                    value = "OK";
                                else if (emailresult == 0)
                                    value = "Unsent";
                                else{
                                    value = String.format(Locale.US, "Failed(%d)", emailresult);
                                }
                                String email = mGroupMessages.get(i).rawContacts.get(j).emailaddress;
                                if(email == null)
                                    email = "";
                                // Contacts with no email address get an empty email result instead
                                // of "Unsent".
                                if(email.length() == 0 )
                                    value = "";
                            } else if(columnHeader.equalsIgnoreCase("SendEmailResultMessage")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).sendEmailResultMessage;
                                if(value == null) value = "";

                            } else if(columnHeader.equalsIgnoreCase(mobileColumnTitle)) {
                                value = mGroupMessages.get(i).rawContacts.get(j).mobile;
                                if(value == null) value = "";
                            } else{
                                // Columns without a dedicated branch read fieldValues by the same
                                // index as columnHeaders, so each contact's fieldValues must line
                                // up with the group's original headers.
                                value = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(col);
                            }
                            xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", value);
                        }
                        for(int colno=col;colno<mColNum;colno++){
                            xlsFunc.genExcelFileARowCell(mColNum, colno, "unicode", "");
                        }
                        // Progress update for each contact written. arg1 is a 0-based index that
                        // keeps counting across all groups.
                        Message msg = new Message();
                        msg.what = 8;
                        msg.arg1 = nContactIndex;
                        mHandler.sendMessage(msg);
                        nContactIndex++;
                    }
                }

                xlsFunc.genExcelFileEnd();
                return 0;
            }

            /**
             * Writes empty cells for columns nBeginIndex up to, but not including, nEndIndex.
             */
            public void appendEmptyColumns(int nBeginIndex, int nEndIndex){
                for(int i=nBeginIndex;i<nEndIndex;i++){
                    xlsFunc.genExcelFileARowCell(mColNum, i, "unicode", "");
                }
            }

        }
    }
}
