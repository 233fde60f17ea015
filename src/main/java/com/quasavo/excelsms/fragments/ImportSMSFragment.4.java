package com.quasavo.excelsms.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.BaseActivity;
import com.quasavo.excelsms.CommonUtil;
import com.quasavo.excelsms.MainNewActivity;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.RawGroupSMSObject;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class ImportSMSFragment extends Fragment implements LicenseListener, RewardAdListener{

    private SimpleAdapter mAdapter;
    private ProgressDialog mDialog;
    private String mFilePath, mImportFileName;
    private String mMessagePhoneNumber;
    private String mMessageRecipientNumber; // include both mobile number and email address
    private String mMessageBody;
    private String mSubject;             // include both mobile template message and email template subject
    private ArrayList<String> mDivideMessageBodies;
    private String mSendResult;
    private int mRecipientsSelectedCount;
    private int mMessagesCount;
    private int mSentSucceed, mSentFail;
    private Boolean mIsSent;
    private Boolean mStopNow;
    private int mTotalElapsedSeconds, mSpeedPerMessage;
    private Boolean mSendThreadEnd;

    String getSendResult(int resultCode) {
        String errorMessage = "";
        // -1 means success. 0 yields an empty string, and any other code not listed reads as a
        // failure.
        if (resultCode == -1)
            errorMessage = getString(R.string.smsresult_success);
        else if (resultCode == 98)
            errorMessage = getString(R.string.smsresult_blocked);
        else if (resultCode == 99)
            errorMessage = getString(R.string.smsresult_duplicated);
        else if (resultCode != 0)
            errorMessage = getString(R.string.smsresult_fail);
        return errorMessage;
    }

    String getSendMailResult(int resultCode) {
        String errorMessage = "";
        if (resultCode == -1)
            errorMessage = getString(R.string.smsresult_success);
        else if (resultCode != 0)
            errorMessage = getString(R.string.smsresult_fail);
        return errorMessage;
    }

    /**
     * get message info from rawGroupMessages, pick one phone number, mesage body
     * rawMessage, resultText
     *
     * @param rowId
     */
    Boolean getMessage(int rowId) {
        ArrayList<RawGroupSMSObject> _rawGroupMessages = MyApp.getGroupMessages();

        // index counts only selected contacts, in order across all groups, so rowId is a position
        // among selected rows and not among all rows.
        int index = 0;
        for (int i = 0; i < _rawGroupMessages.size(); i++)
            for (int j = 0; j < _rawGroupMessages.get(i).rawContacts.size(); j++) {
                if (_rawGroupMessages.get(i).rawContacts.get(j).unselected)
                    continue;

                if (index == rowId) {
                    String strMessage = "";
                    for (int k = 0; k < _rawGroupMessages.get(i).columnHeaders.size(); k++) {
                        String header = _rawGroupMessages.get(i).columnHeaders.get(k);
                        // A contact's own "Message" column (case-insensitive) overrides the group
                        // template. If several columns match, the last one wins, and an empty cell
                        // falls back to rawMessage.
                        if (header.equalsIgnoreCase("Message"))
                            strMessage = _rawGroupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
                    }

                    if (strMessage.length() > 0)
                        strMessage = new String(strMessage);
                    else
                        strMessage = new String(_rawGroupMessages.get(i).rawMessage);

                    // replace tag placeholder with text
                    String tagsInTemplate[] = CommonUtil.getAllTags(strMessage);
                    for (int k = 0; k < tagsInTemplate.length; k++) {
                        // replace predefined field, example date, time, location ...
                        if (_rawGroupMessages.get(i).rawDefines.size() > 0) {
                            for (int m = 0; m < _rawGroupMessages.get(i).rawDefines.size(); m++) {
                                String defineFieldLabel = _rawGroupMessages.get(i).rawDefines.get(m).label;
                                if (CommonUtil.spaceInsensitiveCompare(defineFieldLabel, tagsInTemplate[k]) == 0) {
                                    // The match ignores case, and quoteReplacement keeps '$' and
                                    // '\' in the value literal.
                                    strMessage = strMessage.replaceAll("(?i)\\{" + tagsInTemplate[k] + "\\}",
                                            Matcher.quoteReplacement(_rawGroupMessages.get(i).rawDefines.get(m).value));
                                }
                            }
                        }

                        // replace tag in message
                        for (int m = 0; m < _rawGroupMessages.get(i).columnHeaders.size(); m++) {
                            if (CommonUtil.spaceInsensitiveCompare(_rawGroupMessages.get(i).columnHeaders.get(m), tagsInTemplate[k]) == 0) {
                                String tagValue = _rawGroupMessages.get(i).rawContacts.get(j).fieldValues.get(m);
                                strMessage = strMessage.replaceAll("(?i)\\{" + tagsInTemplate[k] + "\\}",
                                        Matcher.quoteReplacement(tagValue));
                            }
                        }
                    }

                    mMessageBody = strMessage;

                    // subject
                    String subjectStr = _rawGroupMessages.get(i).rawSubject;
                    if (subjectStr == null || subjectStr.length() == 0)
                        mSubject = "";
                    else {
                        subjectStr = new String(subjectStr);
                        // replace tag placeholder with text
                        for (int k = 0; k < tagsInTemplate.length; k++) {
                            // replace predefined field, example date, time, location ...
                            if (_rawGroupMessages.get(i).rawDefines.size() > 0) {
                                for (int m = 0; m < _rawGroupMessages.get(i).rawDefines.size(); m++) {
                                    String defineFieldLabel = _rawGroupMessages.get(i).rawDefines.get(m).label;
                                    if (CommonUtil.spaceInsensitiveCompare(defineFieldLabel, tagsInTemplate[k]) == 0) {
                                        subjectStr = subjectStr.replaceAll("(?i)\\{" + tagsInTemplate[k] + "\\}",
                                                Matcher.quoteReplacement(_rawGroupMessages.get(i).rawDefines.get(m).value));
                                    }
                                }
                            }

                            // replace tag in message
                            for (int m = 0; m < _rawGroupMessages.get(i).columnHeaders.size(); m++) {
                                if (CommonUtil.spaceInsensitiveCompare(_rawGroupMessages.get(i).columnHeaders.get(m), tagsInTemplate[k]) == 0) {
                                    String tagValue = _rawGroupMessages.get(i).rawContacts.get(j).fieldValues.get(m);
                                    subjectStr = subjectStr.replaceAll("(?i)\\{" + tagsInTemplate[k] + "\\}",
                                            Matcher.quoteReplacement(tagValue));
                                }
                            }
                        }
                        mSubject = subjectStr;
                    }

                    SmsManager smsManager = SmsManager.getDefault();
                    // Splits the body into parts that each fit in one SMS.
                    mDivideMessageBodies = smsManager.divideMessage(mMessageBody);

                    mMessagePhoneNumber = _rawGroupMessages.get(i).rawContacts.get(j).mobile;
                    mMessageRecipientNumber = mMessagePhoneNumber;

                    boolean enableSendMail = AppSharedPrefs.getEnableSendMail(getActivity());
                    String emailAddress = _rawGroupMessages.get(i).rawContacts.get(j).emailaddress;
                    if (emailAddress == null) emailAddress = "";

                    // mobile number and email address
                    if (enableSendMail) {
                        if (mMessagePhoneNumber == null)
                            mMessagePhoneNumber = "";
                        if (mMessagePhoneNumber.length() == 0)
                            mMessageRecipientNumber = emailAddress;
                        else
                            if (emailAddress.length() > 0)
                                mMessageRecipientNumber =  mMessagePhoneNumber + " , " + emailAddress;
                    }

                    // resultText
                    int resultCode = _rawGroupMessages.get(i).rawContacts.get(j).resultCode;
                    mSendResult = getSendResult(resultCode);

                    // Email-only contacts report the mail result. Contacts with both report the
                    // SMS result, then ", " and the mail result when that is non-empty.
                    if (enableSendMail) {
                        if (mMessagePhoneNumber.length() == 0)
                            mSendResult = getSendMailResult(_rawGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode);
                        else if (emailAddress.length() > 0) {
                            String sendEmailResult = getSendMailResult(_rawGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode);
                            if (sendEmailResult != null && sendEmailResult.length() > 0)
                                mSendResult = mSendResult + " , " + sendEmailResult;
                        }
                    }
                    return true;
                }
                index++;
            }
        return false;
    }

    public void selectFilesFromSD(final File dir) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

        ListView lv = new ListView(getActivity());

        final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
        final File[] list = dir.listFiles(importFileFilter);
        if ( list != null ) {
            // Sort
            Arrays.sort(list, new Comparator<File>() {
                @Override
                public int compare(final File object1, final File object2) {
                    if ( object1.isDirectory() && object2.isDirectory() )
                        return object1.getName().compareToIgnoreCase(object2.getName());
                    else if ( object1.isDirectory() && !object2.isDirectory() )
                        return 1;
                    else if ( !object1.isDirectory() && object2.isDirectory() )
                        return -1;
                    else {
                        return Long.valueOf(object2.lastModified()).compareTo(object1.lastModified());
                    }
                }
            });
        }

        // The ".." entry is added only below the root and only when the parent is readable. Clicks
        // must allow for it being absent.
        if ( !dir.getAbsolutePath().equals("/") ) {
            if ( dir.getParentFile().canRead() ) {
                // Add parent directory for navigation
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("title", "..");
                item.put("detail", getString(R.string.parent_path));
                item.put("size", "");
                item.put("checked", false);
                myData.add(item);
            }
        }

        if ( list != null )
            for ( File file : list ) {
                Map<String, Object> item = new HashMap<String, Object>();
                Date fileTime = new Date(file.lastModified());
                if ( file.isDirectory() ) {
                    item.put("title", String.format("[%s]", file.getName()));
                } else {
                    item.put("title", file.getName());
                }
                item.put("detail", fileTime.toLocaleString());
                if ( file.isDirectory() ) {
                    item.put("size", "");
                } else {
                    // Size is shown in units of 1000 bytes.
                    item.put("size", CommonUtil.storage2String(file.length() / 1000));
                }
                item.put("checked", false);
                myData.add(item);
            }

        lv.setAdapter(new SimpleAdapter(getActivity(), myData, R.layout.fileitem, new String[]{"title", "detail", "checked", "size"}, new int[]{R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize}));
        dialogBuilder.setView(lv);
        dialogBuilder.setTitle(dir.getAbsolutePath());
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        final Dialog aDialog = dialogBuilder.create();
        // The dialog cannot be dismissed by back or an outside touch. Only the cancel button or
        // picking an entry closes it.
        aDialog.setCancelable(false);
        aDialog.setCanceledOnTouchOutside(false);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int which, final long id) {
                final HashMap<String, Object> o = (HashMap<String, Object>)  myData.get(which);
                // click .. means go up
                if (which == 0 && o.get("title").equals("..")) {
                    File aFile = dir.getParentFile();
                    aDialog.dismiss();
                    selectFilesFromSD(aFile);
                    return;
                }

                // -1 for the ".." entry at the top
                if ( !dir.getAbsolutePath().equals("/") ) {
                    final HashMap<String, Object> o0 = (HashMap<String, Object>)  myData.get(0);
                    if ( o0.get("title").equals("..") )
                        which = which - 1;
                }

                //Now checking if list is not null and if this is a directory.
                if ( list != null && list[which].isDirectory() ) {  //if its a directory
                    File newFile = list[which];
                    aDialog.dismiss();
                    selectFilesFromSD(newFile);
                    return;
                }


                // Counters are reset before loading so results from a previous file are not
                // carried over.
                mIsSent = false;
                mSentSucceed = 0;
                mSentFail = 0;
                mImportFileName = (String) o.get("title");
                mFilePath = dir.getAbsolutePath();

                refreshItems();
                mAdapter.notifyDataSetChanged();
                loadGroupMessages();

                aDialog.dismiss(); // dismiss the alert dialog after loading the file
            }

        });
        aDialog.show();
    }

    public void loadGroupMessages() {
        // Reset before the thread starts so a cancel from an earlier run does not stop this load
        // at once. The cancel button only sets this flag, and the thread must check it.
        mStopNow = false;

        mDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTitle(getActivity().getString(R.string.loading_sms));
        mDialog.setMessage("\n");
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mStopNow = true;
            }

        });
        mDialog.show();

        LoadThread thread = new LoadThread();
        thread.start();
    }

    public void alertInstallPlugins(){

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        builder.setTitle(getString(R.string.title_send_message));
        builder.setMessage(getString(R.string.messages_download_plugins));
        builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public boolean exceedOutgoingLimit() {
        // Lite builds that are not upgraded and not white-label stop here when over the stored SMS
        // limit. The user is offered a reward video, and the hourly check below is skipped.
        if (!MyApp.is_whitelabel_app){
            if (MyApp.isLite() && !MyApp.upgradedToPro) {
                if (mMessagesCount > AppSharedPrefs.getTotalSMSLimit(getActivity())) {
                    // ask user to watch reward video ad to open more capacity temporary
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            loadRewardAD();
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                    builder.setTitle(getString(R.string.title_send_message));
                    builder.setMessage(String.format(getString(R.string.note_lite_limit_click_watch_video), AppSharedPrefs.getTotalSMSLimit(getActivity())));
                    builder.setPositiveButton(getString(R.string.watch_video), dialogClickListener);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return true;
                }
            }
        }

        // The outgoing check runs only after a nonzero total elapsed time has already been set.
        if (mTotalElapsedSeconds == 0)
            return false;

        // SMS Outgoing Check
        int pkgPendingCount = CommonUtil.getSMSOutgoingCheckMaxCount(getActivity());
        int pluginsCount = CommonUtil.getSendPluginsCount(getActivity());
        // With write SMS permission the device itself counts as one more plugin. Only without it
        // does a plugin count of zero show the install prompt and block sending.
        if (MyApp.has_write_sms_permission)
            pluginsCount++;
        else
        if (pluginsCount == 0) {
            alertInstallPlugins();
            return true;
        }
        int maxMessages = pkgPendingCount * pluginsCount; // max messages can handle in 1 hours

        // force adjust sms sending spead
        double minSecondsPerMessage = 3600.0 / maxMessages;
        double speedToSendMessage = AppSharedPrefs.getSMSTransmissionSpeed(getActivity());
        // Both values round up when the fraction is at least 0.1. For example, 1.25 s per message
        // gives 1250 ms, and 7 messages at 0.15 s give (int)(1.05 + 0.9) = 1 second.
        mSpeedPerMessage = (int)(speedToSendMessage * 1000 + 0.9);
        mTotalElapsedSeconds = (int)(mMessagesCount * speedToSendMessage + 0.9);
        // A total of 0 is raised to 1 so the divisions by mTotalElapsedSeconds below never divide
        // by zero.
        if (mTotalElapsedSeconds == 0)
            mTotalElapsedSeconds = 1;

        if (mTotalElapsedSeconds > 3600 || mMessagesCount >= maxMessages) {
            if (mTotalElapsedSeconds != 0) {
                // This is integer math: messages per hour at the current pace. For example, 100
                // messages over 200 s gives 1800, which is above a limit of 60. The product stays
                // within int only for counts below about 596,000.
                if (mMessagesCount * 3600 / mTotalElapsedSeconds > maxMessages) {
                    // The pace is reset only when the current delay is longer than the minimum.
                    // Otherwise the alert in the else branch is shown.
                    if (mSpeedPerMessage > minSecondsPerMessage * 1000) {
                        // reset speed
                        mSpeedPerMessage = (int)(minSecondsPerMessage * 1000 + 0.9);
                        // Example: 100 messages at a 60 s minimum gives 6000 s. Then 100 * 3600 /
                        // 6000 = 60, which is not above 60, so no alert and the method returns
                        // false.
                        mTotalElapsedSeconds = (int)(mMessagesCount * minSecondsPerMessage + 0.9);
                        refreshItems();
                        mAdapter.notifyDataSetChanged();

                        if (mTotalElapsedSeconds > 3600 || mMessagesCount >= maxMessages) {
                            if (mTotalElapsedSeconds == 0) {
                            } else
                            if (mMessagesCount * 3600 / mTotalElapsedSeconds > maxMessages) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                                builder.setTitle(getString(R.string.title_send_message));
                                builder.setMessage(String.format(getString(R.string.messages_exceed_outgoing_check), maxMessages));
                                builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                return true;
                            }
                        }
                    } else {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                        builder.setTitle(getString(R.string.title_send_message));
                        builder.setMessage(String.format(getString(R.string.messages_exceed_outgoing_check), maxMessages));
                        builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean exceedSendForwardLimit() {
        // If more recipients are selected than the foreground maximum, the user is told to use
        // scheduled sending instead, and true is returned.
        int maxMessages = AppSharedPrefs.getSMSSendForegroundMaxCount(getActivity());
        if (mRecipientsSelectedCount <= maxMessages)
            return false;

        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
            builder.setTitle(getString(R.string.title_send_message));
            builder.setMessage(String.format(getString(R.string.should_send_via_shedule)));
            builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        return true;
    }


    public void sendGroupMessages(boolean checkPermission) {
        final MainNewActivity mainActivity = (MainNewActivity)getActivity();

        // dangerous permissions, check them here
        if (checkPermission && !MyApp.is_google_play_version) {
            List<String> permissions = new ArrayList<>();
            List<String> permissionNames = new ArrayList<>();
            String explainReason = getString(R.string.reason_message_send_group_text);
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissionNames.add(getString(R.string.title_permission_read_phone_state));
            permissions.add(Manifest.permission.SEND_SMS);
            permissionNames.add(getString(R.string.title_permission_send_sms));

            mainActivity.requestPermissions(permissions, permissionNames, explainReason, new BaseActivity.RequestPermissionCallBack() {
                @Override
                public void requestPermissionCompleted(List<String> permissionsGranted, List<String> permissionsDenied) {
                    if (permissionsDenied != null && permissionsDenied.size() > 0)
                        Toast.makeText(mainActivity, getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
                    else
                        sendGroupMessages(false);
                }
            });
            return;
        }

        mStopNow = false;

        mDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTitle(getActivity().getString(R.string.sending_sms));
        mDialog.setMessage("\n\n\n");
        // The progress maximum is the count of selected recipients, so progress steps once per
        // recipient.
        mDialog.setMax(mRecipientsSelectedCount);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mStopNow = true;
            }

        });

        mDialog.show();

        // Cleared before the send thread starts so the end flag only reflects this run.
        mSendThreadEnd = false;
        SendThread sendThread = new SendThread();
        sendThread.start();

        loadAd(0);
    }

    private void notifySendResult(String phoneNumber, String message, int resultCode, String resultMessage) {
        Message resultMsg = new Message();
        // send result message
        resultMsg.what = 5;

        HashMap<String, Object> callBackData = new HashMap<String, Object>();
        callBackData.put("mobile", phoneNumber);
        callBackData.put("body", message);
        callBackData.put("errormessage", resultMessage);
        resultMsg.obj = callBackData;

        resultMsg.arg1 = resultCode;
        mHandler.sendMessage(resultMsg);
    }
}
