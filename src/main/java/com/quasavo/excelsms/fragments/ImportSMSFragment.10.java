package com.quasavo.excelsms.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Message;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.RawGroupSMSObject;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ImportSMSFragment extends Fragment implements LicenseListener, RewardAdListener {

    private XlsFuncJNI xlsFunc;

    private int mRowNo;
    private int mRowNum;
    private int mColNum;
    private String mFileName;
    private String mSendResultFileName;
    private String mFilePath;
    private Boolean mSaveSource;
    private Boolean mSaveAll;

    /**
     * Worker thread that writes the grouped SMS data and their send results into an Excel file
     * and reports progress through the handler.
     */
    class SaveThread extends Thread {

        /**
         * Fills cells columnNo through colNum - 1 with empty strings so that a row always spans
         * the full width given to genExcelFileBegin. If columnNo >= colNum, nothing is written.
         */
        public void appendEmptyColumns(int columnNo, int colNum) {
            for (int i = columnNo; i < colNum; i++) {
                xlsFunc.genExcelFileARowCell(mColNum, i, "unicode", "");
            }
        }

        /**
         * Builds the workbook in two passes: first it sizes it to mRowNum by mColNum, then it
         * writes every row padded to mColNum cells. It returns 0 on success, or
         * genExcelFileBegin's nonzero code, in which case nothing is written and genExcelFileEnd
         * is not called. It also appends result headers to the shared group lists, so later
         * readers of MyApp.getGroupMessages() see the extra columns.
         */
        public int genSMSResult() {
            mRowNum = 0;
            mColNum = 0;
            Boolean hasSendResult = false, hasDeliveryResult = false;
            Boolean hasPreSendResult = false;
            ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
            String mobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(getActivity());
            if (mobileColumnTitle == null) mobileColumnTitle = "Mobile";
            for (int n = 0; n < groupMessages.size(); n++) {
                // Each group takes 5 fixed rows: Subject, Message, EmailMessage, the "To" label
                // and the header row. Example: 3 contacts with 2 selected and mSaveAll false gives
                // 5 + 2 = 7 rows.
                if (mSaveAll) mRowNum += 5 + groupMessages.get(n).rawContacts.size();
                else {
                    mRowNum += 5;
                    for (int m = 0; m < groupMessages.get(n).rawContacts.size(); m++) {
                        // This must skip the same contacts as the write loop below, or the
                        // declared row count will not match the rows written.
                        if (!groupMessages.get(n).rawContacts.get(m).unselected) mRowNum++;
                    }
                }

                if (groupMessages.get(n).rawDefines != null &&
                        groupMessages.get(n).rawDefines.size() > 0) {
                    // One "Define" label row plus one row per define. Example: 2 defines add 3
                    // rows.
                    mRowNum += 1 + groupMessages.get(n).rawDefines.size();
                }

                if (groupMessages.get(n).rawPreMessages != null &&
                        groupMessages.get(n).rawPreMessages.size() > 0) {
                    mRowNum += 1 + groupMessages.get(n).rawPreMessages.size();
                }

                for (int m = 0; m < groupMessages.get(n).columnHeaders.size(); m++) {
                    String colHeaderText = groupMessages.get(n).columnHeaders.get(m);
                    if (colHeaderText.equalsIgnoreCase("SendResult")) {
                        hasSendResult = true;
                    }
                    if (colHeaderText.equalsIgnoreCase("DeliveryResult")) {
                        hasDeliveryResult = true;
                    }
                    if (colHeaderText.equalsIgnoreCase("PreSendResult")) {
                        hasPreSendResult = true;
                    }
                }

                // The sheet width is the widest header list over all groups. Narrower groups are
                // padded with empty cells when written.
                if (groupMessages.get(n).columnHeaders.size() > mColNum) {
                    mColNum = groupMessages.get(n).columnHeaders.size();
                }
            }

            // Result columns are added only when writing a separate result file. When one group
            // already has a header, that block is skipped for every group. Because the headers are
            // appended to the shared lists, a second run finds them and does not add them again.
            if (!mSaveSource) {
                if (!hasSendResult) {
                    // One column for each of the 9 headers appended below. With all three blocks,
                    // the width grows by 9 + 4 + 1 = 14.
                    mColNum += 9;
                    for (int n = 0; n < groupMessages.size(); n++) {
                        groupMessages.get(n).columnHeaders.add("SIM");
                        groupMessages.get(n).columnHeaders.add("PreMessage");
                        groupMessages.get(n).columnHeaders.add("SendResult");
                        groupMessages.get(n).columnHeaders.add("ResultCode");
                        groupMessages.get(n).columnHeaders.add("ResultMessage");
                        groupMessages.get(n).columnHeaders.add("SendPlugin");
                        groupMessages.get(n).columnHeaders.add("SendTimeStamp");
                        groupMessages.get(n).columnHeaders.add("SendEmailResult");
                        groupMessages.get(n).columnHeaders.add("SendEmailResultMessage");
                    }
                }

                if (!hasPreSendResult) {
                    mColNum += 4;
                    for (int n = 0; n < groupMessages.size(); n++) {
                        groupMessages.get(n).columnHeaders.add("PreSendResult");
                        groupMessages.get(n).columnHeaders.add("PreResultCode");
                        groupMessages.get(n).columnHeaders.add("PreResultMessage");
                        groupMessages.get(n).columnHeaders.add("PreSendTimeStamp");
                    }
                }

                if (!hasDeliveryResult) {
                    mColNum += 1;
                    for (int n = 0; n < groupMessages.size(); n++) {
                        groupMessages.get(n).columnHeaders.add("DeliveryResult");
                    }
                }
            }

            mRowNo = 0;
            // A result file uses its own name. Saving the source writes to the original file name
            // in the same directory.
            File fileExcel = !mSaveSource ? new File(mFilePath, mSendResultFileName) :
                    new File(mFilePath, mFileName);

            int nRetCode = xlsFunc.genExcelFileBegin(fileExcel.getAbsolutePath(),
                    mRowNum, mColNum);
            if (nRetCode != 0) return nRetCode;

            int progressData = 0;
            for (int i = 0; i < groupMessages.size(); i++) {
                if (groupMessages.get(i).rawDefines != null &&
                        groupMessages.get(i).rawDefines.size() > 0) {
                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Define");
                    appendEmptyColumns(1, mColNum);

                    for (int j = 0; j < groupMessages.get(i).rawDefines.size(); j++) {
                        xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "");
                        String val0 = groupMessages.get(i).rawDefines.get(j).label;
                        xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", val0);
                        String val1 = groupMessages.get(i).rawDefines.get(j).value;
                        xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", val1);
                        appendEmptyColumns(3, mColNum);
                    }
                }

                if (groupMessages.get(i).rawPreMessages != null &&
                        groupMessages.get(i).rawPreMessages.size() > 0) {
                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "PreMessage");
                    appendEmptyColumns(1, mColNum);

                    for (int j = 0; j < groupMessages.get(i).rawPreMessages.size(); j++) {
                        xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "");
                        String val0 = groupMessages.get(i).rawPreMessages.get(j).label;
                        xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", val0);
                        String val1 = groupMessages.get(i).rawPreMessages.get(j).value;
                        xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", val1);
                        appendEmptyColumns(3, mColNum);
                    }
                }

                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Subject");
                String strText = groupMessages.get(i).rawSubject;
                xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", strText);
                appendEmptyColumns(2, mColNum);

                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Message");
                strText = groupMessages.get(i).rawMessage;
                xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", strText);
                appendEmptyColumns(2, mColNum);

                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "EmailMessage");
                strText = groupMessages.get(i).rawEmailMessage;
                // A blank or whitespace-only email body falls back to the SMS text.
                if (strText.trim().length() == 0)
                    strText = groupMessages.get(i).rawMessage;
                xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", strText);
                appendEmptyColumns(2, mColNum);

                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "To");
                appendEmptyColumns(1, mColNum);

                int k = 0;
                for (k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
                    String colHeaderText = groupMessages.get(i).columnHeaders.get(k);
                    xlsFunc.genExcelFileARowCell(mColNum, k, "unicode", colHeaderText);
                }
                // k equals the header count here, so only the columns past this group's headers
                // are padded.
                appendEmptyColumns(k, mColNum);

                for (int j = 0; j < groupMessages.get(i).rawContacts.size(); j++) {
                    // Same selection rule as the counting pass above.
                    if (!mSaveAll && groupMessages.get(i).rawContacts.get(j).unselected) continue;
                    for (k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
                        String colHeaderText = groupMessages.get(i).columnHeaders.get(k);
                        // result columns are written empty when saving back to the source file
                        if (colHeaderText.equalsIgnoreCase("SIM")) {
                            strText = "";
                            if (!mSaveSource) {
                                int simSlot = groupMessages.get(i).rawContacts.get(j).simSlot;
                                // A value of 0 means no slot was recorded, and the cell stays
                                // empty.
                                if (simSlot != 0)
                                    strText = String.format(Locale.US, "%d", simSlot);
                            }
                        } else if (colHeaderText.equalsIgnoreCase("PreMessage")) {
                            strText = "";
                            if (!mSaveSource) {
                                int preMessageIndex = groupMessages.get(i).rawContacts.get(j).preMessageIndex;
                                if (preMessageIndex != 0)
                                    strText = String.format(Locale.US, "%d", preMessageIndex);
                            }
                        } else if (colHeaderText.equalsIgnoreCase("SendResult")) {
                            if (mSaveSource) {
                                strText = "";
                            } else {
                                int resultCode = groupMessages.get(i).rawContacts.get(j).resultCode;
                                // Activity.RESULT_OK is -1. 0 means the message was never sent,
                                // and any other code counts as a failure.
                                switch (resultCode) {
                                    case Activity.RESULT_OK:
                                        strText = "OK";
                                        break;
                                    case 0:
                                        strText = "Unsent";
                                        break;
                                    default:
                                        strText = "Failed";
                                        break;
                                }
                            }
                        } else if (colHeaderText.equalsIgnoreCase("ResultCode")) {
                            strText = "";
                            if (!mSaveSource) {
                                int resultCode = groupMessages.get(i).rawContacts.get(j).resultCode;
                                // The raw code is written only for failures. OK and unsent rows
                                // leave this cell empty.
                                if (resultCode != Activity.RESULT_OK && resultCode != 0)
                                    strText = String.format(Locale.US, "%d", resultCode);
                            }
                        } else if (colHeaderText.equalsIgnoreCase("ResultMessage")) {
                            if (mSaveSource) {
                                strText = "";
                            } else {
                                strText = groupMessages.get(i).rawContacts.get(j).resultMessage;
                                if (strText == null) strText = "";
                            }
                        } else if (colHeaderText.equalsIgnoreCase("PreSendResult")) {
                            // The PreSend, PreResult, SendEmailResult and SendEmailResultMessage
                            // columns are filled whether or not mSaveSource is set.
                            int resultCode = groupMessages.get(i).rawContacts.get(j).preResultCode;
                            switch (resultCode) {
                                case Activity.RESULT_OK:
                                    strText = "OK";
                                    break;
                                case 0:
                                    strText = "Unsent";
                                    break;
                                default:
                                    strText = "Failed";
                                    break;
                            }
                        } else if (colHeaderText.equalsIgnoreCase("PreResultCode")) {
                            strText = "";
                            int resultCode = groupMessages.get(i).rawContacts.get(j).preResultCode;
                            if (resultCode != Activity.RESULT_OK && resultCode != 0) {
                                strText = String.format(Locale.US, "%d", resultCode);
                            }
                        } else if (colHeaderText.equalsIgnoreCase("PreResultMessage")) {
                            strText = groupMessages.get(i).rawContacts.get(j).preResultMessage;
                            if (strText == null) strText = "";
                        } else if (colHeaderText.equalsIgnoreCase("PreSendTimeStamp")) {
                            strText = groupMessages.get(i).rawContacts.get(j).preSendTimeStamp;
                            if (strText == null) strText = "";
                        } else if (colHeaderText.equalsIgnoreCase("SendTimeStamp")) {
                            if (mSaveSource) {
                                strText = "";
                            } else {
                                strText = groupMessages.get(i).rawContacts.get(j).sendTimeStamp;
                                if (strText == null) strText = "";
                            }
                        } else if (colHeaderText.equalsIgnoreCase("SendPlugin")) {
                            if (mSaveSource) {
                                strText = "";
                            } else {
                                strText = groupMessages.get(i).rawContacts.get(j).serviceAccount;
                                if (strText == null) strText = "";
                            }
                        } else if (colHeaderText.equalsIgnoreCase("DeliveryResult")) {
                            if (mSaveSource) {
                                strText = "";
                            } else {
                                int resultCode = groupMessages.get(i).rawContacts.get(j).deliveryResultCode;
                                switch (resultCode) {
                                    case Activity.RESULT_OK:
                                        strText = "OK";
                                        break;
                                    case 0:
                                        strText = "Undeliveried";
                                        break;
                                    default:
                                        strText = "Failed";
                                        break;
                                }

                                // Without waiting for delivery reports, the code carries no
                                // meaning, so the cell is cleared.
                                if (!AppSharedPrefs.getSentSMSWaitForDelivery(getActivity())) strText = "";
                            }
                        } else if (colHeaderText.equalsIgnoreCase("SendEmailResult")) {
                            int resultCode = groupMessages.get(i).rawContacts.get(j).sendEmailResultCode;
                            switch (resultCode) {
                                case Activity.RESULT_OK:
                                    strText = "OK";
                                    break;
                                case 0:
                                    strText = "Unsent";
                                    break;
                                default:
                                    // Failures keep their code, for example "Failed(3)".
                                    strText = String.format(Locale.US, "Failed(%d)", resultCode);
                                    break;
                            }
                            String emailaddress = groupMessages.get(i).rawContacts.get(j).emailaddress;
                            if (emailaddress == null) emailaddress = "";
                            // Contacts with no email address get an empty email result, whatever
                            // their code.
                            if (emailaddress.length() == 0) strText = "";
                        } else if (colHeaderText.equalsIgnoreCase("SendEmailResultMessage")) {
                            strText = groupMessages.get(i).rawContacts.get(j).sendEmailResultMessage;
                            if (strText == null) strText = "";
                        } else if (colHeaderText.equalsIgnoreCase(mobileColumnTitle)) {
                            if (mSaveSource) {
                                // Saving the source keeps the value as read. A result file gets
                                // the contact's mobile field instead.
                                strText = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
                            } else {
                                strText = groupMessages.get(i).rawContacts.get(j).mobile;
                                if (strText == null) strText = "";
                            }
                        } else {
                            strText = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
                        }
                        xlsFunc.genExcelFileARowCell(mColNum, k, "unicode", strText);
                    }

                    // k is the header count after the inner loop.
                    appendEmptyColumns(k, mColNum);

                    Message message = new Message();
                    message.what = 8;
                    // arg1 counts contact rows written from 0 across all groups. It does not
                    // restart for each group.
                    message.arg1 = progressData++;
                    mHandler.sendMessage(message);
                }
            }

            xlsFunc.genExcelFileEnd();
            return 0;
        }

    }
}
