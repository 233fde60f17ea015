package com.quasavo.excelsms;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SendSMSService extends JobIntentService {

    class SendInBackGroundThread extends Thread {
        private long mTaskId;
        private String mImportFileName;
        private String mFilePath;
        private String mGroupMessagesDataFilePath;
        private ScheduleObject mTask;
        private ArrayList<RawGroupSMSObject> mGroupMessages;
        private XlsFuncJNI xlsFunc;
        private Boolean mStopNow;
        private Handler mHandler;

        private int mRowNo, mColNo;
        private int mRowNum, mColNum;

        class LoadThread extends Thread
        {
            /**
             * Parses the CSV into mGroupMessages. Returns 0 when at least one group was built.
             * Returns -1 after reporting the reason through importFailed. The sheet is a series of
             * blocks: optional Define, PreMessage, Subject, Message, EmailMessage and To rows,
             * then a column header row, then data rows.
             */
            public int importRawGroupSMSCSVBegin() {
                File file = new File(mFilePath, mImportFileName);
                int ret = xlsFunc.readCSVFileBegin(file.getAbsolutePath());

                if (ret != 0) {
                    importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
                    return -1;
                }

                mRowNum = xlsFunc.getLastRow();
                if (mRowNum == 0) {
                    importFailed(String.format(getString(R.string.error_file_is_empty), mImportFileName));
                    return -1;
                }

                // what=1 carries the total row count, what=2 the current row and what=3 the end of
                // loading, so the handler can size and advance its progress display.
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = mRowNum;
                mHandler.sendMessage(msg);

                mGroupMessages = new ArrayList<>();

                String mobileColTitle =  AppSharedPrefs.getMobileColumnTitle(SendSMSService.this);
                if (mobileColTitle == null) {
                    mobileColTitle = "Mobile";  //default value: "Mobile"
                }
                String emailAddressColTitle = AppSharedPrefs.getEmailAddressColumnTitle(SendSMSService.this);
                if (emailAddressColTitle == null) {
                    emailAddressColTitle = "EmailAddress";  //default value: "EmailAddress"
                }

                ArrayList<RawContactObject> rawContacts = null;
                String subject = "";
                ArrayList<LabelValueObject> lblDefines = new ArrayList<LabelValueObject>();
                ArrayList<LabelValueObject> preMessages = new ArrayList<LabelValueObject>();
                ArrayList<String> columnHeaders = null;

                Boolean inDefineLabel = false;
                Boolean inPreMessageLabel = false;
                Boolean inSubjectLabel = false;
                Boolean inMessageLabel = false;
                Boolean inEmailMessageLabel = false;
                int recipientCount = 0;
                String shortMessage = "";
                String emailMessage = "";
                // mRowNo and mStopNow are shared with the inner data-row loop. Stopping leaves
                // whatever groups were finished so far.
                while (mRowNo < mRowNum && !mStopNow) {
                    Message msg2 = new Message();
                    msg2.what = 2;
                    msg2.arg1 = mRowNo;
                    mHandler.sendMessage(msg2);

                    mColNo = 0;
                    int ret2 = xlsFunc.readCSVFileARow();
                    if (ret2 != 0) {
                        importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
                        return -1;
                    }
                    mColNum = xlsFunc.readCSVFileColNum();
                    ArrayList<String> cells = new ArrayList<String>();
                    mColNo = 0;
                    while (mColNo < mColNum) {
                        String cellvalue = xlsFunc.readCSVFileACell(mColNo);
                        cells.add(cellvalue);
                        mColNo++;
                    }

                    // A row with no cells is skipped before any cells.get(0) below.
                    if(cells.size()==0)
                    {
                        mRowNo++;
                        continue;
                    }
                    // The Define label matches the untrimmed first cell case-insensitively and
                    // needs at least three columns. The label row itself holds no data.
                    if(!inDefineLabel && mColNum>=3 && cells.get(0).equalsIgnoreCase("Define")) {
                        inDefineLabel = true;
                        mRowNo++;
                        continue;
                    }
                    else if (inDefineLabel && (mColNum<3 ||!cells.get(0).trim().isEmpty() || !cells.get(3).trim().isEmpty())) {
                        inDefineLabel = false;
                    }
                    // Inside a Define or PreMessage block, column 1 (trimmed) is the label and
                    // column 2 (untrimmed) is the value.
                    if (inDefineLabel) {
                        LabelValueObject lbl = new LabelValueObject();
                        lbl.label = cells.get(1).trim();
                        lbl.value = cells.get(2);
                        lblDefines.add(lbl);

                        mRowNo++;
                        continue;
                    }
                    if(!inPreMessageLabel && mColNum>=3 && cells.get(0).equalsIgnoreCase("PreMessage")) {
                        inPreMessageLabel = true;
                        mRowNo++;
                        continue;
                    }
                    else if (inPreMessageLabel && (mColNum<3 ||!cells.get(0).trim().isEmpty() || !cells.get(3).trim().isEmpty())) {
                        inPreMessageLabel = false;
                    }
                    if (inPreMessageLabel) {
                        LabelValueObject lbl = new LabelValueObject();
                        lbl.label = cells.get(1).trim();
                        lbl.value = cells.get(2);
                        preMessages.add(lbl);

                        mRowNo++;
                        continue;
                    }

                    // Unlike Define, the Subject, Message and EmailMessage labels take their text
                    // from column 1 of the same row, and each applies to one row only.
                    if (mColNum >= 2 && cells.get(0).trim().equalsIgnoreCase("Subject")) {
                        inSubjectLabel = true;
                    }
                    if (inSubjectLabel) {
                        subject = cells.get(1).trim();
                        mRowNo++;
                        inSubjectLabel = false;
                        continue;
                    }

                    if (mColNum >= 2) {
                        String str = cells.get(0).trim();
                        if (str.equalsIgnoreCase("Message") || str.equalsIgnoreCase("Short Message") ||str.equalsIgnoreCase("ShortMessage")) {
                            inMessageLabel = true;
                        }
                    }
                    if (inMessageLabel) {
                        shortMessage = cells.get(1).trim();
                        mRowNo++;
                        inMessageLabel = false;
                        continue;
                    }

                    if (mColNum >= 2) {
                        String str = cells.get(0).trim();
                        if (str.equalsIgnoreCase("EmailMessage") || str.equalsIgnoreCase("Email Message") || str.equalsIgnoreCase("Email Body") || str.equalsIgnoreCase("EmailBody")) {
                            inEmailMessageLabel = true;
                        }
                    }
                    if (inEmailMessageLabel) {
                        emailMessage = cells.get(1).trim();
                        mRowNo++;
                        inEmailMessageLabel = false;
                        continue;
                    }

                    // To rows are skipped.
                    if (mColNum >= 2 && cells.get(0).trim().equalsIgnoreCase("To")) {
                        mRowNo++;
                        continue;
                    }

                    // The first row that matches none of the labels above is taken as the column
                    // header row.
                    columnHeaders = new ArrayList<String>();
                    mColNo = 0;
                    while (mColNo < mColNum) {
                        String value = cells.get(mColNo);
                        // Message aliases are folded to "Message" and email-body aliases to
                        // "EmailMessage", so later lookups only test the canonical names. "Short
                        // Message" with a space is not folded here.
                        if (value.equalsIgnoreCase("ShortMessage") || value.equalsIgnoreCase("Message")) {
                            value = "Message";
                        }
                        if( value.equalsIgnoreCase("Email Message") || value.equalsIgnoreCase("EmailBody") || value.equalsIgnoreCase("Email Body")) {
                            value = "EmailMessage";
                        }
                        columnHeaders.add(value);
                        mColNo++;
                    }
                    if (columnHeaders.isEmpty()) {
                        importFailed(String.format(getString(R.string.error_not_found_column_header), mRowNo));
                        return -1;
                    }

                    boolean enableSendMail = AppSharedPrefs.getEnableSendMail(SendSMSService.this);
                    mColNo = 0;
                    boolean hasMobileColumn = false;
                    boolean hasEmailAddressColumn = false;
                    while (mColNo < mColNum) {
                        String columnTitle = columnHeaders.get(mColNo);
                        // A column counts as Mobile if its title is literally "Mobile" or equals
                        // the title set in the preferences, ignoring case. EmailAddress works the
                        // same way.
                        if (columnTitle.equalsIgnoreCase("Mobile") || columnTitle.equalsIgnoreCase(mobileColTitle)) {
                            hasMobileColumn = true;
                        }
                        if (columnTitle.equalsIgnoreCase("EmailAddress") || columnTitle.equalsIgnoreCase(emailAddressColTitle)) {
                            hasEmailAddressColumn = true;
                        }
                        mColNo++;
                    }
                    // With mail sending enabled, either column is enough. Otherwise a Mobile
                    // column is required.
                    if (enableSendMail) {
                        if (!hasMobileColumn && !hasEmailAddressColumn) {
                            importFailed(String.format(getString(R.string.error_not_found_mobile_and_emailaddress), mRowNo));
                            return -1;
                        }
                    }
                    else {
                        if (!hasMobileColumn) {
                            importFailed(String.format(getString(R.string.error_not_found_mobile), mRowNo));
                            return -1;
                        }
                    }
                    rawContacts = new ArrayList<RawContactObject>();
                    mRowNo++;

                    while (mRowNo < mRowNum && !mStopNow) {
                        Message msg3 = new Message();
                        msg3.what = 2;
                        msg3.arg1 = mRowNo;
                        mHandler.sendMessage(msg3);

                        int ret3 = xlsFunc.readCSVFileARow();
                        if (ret3 != 0) {
                            importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
                            return -1;
                        }

                        // Data rows are read with the header row's column count, so cells2 always
                        // lines up index for index with columnHeaders.
                        ArrayList<String> cells2 = new ArrayList<String>();
                        mColNo = 0;
                        while (mColNo < mColNum) {
                            String cellvalue = xlsFunc.readCSVFileACell(mColNo);
                            cells2.add(cellvalue);
                            mColNo++;
                        }

                        mColNo = 0;
                        String cellStr = cells2.get(0).trim();
                        if (ret3 == 1 && cellStr.equalsIgnoreCase("Define")) {
                            inDefineLabel = true;
                            inSubjectLabel = false;
                            inMessageLabel = false;
                            inEmailMessageLabel = false;
                            break;
                        }
                        if (ret3 == 1 && (cellStr.equalsIgnoreCase("Message") || cellStr.equalsIgnoreCase("Short Message") || cellStr.equalsIgnoreCase("ShortMessage"))) {
                            inDefineLabel = false;
                            inSubjectLabel = false;
                            inMessageLabel = true;
                            inEmailMessageLabel = false;
                            break;
                        }
                        if (ret3 == 1 && (cellStr.equalsIgnoreCase("EmailMessage") || cellStr.equalsIgnoreCase("Email Message") || cellStr.equalsIgnoreCase("EmailBody") || cellStr.equalsIgnoreCase("Email Body"))) {
                            inDefineLabel = false;
                            inSubjectLabel = false;
                            inMessageLabel = false;
                            inEmailMessageLabel = true;
                            break;
                        }
                        ArrayList<String> fieldValues = new ArrayList<>();
                        mColNo = 0;
                        String mobile = "";
                        String emailaddress = "";
                        int deliveryResult = 0;
                        int resultCode = 0;
                        String sendTimeStamp = null;
                        String serviceAccount = null;
                        while (mColNo < mColNum) {
                            String value = cells2.get(mColNo).trim();
                            String columnTitle = columnHeaders.get(mColNo);
                            // Several Mobile columns are joined with newlines and split again
                            // below into one contact each. For example, "111" and "222" give
                            // "111\n222" and then two contacts. Email addresses are joined the
                            // same way but never split.
                            if (columnTitle.equalsIgnoreCase("Mobile") || columnTitle.equalsIgnoreCase(mobileColTitle)) {
                                if (mobile.length() == 0) {
                                    mobile = value;
                                } else {
                                    mobile = mobile + "\n" + value;
                                }
                            }
                            if (columnTitle.equalsIgnoreCase("EmailAddress") || columnTitle.equalsIgnoreCase(emailAddressColTitle)) {
                                if (emailaddress.length() == 0) {
                                    emailaddress = value;
                                } else {
                                    emailaddress = emailaddress + "\n" + value;
                                }
                            }
                            if(columnTitle.equalsIgnoreCase("Message")) {
                                value = value.trim();
                            }
                            // SendResult OK gives -1 and Failed gives 1. A parsable ResultCode
                            // overrides it only when that column comes later in the row, because
                            // the last assignment wins. An unparsable ResultCode is ignored.
                            if(columnTitle.equalsIgnoreCase("SendResult")) {
                                if(value.equalsIgnoreCase("OK")) {
                                    resultCode = -1;
                                }
                                else if(value.equalsIgnoreCase("Failed")) {
                                    resultCode = 1;
                                }
                            }
                            if(columnTitle.equalsIgnoreCase("DeliveryResult")) {
                                if(value.equalsIgnoreCase("OK")) {
                                    deliveryResult = -1;
                                }
                            }
                            if(columnTitle.equalsIgnoreCase("ResultCode")) {
                                if(value.length() > 0) {
                                    try {
                                        resultCode = Integer.parseInt(value);
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                            if(columnTitle.equalsIgnoreCase("SendPlugin")) {
                                if(value.length() > 0) {
                                    serviceAccount = value;
                                }
                            }
                            if(columnTitle.equalsIgnoreCase("SendTimeStamp")) {
                                if(value.length() > 0) {
                                    sendTimeStamp = value;
                                }
                            }

                            fieldValues.add(value);
                            mColNo++;
                        }

                        if (mobile == null) mobile = "";
                        if (emailaddress == null) emailaddress = "";
                        // Rows with neither a mobile nor an email address are dropped and do not
                        // count toward recipientCount.
                        if (mobile.length() == 0 && emailaddress.length() == 0) {
                            mRowNo++;
                            continue;
                        }

                        // An empty mobile with a non-empty email still yields one contact, with
                        // mobile "", because splitting "" returns one empty element.
                        String[] mobileArray = mobile.split("[\n]");
                        for (String m : mobileArray) {
                            RawContactObject rawContact = new RawContactObject();
                            rawContact.mobile = m;
                            rawContact.emailaddress = emailaddress;
                            // Every contact split from one row shares the same fieldValues list.
                            rawContact.fieldValues = fieldValues;
                            rawContact.resultCode = resultCode;
                            rawContact.serviceAccount = serviceAccount;
                            rawContact.sendTimeStamp = sendTimeStamp;
                            rawContact.deliveryResultCode = deliveryResult;
                            rawContact.deliveryTimeStamp = null;
                            rawContact.sendEmailResultCode = 0;
                            rawContact.sendEmailResultMessage = "";
                            // Only contacts already marked OK (-1) keep their send and delivery
                            // data. Any other code, including Failed, is reset to 0 with its
                            // metadata cleared.
                            if(rawContact.resultCode!=-1) {
                                rawContact.resultCode = 0;
                                rawContact.serviceType = null;
                                rawContact.serviceAccount = null;
                                rawContact.sendTimeStamp = null;
                                rawContact.deliveryResultCode = 0;
                                rawContact.deliveryTimeStamp = null;
                            }
                            rawContacts.add(rawContact);
                            recipientCount += 1;

                            // The lite cap counts recipients across all groups. It is checked
                            // after each add and then breaks out of the for loop, the row loop and
                            // the outer loop in turn. This keeps the total at no more than
                            // LITE_RECIPIENT_MAXCOUNT.
                            if(MyApp.is_whitelabel_app && MyApp.isLite() && !MyApp.upgradedToPro && recipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                            {
                                break;
                            }
                        }

                        if(MyApp.is_whitelabel_app && MyApp.isLite() && !MyApp.upgradedToPro && recipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                        {
                            break;
                        }

                        mRowNo++;
                    }

                    // A header block with no usable data rows produces no group. The group
                    // collected before the cap is reached is still added.
                    if(rawContacts.size() != 0) {
                        RawGroupSMSObject gsms = new RawGroupSMSObject();
                        // The defines and pre-messages lists are the same objects for every group
                        // and keep growing across blocks. Subject and message texts carry over to
                        // later groups unless a new label row replaces them.
                        gsms.rawDefines = lblDefines;
                        gsms.rawPreMessages = preMessages;
                        gsms.rawMessage = shortMessage;
                        gsms.rawEmailMessage = emailMessage;
                        gsms.rawSubject = subject;
                        gsms.rawContacts = rawContacts;
                        gsms.columnHeaders = columnHeaders;
                        mGroupMessages.add(gsms);

                        if(MyApp.is_whitelabel_app && MyApp.isLite() && !MyApp.upgradedToPro && recipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                        {
                            break;
                        }
                    }
                }

                // Fails even when the file held rows, if none produced a recipient.
                if(mGroupMessages.size() == 0) {
                    importFailed(getString(R.string.error_not_found_message_recipient));
                    return -1;
                }
                else {
                    return 0;
                }
            }

            @Override
            public void run()
            {
                // Reset so that parsing always starts from the first row.
                mStopNow = false;
                mRowNo = 0;

                Boolean loadedFromFile = false;

                // A serialized copy of the parsed groups is reused when present. Any read failure
                // leaves loadedFromFile false, and the source file is parsed again.
                File file = new File(mTask.getGroupMessagesDataFilePath());
                mGroupMessagesDataFilePath = file.getAbsolutePath();
                if(file.exists()) {
                    FileInputStream fcp;
                    ObjectInputStream ois;
                    try {
                        fcp = new FileInputStream(mGroupMessagesDataFilePath);
                        ois = new ObjectInputStream(fcp);
                        mGroupMessages = (ArrayList<RawGroupSMSObject>) ois.readObject();
                        ois.close();
                        loadedFromFile = true;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(!loadedFromFile) {
                    AccessSemaphore asemaphore = new AccessSemaphore();
                    // The native reader is used only under the semaphore. The matching End call
                    // runs on success and on failure, before the access is released.
                    asemaphore.beginAccess();
                    Log.d("SendSMSService", "begin Semaphore Access loadThread");

                    int ret = 0;
                    int extlen = mImportFileName.length();
                    // The name needs more than four characters to be treated as CSV, so a name
                    // that is only ".csv" goes to the Excel path.
                    if (extlen > 4 && mImportFileName.substring(extlen - 4).equalsIgnoreCase(".csv")) {
                        ret = importRawGroupSMSCSVBegin();
                        xlsFunc.readCSVFileEnd();
                    } else {
                        ret = importRawGroupSMSBegin();
                        xlsFunc.readExcelFileEnd();
                    }
                    asemaphore.endAccess();
                    Log.d("SendSMSService", "end Semaphore Access loadThread");

                    // On failure nothing is cached and no what=3 message is sent. importFailed has
                    // already reported the error.
                    if (ret != 0) return;

                    FileOutputStream fcp;
                    ObjectOutputStream oos;
                    try {
                        // The cache is written only after a successful parse. A write error is
                        // only logged, and the next run parses again.
                        fcp = new FileOutputStream(mGroupMessagesDataFilePath);
                        oos = new ObjectOutputStream(fcp);
                        oos.writeObject(mGroupMessages);
                        oos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // For these task statuses, results stored in the database are laid over the loaded
                // contacts, whether they came from the cache or a fresh parse.
                if(mTask.mStatus == 0 || mTask.mStatus == 1 || mTask.mStatus == 9)
                {
                    ExcelSMSDBHelper dbhelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                    List<SMSSendResultObject> sendresultlist = dbhelper.fetchAllSendResults(mTask.mTaskId);
                    if(sendresultlist != null) {
                        for (int k = 0; k < sendresultlist.size(); k++) {
                            SMSSendResultObject sendresultobject = sendresultlist.get(k);
                            int groupMessageNo = sendresultobject.mGroupMessageNo;
                            int rowNo = sendresultobject.mRowNo;
                            // rowNo indexes rawContacts, which counts contacts after the mobile
                            // split rather than sheet rows. Results whose group or contact index
                            // falls outside the loaded data are skipped.
                            if (groupMessageNo < mGroupMessages.size() && rowNo < mGroupMessages.get(groupMessageNo).rawContacts.size()) {
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).resultCode = sendresultobject.mResult;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).serviceType = sendresultobject.mServiceType;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).serviceAccount = sendresultobject.mServiceAccount;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).sendTimeStamp = sendresultobject.mSendTimeStamp;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).sendEmailResultCode = sendresultobject.mSendEmailResult;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).sendEmailResultMessage = sendresultobject.mSendEmailResultMessage;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).simSlot = sendresultobject.mSimSlot;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).preMessageIndex = sendresultobject.mPreMessageIndex;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).preResultCode = sendresultobject.mPreResult;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).preSendTimeStamp = sendresultobject.mPreSendTimeStamp;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).preResultMessage = sendresultobject.mPreResultMessage;
                            }
                        }
                    }
                }

                // Sent after loading and the result overlay, on both the cache path and the parse
                // path.
                Message msg4 = new Message();
                msg4.what = 3;
                mHandler.sendMessage(msg4);
            }
        }

    }
}
