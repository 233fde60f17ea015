package com.quasavo.excelsms.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.ChooseGroupRecipientsActivity;
import com.quasavo.excelsms.CommonUtil;
import com.quasavo.excelsms.EditAutoSMSActivity;
import com.quasavo.excelsms.EditGroupMessagesActivity;
import com.quasavo.excelsms.EditScheduleActivity;
import com.quasavo.excelsms.MainListener;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.RawGroupSMSObject;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;
import com.quasavo.excelsms.sms_thunder.CheckLicenseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that walks the user through group SMS from a spreadsheet: import, edit messages, choose
 * recipients, preview, send, save results, schedule and, where allowed, auto SMS.
 */
public class ImportSMSFragment extends Fragment implements LicenseListener, RewardAdListener {
    public static final String TAG;

    private ListView mListView;
    private SimpleAdapter mAdapter;
    private View mHeaderView;
    private TextView mNoteTextView;

    private Boolean mSaving;
    private String mFilePath, mImportFileName;

    private XlsFuncJNI xlsFunc;

    private List<Map<String, Object>> mMyData;
    private Boolean mStopNow;
    private int mRecipientsCount, mRecipientsSelectedCount;
    private String  mSendResultFileName, mFileName;
    private String mSendResult;
    private ProgressDialog mDialog;
    private Boolean mIsSent, mIsSaved;
    private Boolean mSaveSource, mSaveAll;
    private int mSentSucceed, mSentFail;
    private Boolean mSendThreadEnd;

    private boolean mStartScheduleAfterSave;

    private int mSpeedPerMessage;

    private Time lastTime;
    private ArrayList<String> mDivideMessageBodies;
    private String mMessageBody;
    private String mMessageRecipientNumber;
    private int mRowNo;
    private String mSubject;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_importsms, container, false);
        mListView = (ListView) rootView.findViewById(R.id.listview);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The header view added in onCreateView takes list position 0, so subtracting one
                // makes 0..7 match the order of mMyData. A header click becomes -1 and matches no
                // branch. Reordering the entries below means renumbering these branches.
                arg2 = arg2 -1;//Add a HeaderView
                if (arg2 == 0) {//导入数据
                    selectSource();
                } else if (arg2 == 1) {//编辑短信内容
                    if (mRecipientsCount > 0) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(),
                                EditGroupMessagesActivity.class);
                        startActivityForResult(intent, 1001);
                    }
                } else if (arg2 == 2) {//选择要发送的号码
                    if (mRecipientsCount > 0) {
                        // The flag is cleared before the chooser opens, so any true value seen
                        // afterwards was set after this point.
                        MyApp.setSelectedFlagModified(false);

                        Intent intent = new Intent();
                        intent.setClass(getActivity(),
                                ChooseGroupRecipientsActivity.class);
                        startActivityForResult(intent, 1002);
                    }
                } else if (arg2 == 3) {//预览短信内容
                    if (mRecipientsSelectedCount > 0) {
                        // Both listeners are empty on purpose: they only make the builder create
                        // the buttons. In onShow the positive button's handler is replaced, so it
                        // no longer closes the dialog.
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        };

                        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        };

                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(getActivity(),
                                        R.style.DialogTheme));
                        builder.setPositiveButton(getString(R.string.next),
                                okListener);
                        builder.setNegativeButton(getString(R.string.cancel),
                                cancelListener);
                        builder.setTitle(getString(R.string.title_preview_message));
                        // This placeholder makes the dialog build its message view. Without a
                        // message at create time, the later setMessage calls would have no visible
                        // view to show text in.
                        builder.setMessage("\n\n\n");

                        final AlertDialog aDialog = builder.create();

                        // mRowNo is the zero-based row to show next. The text shows it plus one,
                        // so the first message reads "1/N". It advances only after a row was
                        // shown, and the dialog closes once getMessage returns false.
                        mRowNo = 0;
                        if (getMessage(mRowNo)) {
                            String temp = String.format(
                                    getString(R.string.n_messages),
                                    mDivideMessageBodies.size());
                            if (mSubject.length() > 0) {
                                aDialog.setMessage((mRowNo + 1) + "/"
                                        + mRecipientsSelectedCount + ", " + temp
                                        + "\n" + mMessageRecipientNumber + "\n"
                                        + mSubject + "\n" + mMessageBody + "\n"
                                        + mSendResult);
                            } else {
                                aDialog.setMessage((mRowNo + 1) + "/"
                                        + mRecipientsSelectedCount + ", " + temp
                                        + "\n" + mMessageRecipientNumber + "\n"
                                        + mMessageBody + "\n" + mSendResult);
                            }
                            mRowNo++;
                        }

                        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {

                                Button button = aDialog
                                        .getButton(AlertDialog.BUTTON_POSITIVE);
                                // Keep the dialog open and show the next message on each "next" click
                                button.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        if (!getMessage(mRowNo)) {
                                            aDialog.dismiss();
                                        } else {
                                            String temp = String.format(
                                                    getString(R.string.n_messages),
                                                    mDivideMessageBodies.size());
                                            if (mSubject.length() > 0) {
                                                aDialog.setMessage((mRowNo + 1)
                                                        + "/"
                                                        + mRecipientsSelectedCount
                                                        + ", " + temp + "\n"
                                                        + mMessageRecipientNumber
                                                        + "\n" + mSubject + "\n"
                                                        + mMessageBody + "\n"
                                                        + mSendResult);
                                            } else {
                                                aDialog.setMessage((mRowNo + 1)
                                                        + "/"
                                                        + mRecipientsSelectedCount
                                                        + ", " + temp + "\n"
                                                        + mMessageRecipientNumber
                                                        + "\n" + mMessageBody
                                                        + "\n" + mSendResult);
                                            }

                                            mRowNo++;
                                        }
                                    }
                                });
                            }
                        });

                        aDialog.show();

                    }
                } else if (arg2 == 4) {//发送短信
                    // mSendThreadEnd keeps a second send from starting while one is still running.
                    // Both limits are checked before anything is sent.
                    if (mRecipientsSelectedCount > 0 && mSendThreadEnd) {

                        if (exceedSendForwardLimit())
                            return;

                        if (exceedOutgoingLimit())
                            return;

                        sendGroupMessages(true);
                    }
                } else if (arg2 == 5) {//保存发送结果
                    if (mIsSent && !mSaving) {
                        // The name is taken to end in a four-character extension, so "list.xls"
                        // becomes "list_result.xls". A name already containing "_result" is saved
                        // over itself instead of gaining a second suffix. mSaving blocks a second
                        // save while one runs.
                        int len = mImportFileName.length();
                        if (len > 4) {
                            mSaving = true;
                            if (mImportFileName.contains("_result")) {
                                mSendResultFileName = mImportFileName;
                            } else {
                                mSendResultFileName = mImportFileName.substring(
                                        0, len - 4) + "_result.xls";
                            }
                            // These flags make SaveThread write only the send results and not open
                            // scheduling afterwards.
                            mSaveSource = false;
                            mSaveAll = false;
                            mStartScheduleAfterSave = false;
                            new SaveThread().start();
                        }
                    }
                } else if (arg2 == 6) {//自动发送设置
                    // Unsaved edits to the group messages must be saved before scheduling. This
                    // branch always returns, so scheduling has to be chosen again after saving.
                    if (MyApp.getGroupMessagesModified()) {
                        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        };

                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveGroupMessages();
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(getActivity(),
                                        R.style.DialogTheme));
                        builder.setTitle(getString(R.string.title_schedule_message));
                        builder.setMessage(getString(R.string.groupmessages_save_first));
                        builder.setPositiveButton(getString(R.string.ok),
                                okListener);
                        builder.setNegativeButton(getString(R.string.cancel),
                                cancelListener);

                        builder.create().show();
                        return;
                    }

                    if (mRecipientsCount > 0 && !exceedOutgoingLimit()) {
                        // When only some recipients are selected, the selected rows are saved to a
                        // new file first, and scheduling works on that file. Names are tried as
                        // "list_part.xls", then "list_1_part.xls", "list_2_part.xls" and so on
                        // until one does not exist, so an earlier part file is never overwritten.
                        if (mRecipientsCount != mRecipientsSelectedCount) {
                            String partFileName = mImportFileName.substring(0,
                                    mImportFileName.length() - 4) + "_part.xls";
                            File partFile = new File(mFilePath, partFileName);
                            int i = 0;
                            while (partFile.exists()) {
                                i++;
                                partFileName = mImportFileName.substring(0,
                                        mImportFileName.length() - 4)
                                        + "_" + i + "_part.xls";
                                partFile = new File(mFilePath, partFileName);
                            }

                            mFileName = partFileName;
                            mSaveSource = true;
                            mSaveAll = false;
                            // Scheduling continues from SaveThread once the part file is written.
                            mStartScheduleAfterSave = true;
                            new SaveThread().start();
                        } else {
                            // With every recipient selected, the imported file itself is scheduled
                            // and no copy is made.
                            Intent intent = new Intent();
                            intent.setClass(getActivity(),
                                    EditScheduleActivity.class);
                            intent.putExtra("filepath", mFilePath);
                            intent.putExtra("sourcefilename",
                                    mImportFileName);
                            intent.putExtra("totalmessages",
                                    mRecipientsCount);
                            intent.putExtra("sendspeed", mSpeedPerMessage);
                            startActivityForResult(intent,
                                    1003);
                            loadAd(2);
                        }
                    }
                } else if (arg2 == 7) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), EditAutoSMSActivity.class);
                    startActivityForResult(intent, 1004);
                }
            }

        });

        // The native library has to be loaded before XlsFuncJNI is constructed, or its native
        // calls fail with UnsatisfiedLinkError.
        System.loadLibrary("javaXlsFunc");
        xlsFunc = new XlsFuncJNI();

        // Initial state: nothing sent or saved and no file imported. mSendThreadEnd starts true so
        // the first send is allowed.
        mIsSent = false;
        mIsSaved = false;
        mSaving = false;

        mImportFileName = "";
        mSendResultFileName = "";
        mSentSucceed = 0;
        mSentFail = 0;

        ArrayList<RawGroupSMSObject> groupMessages = new ArrayList<RawGroupSMSObject>();
        MyApp.setGroupMessages(groupMessages);

        mStopNow = false;
        mRecipientsCount = 0;

        mSaveSource = false;
        mSaveAll = true;
        mSendThreadEnd = true;

        lastTime = new Time();

        mMyData = new ArrayList<Map<String, Object>>();

        // 第一项
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("title", "1." + getString(R.string.title_choose_import_file));
        map.put("detail", getString(R.string.detail_choose_import_file));
        map.put("checked", false);
        map.put("actived", true);
        mMyData.add(map);
        // 第二项
        map = new HashMap<String, Object>();
        map.put("title", "2." + getString(R.string.title_edit_groupmessage));
        map.put("detail", getString(R.string.detail_edit_groupmessage));
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);
        // 第三项
        map = new HashMap<String, Object>();
        map.put("title", "3." + getString(R.string.title_choose_recipients));
        map.put("detail", "");
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);
        // 第四项
        map = new HashMap<String, Object>();
        map.put("title", "4." + getString(R.string.title_preview_message));
        map.put("detail", getString(R.string.detail_preview_message));
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);
        // 第五项
        map = new HashMap<String, Object>();
        map.put("title", "5." + getString(R.string.title_send_message));
        map.put("detail", getString(R.string.detail_send_message));
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);
        // 第六项
        map = new HashMap<String, Object>();
        map.put("title", "6."
                + getString(R.string.title_save_result_message));
        map.put("detail", getString(R.string.detail_save_result_message));
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);
        // 第七项
        map = new HashMap<String, Object>();
        map.put("title", "7." + getString(R.string.title_schedule_message));
        map.put("detail", getString(R.string.detail_schedule_message));
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);

        // The auto-SMS entry is only added when allowed, and only then does position 7 exist. It
        // carries no step number and starts active.
        if (!CommonUtil.dontAllowAutoSMS) {
            // 第八项
            map = new HashMap<String, Object>();
            map.put("title", getString(R.string.title_enable_auto_sms));
            map.put("detail", getString(R.string.detail_enable_auto_sms));
            map.put("checked", AppSharedPrefs.getAutoSMSEnabled(getActivity()));
            map.put("actived", true);
            mMyData.add(map);
        }

        // 在此使用自定义的扩展的SimpleAdapter
        mAdapter = new SimpleAdapter(getActivity(), mMyData,
                R.layout.action_listitem, new String[] { "title", "detail",
                "checked" }, new int[] { R.id.actionitemtitle,
                R.id.actionitemdetail, R.id.actionitemcheckbox }) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textViewTitle = (TextView) view
                        .findViewById(R.id.actionitemtitle);
                TextView textViewDetail = (TextView) view
                        .findViewById(R.id.actionitemdetail);
                Map<String, Object> item = mMyData.get(position);
                // "actived" only sets the text colour. Every entry must hold a Boolean under this
                // key, or unboxing throws. Clicks are gated by the counts and flags in the click
                // handler, not by this value.
                if ((Boolean) item.get("actived")) {
                    textViewTitle.setTextColor(getResources().getColor(
                            R.color.text_primary));
                    textViewDetail.setTextColor(getResources().getColor(
                            R.color.text_primary));
                } else {
                    textViewTitle.setTextColor(getResources().getColor(
                            R.color.text_primary_light));
                    textViewDetail.setTextColor(getResources().getColor(
                            R.color.text_primary_light));
                }

                return view;
            }
        };

        mNoteTextView = null;
        // The limit note appears only in the lite build before an upgrade; otherwise mNoteTextView
        // stays null.
        if (MyApp.isLite() && !MyApp.upgradedToPro) {
            LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflater2.inflate(R.layout.footer_sendsms, null, false);

            mNoteTextView = (TextView) footerView.findViewById(R.id.textNotes);
            String noteContent = getString(R.string.note_lite_limit_click_here);
            // White-label builds show the fixed recipient limit; other builds show the total SMS
            // limit stored in preferences.
            if (MyApp.is_whitelabel_app) {
                mNoteTextView.setText(String.format(noteContent, MyApp.LITE_RECIPIENT_MAXCOUNT));
            } else {
                mNoteTextView.setText(String.format(noteContent, AppSharedPrefs.getTotalSMSLimit(getActivity())));
            }
            mListView.addFooterView(footerView);

            mNoteTextView.setClickable(true);
            mNoteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the pro upgrade already happened, the limit state is refreshed. Otherwise
                    // white-label builds go to the license check and the rest offer a rewarded ad.
                    if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
                        onLicenseChanged();
                    } else if (MyApp.is_whitelabel_app) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), CheckLicenseActivity.class);
                        startActivity(intent);
                    } else {
                        loadRewardAD();
                    }
                }
            });
        }

        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = inflater2.inflate(R.layout.header_note, null, false);
        // The header must be added before setAdapter, which older Android versions require. It
        // shifts every item by one position.
        mListView.addHeaderView(mHeaderView);

        mListView.setAdapter(mAdapter);

        // The group message list was just replaced by an empty one, so it starts as not modified.
        MyApp.setGroupMessagesModified(false);

        refreshItems();

        // Registers this fragment for license callbacks, which arrive through onLicenseChanged.
        MainListener.getInstance().registLicenseListListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * Recounts over every contact of every group: all contacts, those not unselected, and those
     * whose resultCode is RESULT_OK. For groups of 3 and 2 contacts, with one unselected and one
     * sent, the counts are 5, 4 and 1. mSentFail is left untouched.
     */
    public void calRecipientsCount() {
        mRecipientsCount = 0;
        mRecipientsSelectedCount = 0;
        mSentSucceed = 0;
        List<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
        for (int i = 0; i < groupMessages.size(); i++) {
            for (int j = 0; j < groupMessages.get(i).rawContacts.size(); j++) {
                mRecipientsCount++;
                if (!groupMessages.get(i).rawContacts.get(j).unselected) {
                    mRecipientsSelectedCount++;
                }
                if (groupMessages.get(i).rawContacts.get(j).resultCode == Activity.RESULT_OK) {
                    mSentSucceed++;
                }
            }
        }
    }

    /**
     * Starts CalculateMessagesThread. With fewer than 20 selected recipients no progress dialog is
     * shown and mDialog stays null, so code using it must allow for null.
     */
    public void calMessagesCount()
    {
        // Cleared first so that a cancel from an earlier run does not stop this one at once.
        mStopNow = false;
        if (mRecipientsSelectedCount < 20)
        {
            mDialog = null;
        }
        else
        {
            mDialog = new ProgressDialog(new ContextThemeWrapper(
                    getActivity(),
                    R.style.DialogTheme));
            // Back and outside touches cannot close the dialog. Its cancel button only sets
            // mStopNow and does not end the thread itself.
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setTitle(getActivity().getString(R.string.calculating_messages));
            mDialog.setMessage("\n");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setButton(
                    getActivity().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            mStopNow = true;
                        }
                    });
            // Showing a dialog for a detached or finishing activity throws, so the dialog is shown
            // only while the activity is alive.
            if (getActivity()!=null && !getActivity().isFinishing()) mDialog.show();
        }

        new CalculateMessagesThread().start();
    }

}
