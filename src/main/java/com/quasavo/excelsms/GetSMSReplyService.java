/*
 * Finds the SMS replies to a task's sent messages and writes them, with each recipient's send
 * result, to a new .xls file next to the task's source file. onHandleWork starts a worker thread
 * that runs its own Looper, then blocks on a latch. The worker's runMe loads the task and its
 * serialized message groups, copies received SMSes into the task database, and attaches send
 * results and first replies to each contact. It then posts GENREPLY_END, and the handler starts
 * SaveThread, which writes the spreadsheet through the native XlsFuncJNI calls. The SAVEREPLY_END
 * and ERROR messages update the task, broadcast a refresh, release the latch and stop the looper;
 * mTask and mGroupMessages are shared by all three stages.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.utils.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Work is queued under JOB_ID through enqueueWork, and each Intent carries the task id as the
 * "taskid" long extra.
 */
public class GetSMSReplyService extends JobIntentService {
    public static final String TAG = "GetSMSReplyService";
    public static final int JOB_ID = 1002;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GetSMSReplyService.class, JOB_ID, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        Log.e(TAG, "start onStart~~~");
        // A missing extra gives -1, which is still passed to fetchTask; if no task comes back,
        // runMe returns false and the worker posts an error without a message.
        long taskId = intent.getLongExtra("taskid", -1);
        Log.e(TAG, "taskid=" + taskId);

        // JobIntentService counts the work as finished when onHandleWork returns, so this method
        // waits on a latch that only serviceDone counts down.
        final CountDownLatch doneSignal = new CountDownLatch(1);
        new GetReplyInBackGroundThread(taskId, doneSignal).start();
        Log.e(TAG, "GetReplyInBackGroundThread started~~~");
        try {
            // If the wait is interrupted, the stack trace is printed and the method returns while
            // the worker may still be running.
            doneSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "onHandleWork end");
    }

    /**
     * Worker thread that owns the Looper and Handler, so every handler callback, including task
     * updates and serviceDone, runs on this thread.
     */
    class GetReplyInBackGroundThread extends Thread {
        private long mTaskId;


        CountDownLatch mDoneSignal;


        private String mFilePath;

        private Boolean mStopNow;
        private ScheduleObject mTask;

        private ArrayList<RawGroupSMSObject> mGroupMessages;//short message content

        private XlsFuncJNI xlsFunc;

        private String mGroupMessagesDataFilePath;


        public GetReplyInBackGroundThread(long taskId, CountDownLatch doneSignal) {
            this.mTaskId = taskId;
            this.mDoneSignal = doneSignal;
        }

        /**
         * Ends one job: releases the latch in onHandleWork and quits this thread's looper, so
         * Looper.loop in run returns and the thread exits.
         */
        void serviceDone() {
            if (mDoneSignal != null) {
                mDoneSignal.countDown();
            }
            mHandler.getLooper().quit();
        }

        public void sendRefreshBoardcast() {
            Intent mIntent = new Intent();
            mIntent.setAction("ExcelSMSSendTask_Status");
            // Sends an ordered broadcast with action "ExcelSMSSendTask_Status", no required
            // permission, no result receiver and initial code -1, so listeners can refresh their
            // task status.
            sendOrderedBroadcast(mIntent, null, null, null, -1,null,null);
        }

        @Override
        public void run() {

            // Looper.prepare must come before new Handler(), because the no-argument Handler binds
            // to the current thread's looper. Messages sent during runMe are only queued and are
            // handled once Looper.loop starts at the end of run.
            Looper.prepare();

            mHandler = new Handler() {
                public void handleMessage(Message msg) { // 处理消息
                    switch (msg.what) {
                        case HANDLER_GENREPLY_BEGIN:
                            break;
                        case HANDLER_GENREPLY_END:
                            // The spreadsheet is built on a separate thread so that this looper
                            // stays free to receive its progress and end messages.
                            new SaveThread().start();
                            break;
                        case HANDLER_SAVEREPLY_BEGIN:
                            break;
                        case HANDLER_SAVEREPLY_END: {
                            ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(GetSMSReplyService.this);
                            // Status 4 marks the replies as collected, and updateTaskReply stores
                            // the task with its reply file path and reply count.
                            mTask.mStatus = 4;
                            db.updateTaskReply(mTask);
                            sendRefreshBoardcast();
                            GetReplyInBackGroundThread.this.serviceDone();
                            break;
                        }
                        case HANDLER_ERROR: {
                            ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(GetSMSReplyService.this);
                            // obj is null only for the error that run posts when runMe returns
                            // false; in that case the task row is not updated, but the refresh and
                            // shutdown still happen.
                            String errorMessage = (String) msg.obj;
                            if (errorMessage != null) {
                                AppUtil.toastOnStatusBar(getApplicationContext(), getString(R.string.title_error_message), errorMessage);
                                mTask.mErrorMessage = errorMessage;
                                mTask.mStatus = -1;
                                db.updateTaskStatus(mTask);
                            }
                            sendRefreshBoardcast();
                            GetReplyInBackGroundThread.this.serviceDone();
                            break;
                        }
                    }
                }
            };
            Log.d(TAG, "begin run");
            Boolean ok = runMe();
            Log.d(TAG, "end run");

            // runMe returns false only before it has posted any message, so this error is the only
            // message that will end the looper in those cases.
            if (!ok) {
                //发送错误消息
                Message errorInfo = new Message();
                errorInfo.what = GetReplyInBackGroundThread.HANDLER_ERROR;
                mHandler.sendMessage(errorInfo);

            }
            Looper.loop();
        }

        /**
         * Only GENREPLY_END, SAVEREPLY_END and ERROR drive the flow; the BEGIN codes and
         * HANDLER_SAVEREPLY, which carries a progress counter in arg1, change nothing in
         * handleMessage.
         */
        static final int HANDLER_GENREPLY_BEGIN = 1;
        static final int HANDLER_GENREPLY_END = 2;
        static final int HANDLER_SAVEREPLY_BEGIN = 7;
        static final int HANDLER_SAVEREPLY = 8;
        static final int HANDLER_SAVEREPLY_END = 9;

        static final int HANDLER_ERROR = 100;

        private String mImportFileName;

        private String mReplyFileName;

        Handler mHandler;


        /**
         * Returns false when the task is missing or its status is not 2, and posts nothing in that
         * case. Every true return has already queued either an ERROR message or GENREPLY_END, and
         * one of these is what ends the looper.
         */
        public Boolean runMe() {
            System.loadLibrary("javaXlsFunc");//加载名称为"javaXlsFunc"的so库
            xlsFunc = new XlsFuncJNI();

            mStopNow = false;
            ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(GetSMSReplyService.this);
            Boolean hasMessage = false;

            mTask = db.fetchTask(mTaskId);
            if (mTask == null) {
                Log.d(TAG, "taskId=" + mTaskId + " null task");
                return false;
            }
            // Only tasks with status 2 are processed; any other status exits without changing the
            // task.
            if (mTask.mStatus != 2) {
                Log.d(TAG, "taskId=" + mTaskId + " Status=" + mTask.mStatus + " exit");
                return false;
            }
            Log.d(TAG, "taskName=" + mTask.mTaskName);
            mImportFileName = mTask.mTaskName;

            File sourceFile = new File(mTask.mSMSSourceFilePath);
            if (!sourceFile.exists()) {
                String errorMessage = String.format(getString(R.string.error_file_not_found), mImportFileName);
                Message errorInfo = new Message();
                errorInfo.what = GetReplyInBackGroundThread.HANDLER_ERROR;
                errorInfo.obj = errorMessage;
                mHandler.sendMessage(errorInfo);
                // Returns true because the error has already been posted with its message;
                // returning false would make run post a second error.
                return true;//error
            }

            sendRefreshBoardcast();

            mReplyFileName = null;


            // The reply file is later created in this same directory as the source file.
            mFilePath = sourceFile.getParent();
            File groupMessagesDataFile = new File(mTask.getGroupMessagesDataFilePath());
            mGroupMessagesDataFilePath = groupMessagesDataFile.getAbsolutePath();
            if (groupMessagesDataFile.exists()) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(mGroupMessagesDataFilePath);
                    ObjectInputStream ois = new ObjectInputStream(is);
                    // A read or class failure is only printed and leaves hasMessage false, which
                    // the check below reports as a missing data file.
                    mGroupMessages = (ArrayList<RawGroupSMSObject>) ois.readObject();
                    ois.close();

                    hasMessage = true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The permission check comes after the data file is read, but a missing permission is
            // reported first and stops the run.
            if (!MyApp.has_write_sms_permission) {
                String errorMessage = String.format(getString(R.string.delivery_report_unsupported));
                Message errorInfo = new Message();
                errorInfo.what = GetReplyInBackGroundThread.HANDLER_ERROR;
                errorInfo.obj = errorMessage;
                mHandler.sendMessage(errorInfo);
                return true;//no write sms permisson
            }
            if (!hasMessage) {
                String errorMessage = String.format(getString(R.string.error_file_not_found), mTask.getGroupMessagesDataFilePath());
                Message errorInfo = new Message();
                errorInfo.what = GetReplyInBackGroundThread.HANDLER_ERROR;
                errorInfo.obj = errorMessage;
                mHandler.sendMessage(errorInfo);
                return true;//not message records
            }

            Message beginInfo = new Message();
            beginInfo.what = GetReplyInBackGroundThread.HANDLER_GENREPLY_BEGIN;
            mHandler.sendMessage(beginInfo);

            //read sms from received sms ,save them to db, prepare to generate excel file;
            //先清空以前的数据
            db.deleteTaskSMS(mTaskId);

            //查询时间比发送时间晚的所有sms
            long replyDate = mTask.mStartDate.getTime();
            // Before matching, the task's stored SMS table is refilled from scratch with every SMS
            // returned for times after the task start.
            SMSDBHelper smsDb = SMSDBHelper.Shared(GetSMSReplyService.this);

            final ArrayList<SMSObject> SMSes = (ArrayList<SMSObject>) smsDb.getAllSMSes(replyDate);
            for (int i = 0; i < SMSes.size(); i++) {
                SMSObject obj = SMSes.get(i);
                db.createSMS(mTaskId, obj);
            }


            //匹配回复短信
            mTask.mTotalReplies = 0;
            // Each send result names a group index and a row index into mGroupMessages. The result
            // code, plugin and timestamp are copied onto that contact so the spreadsheet can show
            // them.
            List<SMSSendResultObject> sendResults = db.fetchAllSendResults(mTask.mTaskId);
            if (sendResults != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (int i = 0; i < sendResults.size(); i++) {
                    SMSSendResultObject sendResult = sendResults.get(i);
                    int groupMessageNo = sendResult.mGroupMessageNo;
                    int rowNo = sendResult.mRowNo;
                    // A result whose group or row is beyond the loaded lists is skipped. For
                    // example, group 1 with only one group loaded gives 1 >= 1, so the row is
                    // skipped.
                    if (groupMessageNo >= mGroupMessages.size() || rowNo >= mGroupMessages.get(groupMessageNo).rawContacts.size()) {
                        continue;
                    }
                    mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).resultCode = sendResult.mResult;
                    mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).sendPlugin = sendResult.mSendPlugin;
                    mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).sendTimeStamp = sendResult.mSendTimeStamp;

                    Date sentTime = null;
                    try {
                        // A timestamp that is null or does not match "yyyy-MM-dd HH:mm:ss" leaves
                        // sentTime null, so that contact gets no reply lookup.
                        sentTime = simpleDateFormat.parse(sendResult.mSendTimeStamp);
                    } catch (Exception e) {

                    }
                    String mobile = mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).mobile;
                    // Replies are looked up only for result code -1, which the spreadsheet shows
                    // as "OK", and only when a mobile number and a send time are both known.
                    if (sendResult.mResult == -1 && mobile != null && sentTime != null) {
                        //check reply
                        SMSObject firstReply = db.fetchFirstReply(mTaskId, mobile, sentTime.getTime());
                        if (firstReply != null) {
                            // The reply time is written back in the same pattern used for send
                            // timestamps, and mTotalReplies counts contacts that have a reply, not
                            // reply messages.
                            mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).replyTime = simpleDateFormat.format(new Date(firstReply.mSmsTime));
                            mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).replyMessage = firstReply.mBody;
                            mTask.mTotalReplies += 1;
                        }
                    }

                }
            }


            Message generatedMessage = new Message();
            generatedMessage.what = GetReplyInBackGroundThread.HANDLER_GENREPLY_END;
            // Hands off to SaveThread through the handler; nothing is written to the file until
            // then.
            mHandler.sendMessage(generatedMessage);

            return true;
        }

        /**
         * Writes empty cells from colNo up to columns - 1, so each row gets exactly mColNum cells.
         * For example, colNo 3 with 11 columns writes 8 blanks.
         */
        void appendEmptyColumns(int colNo, int columns) {
            for (int i = colNo; i < columns; i++) {
                xlsFunc.genExcelFileARowCell(mColNum, i, "unicode", "");
            }
        }

        /**
         * mRowNum and mColNum are the sheet size given to genExcelFileBegin; mColNum is also
         * passed with every cell call.
         */
        private int mRowNum;
        private int mColNum;
        private int mRowNo;
        private int mColNo;

        /**
         * Returns 0 on success, or the nonzero code from genExcelFileBegin. It appends the result
         * and reply headers to every group, so the rows written below must match the counts
         * computed first.
         */
        int genSMSResult() {
            Boolean hasResult = false;

            mRowNum = 0;
            mColNum = 0;
            hasResult = false;
            for (int i = 0; i < mGroupMessages.size(); i++) {
                // Per group: one Message row, one To row and one header row, plus a row per
                // contact and, if there are defines, a Define row plus one per define. For
                // example, 2 contacts and 1 define give 3 + 2 + 1 + 1 = 7 rows.
                mRowNum += 3;//short message content and mobile label
                mRowNum += mGroupMessages.get(i).rawContacts.size();//mobile list
                if (mGroupMessages.get(i).rawDefines != null && mGroupMessages.get(i).rawDefines.size() > 0) {
                    mRowNum += 1;//label row
                    mRowNum += mGroupMessages.get(i).rawDefines.size();
                }
                for (int j = 0; j < mGroupMessages.get(i).columnHeaders.size(); j++) {
                    String columnHeader = mGroupMessages.get(i).columnHeaders.get(j);
                    // If any group already has a SendResult header, none of the five result
                    // headers is added to any group.
                    if (columnHeader.equalsIgnoreCase("SendResult")) {
                        hasResult = true;
                    }
                }
                if (mGroupMessages.get(i).columnHeaders.size() > mColNum) {
                    mColNum = mGroupMessages.get(i).columnHeaders.size();
                }
            }
            if (!hasResult) {
                // Five columns are reserved for the result headers added below. For example, a
                // widest group of 4 headers gives 4 + 5 + 2 = 11 columns once the reply columns
                // are added.
                mColNum += 5;
                //Send Result Header Column
                for (int i = 0; i < mGroupMessages.size(); i++) {
                    mGroupMessages.get(i).columnHeaders.add("SendResult");
                    mGroupMessages.get(i).columnHeaders.add("ResultCode");
                    mGroupMessages.get(i).columnHeaders.add("ResultMessage");
                    mGroupMessages.get(i).columnHeaders.add("SendPlugin");
                    mGroupMessages.get(i).columnHeaders.add("SendTimeStamp");
                }
            }
            // The two reply columns are always added, after any result columns.
            mColNum += 2;
            for (int i = 0; i < mGroupMessages.size(); i++) {
                mGroupMessages.get(i).columnHeaders.add("ReplyTime");
                mGroupMessages.get(i).columnHeaders.add("ReplyMessage");
            }

            mRowNo = 0;
            int suffix = 0;
            // The last four characters of the task name are replaced. For "list.xls" this gives
            // "list_reply.xls", then "list_1_reply.xls", "list_2_reply.xls" and so on until the
            // name is not already used in the directory.
            mReplyFileName = mImportFileName.substring(0, mImportFileName.length() - 4) + "_reply.xls";
            File replyFile = new File(mFilePath, mReplyFileName);
            while (replyFile.exists()) {
                suffix++;
                mReplyFileName = mImportFileName.substring(0, mImportFileName.length() - 4) + "_" + suffix + "_reply.xls";
                replyFile = new File(mFilePath, mReplyFileName);
            }

            //output sms send result to excel file
            mTask.mSMSReplyFilePath = replyFile.getAbsolutePath();

            // A nonzero return stops generation before any cell is written; SaveThread then
            // reports the failure.
            int ret = xlsFunc.genExcelFileBegin(mTask.mSMSReplyFilePath, mRowNum, mColNum);
            if (ret != 0) {
                return ret;
            }

            // Counts contacts across all groups, so each progress message has a number one higher
            // than the last.
            int groupId = 0;
            for (int i = 0; i < mGroupMessages.size(); i++) {
                //output multiple defines
                if (mGroupMessages.get(i).rawDefines != null && mGroupMessages.get(i).rawDefines.size() > 0) {
                    // Define block: a "Define" label row, then one row per define with its label
                    // in column 1 and its value in column 2.
                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Define");
                    appendEmptyColumns(1, mColNum);
                    for (int d = 0; d < mGroupMessages.get(i).rawDefines.size(); d++) {
                        xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "");
                        String define = mGroupMessages.get(i).rawDefines.get(d).label;
                        xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", define);
                        String value = mGroupMessages.get(i).rawDefines.get(d).value;
                        xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", value);
                        appendEmptyColumns(3, mColNum);
                    }
                }

                // Message row: a label in column 0 and the group's message text in column 1.
                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Message");
                //short message content
                String messageRaw = mGroupMessages.get(i).rawMessage;
                xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", messageRaw);
                appendEmptyColumns(2, mColNum);

                //mobile list
                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "To");
                // The To row holds only its label, padded with blanks to full width.
                appendEmptyColumns(1, mColNum);

                //column headers
                int c;
                for (c = 0; c < mGroupMessages.get(i).columnHeaders.size(); c++) {
                    String head = mGroupMessages.get(i).columnHeaders.get(c);
                    xlsFunc.genExcelFileARowCell(mColNum, c, "unicode", head);
                }
                // After the loop c equals the header count, so padding starts right after the last
                // header.
                appendEmptyColumns(c, mColNum);

                for (int j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++) {
                    //mobile record
                    for (c = 0; c < mGroupMessages.get(i).columnHeaders.size(); c++) {
                        String columnHeader = mGroupMessages.get(i).columnHeaders.get(c);
                        String cellValue = null;
                        if (columnHeader.equalsIgnoreCase("SendResult")) {
                            int resultCode = mGroupMessages.get(i).rawContacts.get(j).resultCode;
                            // -1 shows as "OK", 0 as "Unsent", and any other code as "Failed".
                            cellValue = (resultCode == -1) ? "OK" : ((resultCode == 0) ? "Unsent" : "Failed");
                        } else if (columnHeader.equalsIgnoreCase("ResultCode")) {
                            int resultCode = mGroupMessages.get(i).rawContacts.get(j).resultCode;
                            // The numeric code is shown only for failures; for "OK" and "Unsent"
                            // the cell is empty.
                            cellValue = (resultCode == -1 || resultCode == 0) ? "" : String.format(Locale.US, "%d", resultCode);
                        } else if (columnHeader.equalsIgnoreCase("ResultMessage")) {
                            cellValue = mGroupMessages.get(i).rawContacts.get(j).resultMessage;
                            cellValue = (cellValue == null) ? "" : cellValue;
                        } else if (columnHeader.equalsIgnoreCase("SendPlugin")) {
                            int plugin = mGroupMessages.get(i).rawContacts.get(j).sendPlugin;
                            // Plugin 0 is shown as an empty cell.
                            cellValue = (plugin == 0) ? "" : String.format(Locale.US, "%d", plugin);
                        } else if (columnHeader.equalsIgnoreCase("SendTimeStamp")) {
                            cellValue = mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp;
                            cellValue = (cellValue == null) ? "" : cellValue;
                        } else if (columnHeader.equalsIgnoreCase("ReplyTime")) {
                            cellValue = mGroupMessages.get(i).rawContacts.get(j).replyTime;
                            cellValue = (cellValue == null) ? "" : cellValue;
                        } else if (columnHeader.equalsIgnoreCase("ReplyMessage")) {
                            cellValue = mGroupMessages.get(i).rawContacts.get(j).replyMessage;
                            cellValue = (cellValue == null) ? "" : cellValue;
                        } else {
                            // Other headers map to the contact's field value with the same index,
                            // which works because the added headers come after the original ones.
                            cellValue = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(c);
                        }
                        xlsFunc.genExcelFileARowCell(mColNum, c, "unicode", cellValue);
                    }
                    appendEmptyColumns(c, mColNum);
                    //update progress bar
                    Message updateInfo = new Message();
                    updateInfo.what = GetReplyInBackGroundThread.HANDLER_SAVEREPLY;
                    // Progress messages carry the running contact count in arg1.
                    updateInfo.arg1 = groupId++;
                    mHandler.sendMessage(updateInfo);
                }
            }
            // Ends the native spreadsheet output after every row has been written.
            xlsFunc.genExcelFileEnd();
            return 0;
        }

        /**
         * Builds the reply file off the looper thread and reports back only through mHandler
         * messages.
         */
        class SaveThread extends Thread {
            @Override
            public void run() {
                Message beginInfo = new Message();
                beginInfo.what = GetReplyInBackGroundThread.HANDLER_SAVEREPLY_BEGIN;
                mHandler.sendMessage(beginInfo);

                AccessSemaphore sema = new AccessSemaphore();
                Log.d(TAG, "begin Semaphore Access GetSMSReply");
                // genSMSResult runs between beginAccess and endAccess, and endAccess is reached on
                // both return paths of genSMSResult.
                sema.beginAccess();

                int ret = genSMSResult();

                sema.endAccess();
                Log.d(TAG, "end Semaphore Access GetSMSReply");

                // On failure the message names mReplyFileName, which holds the chosen file name if
                // generation got that far.
                if (ret != 0) {
                    Message msg = new Message();
                    msg.what = GetReplyInBackGroundThread.HANDLER_ERROR;
                    msg.obj = String.format(getString(R.string.gen_file_fail), mReplyFileName);
                    mHandler.sendMessage(msg);
                    return;
                }
                Message generatedMessage = new Message();
                generatedMessage.what = GetReplyInBackGroundThread.HANDLER_SAVEREPLY_END;
                // The success text is attached, but the SAVEREPLY_END case does not read obj.
                generatedMessage.obj = String.format(getString(R.string.gen_file_succeed), mReplyFileName);
                mHandler.sendMessage(generatedMessage);
            }
        }


    }


}
