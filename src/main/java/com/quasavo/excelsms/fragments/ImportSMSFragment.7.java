package com.quasavo.excelsms.fragments;
import android.app.Fragment;
import android.os.Message;
import android.util.Log;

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

/**
 * Fragment that imports group messages and their recipients from an Excel sheet, and also serves
 * as license and reward-ad listener.
 */
public class ImportSMSFragment extends Fragment implements
        LicenseListener, RewardAdListener {
    private int mRowNo, mColNo, mRowNum, mColNum;
    private String mFilePath, mImportFileName;
    private Boolean mStopNow;
    private XlsFuncJNI xlsFunc;

    /**
     * Worker thread for the import; progress goes to the UI through mHandler, with what=1 carrying
     * the total row count and what=2 the current row.
     */
    class LoadThread extends Thread {
        /**
         * Reads groups until the sheet ends or mStopNow is set. A group is an optional subject
         * row, a message row, an optional email-message row, a "To" row, a header row, then
         * contact rows. Returns 0 on success, -1 after importFailed, or any other code from a cell
         * helper unchanged. mRowNo is not reset here, so reading starts at its current value.
         */
        public int importRawGroupSMSBegin() {
            File fileToBeImport = new File(mFilePath, mImportFileName);
            if (xlsFunc.readExcelFileBegin(
                    getActivity(), fileToBeImport.getAbsolutePath()) != 0) {
                String message = String.format(
                        getString(R.string.error_not_97_2003_excel),
                        mImportFileName);
                importFailed(message);
                return -1;
            }
            xlsFunc.getFirstRow();
            // The last row number is used as the row count, so rows 0 to lastRowNo-1 are visited.
            int lastRowNo = xlsFunc.getLastRow();
            mRowNum = lastRowNo;
            // Overwritten at each header row; this value only holds for reads before the first
            // header.
            mColNum = 8;
            if (mRowNum == 0) {
                String message2 = String.format(
                        getString(R.string.error_file_is_empty),
                        mImportFileName);
                importFailed(message2);
                return -1;
            }
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = mRowNum;
            mHandler.sendMessage(msg);
            ArrayList<RawGroupSMSObject> rawGroups = new ArrayList<RawGroupSMSObject>();
            // A column counts as Mobile or EmailAddress if it matches either the fixed title or
            // the user's configured title, ignoring case.
            String Mobile_str = "Mobile";
            String mobile_orig_value = AppSharedPrefs
                    .getMobileColumnTitle(getActivity());
            if (mobile_orig_value != null)
                Mobile_str = mobile_orig_value;
            String EmailAddress_str = "EmailAddress";
            String emailaddress_orig_value = AppSharedPrefs
                    .getEmailAddressColumnTitle(getActivity());
            if (emailaddress_orig_value != null)
                EmailAddress_str = emailaddress_orig_value;
            String rawMessage = "";
            String rawEmailMessage = "";
            String rawSubject = "";
            int rawContactCount = 0;
            // Comparing the Boolean unboxes it, so mStopNow must be non-null before the thread
            // runs.
            while (mRowNo < mRowNum && mStopNow == false) {
                Message msg2 = new Message();
                msg2.what = 2;
                msg2.arg1 = mRowNo;
                mHandler.sendMessage(msg2);

                mColNo = 0;
                ArrayList<LabelValueObject> rawDefines = importGroupSMSDefine();
                if (rawDefines != null) {
                    rawDefines.isEmpty();
                }
                ArrayList<LabelValueObject> rawPreMessages = importGroupSMSPreMessage();
                if (rawPreMessages != null) {
                    rawPreMessages.isEmpty();
                }
                // Only the subject is reset per group. rawMessage and rawEmailMessage keep the
                // previous group's text when a group has no message block.
                rawSubject = "";
                StringBuilder subjectBuilder = new StringBuilder();
                int import_subject_ret = importGroupSMSSubject(subjectBuilder);
                // 1 means the subject row was consumed; move to the next row and back to column 0.
                if (import_subject_ret == 1) {
                    rawSubject = subjectBuilder.toString().trim();
                    mRowNo += 1;
                    mColNo = 0;
                }

                StringBuilder messageBuilder = new StringBuilder();
                int import_sms_ret = importGroupSMSMessage(messageBuilder);
                // a message block is followed by an optional email message and a "To" row
                if (import_sms_ret != 0 && import_sms_ret != -104) {
                    // Codes other than 0, -104 and 1 abort the import.
                    if (import_sms_ret != 1)
                        return import_sms_ret;
                    rawMessage = messageBuilder.toString().trim();
                    mRowNo += 1;
                    mColNo = 0;

                    StringBuilder emailMessageBuilder = new StringBuilder();
                    int import_email_ret = importGroupEmailMessage(emailMessageBuilder);
                    // Only 0 and -106 mean no email message. Any other result takes the text and
                    // consumes the row.
                    if (import_email_ret != 0 && import_email_ret != -106) {
                        rawEmailMessage = emailMessageBuilder.toString().trim();
                        mRowNo += 1;
                        mColNo = 0;
                    }

                    // Here 0 means the cell matched; any other value aborts with that code.
                    int kk = importGroupSMSCurrentCellIs("To");
                    if (kk != 0)
                        return kk;
                    mRowNo += 1;
                }

                int returecode = xlsFunc
                        .readExcelFileARowColNum(mRowNo);
                if (returecode != 1) {
                    String message2 = String.format(
                            getString(R.string.error_not_97_2003_excel),
                            mImportFileName);
                    importFailed(message2);
                    return -1;
                }
                xlsFunc.getFirstCol();
                int lastColNo = xlsFunc.getLastCol();
                Log.d("ExcelSMS", "row=" + mRowNo + " lastColNo="
                        + lastColNo);
                // Data rows are read only up to this header width, so cells past the last header
                // are ignored.
                mColNum = lastColNo;
                ArrayList<String> columnHeaders = new ArrayList<String>();
                mColNo = 0;
                while (mColNo < mColNum) {
                    StringBuilder cellBuilder2 = new StringBuilder();
                    int import_cell_ret = importGroupSMSGetCurrentCell(cellBuilder2);
                    // Empty headers keep their slot, so columnHeaders.get(mColNo) always lines up
                    // with the cell being read.
                    if (import_cell_ret == 0) {
                        columnHeaders.add("");
                    } else if (import_cell_ret == 1) {
                        String cellValue = cellBuilder2.toString();
                        // Header aliases are folded to "Message" and "EmailMessage" so later
                        // lookups need one name.
                        if (cellValue.equalsIgnoreCase("ShortMessage")
                                || cellValue.equalsIgnoreCase("Message"))
                            cellValue = "Message";
                        if (cellValue.equalsIgnoreCase("Email Message")
                                || cellValue.equalsIgnoreCase("EmailBody")
                                || cellValue.equalsIgnoreCase("Email Body"))
                            cellValue = "EmailMessage";
                        columnHeaders.add(cellValue);
                    } else
                        return import_cell_ret;

                    mColNo += 1;
                }
                // Empty only when the header row reports no columns.
                if (columnHeaders.isEmpty()) {
                    String errorMessage = String
                            .format(getString(R.string.error_not_found_column_header),
                                    mRowNo);
                    importFailed(errorMessage);
                    return -1;
                }

                // With mail enabled, either a mobile or an email column is enough. Otherwise a
                // mobile column is required.
                boolean enableSendMail = AppSharedPrefs
                        .getEnableSendMail(getActivity());
                Boolean found_mobileColumn = false;
                Boolean found_emailaddressColumn = false;
                mColNo = 0;
                while (mColNo < mColNum) {
                    String cellValue = columnHeaders.get(mColNo);
                    if (cellValue.equalsIgnoreCase("Mobile")
                            || cellValue.equalsIgnoreCase(Mobile_str))
                        found_mobileColumn = true;
                    if (cellValue.equalsIgnoreCase("EmailAddress")
                            || cellValue
                            .equalsIgnoreCase(EmailAddress_str))
                        found_emailaddressColumn = true;
                    mColNo += 1;
                }
                if (enableSendMail) {
                    if (found_mobileColumn == false
                            && found_emailaddressColumn == false) {
                        String errorMessage = String
                                .format(getString(R.string.error_not_found_mobile_and_emailaddress),
                                        mRowNo);
                        importFailed(errorMessage);
                        return -1;
                    }
                } else {
                    if (found_mobileColumn == false) {
                        String errorMessage = String
                                .format(getString(R.string.error_not_found_mobile),
                                        mRowNo);
                        importFailed(errorMessage);
                        return -1;
                    }
                }

                ArrayList<RawContactObject> rawContacts = new ArrayList<RawContactObject>();
                // Step past the header row to the first contact row.
                mRowNo += 1;
                // mStopNow is not checked here, so a stop request takes effect only after the
                // current group ends.
                while (mRowNo < mRowNum) {
                    Message msg3 = new Message();
                    msg3.what = 2;
                    msg3.arg1 = mRowNo;
                    mHandler.sendMessage(msg3);

                    mColNo = 0;
                    StringBuilder cellBuilder2 = new StringBuilder();
                    int import_cell_ret = importGroupSMSGetCurrentCell(cellBuilder2);
                    if (import_cell_ret != 0 && import_cell_ret != 1)
                        return import_cell_ret;
                    String cellValue = cellBuilder2.toString();
                    // A first cell of Define or a message title starts the next group. The break
                    // leaves mRowNo on that row so the outer loop reads it again.
                    if ((import_cell_ret == 1
                            && cellValue.equalsIgnoreCase("Define"))
                            || (import_cell_ret == 1 && (cellValue
                            .equalsIgnoreCase("Message")
                            || cellValue
                            .equalsIgnoreCase("Short Message") || cellValue
                            .equalsIgnoreCase("ShortMessage")))
                            || (import_cell_ret == 1 && (cellValue
                            .equalsIgnoreCase("EmailMessage")
                            || cellValue
                            .equalsIgnoreCase("Email Message")
                            || cellValue
                            .equalsIgnoreCase("Email Body") || cellValue
                            .equalsIgnoreCase("EmailBody"))))
                        break;

                    ArrayList<String> fieldValues = new ArrayList<String>();
                    mColNo = 0;
                    String MobileText = "";
                    String EmailAddressText = "";
                    int resultCode = 0;
                    int deliveryResultCode = 0;
                    int preResultCode = 0;
                    String preMessage = "";
                    while (mColNo < mColNum) {
                        StringBuilder cellBuilder = new StringBuilder();
                        import_cell_ret = importGroupSMSGetCurrentCell(cellBuilder);
                        if (import_cell_ret != 0 && import_cell_ret != 1)
                            return import_cell_ret;
                        cellValue = "";
                        if (import_cell_ret == 1)
                            cellValue = cellBuilder.toString();
                        cellValue = cellValue.trim();
                        String name = columnHeaders.get(mColNo);
                        // Several mobile columns are joined with newlines and split into one
                        // contact each. For example, "111" and "222" give "111\n222", which yields
                        // two contacts.
                        if (name.equalsIgnoreCase("Mobile")
                                || name.equalsIgnoreCase(Mobile_str)) {
                            // An empty first column leaves the text empty, so a later non-empty
                            // value replaces it rather than adding a leading newline.
                            if (MobileText.length() == 0)
                                MobileText = cellValue;
                            else
                                MobileText = MobileText + "\n"
                                        + cellValue;
                        }
                        if (name.equalsIgnoreCase("EmailAddress")
                                || name.equalsIgnoreCase(EmailAddress_str)) {
                            if (EmailAddressText.length() == 0)
                                EmailAddressText = cellValue;
                            else
                                EmailAddressText = EmailAddressText
                                        + "\n" + cellValue;
                        }

                        if (name.equalsIgnoreCase("Message")) {
                            cellValue.trim();
                        }
                        // OK maps to -1 and Failed to 1; any other text leaves 0.
                        if (name.equalsIgnoreCase("SendResult")) {
                            if (cellValue.equalsIgnoreCase("OK"))
                                resultCode = -1;
                            else if (cellValue.equalsIgnoreCase("Failed"))
                                resultCode = 1;
                        }
                        if (name.equalsIgnoreCase("DeliveryResult")
                                && cellValue.equalsIgnoreCase("OK")) {
                            deliveryResultCode = -1;
                        }
                        if (name.equalsIgnoreCase("PreMessage")) {
                            preMessage = cellValue.trim();
                        }
                        if (name.equalsIgnoreCase("PreSendResult")) {
                            if (cellValue.equalsIgnoreCase("OK"))
                                preResultCode = -1;
                            else if (cellValue.equalsIgnoreCase("Failed"))
                                preResultCode = 1;
                        }

                        // Values are trimmed and kept in header order, one per column, including
                        // empty cells.
                        fieldValues.add(cellValue);
                        mColNo += 1;
                    }
                    if (MobileText == null)
                        MobileText = "";
                    if (EmailAddressText == null)
                        EmailAddressText = "";

                    // Rows with neither a mobile nor an email address are skipped silently.
                    if (MobileText.length() == 0
                            && EmailAddressText.length() == 0) {
                        mRowNo += 1;
                        continue;
                    }
                    // String.split drops trailing empties, so "111\n" gives one number. An empty
                    // MobileText with an email gives one contact with an empty mobile.
                    String Mobiles[] = MobileText.split("[\n]");
                    for (String MSISDN : Mobiles) {
                        RawContactObject rawContact = new RawContactObject();
                        rawContact.mobile = MSISDN;
                        rawContact.emailaddress = EmailAddressText;
                        // All contacts split from one row share the same fieldValues list and
                        // email text.
                        rawContact.fieldValues = fieldValues;
                        rawContact.resultCode = resultCode;
                        rawContact.deliveryResultCode = deliveryResultCode;
                        rawContact.deliveryTimeStamp = null;
                        rawContact.sendEmailResultCode = 0;
                        rawContact.sendEmailResultMessage = "";
                        rawContact.preResultCode = preResultCode;
                        rawContact.preMessage = preMessage;
                        rawContacts.add(rawContact);
                        rawContactCount++;
                        // The lite cap counts recipients across all groups. It is checked here,
                        // after the row and after the group, so reaching it exits every loop. The
                        // group holding the last contacts is still added.
                        if (MyApp.is_whitelabel_app
                                && MyApp.isLite()
                                && MyApp.upgradedToPro != true
                                && rawContactCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                            break;
                    }
                    if (MyApp.is_whitelabel_app
                            && MyApp.isLite()
                            && MyApp.upgradedToPro != true
                            && rawContactCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                        break;

                    mRowNo += 1;
                }
                // Groups that end up with no contacts are dropped.
                if (rawContacts.size() != 0) {
                    RawGroupSMSObject rawGroup = new RawGroupSMSObject();
                    rawGroup.rawDefines = rawDefines;
                    rawGroup.rawPreMessages = rawPreMessages;
                    rawGroup.rawMessage = rawMessage;
                    rawGroup.rawEmailMessage = rawEmailMessage;
                    rawGroup.rawSubject = rawSubject;
                    rawGroup.rawContacts = rawContacts;
                    rawGroup.columnHeaders = columnHeaders;
                    rawGroups.add(rawGroup);
                    if (MyApp.is_whitelabel_app
                            && MyApp.isLite()
                            && MyApp.upgradedToPro != true
                            && rawContactCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                        break;

                }
            }
            // Stored before the empty check, so an import with no groups still replaces the
            // previous list.
            MyApp.setGroupMessages(rawGroups);
            if (rawGroups.size() == 0) {
                String error_message = getString(R.string.error_not_found_message_recipient);
                importFailed(error_message);
                return -1;
            }

            return 0;
        }

    }

}
