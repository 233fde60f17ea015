/*
 * Stores all persistent data for the app's bulk SMS features in one private SQLite database:
 * scheduled send tasks, per-row send, delivery, email and reply results, messages copied per task,
 * send-rate timestamps, task heartbeats, message templates and their groups, auto-SMS jobs and
 * processed files, selected recipients, a log of sent address/body pairs, a do-not-text list and
 * hourly send counts. An instance opens the database in its constructor and then brings the schema
 * up to date: CREATE TABLE IF NOT EXISTS statements are harmless to repeat, and ALTER TABLE ADD
 * COLUMN statements have their failures ignored once the column exists. Every method then works
 * directly on that one handle, and many reading methods catch SQLException and return an empty
 * list, null or a sentinel such as -1 or -2. Inserts into AUTOINCREMENT tables read the new id
 * back from sqlite_sequence. Time columns mix units: some hold epoch seconds, some milliseconds,
 * and some strings formatted by the model objects.
 */
package com.quasavo.excelsms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shared keeps one lazily created instance for the process. The public constructor also works, but
 * an instance built that way is not stored in shared.
 */
public class ExcelSMSDBHelper {
    public final static int APPID_MAIN = 0;

    public final static int AUTOSMS_LOCATION_LOCAL = 0;
    public final static int AUTOSMS_LOCATION_DROPBOX = 1;
    public final static int AUTOSMS_LOCATION_GOOGLEDRIVE = 2;
    public final static int AUTOSMS_LOCATION_BOX = 3;

    public final static int AUTOSMS_TASK_STATUS_READY = 0;
    public final static int AUTOSMS_TASK_STATUS_RUNNING = 1;
    public final static int AUTOSMS_TASK_STATUS_END = 2;

    /**
     * File name passed to openOrCreateDatabase in the app's private storage; changing it makes the
     * app start from an empty database.
     */
    private static final String DATABASE_NAME = "ExcelSMSDB";
    private static final String TASK_TABLE = "Task";
    private static final String SMS_TIMESTAMP_TABLE = "sms_timestamp";
    private static final String SMS_ALL_TABLE = "sms_all";
    private static final String SMS_SENDRESULT_TABLE = "sms_sendresult";

    private static final String SMS_HEART_BEAT_TABLE = "sms_task_heartbeat";
    private static final String SMS_TEMPLATE_MESSAGE_TABLE = "sms_template_message";
    private static final String SMS_TEMPLATE_GROUP_TABLE = "sms_template_group";
    private static final String SMS_TEMPLATE_GROUP_MEMBER_TABLE = "sms_template_group_member";
    private static final String SMS_AUTOSMS_TASK_TABLE = "sms_autosms_task";
    private static final String SMS_AUTOSMS_PROCESSED_FILES_TABLE = "sms_autosms_processed_files";
    private static final String SELECTED_RECIPIENTS_TABLE = "selected_recipients";
    private static final String SENT_SMS_TABLE = "sent_sms";
    private static final String SMS_DNC_TABLE = "sms_dnc";
    private static final String SMS_STATISTICS_TABLE = "sms_statistics";

    private static final int DATABASE_VERSION = 1;

    /**
     * Only the first set of task columns is created here; every later column is added by
     * ALTER_TASK_TABLE1..11, so databases created before those columns existed gain them as well.
     * Dates, times, modified and weekdayexcluded are fixed-width strings that ScheduleObject's
     * helper methods write and parse.
     */
    private static final String CREATE_TASK_TABLE = "create table if not exists Task("
            + "_id integer primary key autoincrement, "
            + "taskname varchar(255) not null,"
            + "sourcefilepath varchar(255),"
            + "resultfilepath varchar(255),"
            + "totalmessages integer,"
            + "sentsucceed integer,"
            + "sentfail integer,"
            + "status integer,"
            + "modified varchar(14),"
            + "errormessage text,"
            + "startdate varchar(8),"
            + "starttime varchar(6),"
            + "endtime varchar(6),"
            + "starttime2 varchar(6),"
            + "endtime2 varchar(6),"
            + "weekdayexcluded varchar(7)"
            + ");";

    /**
     * Each ALTER adds one task column. It runs on every construction and throws once the column
     * exists, which the constructor ignores.
     */
    private static final String ALTER_TASK_TABLE1 = "alter table " +TASK_TABLE+ " add COLUMN frequency integer; ";
    private static final String ALTER_TASK_TABLE2 = "alter table " +TASK_TABLE+ " add COLUMN enddate varchar(8);";
    private static final String ALTER_TASK_TABLE3 = "alter table " +TASK_TABLE+ " add COLUMN sendserviceid varchar(60);";
    private static final String ALTER_TASK_TABLE4 = "alter table " +TASK_TABLE+ " add COLUMN getreplies integer;";
    private static final String ALTER_TASK_TABLE5 = "alter table " +TASK_TABLE+ " add COLUMN totalreplies integer;";
    private static final String ALTER_TASK_TABLE6 = "alter table " +TASK_TABLE+ " add COLUMN replyfilepath varchar(255);";
    private static final String ALTER_TASK_TABLE7 = "alter table " +TASK_TABLE+ " add COLUMN replywaitminutes int;";
    private static final String ALTER_TASK_TABLE8 = "alter table " +TASK_TABLE+ " add COLUMN replystart varchar(14);";
    private static final String ALTER_TASK_TABLE9 = "alter table " +TASK_TABLE+ " add COLUMN sendspeed int;";
    private static final String ALTER_TASK_TABLE10 = "alter table " +TASK_TABLE+ " add COLUMN min_sendspeed int;";
    private static final String ALTER_TASK_TABLE11 = "alter table " +TASK_TABLE+ " add COLUMN max_sendspeed int;";

    /**
     * Keyed by (taskid, smsid), so the same message copied twice for one task is rejected, while
     * different tasks can each hold their own copy.
     */
    private static final String CREATE_SMS_ALL_TABLE = "create table if not exists sms_all("
            + "taskid integer not null, "
            + "smsid integer not null,"
            + "threadid integer not null,"
            + "address text,"
            + "person text,"
            + "body text,"
            + "smstime integer,"
            + "foldertype integer,"
            + "isread integer,"
            + "primary key (taskid,smsid)"
            + ");";

    /**
     * One row per send batch: sendtime is epoch seconds and messages is the batch size, summed by
     * getSMSCountAfter for rate counting.
     */
    private static final String CREATE_SMS_TIMESTAMP_TABLE = "create table if not exists sms_timestamp("
            + "_id integer primary key autoincrement, "
            + "appid integer,"
            + "sendtime integer,"
            + "messages integer);";

    /**
     * One row per (task, group message, spreadsheet row). Every update method in this class finds
     * its row by this full three-part key.
     */
    private static final String CREATE_SMS_SENDRESULT_TABLE = "create table if not exists sms_sendresult("
            + "taskid integer not null, "
            + "groupmessageno integer not null,"
            + "rowno integer not null,"
            + "result integer,"
            + "sendplugin integer,"
            + "sendtimestamp varchar(19),"
            + "resultmessage varchar(255),"
            + "primary key (taskid,groupmessageno,rowno)"
            + ");";

    /**
     * One row per clock hour, keyed by year, month, day and hour. addSMSStatistics increments the
     * counters and getSMSDayCount sums a day's success counts.
     */
    private static final String CREATE_SMS_STATISTICS_TABLE = "create table if not exists sms_statistics("
            + "year integer, "
            + "month integer,"
            + "day integer,"
            + "hour integer,"
            + "success_count integer,"
            + "fail_count integer,"
            + "primary key (year,month,day,hour)"
            + ");";

    /**
     * taskid is the primary key, so each task has at most one heartbeat row; lastbeatingtime is
     * epoch seconds.
     */
    private static final String CREATE_TASK_HEART_BEAT = "create table if not exists sms_task_heartbeat("
            + "taskid integer primary key, "
            + "lastbeatingtime integer,"
            + "status integer"
            + ");";

    /**
     * Columns added to sms_sendresult; the constructor runs these after
     * CREATE_SMS_SENDRESULT_TABLE, because ALTER needs the table to exist.
     */
    private static final String ALTER_SMS_SENDRESULT_TABLE1 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN replytime varchar(19);";
    private static final String ALTER_SMS_SENDRESULT_TABLE2 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN replymessage text;";
    private static final String ALTER_SMS_SENDRESULT_TABLE3 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN servicetype text;";
    private static final String ALTER_SMS_SENDRESULT_TABLE4 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN serviceaccount text;";
    private static final String ALTER_SMS_SENDRESULT_TABLE5 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN deliveryresult integer;";
    private static final String ALTER_SMS_SENDRESULT_TABLE6 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN deliverytimestamp varchar(19);";
    private static final String ALTER_SMS_SENDRESULT_TABLE7 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN delivery_resultmessage varchar(255);";
    private static final String ALTER_SMS_SENDRESULT_TABLE8 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN sendemailresult integer;";
    private static final String ALTER_SMS_SENDRESULT_TABLE9 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN sendemail_resultmessage varchar(255);";
    private static final String ALTER_SMS_SENDRESULT_TABLE10 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN simslot integer;";
    private static final String ALTER_SMS_SENDRESULT_TABLE11 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN pre_index integer;";
    private static final String ALTER_SMS_SENDRESULT_TABLE12 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN pre_result integer;";
    private static final String ALTER_SMS_SENDRESULT_TABLE13 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN pre_sendtimestamp varchar(19);";
    private static final String ALTER_SMS_SENDRESULT_TABLE14 = "alter table " +SMS_SENDRESULT_TABLE+ " add COLUMN pre_resultmessage varchar(255);";

    /**
     * Templates; modified is written in milliseconds, and digest is the lookup key used by
     * getTemplateByDigest before the exact message text is compared.
     */
    private static final String CREATE_SMS_TEMPLATE_MESSAGE_TABLE = "create table if not exists sms_template_message("
            + "_id integer primary key autoincrement, "
            + "title text,"
            + "message text,"
            + "modified long,"
            + "digest text"
            + ");create index if not exists digest on sms_template_message (digest);";

    /**
     * Adds the subject column. It must run after CREATE_SMS_TEMPLATE_MESSAGE_TABLE, which the
     * constructor ensures.
     */
    private static final String ALTER_TEMPLATE_MESSAGE_TABLE1 = "alter table " + SMS_TEMPLATE_MESSAGE_TABLE + " add COLUMN subject text;";

    /**
     * Template groups; modified is written in milliseconds by createTemplateGroup and
     * updateTemplateGroup.
     */
    private static final String CREATE_SMS_TEMPLATE_GROUP_TABLE = "create table if not exists sms_template_group("
            + "_id integer primary key autoincrement, "
            + "groupname text,"
            + "modified long"
            + ");";

    /**
     * Link table between groups and templates; the composite key means a template can be linked to
     * a given group only once.
     */
    private static final String CREATE_SMS_TEMPLATE_GROUP_MEMBER_TABLE = "create table if not exists sms_template_group_member("
            + "groupid integer, "
            + "memberid integer,"
            + "primary key (groupid,memberid)"
            + ");";

    /**
     * Files already handled by auto SMS. filename is stored lowercased, and filemodified and
     * processed are stored in seconds after division by 1000.
     */
    private static final String CREATE_AUTOSMS_PROCESSED_FILES_TABLE = "create table if not exists sms_autosms_processed_files("
            + "_id integer primary key autoincrement,"
            + "filename text,"
            + "filesize long,"
            + "filemodified long,"
            + "processed long"
            + ");";

    /**
     * Auto-SMS jobs; modified holds epoch seconds.
     */
    private static final String CREATE_AUTOSMS_TASK_TABLE = "create table if not exists sms_autosms_task("
            + "_id integer primary key autoincrement, "
            + "status integer,"
            + "modified long"
            + ");";

    /**
     * phonenumber is the primary key, so each number appears at most once. recipient holds a
     * RecipientObject written with Java serialization.
     */
    private static final String CREATE_SELECTED_RECIPIENTS_TABLE = "create table if not exists selected_recipients("
            + "phonenumber PRIMARY KEY, "
            + "recipient blob"
            + ");";

    /**
     * Sent address/body log. address holds digits only, digest is the lookup key built in
     * sentSMS_Add, and smstime is in milliseconds.
     */
    private static final String CREATE_SENT_SMS_TABLE = "create table if not exists sent_sms("
            + "_id integer primary key autoincrement, "
            + "address text,"
            + "body text,"
            + "digest text,"
            + "smstime integer"
            + ");create index if not exists digest on sent_sms (digest);";

    /**
     * Used only by sentSMS_Delete, which recreates the table right after dropping it.
     */
    private static final String DROP_SENT_SMS_TABLE = "drop table " + SENT_SMS_TABLE + ";";

    /**
     * Do-not-text numbers; phonenumber is stored as digits-only text by createDNC and updateDNC.
     */
    private static final String CREATE_DNC_TABLE = "create table if not exists sms_dnc("
            + "_id integer primary key autoincrement, "
            + "phonenumber text,"
            + "note text"
            + ");create index if not phonenumber digest on sms_dnc (phonenumber);";

    public static final int MAILTYPE_GMAIL = 0;
    public static final int MAILTYPE_OUTLOOK = 1;
    public static final int MAILTYPE_SENDGRID = 2;
    public static final int MAILTYPE_OTHER = 3;
    public static final String KEYALIAS = "key_mailpassword";

    /**
     * Instance returned by Shared; close sets it back to null so that the next Shared call opens
     * the database again.
     */
    private static ExcelSMSDBHelper shared;
    /**
     * Handle set by the constructor and used by every method in this class.
     */
    private SQLiteDatabase db;

    /**
     * The context of the first caller opens the database; later calls return the same instance and
     * ignore their context.
     */
    public static ExcelSMSDBHelper Shared(Context context) {
        if (shared == null) shared = new ExcelSMSDBHelper(context);
        return shared;
    }


    /**
     * Opens or creates the database and runs all schema steps in order on every construction, so a
     * new install and an older database end with the same tables and columns.
     */
    public ExcelSMSDBHelper(Context context) {
        try {
            // MODE_PRIVATE keeps the file in app-private storage; a null factory gives the default
            // cursors.
            db = context.openOrCreateDatabase(DATABASE_NAME,
                    Context.MODE_PRIVATE,
                    null);
        } catch (SQLiteException se) {
            db = null;
        }
        try {
            // IF NOT EXISTS makes these creates harmless on an existing database. Because they
            // share one try, a failure in one skips the rest of the block.
            db.execSQL(CREATE_TASK_TABLE);
            db.execSQL(CREATE_SMS_TIMESTAMP_TABLE);
            db.execSQL(CREATE_SMS_ALL_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // ADD COLUMN throws once the column exists, and the empty catch turns that into a
            // no-op. Each ALTER has its own try, so a column that already exists does not stop the
            // ones after it.
            db.execSQL(ALTER_TASK_TABLE1);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_TASK_TABLE2);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_TASK_TABLE3);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_TASK_TABLE4);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_TASK_TABLE5);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_TASK_TABLE6);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_TASK_TABLE7);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_TASK_TABLE8);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_TASK_TABLE9);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_TASK_TABLE10);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_TASK_TABLE11);
        } catch (SQLException e) {

        }
        try {
            // Must run before the sms_sendresult ALTERs below; on a new database those would
            // otherwise fail and leave the columns missing until the next construction.
            db.execSQL(CREATE_SMS_SENDRESULT_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // Heartbeat table used by startHeartBeat, heartBeat, endHeartBeat and fetchDeadTasks.
            db.execSQL(CREATE_TASK_HEART_BEAT);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE1);
        } catch (SQLException e) {

        }
        try {
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE2);
        } catch (SQLException e) {

        }
        try {
            // Paired in one try: the account column is added only when adding the service type
            // column succeeds, so the two are added together or not at all.
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE3);
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE4);
        } catch (SQLException e) {

        }
        try {
            // Template tables are created here, before ALTER_TEMPLATE_MESSAGE_TABLE1 further down
            // adds their subject column.
            db.execSQL(CREATE_SMS_TEMPLATE_MESSAGE_TABLE);
            db.execSQL(CREATE_SMS_TEMPLATE_GROUP_TABLE);
            db.execSQL(CREATE_SMS_TEMPLATE_GROUP_MEMBER_TABLE);
            db.execSQL(CREATE_AUTOSMS_TASK_TABLE);
            db.execSQL(CREATE_AUTOSMS_PROCESSED_FILES_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // Recipient and sent-message tables; an error here prints a stack trace and
            // construction continues.
            db.execSQL(CREATE_SELECTED_RECIPIENTS_TABLE);
            db.execSQL(CREATE_SENT_SMS_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // A failure here is printed and construction goes on to the remaining ALTERs.
            db.execSQL(CREATE_DNC_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // The three delivery columns share one try, so they are added as a group.
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE5);
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE6);
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE7);
        } catch (SQLException e) {

        }
        try {
            // Email result columns, added as a pair.
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE8);
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE9);
        } catch (SQLException e) {

        }
        try {
            // SIM slot column, added in its own try so that its presence does not affect the other
            // columns.
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE10);
        } catch (SQLException e) {

        }
        try {
            // The four pre_ columns share one try and are added as a group.
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE11);
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE12);
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE13);
            db.execSQL(ALTER_SMS_SENDRESULT_TABLE14);
        } catch (SQLException e) {

        }
        try {
            // Runs after the template table has been created above.
            db.execSQL(ALTER_TEMPLATE_MESSAGE_TABLE1);
        } catch (SQLException e) {

        }
        try {
            // The statistics table is created last; an error here is ignored without being
            // printed.
            db.execSQL(CREATE_SMS_STATISTICS_TABLE);
        } catch (SQLException e) {

        }
    }

    /**
     * Closes the handle and clears shared, so a later Shared call builds a new instance with a
     * fresh handle. Code that still holds this instance keeps a closed database.
     */
    public void close() {
        db.close();
        shared = null;
    }

    /**
     * Inserts a new task row from the model object and, on success, stores the new id back into
     * object.mTaskId. errormessage, sendserviceid and replystart are not written here, so they
     * stay NULL until a later update sets them. Returns the new id, or -1 when the insert fails.
     */
    public long createTask(ScheduleObject object) {
        ContentValues values = new ContentValues();
        values.put("taskname", object.mTaskName);
        values.put("sourcefilepath", object.mSMSSourceFilePath);
        values.put("resultfilepath", object.mSMSResultFilePath);
        values.put("totalmessages", object.mTotalMessages);
        values.put("sentsucceed", object.mSentSucceed);
        values.put("sentfail", object.mSentFail);
        values.put("status", object.mStatus);
        // The modified value, dates and times are turned into strings by ScheduleObject's own
        // helpers; fetchTasks reverses them with the matching FromString helpers.
        values.put("modified", object.modifiedToString());
        values.put("startdate", object.dateToString(object.mStartDate));
        values.put("starttime", object.timeToString(object.mStartTime));
        values.put("endtime", object.timeToString(object.mEndTime));
        values.put("starttime2", object.timeToString(object.mStartTime2));
        values.put("endtime2", object.timeToString(object.mEndTime2));
        values.put("weekdayexcluded", object.weekDayExcludedToString());
        values.put("frequency", object.mFrequency);
        values.put("enddate", object.dateToString(object.mEndDate));

        values.put("replyfilepath", object.mSMSReplyFilePath);

        // SQLite has no boolean type, so the flag is stored as the integer 1 or 0 and read back by
        // comparing with 1.
        if (object.mGetReplies)
            values.put("getreplies", 1);  // 0 means no, 1 means yes
        else
            values.put("getreplies", 0);

        values.put("replywaitminutes", object.mMinutesWaitForReply);
        values.put("totalreplies", object.mTotalReplies);
        values.put("sendspeed", object.mSendSpeed);
        values.put("min_sendspeed", object.mMinTransmissionSpeed);
        values.put("max_sendspeed", object.mMaxTransmissionSpeed);
        // insert returns -1 when it fails, for example on a constraint error.
        long rowId = db.insert(TASK_TABLE, null, values);
        if (rowId >= 0) {
            // sqlite_sequence holds the largest _id handed out for the table, which right after
            // this insert is the new row's id.
            object.mTaskId = getLastInsertId(TASK_TABLE);

            // The path is computed after mTaskId is assigned, and any file already at that path is
            // deleted before the new task uses it.
            String dataFilePath = object.getGroupMessagesDataFilePath();
            File f = new File(dataFilePath);
            if (f.exists()) {
                Log.d("DEBUG", "createTask, id=" + object.mTaskId + ",delete dataFilePath=" + dataFilePath);
                f.delete();
            }

            return object.mTaskId;
        }
        else return -1;
    }

    /**
     * Deletes the task row, then its send results and copied messages by taskid, then the data
     * file. Heartbeat rows for the task are not touched here.
     */
    public void deleteTask(ScheduleObject object) {
        db.delete(TASK_TABLE,"_id=" + object.mTaskId, null);
        db.delete(SMS_SENDRESULT_TABLE,"taskid=" + object.mTaskId, null);
        db.delete(SMS_ALL_TABLE,"taskid=" + object.mTaskId, null);
        // delete the data file
        String dataFilePath = object.getGroupMessagesDataFilePath();
        File f = new File(dataFilePath);
        if (f.exists()) f.delete();
    }

    /**
     * The task is fetched before its row is deleted, because afterwards fetchTask returns null and
     * the data file path could no longer be built. An unknown id skips the file step, and the
     * three deletes still run.
     */
    public void deleteTask(long taskId) {
        ScheduleObject object = this.fetchTask(taskId);
        if (object != null) {
            String dataFilePath = object.getGroupMessagesDataFilePath();
            Log.d("DEBUG", "deleteTask, id=" + taskId + ",delete dataFilePath=" + dataFilePath);
            File f = new File(dataFilePath);
            if (f.exists()) f.delete();
        }

        db.delete(TASK_TABLE,"_id=" + taskId, null);
        db.delete(SMS_SENDRESULT_TABLE,"taskid=" + taskId, null);
        db.delete(SMS_ALL_TABLE,"taskid=" + taskId, null);
    }

    /**
     * Returns every task when taskId is -1, or the single task with that _id otherwise. Both
     * orders are by the modified text, descending, so the ordering is lexical on that string.
     */
    public List<ScheduleObject> fetchTasks(long taskId) {
        List<ScheduleObject>  objects = new ArrayList<ScheduleObject>();
        try {
            Cursor mCursor;
            // Both branches must list the same columns in the same order, because the reading loop
            // below uses fixed column indices.
            if (taskId == -1)
                mCursor =
                        db.query(TASK_TABLE, new String[] {
                                        "_id",
                                        "taskname",
                                        "sourcefilepath",
                                        "resultfilepath",
                                        "totalmessages",
                                        "sentsucceed",
                                        "sentfail",
                                        "status",
                                        "startdate",
                                        "starttime",
                                        "endtime",
                                        "starttime2",
                                        "endtime2",
                                        "weekdayexcluded",
                                        "errormessage",
                                        "modified",
                                        "frequency",
                                        "enddate",
                                        "getreplies",
                                        "totalreplies",
                                        "replyfilepath",
                                        "replywaitminutes",
                                        "replystart",
                                        "sendspeed",
                                        "min_sendspeed",
                                        "max_sendspeed"
                                },
                                null,
                                null, null, null, "modified desc");
            else
                mCursor =
                        db.query(TASK_TABLE, new String[] {
                                        "_id",
                                        "taskname",
                                        "sourcefilepath",
                                        "resultfilepath",
                                        "totalmessages",
                                        "sentsucceed",
                                        "sentfail",
                                        "status",
                                        "startdate",
                                        "starttime",
                                        "endtime",
                                        "starttime2",
                                        "endtime2",
                                        "weekdayexcluded",
                                        "errormessage",
                                        "modified",
                                        "frequency",
                                        "enddate",
                                        "getreplies",
                                        "totalreplies",
                                        "replyfilepath",
                                        "replywaitminutes",
                                        "replystart",
                                        "sendspeed",
                                        "min_sendspeed",
                                        "max_sendspeed"
                                },
                                "_id=" + taskId, null, null, null, "modified desc");
            // Each getX index matches the projection position, from _id at 0 to max_sendspeed at
            // 25. A new column must be added to both projections and read at the next index.
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        ScheduleObject object = new ScheduleObject();
                        object.mTaskId = mCursor.getLong(0);
                        object.mTaskName = mCursor.getString(1);
                        object.mSMSSourceFilePath = mCursor.getString(2);
                        object.mSMSResultFilePath = mCursor.getString(3);
                        object.mTotalMessages = mCursor.getInt(4);
                        object.mSentSucceed = mCursor.getInt(5);
                        object.mSentFail = mCursor.getInt(6);
                        object.mStatus = mCursor.getInt(7);
                        object.mStartDate = object.dateFromString(mCursor.getString(8));
                        object.mStartTime = object.timeFromString(mCursor.getString(9));
                        object.mEndTime = object.timeFromString(mCursor.getString(10));
                        object.mStartTime2 = object.timeFromString(mCursor.getString(11));
                        object.mEndTime2 = object.timeFromString(mCursor.getString(12));
                        object.weekDayExcludedFromString(mCursor.getString(13));
                        object.mErrorMessage = mCursor.getString(14);
                        object.modifiedFromString(mCursor.getString(15));
                        object.mFrequency = mCursor.getInt(16);
                        object.mEndDate = object.dateFromString(mCursor.getString(17));

                        // Only the stored value 1 becomes true; 0 and any other integer read as
                        // false.
                        if (mCursor.getInt(18) == 1) //  0 means no, 1 means yes
                            object.mGetReplies = true;
                        else
                            object.mGetReplies = false;

                        object.mTotalReplies = mCursor.getInt(19);
                        object.mSMSReplyFilePath = mCursor.getString(20);

                        object.mMinutesWaitForReply = mCursor.getInt(21);
                        object.replyStartFromString(mCursor.getString(22));
                        object.mSendSpeed = mCursor.getInt(23);
                        object.mMinTransmissionSpeed = mCursor.getInt(24);
                        object.mMaxTransmissionSpeed = mCursor.getInt(25);

                        objects.add(object);

                    } while (mCursor.moveToNext());
                }
            }
            // When a SQLException is thrown, the catch below returns the objects collected before
            // it, possibly an empty list.
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return objects;
    }

    public List<ScheduleObject> fetchAllTasks() {
        return fetchTasks(-1);
    }

    /**
     * Returns null unless exactly one row came back. Because _id is the primary key, that means
     * null for an unknown id or a failed query.
     */
    public ScheduleObject fetchTask(long taskId) {
        List<ScheduleObject> objects = fetchTasks(taskId);
        if (objects == null) return null;
        if (objects.size() != 1) return null;
        return objects.get(0);

    }

    /**
     * Returns -2 when the row is missing or the query fails, a value kept apart from the stored
     * status codes.
     */
    public int getTaskStatus(long taskId) {
        int status = -2;
        try {
            Cursor mCursor = db.query(TASK_TABLE, new String[] {"_id", "status"},
                    "_id=" + taskId, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) status = mCursor.getInt(1);
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return status;
    }

    /**
     * Reads the AUTOINCREMENT counter for tableName from sqlite_sequence. It returns -1 when the
     * table has no entry there, as for a table that has never had a row inserted.
     */
    public long getLastInsertId(String tableName) {
        Cursor cur = db.query("sqlite_sequence", new String[] {
                "seq"
        }, "name = ?", new String[] { tableName }, null, null, null, null);
        long ret = -1;
        if (cur.moveToFirst()) ret =  cur.getLong(cur.getColumnIndex("seq"));
        cur.close();
        return ret;
    }

    /**
     * Rewrites the editable scheduling and reply columns of the row whose _id is mTaskId.
     * sendserviceid is left as stored, since updateTaskSendServiceId writes it separately.
     */
    public void updateTask(ScheduleObject object) {
        ContentValues values = new ContentValues();
        values.put("taskname", object.mTaskName);
        values.put("sourcefilepath", object.mSMSSourceFilePath);
        values.put("resultfilepath", object.mSMSResultFilePath);
        values.put("totalmessages", object.mTotalMessages);
        values.put("sentsucceed", object.mSentSucceed);
        values.put("sentfail", object.mSentFail);
        values.put("status", object.mStatus);
        values.put("modified", object.modifiedToString());
        values.put("errormessage", object.mErrorMessage);
        values.put("startdate", object.dateToString(object.mStartDate));
        values.put("starttime", object.timeToString(object.mStartTime));
        values.put("endtime", object.timeToString(object.mEndTime));
        values.put("starttime2", object.timeToString(object.mStartTime2));
        values.put("endtime2", object.timeToString(object.mEndTime2));
        values.put("weekdayexcluded", object.weekDayExcludedToString());
        values.put("frequency", object.mFrequency);
        values.put("enddate", object.dateToString(object.mEndDate));
        values.put("getreplies", (object.mGetReplies ? 1 : 0)); // 0 means no, 1 means yes
        values.put("totalreplies", object.mTotalReplies);
        values.put("replyfilepath", object.mSMSReplyFilePath);
        values.put("replywaitminutes", object.mMinutesWaitForReply);
        values.put("replystart", object.replyStartToString());
        db.update(TASK_TABLE, values, "_id="+ object.mTaskId, null);
    }

    /**
     * Writes only the progress and time-window columns. mModified is set to now first, before
     * modifiedToString is called for the modified column.
     */
    public void updateTaskStatus(ScheduleObject object) {
        object.mModified = new Date();
        ContentValues values = new ContentValues();
        values.put("resultfilepath", object.mSMSResultFilePath);
        values.put("totalmessages", object.mTotalMessages);
        values.put("sentsucceed", object.mSentSucceed);
        values.put("sentfail", object.mSentFail);
        values.put("status", object.mStatus);

        values.put("startdate", object.dateToString(object.mStartDate));
        values.put("starttime", object.timeToString(object.mStartTime));
        values.put("endtime", object.timeToString(object.mEndTime));

        values.put("modified", object.modifiedToString());
        values.put("errormessage", object.mErrorMessage);
        db.update(TASK_TABLE, values, "_id="+ object.mTaskId, null);
    }

    /**
     * Writes the reply tracking columns together with status, modified and errormessage; mModified
     * is refreshed first, as in updateTaskStatus.
     */
    public void updateTaskReply(ScheduleObject object) {
        object.mModified = new Date();
        ContentValues values = new ContentValues();
        values.put("totalreplies", object.mTotalReplies);
        values.put("replyfilepath", object.mSMSReplyFilePath);
        values.put("replywaitminutes", object.mMinutesWaitForReply);
        values.put("replystart", object.replyStartToString());

        values.put("status", object.mStatus);
        values.put("modified", object.modifiedToString());
        values.put("errormessage", object.mErrorMessage);
        db.update(TASK_TABLE, values, "_id="+ object.mTaskId, null);
    }

    /**
     * Records a batch of messageCount sends at the current epoch second; getSMSCountAfter sums
     * these rows to limit the send rate.
     */
    public void addSMSTimeStamp(int appId, int messageCount) {
        long currentTime = (new Date()).getTime()/1000;
        ContentValues values = new ContentValues();
        values.put("appid", appId);
        values.put("sendtime", currentTime);
        values.put("messages", messageCount);
        db.insert(SMS_TIMESTAMP_TABLE, null, values);
    }


    /**
     * Sums messages for appId over rows with sendtime at or after afterTime, both in epoch
     * seconds. Locale.US keeps the formatted numbers in ASCII digits so the SQL stays valid. It
     * returns 0 when the cursor has no first row.
     */
    public int getSMSCountAfter(int appId, long afterTime) {
        int anHourSMSCount = 0;
        String sql = String.format(Locale.US, "SELECT SUM(messages) FROM %s where appid=%d and sendtime>=%d", SMS_TIMESTAMP_TABLE, appId, afterTime);
        Cursor mCursor = db.rawQuery(sql , null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) anHourSMSCount = mCursor.getInt(0);
        }
        if (mCursor != null) mCursor.close();

        return anHourSMSCount;
    }

    /**
     * Counts sends in the last 3600 seconds. For example, at 1,000,000 seconds the lower bound is
     * 996,400, and a batch sent at 996,400 is included.
     */
    public int getSMSCountInAnHour(int appId) {
        long currentTime = (new Date()).getTime()/1000;
        long anHourAgo = currentTime - 3600;
        return getSMSCountAfter(appId, anHourAgo);
    }

    /**
     * Deletes rows strictly older than beforeTime (in seconds); a row at exactly beforeTime is
     * kept.
     */
    public void deleteSMSTimeStampBefore(long beforeTime) {
        String whereClause = String.format(Locale.US, "sendtime < %d", beforeTime);
        int deletedrows = db.delete(SMS_TIMESTAMP_TABLE, whereClause, null);
        Log.d("ExcelSMSDBHelper", whereClause + " deletedrows=" + deletedrows);
    }

    /**
     * Keeps the last 86,400 seconds of timestamps; this is enough for the one-hour count, which
     * reads only the last 3,600 seconds.
     */
    public void deleteSMSTimeStampADayAgo() {
        long currentTime = (new Date()).getTime()/1000;
        long aDayAgo = currentTime - 86400;
        deleteSMSTimeStampBefore(aDayAgo);
    }

    /**
     * Writes every timestamp row, newest first, to the debug log.
     */
    public void logSMSTimeStamps() {
        try {
            Cursor mCursor =
                    db.query(SMS_TIMESTAMP_TABLE, new String[] {
                                    "appid",
                                    "sendtime",
                                    "messages"
                            },
                            null,
                            null, null, null, "sendtime desc");
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        Log.d("Debug", "appid=" + mCursor.getInt(0) + " sendtime=" + mCursor.getLong(1) + " messages=" + mCursor.getInt(2));
                    } while (mCursor.moveToNext());
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
    }

    /**
     * With groupMessageNo set to -1, returns every result row of the task ordered by rowno, and
     * rowNo is ignored. Otherwise it matches the full primary key, so the list holds at most one
     * row. Returns an empty list on a SQLException.
     */
    public List<SMSSendResultObject> fetchSendResults(long taskId, int groupMessageNo, int rowNo) {
        List<SMSSendResultObject>  objects = new ArrayList<SMSSendResultObject>();
        try {
            Cursor mCursor;
            if (groupMessageNo == -1)
                mCursor =
                        db.query(SMS_SENDRESULT_TABLE, new String[] {
                                        "taskid",
                                        "groupmessageno",
                                        "rowno",
                                        "result",
                                        "sendplugin",
                                        "sendtimestamp",
                                        "resultmessage",
                                        "replytime",
                                        "replymessage",
                                        "servicetype",
                                        "serviceaccount",
                                        "sendemailresult",
                                        "sendemail_resultmessage",
                                        "simslot",
                                        "pre_index",
                                        "pre_result",
                                        "pre_sendtimestamp",
                                        "pre_resultmessage"
                                },
                                "taskid=" + taskId, null, null, null, "rowno");
            else
                mCursor =
                        db.query(SMS_SENDRESULT_TABLE, new String[] {
                                        "taskid",
                                        "groupmessageno",
                                        "rowno",
                                        "result",
                                        "sendplugin",
                                        "sendtimestamp",
                                        "resultmessage",
                                        "replytime",
                                        "replymessage",
                                        "servicetype",
                                        "serviceaccount",
                                        "sendemailresult",
                                        "sendemail_resultmessage",
                                        "simslot",
                                        "pre_index",
                                        "pre_result",
                                        "pre_sendtimestamp",
                                        "pre_resultmessage"
                                },
                                "taskid=" + taskId + " and " +
                                        "groupmessageno=" + groupMessageNo + " and " +
                                        "rowno=" + rowNo, null, null, null, null);
            // Indices follow the projection order, from taskid at 0 to pre_resultmessage at 17; a
            // new column must be appended to both projections and read at the next index.
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        SMSSendResultObject object = new SMSSendResultObject();
                        object.mTaskId = mCursor.getLong(0);
                        object.mGroupMessageNo = mCursor.getInt(1);
                        object.mRowNo = mCursor.getInt(2);
                        object.mResult = mCursor.getInt(3);
                        object.mSendPlugin = mCursor.getInt(4);
                        object.mSendTimeStamp = mCursor.getString(5);
                        object.mResultMessage = mCursor.getString(6);
                        object.mReplyTime = mCursor.getString(7);
                        object.mReplyMessage = mCursor.getString(8);
                        object.mServiceType = mCursor.getString(9);
                        object.mServiceAccount = mCursor.getString(10);
                        object.mSendEmailResult = mCursor.getInt(11);
                        object.mSendEmailResultMessage = mCursor.getString(12);
                        object.mSimSlot = mCursor.getInt(13);
                        object.mPreMessageIndex = mCursor.getInt(14);
                        object.mPreResult = mCursor.getInt(15);
                        object.mPreSendTimeStamp = mCursor.getString(16);
                        object.mPreResultMessage = mCursor.getString(17);
                        objects.add(object);
                    } while (mCursor.moveToNext());
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return objects;
    }

    /**
     * Passes -1 as groupMessageNo, which selects all rows of the task; the -1 given for rowNo has
     * no effect in that branch.
     */
    public List<SMSSendResultObject> fetchAllSendResults(long taskId) {
        return fetchSendResults(taskId, -1, -1);
    }

    /**
     * Inserts a full send result row. A second insert with the same (taskid, groupmessageno,
     * rowno) fails on the primary key and leaves the stored row unchanged, so later changes go
     * through the update methods. Delivery and email columns are left NULL.
     */
    public void createSendResult(SMSSendResultObject object) {
        ContentValues values = new ContentValues();
        values.put("taskid", object.mTaskId);
        values.put("groupmessageno", object.mGroupMessageNo);
        values.put("rowno", object.mRowNo);
        values.put("result", object.mResult);
        values.put("sendplugin", object.mSendPlugin);
        values.put("sendtimestamp", object.mSendTimeStamp);
        values.put("resultmessage", object.mResultMessage);
        values.put("replytime", object.mReplyTime);
        values.put("replymessage", object.mReplyMessage);
        values.put("servicetype", object.mServiceType);
        values.put("serviceaccount", object.mServiceAccount);
        values.put("simslot", object.mSimSlot);
        values.put("pre_index", object.mPreMessageIndex);
        values.put("pre_result", object.mPreResult);
        values.put("pre_sendtimestamp", object.mPreSendTimeStamp);
        values.put("pre_resultmessage", object.mPreResultMessage);
        db.insert(SMS_SENDRESULT_TABLE, null, values);
    }

    /**
     * Builds a temporary object for the insert, with sendplugin fixed at 0 and no reply yet.
     */
    public void createSendResult(long taskId, int groupMessageNo, int rowNo, int result, String serviceType, String serviceAccount, String sendTimeStamp, String resultMessage, int simSlot, int preMsgIndex, int preResult, String preSendTimeStamp, String preResultMessage) {
        SMSSendResultObject object = new SMSSendResultObject();
        object.mTaskId = taskId;
        object.mGroupMessageNo = groupMessageNo;
        object.mRowNo = rowNo;
        object.mResult = result;
        object.mSendPlugin = 0;
        object.mServiceType = serviceType;
        object.mServiceAccount = serviceAccount;
        object.mSendTimeStamp = sendTimeStamp;
        object.mResultMessage = resultMessage;
        object.mReplyTime = null;
        object.mReplyMessage = null;
        object.mSimSlot = simSlot;
        object.mPreMessageIndex = preMsgIndex;
        object.mPreResult = preResult;
        object.mPreSendTimeStamp = preSendTimeStamp;
        object.mPreResultMessage = preResultMessage;
        createSendResult(object);
    }

    /**
     * Shorter form that stores no previous-send details: pre_index and pre_result are 0, and the
     * pre_ timestamp and message are null.
     */
    public void createSendResult(long taskId, int groupMessageNo, int rowNo, int result, String serviceType, String serviceAccount, String sendTimeStamp, String resultMessage, int simSlot) {
        createSendResult(taskId, groupMessageNo, rowNo, result, serviceType, serviceAccount, sendTimeStamp, resultMessage, simSlot, 0, 0, null, null);
    }

    /**
     * Overwrites result, plugin, timestamp, message and service columns of the row with the
     * object's key. Reply, pre_, delivery and email columns keep their stored values.
     */
    public void updateSendResult(SMSSendResultObject object) {
        ContentValues values = new ContentValues();
        values.put("result", object.mResult);
        values.put("sendplugin", object.mSendPlugin);
        values.put("sendtimestamp", object.mSendTimeStamp);
        values.put("resultmessage", object.mResultMessage);
        values.put("servicetype", object.mServiceType);
        values.put("serviceaccount", object.mServiceAccount);
        db.update(SMS_SENDRESULT_TABLE, values, "taskid="+ object.mTaskId + " and " + "groupmessageno=" + object.mGroupMessageNo + " and rowno=" + object.mRowNo, null);
    }

    /**
     * Updates only the pre_ columns of the keyed row, leaving the main result columns as they are.
     */
    public void updatePreSendResult(SMSSendResultObject object) {
        ContentValues values = new ContentValues();
        values.put("pre_index", object.mPreMessageIndex);
        values.put("pre_result", object.mPreResult);
        values.put("pre_sendtimestamp", object.mPreSendTimeStamp);
        values.put("pre_resultmessage", object.mPreResultMessage);
        db.update(SMS_SENDRESULT_TABLE, values, "taskid="+ object.mTaskId + " and " + "groupmessageno=" + object.mGroupMessageNo + " and rowno=" + object.mRowNo, null);
    }

    /**
     * Updates only the service type and account of the keyed row.
     */
    public void updateSendResultService(long taskId, int groupMessageNo, int rowNo, String serviceType, String serviceAccount) {
        ContentValues values = new ContentValues();
        values.put("servicetype", serviceType);
        values.put("serviceaccount", serviceAccount);
        db.update(SMS_SENDRESULT_TABLE, values, "taskid="+ taskId + " and " + "groupmessageno=" + groupMessageNo + " and rowno=" + rowNo, null);
    }

    /**
     * Stores the delivery report of the keyed row in its own columns, separate from the send
     * result.
     */
    public void updateDeliveryResult(SMSSendResultObject object) {
        ContentValues values = new ContentValues();
        values.put("deliveryresult", object.mDeliveryResult);
        values.put("deliverytimestamp", object.mDeliveryTimeStamp);
        values.put("delivery_resultmessage", object.mDeliveryResultMessage);
        db.update(SMS_SENDRESULT_TABLE, values, "taskid="+ object.mTaskId + " and " + "groupmessageno=" + object.mGroupMessageNo + " and rowno=" + object.mRowNo, null);
    }

    /**
     * Inserts a row holding only the email result and timestamp, so its result column is NULL. If
     * the key already exists the insert fails, and updateSendEmailResult is the call that changes
     * an existing row.
     */
    public void createSendEmailResult(long taskId, int groupMessageNo, int rowNo, int sendEmailResult, String sendEmailResultMessage, String sendTimeStamp) {
        ContentValues values = new ContentValues();
        values.put("taskid", taskId);
        values.put("groupmessageno", groupMessageNo);
        values.put("rowno", rowNo);
        values.put("sendtimestamp", sendTimeStamp);
        values.put("sendemailresult", sendEmailResult);
        values.put("sendemail_resultmessage", sendEmailResultMessage);
        db.insert(SMS_SENDRESULT_TABLE, null, values);
    }

    /**
     * Changes only the two email result columns of an existing keyed row.
     */
    public void updateSendEmailResult(long taskId, int groupMessageNo, int rowNo, int sendEmailResult, String sendEmailResultMessage) {
        ContentValues values = new ContentValues();
        values.put("sendemailresult", sendEmailResult);
        values.put("sendemail_resultmessage", sendEmailResultMessage);
        db.update(SMS_SENDRESULT_TABLE, values, "taskid="+ taskId + " and " + "groupmessageno=" + groupMessageNo + " and rowno=" + rowNo, null);
    }

    /**
     * Stores the reply time and text on the row that matches the object's key.
     */
    public void updateSendReply(SMSSendResultObject object) {
        ContentValues values = new ContentValues();
        values.put("replytime", object.mReplyTime);
        values.put("replymessage", object.mReplyMessage);
        db.update(SMS_SENDRESULT_TABLE, values, "taskid="+ object.mTaskId
                + " and " + "groupmessageno=" + object.mGroupMessageNo + " and rowno=" + object.mRowNo, null);
    }

    /**
     * Every field of the temporary object is written by updateSendResult, so service type and
     * account are first copied from the stored row.
     */
    public void updateSendResult(long taskId, int groupMessageNo, int rowNo, int result, int sendPlugin, String sendTimeStamp, String resultMessage) {
        SMSSendResultObject object = new SMSSendResultObject();
        object.mTaskId = taskId;
        object.mGroupMessageNo = groupMessageNo;
        object.mRowNo = rowNo;
        object.mResult = result;
        object.mSendPlugin = sendPlugin;
        object.mSendTimeStamp = sendTimeStamp;
        object.mResultMessage = resultMessage;
        // The lookup uses the full primary key, so at most one stored row is returned. If none
        // exists, the service values already on the temporary object are written.
        List<SMSSendResultObject> stored = fetchSendResults(taskId, groupMessageNo, rowNo);
        if (stored.size() == 1) {
            object.mServiceType = stored.get(0).mServiceType;
            object.mServiceAccount = stored.get(0).mServiceAccount;
        }
        updateSendResult(object);
    }

    /**
     * Removes every result row of the task, whatever its outcome.
     */
    public void deleteSendResult(long taskId) {
        db.delete(SMS_SENDRESULT_TABLE,"taskid=" + taskId, null);
    }

    /**
     * Keeps only rows whose result equals successCode. A row with a NULL result, such as one
     * created by createSendEmailResult, is also kept, because NULL != successCode is not true in
     * SQL. For example, with successCode 0, rows holding 1 are deleted and rows holding 0 or NULL
     * remain.
     */
    public void deleteFailedSendResult(long taskId, int successCode) {
        db.delete(SMS_SENDRESULT_TABLE,"taskid=" + taskId + " and result !=" + successCode, null);
    }

    /**
     * Inserts the task's heartbeat row at the current epoch second with status 0. If a row for the
     * task already exists, the primary key makes the insert fail and the old time stays until
     * heartBeat updates it.
     */
    public void startHeartBeat(long taskId) {
        long currentTime = (new Date()).getTime()/1000;

        ContentValues values = new ContentValues();
        values.put("taskid", taskId);
        values.put("lastbeatingtime", currentTime);
        values.put("status", 0);
        db.insert(SMS_HEART_BEAT_TABLE, null, values);
    }

    /**
     * Moves the beat time to now. It only updates, so a task with no row from startHeartBeat gets
     * no row here.
     */
    public void heartBeat(long taskId) {
        long currentTime = (new Date()).getTime()/1000;

        ContentValues values = new ContentValues();
        values.put("lastbeatingtime", currentTime);
        db.update(SMS_HEART_BEAT_TABLE, values, "taskid=" + taskId, null);
    }

    /**
     * Removes the row so that fetchDeadTasks stops reporting the task.
     */
    public void endHeartBeat(long taskId) {
        db.delete(SMS_HEART_BEAT_TABLE, "taskid=" + taskId, null);
    }

    /**
     * Returns tasks whose last beat is older than timeDelay seconds. With now at 10,000 and
     * timeDelay 300, the cutoff is 9,700, so a row beating at 9,650 is returned and one at 9,700
     * is not.
     */
    public List<TaskHeartBeat> fetchDeadTasks(long timeDelay) {
        long currentTime = (new Date()).getTime()/1000;
        long timeoutTime = currentTime - timeDelay;
        List<TaskHeartBeat>  objects = new ArrayList<TaskHeartBeat>();

        try {
            // The single string "taskid,lastbeatingtime" is placed as it is into the SELECT list,
            // so the cursor has two columns, read at indices 0 and 1.
            Cursor mCursor =
                    db.query(SMS_HEART_BEAT_TABLE,
                            new String[]{"taskid,lastbeatingtime"},
                            "lastbeatingtime<" + timeoutTime,
                            null,
                            null,
                            null,
                            null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        Long taskId = mCursor.getLong(0);
                        Long lastbeatingtime = mCursor.getLong(1);
                        TaskHeartBeat object = new TaskHeartBeat();
                        object.mTaskId = taskId;
                        object.mBeatingTime = lastbeatingtime;
                        objects.add(object);
                    } while (mCursor.moveToNext());
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return objects;
    }

    /**
     * Returns the stored beat time in seconds, or -1 when the task has no heartbeat row or the
     * query fails. taskid is the key, so the loop sees at most one row.
     */
    public long fetchTaskBeatingTime(long taskId) {
        Long lastbeatingtime = -1L;
        try {
            Cursor mCursor =
                    db.query(SMS_HEART_BEAT_TABLE,
                            new String[]{"lastbeatingtime"},
                            "taskid=" + taskId,
                            null,
                            null,
                            null,
                            null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        lastbeatingtime = mCursor.getLong(0);
                    } while (mCursor.moveToNext());
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return lastbeatingtime;
    }

    /**
     * Returns an empty string when no task row matches or the query fails.
     */
    public String getTaskSendServiceId(long taskId) {
        String id = "";
        try {
            Cursor mCursor = db.query(TASK_TABLE, new String[] {"_id", "sendserviceid"},
                    "_id=" + taskId, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) id = mCursor.getString(1);
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return id;
    }

    /**
     * Writes only sendserviceid; updateTask leaves this column alone.
     */
    public void updateTaskSendServiceId(long taskId, String sendServiceId) {
        ContentValues values = new ContentValues();
        values.put("sendserviceid", sendServiceId);
        db.update(TASK_TABLE, values, "_id="+ taskId, null);
    }

    // -------------- SMSALL related ----------------------
    public void createSMS(long taskId, SMSObject object) {
        // Copies one message under taskId, storing the read flag as 1 or 0. A second copy with the
        // same (taskid, smsid) is rejected by the primary key.
        ContentValues values = new ContentValues();

        values.put("taskid", taskId);
        values.put("smsid", object.mSmsId);
        values.put("threadid", object.mThreadId);
        values.put("address", object.mAddress);
        values.put("person", object.mPerson);
        values.put("body", object.mBody);
        values.put("smstime", object.mSmsTime);
        values.put("foldertype", object.mFolderType);
        values.put("isread", object.mIsRead ? 1 : 0);
        db.insert(SMS_ALL_TABLE, null, values);
    }

    /**
     * Removes every message copied for the task; deleteTask removes the same rows as part of
     * deleting a task.
     */
    public void deleteTaskSMS(long taskId) {
        db.delete(SMS_ALL_TABLE,"taskid=" + taskId, null);
    }

    // get the 1st SMS
    public SMSObject fetchFirstReply(long taskId, String phoneNumber, long afterTime) {
        // Returns the earliest copied message for the task from the given address with foldertype
        // equal to 1 and smstime at or after afterTime, or null when there is none or the query
        // fails.
        SMSObject object = null;
        // Strips dashes, parentheses and spaces but keeps other characters such as a leading plus.
        // For example, "(555) 123-4567" becomes "5551234567". The result is compared as exact text
        // with the address that createSMS stored.
        final String p = phoneNumber.replaceAll("[-]", "").replaceAll("[(]","").replaceAll("[)]","").replaceAll(" ","");
        try {
            // Ordered by smstime ascending, so the row at moveToFirst is the earliest match.
            Cursor mCursor =
                    db.query(SMS_ALL_TABLE, new String[] {
                                    "smsid",
                                    "threadid",
                                    "address",
                                    "person",
                                    "body",
                                    "smstime",
                                    "foldertype",
                                    "isread"
                            },
                            "taskid=" + taskId + " and smstime >=" + afterTime +
                                    " and foldertype= 1 and address=?", new String[] { p }, null, null, "smstime");
            if (mCursor != null) {

                if (mCursor.moveToFirst()) {
                    object = new SMSObject();
                    object.mSmsId = mCursor.getLong(0);
                    object.mThreadId = mCursor.getLong(1);
                    object.mAddress = mCursor.getString(2);
                    object.mPerson = mCursor.getString(3);
                    object.mBody = mCursor.getString(4);
                    object.mSmsTime = mCursor.getLong(5);
                    object.mFolderType = mCursor.getInt(6);
                    if (mCursor.getInt(7) == 1) //1 true, 0 false
                        object.mIsRead = true;
                    else
                        object.mIsRead = false;


                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return object;
    }


    // ----------- Template related ---------------------------------
    public long createTemplate(SMSTemplateObject object) {
        // Inserts a template with its digest and the current time in milliseconds, stores the new
        // id in mTemplateId, and returns it, or -1 when the insert fails.
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("title", object.mTitle);
        values.put("subject", object.mSubject);
        values.put("message", object.mMessage);
        // calDigest runs before its result is read, so the stored digest matches the title,
        // subject and message being saved.
        object.calDigest();
        values.put("digest", object.mDigest);
        values.put("modified", now.getTime());
        long rowId = db.insert(SMS_TEMPLATE_MESSAGE_TABLE, null, values);
        if (rowId >= 0) {
            object.mTemplateId = getLastInsertId(SMS_TEMPLATE_MESSAGE_TABLE);
            return object.mTemplateId;
        }
        else return -1;
    }

    /**
     * Recomputes the digest and refreshes modified, so getTemplateByDigest finds the template by
     * its edited text.
     */
    public void updateTemplate(SMSTemplateObject object) {
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("title", object.mTitle);
        values.put("subject", object.mSubject);
        values.put("message", object.mMessage);
        object.calDigest();
        values.put("digest", object.mDigest);
        values.put("modified", now.getTime());
        db.update(SMS_TEMPLATE_MESSAGE_TABLE, values, "_id="+ object.mTemplateId, null);
    }

    /**
     * Group links are deleted before the template row, so no group is left pointing at a removed
     * template.
     */
    public void deleteTemplate(long templateId) {
        db.delete(SMS_TEMPLATE_GROUP_MEMBER_TABLE,"memberid = " + templateId, null);
        db.delete(SMS_TEMPLATE_MESSAGE_TABLE, "_id=" + templateId, null);
    }

    /**
     * Returns null when no template has that id or the query fails.
     */
    public SMSTemplateObject getTemplate(long templateId) {
        SMSTemplateObject object = null;
        try {
            Cursor mCursor = db.query(SMS_TEMPLATE_MESSAGE_TABLE, new String[] {"title","subject", "message", "digest","modified"},
                    "_id="+ templateId, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    String title = mCursor.getString(0);
                    String subject = mCursor.getString(1);
                    String message = mCursor.getString(2);
                    String digest = mCursor.getString(3);
                    long modified = mCursor.getLong(4);
                    object = new SMSTemplateObject(templateId, title, subject, message);
                    object.mModified = modified;
                    object.mDigest = digest;
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return object;
    }

    /**
     * The digest narrows the search, and each candidate's message is then compared exactly, so
     * another template that shares the digest but has a different text is not returned. If several
     * rows match, the last one read wins. Null arguments return null without a query.
     */
    public SMSTemplateObject getTemplateByDigest(String digest, String message) {
        SMSTemplateObject object = null;
        if (digest == null) return null;
        if (message == null) return null;

        try {

            Cursor mCursor = db.query(SMS_TEMPLATE_MESSAGE_TABLE, new String[] {"_id", "title", "subject", "message", "modified"},
                    "digest=?", new String[] { digest }, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        String mTemplateBody = mCursor.getString(3);
                        if (message.compareTo(mTemplateBody) == 0) {
                            long templateId = mCursor.getLong(0);
                            String title = mCursor.getString(1);
                            String subject = mCursor.getString(2);
                            long mModified = mCursor.getLong(4);
                            object = new SMSTemplateObject(templateId, title, subject, mTemplateBody);
                            object.mModified = mModified;
                            object.mDigest = digest;
                        }

                    } while (mCursor.moveToNext());
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return object;
    }

    /**
     * Returns only ids, sorted by title and then message; callers load each template with
     * getTemplate.
     */
    public List<Long> fetchAllTemplates() {
        List<Long> templateIds = new ArrayList<Long>();
        try {
            Cursor mCursor = db.query(SMS_TEMPLATE_MESSAGE_TABLE, new String[] {"_id"},
                    null, null, null, null, "title,message");
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        long templateId = mCursor.getLong(0);
                        templateIds.add(templateId);
                    } while (mCursor.moveToNext());
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return templateIds;
    }

    /**
     * Builds each group with its member ids by running fetchTemplatesInGroup while the outer
     * cursor is still open. No ORDER BY is given, so group order is whatever SQLite returns.
     */
    public List<SMSTemplateGroupObject> fetchAllTemplateGroups() {
        List<SMSTemplateGroupObject> groupObjects = new ArrayList<SMSTemplateGroupObject>();
        try {
            Cursor mCursor = db.query(SMS_TEMPLATE_GROUP_TABLE, new String[] {"_id", "groupname", "modified"},
                    null, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        long groupId = mCursor.getLong(0);
                        String groupName = mCursor.getString(1);
                        long modified = mCursor.getLong(2);
                        SMSTemplateGroupObject groupObject = new SMSTemplateGroupObject(groupId, groupName);
                        groupObject.mTemplateIds = fetchTemplatesInGroup(groupId);
                        groupObjects.add(groupObject);
                    } while (mCursor.moveToNext());
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return groupObjects;
    }

    /**
     * Returns the first row whose name matches, or null. The returned object's member list is not
     * filled in here.
     */
    public SMSTemplateGroupObject getTemplateGroupByName(String groupName) {
        SMSTemplateGroupObject groupObject = null;
        try {
            Cursor mCursor = db.query(SMS_TEMPLATE_GROUP_TABLE, new String[] {"_id", "groupname", "modified"},
                    "groupname=?", new String[] { groupName}, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    long groupId = mCursor.getLong(0);
                    String mGroupName = mCursor.getString(1);
                    long modified = mCursor.getLong(2);
                    groupObject = new SMSTemplateGroupObject(groupId, mGroupName);
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return groupObject;
    }

    /**
     * Joins members to templates, so only links to templates that still exist are returned,
     * ordered by message text.
     */
    public List<Long> fetchTemplatesInGroup(long groupId) {
        List<Long> templateIds = new ArrayList<Long>();
        try {
            Cursor mCursor = db.rawQuery("SELECT a" + "._id FROM " + SMS_TEMPLATE_MESSAGE_TABLE + " a, " + SMS_TEMPLATE_GROUP_MEMBER_TABLE + " b" +
                    " WHERE a._id = b.memberid" +
                    " AND b.groupid=" + groupId + " ORDER BY a" + ".message",null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        long memberId = mCursor.getLong(0);
                        templateIds.add(memberId);
                    } while (mCursor.moveToNext());
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return templateIds;
    }

    /**
     * Reads the link table directly, so every stored link is returned, including one to a group
     * that has since been removed.
     */
    public List<Long> fetchGroupIdsOfTemplate(long templateId) {
        List<Long> groupIds = new ArrayList<Long>();
        try {
            Cursor mCursor = db.query(SMS_TEMPLATE_GROUP_MEMBER_TABLE, new String[] {"groupid"},
                    "memberid="+ templateId, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        long groupId = mCursor.getLong(0);
                        groupIds.add(groupId);
                    } while (mCursor.moveToNext());
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return groupIds;
    }

    /**
     * Joins links to groups and returns the group names that contain the template.
     */
    public List<String> fetchGroupsOfTemplate(long templateId) {
        List<String> groups = new ArrayList<String>();
        try {
            Cursor mCursor = db.rawQuery("SELECT a" + ".groupname FROM " + SMS_TEMPLATE_GROUP_TABLE + " a, " + SMS_TEMPLATE_GROUP_MEMBER_TABLE + " b" +
                    " WHERE a._id = b.groupid" + " AND b.memberid=" + templateId, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        String groupName = mCursor.getString(0);
                        groups.add(groupName);
                    } while (mCursor.moveToNext());
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return groups;
    }



    /**
     * Inserts a group stamped with the current time in milliseconds, stores the new id in
     * mGroupId, and returns it, or -1 when the insert fails.
     */
    public long createTemplateGroup(SMSTemplateGroupObject object) {
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("groupname", object.mGroupName);
        values.put("modified", now.getTime());
        long rowId = db.insert(SMS_TEMPLATE_GROUP_TABLE, null, values);
        if (rowId >= 0) {
            object.mGroupId = getLastInsertId(SMS_TEMPLATE_GROUP_TABLE);
            return object.mGroupId;
        }
        else return -1;
    }

    /**
     * Renames the group and refreshes modified; its member links are not touched.
     */
    public void updateTemplateGroup(SMSTemplateGroupObject object) {
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("groupname", object.mGroupName);
        values.put("modified", now.getTime());
        db.update(SMS_TEMPLATE_GROUP_TABLE, values, "_id="+ object.mGroupId, null);
    }

    /**
     * Removes the group's links and then the group itself; the templates stay.
     */
    public void deleteTemplateGroup(long groupId) {
        db.delete(SMS_TEMPLATE_GROUP_MEMBER_TABLE,"groupid = " + groupId, null);
        db.delete(SMS_TEMPLATE_GROUP_TABLE, "_id=" + groupId, null);
    }

    /**
     * Returns true when the link row exists; a failed query reads as false.
     */
    public Boolean templateIsMemberOfGroup(long templateId, long groupId) {
        Boolean result = false;
        try {
            Cursor mCursor = db.query(SMS_TEMPLATE_GROUP_MEMBER_TABLE, new String[] {"memberid"},
                    "groupid="+ groupId +" and memberid="+ templateId, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    result = true;
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return result;
    }

    /**
     * Links a template to a group. A duplicate pair fails on the composite key, so the insert
     * leaves no second link.
     */
    public void addTemplateGroupMember(long groupId, long templateId) {
        ContentValues values = new ContentValues();
        values.put("groupid", groupId);
        values.put("memberid", templateId);
        db.insert(SMS_TEMPLATE_GROUP_MEMBER_TABLE, null, values);
    }

    /**
     * Removes one group-template link and leaves both the group and the template.
     */
    public void deleteGroupTemplateLink(long groupId, long templateId) {
        db.delete(SMS_TEMPLATE_GROUP_MEMBER_TABLE,"groupid = " + groupId
                + " and memberid="+ templateId, null);
    }

    /**
     * Removes the template from every group while keeping the template row.
     */
    public void deleteTemplateGroupLinks(long templateId) {
        db.delete(SMS_TEMPLATE_GROUP_MEMBER_TABLE,"memberid = " + templateId, null);
    }

    /**
     * Deletes links first, then groups, then templates, which empties all three tables.
     */
    public void deleteAllTemplatesAndGroups() {
        db.delete(SMS_TEMPLATE_GROUP_MEMBER_TABLE, null, null);
        db.delete(SMS_TEMPLATE_GROUP_TABLE, null, null);
        db.delete(SMS_TEMPLATE_MESSAGE_TABLE, null, null);
    }

    // ----------------------- Auto SMS task ---------------------------
    public long createAutoSMSTask(int initialStatus) {
        // Creates a job stamped with the current epoch second and returns its new id from
        // sqlite_sequence, or -1 when the insert fails.
        ContentValues values = new ContentValues();
        long currentTime = (new Date()).getTime()/1000;
        values.put("modified", currentTime);
        values.put("status", initialStatus);
        long rowId = db.insert(SMS_AUTOSMS_TASK_TABLE, null, values);
        if (rowId >= 0) {
            return getLastInsertId(SMS_AUTOSMS_TASK_TABLE);
        }
        else return -1;
    }

    /**
     * Removes one job row by id.
     */
    public void deleteAutoSMSTask(long taskId) {
        db.delete(SMS_AUTOSMS_TASK_TABLE,"_id=" + taskId, null);
    }

    /**
     * Returns job ids newest first, either all jobs (taskId -1) or just the one with that id.
     * Status and modified are read into the cursor, but only the id is kept.
     */
    public List<Long> fetchAllAutoSMSTasks(long taskId) {
        List<Long> ids = new ArrayList<Long>();
        try {
            Cursor mCursor;
            if (taskId == -1)
                mCursor = db.query(SMS_AUTOSMS_TASK_TABLE, new String[] {"_id", "status", "modified"}, null,
                        null, null, null, "modified desc");
            else
                mCursor = db.query(SMS_AUTOSMS_TASK_TABLE, new String[] {"_id", "status", "modified"}, "_id=" + taskId,
                        null, null, null, "modified desc");
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        long id = mCursor.getLong(0);
                        ids.add(id);
                    } while (mCursor.moveToNext());
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public List<Long> fetchAllAutoSMSTasks() {
        return fetchAllAutoSMSTasks(-1);
    }

    /**
     * Returns -1 when the job is missing or the query fails.
     */
    public int getAutoSMSTaskStatus(long taskId) {
        int status = -1;
        try {
            Cursor mCursor = db.query(SMS_AUTOSMS_TASK_TABLE, new String[] {"_id", "status"},
                    "_id=" + taskId, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) status = mCursor.getInt(1);
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Sets the status and refreshes modified to the current epoch second.
     */
    public void updateAutoSMSTaskStatus(long taskId, int status) {
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("modified", now.getTime()/1000);
        values.put("status", status);
        db.update(SMS_AUTOSMS_TASK_TABLE, values, "_id="+ taskId, null);
    }

    /**
     * Records a handled file. The name is lowercased so that lookups ignore case, and both times
     * are converted from milliseconds to seconds, so 5,000 ms is stored as 5. There is no unique
     * constraint, so the same file can be recorded again; the method returns false only when the
     * insert fails.
     */
    public boolean addAutoSMSProcessedFile(String filename, long filesize, long modifiedtime, long processedtime) {
        filename = filename.toLowerCase();
        ContentValues values = new ContentValues();
        values.put("filename", filename);
        values.put("filesize", filesize);
        values.put("filemodified", modifiedtime/1000);
        values.put("processed", processedtime/1000);
        long rowId = db.insert(SMS_AUTOSMS_PROCESSED_FILES_TABLE, null, values);
        return (rowId >= 0);
    }

    /**
     * Compares beforeTime, in seconds, with the file's stored modification time, not with the time
     * it was processed.
     */
    public void deleteAutoSMSProcessedFilesBefore(long beforeTime) {
        String whereClause = String.format(Locale.US, "filemodified < %d", beforeTime);
        int deletedrows = db.delete(SMS_AUTOSMS_PROCESSED_FILES_TABLE, whereClause, null);
        Log.d("ExcelSMSDBHelper",whereClause + " deletedrows=" + deletedrows);
    }

    /**
     * 86400 times 365 is 31,536,000 seconds, which still fits in an int before it is subtracted
     * from the long current time.
     */
    public void deleteAutoSMSProcessedFilesAYearAgo() {
        long currentTime = (new Date()).getTime()/1000;
        long aYearAgo = currentTime - 86400*365;
        deleteAutoSMSProcessedFilesBefore(aYearAgo );
    }


    /**
     * A file counts as processed when any row has the same lowercased name. The size and the
     * converted modification time are selected, but the result depends only on whether a row
     * exists.
     */
    public boolean isAutoSMSFileProcessed(String filename, long filesize, long modifiedtime) {
        long db_modifiedtime = modifiedtime/1000;
        filename = filename.toLowerCase();
        Boolean result = false;
        try {
            Cursor mCursor = db.query(SMS_AUTOSMS_PROCESSED_FILES_TABLE, new String[] {"filesize", "filemodified"},
                    "filename=?", new String[] { filename }, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    result = true;
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
            // When the query fails, the file is reported as already processed, so it is skipped
            // and not handled a second time.
            result = true;
        }

        return result;
    }

    /**
     * "filename, filesize" is placed as it is into the SELECT list, so together with
     * "filemodified" the cursor has three columns, read at indices 0 to 2.
     */
    public void logAutoSMS_Processed() {
        try {
            Cursor mCursor = db.query(SMS_AUTOSMS_PROCESSED_FILES_TABLE, new String[] {"filename, filesize", "filemodified"},
                    null, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        String filename = mCursor.getString(0);
                        long db_filesize = mCursor.getInt(1);
                        long db_modified = mCursor.getInt(2);
                        Log.d("ExcelSMSDBHelper", "filename=" + filename + " db_filesize=" + db_filesize + " db_modified=" + db_modified);

                    } while (mCursor.moveToNext());
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the whole selection.
     */
    public void selectedRecipients_DeleteAll() {
        db.delete(SELECTED_RECIPIENTS_TABLE, null, null);
    }

    /**
     * Serializes the recipient with ObjectOutputStream, so RecipientObject must be Serializable;
     * otherwise writeObject throws and the method returns false. A number that is already present
     * also returns false, because phonenumber is the primary key.
     */
    public boolean selectedRecipients_Add(String phonenumber, RecipientObject recipient) {
        ContentValues values = new ContentValues();
        values.put("phonenumber", phonenumber);
        ByteArrayOutputStream recipientBOS = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(recipientBOS);
            out.writeObject(recipient);
            values.put("recipient", recipientBOS.toByteArray());
            long rowId = db.insert(SELECTED_RECIPIENTS_TABLE, null, values);
            if (rowId >= 0) {
                MyApp.myLog("add recipient " + phonenumber + " success");
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            MyApp.myLog("add recipient " + phonenumber + " failed. " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Removes one number from the selection, matching its exact text.
     */
    public void selectedRecipients_Delete(String phonenumber) {
        db.delete(SELECTED_RECIPIENTS_TABLE,"phonenumber=?", new String[] { phonenumber });
    }


    /**
     * Matches the stored number text exactly; a failed query reads as false.
     */
    public boolean selectedRecipients_Exist(String phonenumber) {
        boolean result = false;
        try {
            Cursor mCursor = db.query(SELECTED_RECIPIENTS_TABLE, new String[] {"phonenumber"},
                    "phonenumber=?", new String[] { phonenumber }, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    result = true;
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Reverses selectedRecipients_Add by reading the blob back through ObjectInputStream. Any
     * exception, including one from a stored class that no longer deserializes, returns null after
     * the cursor is closed.
     */
    public RecipientObject selectedRecipients_Get(String phonenumber) {
        RecipientObject recipientObject = null;
        Cursor mCursor = null;
        try {
            mCursor = db.query(SELECTED_RECIPIENTS_TABLE, new String[] {"recipient"},
                    "phonenumber=?", new String[] { phonenumber }, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    byte[] blob = mCursor.getBlob(0);
                    ByteArrayInputStream recipientBIS = new ByteArrayInputStream(blob);
                    ObjectInputStream in = new ObjectInputStream(recipientBIS);
                    recipientObject = (RecipientObject) in.readObject();
                    MyApp.myLog("get recipient " + phonenumber + " ok. " + recipientObject);
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            MyApp.myLog("add recipient " + phonenumber + " failed. " + e.getLocalizedMessage());
            if (mCursor != null && !mCursor.isClosed()) mCursor.close();
        }
        return recipientObject;
    }

    /**
     * Counts the rows in the selection table.
     */
    public int selectedRecipients_TotalCount() {
        int messageCount = 0;
        String sql = String.format(Locale.US, "SELECT count(*) FROM %s", SELECTED_RECIPIENTS_TABLE);
        Cursor mCursor = db.rawQuery(sql , null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) messageCount = mCursor.getInt(0);
        }
        if (mCursor != null) mCursor.close();
        return messageCount;
    }


    /**
     * Returns null, not an empty array, when the table has no rows. Otherwise the array is sized
     * from getCount and filled in cursor order.
     */
    public String[] selectedRecipients_AllPhonenumbers() {
        String[] allPhonenumbers = null;
        try {
            Cursor mCursor = db.query(SELECTED_RECIPIENTS_TABLE, new String[] {"phonenumber"},
                    null, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    int count = mCursor.getCount();
                    allPhonenumbers = new String[count];
                    int counter = 0;
                    do {
                        String phonenumber = mCursor.getString(0);
                        allPhonenumbers[counter] = phonenumber;
                        counter++;
                    } while (mCursor.moveToNext());
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return allPhonenumbers;
    }

    /**
     * Reduces the address to its digits, then uses the digest of "digits|body" to find candidate
     * rows and compares the stored address and body exactly. Rows that share a digest but hold
     * other text do not match. A null address returns false.
     */
    public boolean sentSMS_Exist(String address, String body) {
        boolean result = false;
        if (address == null) return result;

        // convert phone number into pure number
        if (address == null) return result; // cannot find phone number
        // Every non-digit is removed. For example, "+1 (555) 123-4567" becomes "15551234567", and
        // the digest input is "15551234567|" followed by the body.
        final String p = address.replaceAll("[^\\d]","");
        String digest = CommonUtil.md5(p + "|" + body);

        try {
            Cursor mCursor = db.query(SENT_SMS_TABLE, new String[] {"address", "body"},
                    "digest=?", new String[] { digest }, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        String addr = mCursor.getString(0);
                        String bd = mCursor.getString(1);

                        // The exact comparison relies on sentSMS_Add having stored the same
                        // digits-only form of the address.
                        if ((p.compareTo(addr) == 0
                                && body.compareTo(bd) == 0)) {
                            result = true;
                            break;
                        }
                    } while (mCursor.moveToNext());
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {
        }
        return result;
    }

    /**
     * Stores the digits-only address, the body, the same digest that sentSMS_Exist computes, and
     * the current time in milliseconds. A null address stores nothing.
     */
    public void sentSMS_Add(String address, String body) {
        Date now = new Date();

        if (address == null) return;

        // convert phone number into pure number
        if (address == null) return; // cannot find phone number
        final String p = address.replaceAll("[^\\d]","");
        String digest = CommonUtil.md5(p + "|" + body);
        ContentValues values = new ContentValues();
        values.put("address", p);
        values.put("body", body);
        values.put("smstime", now.getTime());
        values.put("digest", digest);
        long rowId = db.insert(SENT_SMS_TABLE, null, values);
    }

    /**
     * Empties the log by dropping the table and then recreating it with CREATE_SENT_SMS_TABLE.
     */
    public void sentSMS_Delete() {
        try {
            db.execSQL(DROP_SENT_SMS_TABLE);
            db.execSQL(CREATE_SENT_SMS_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts every logged address/body pair.
     */
    public int sentSMS_TotalCount() {
        int messageCount = 0;
        String sql = String.format(Locale.US, "SELECT count(*) FROM %s", SENT_SMS_TABLE);
        Cursor mCursor = db.rawQuery(sql , null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) messageCount = mCursor.getInt(0);
        }
        if (mCursor != null) mCursor.close();
        return messageCount;
    }

    // ----------- Do Not Text related ----------------------------
    public long createDNC(DoNotTextObject object) {
        // The number is reduced to its digits so that different formats of the same number are
        // stored identically. The new id goes into mDNCId and is returned, or -1 on failure.
        String p = object.mPhoneNumber.replaceAll("[^\\d]","");
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("phonenumber", p);
        values.put("note", object.mNote);
        long rowId = db.insert(SMS_DNC_TABLE, null, values);
        if (rowId >= 0) {
            object.mDNCId = getLastInsertId(SMS_DNC_TABLE);
            return object.mDNCId;
        }
        else return -1;
    }

    /**
     * Normalizes the number in the same way before overwriting the row that matches mDNCId.
     */
    public void updateDNC(DoNotTextObject object) {
        String p = object.mPhoneNumber.replaceAll("[^\\d]","");
        ContentValues values = new ContentValues();
        values.put("phonenumber", p);
        values.put("note", object.mNote);
        db.update(SMS_DNC_TABLE, values, "_id="+ object.mDNCId, null);
    }

    /**
     * Removes one entry by id.
     */
    public void deleteDNC(long dncId) {
        db.delete(SMS_DNC_TABLE, "_id=" + dncId, null);
    }

    /**
     * Returns the stored digits-only number and note, or null when the id is unknown.
     */
    public DoNotTextObject getDNC(long dncId) {
        DoNotTextObject object = null;
        try {
            Cursor mCursor = db.query(SMS_DNC_TABLE, new String[] {"phonenumber","note"},
                    "_id="+ dncId, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    String phonenumber = mCursor.getString(0);
                    String note = mCursor.getString(1);
                    object = new DoNotTextObject(dncId, phonenumber, note);
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return object;
    }

    /**
     * Normalizes the input to digits, so "555-1234" matches a stored "5551234". A failed query
     * reads as false.
     */
    public Boolean isDNCNumber(String phoneNumber) {
        String p = phoneNumber.replaceAll("[^\\d]","");

        Boolean result = false;
        try {
            // bound as text so numbers with leading zeros match the stored value
            Cursor mCursor = db.query(SMS_DNC_TABLE, new String[] {"_id"},
                    "phonenumber=?", new String[] { p }, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    result = true;
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return result;
    }

    /**
     * Returns the first entry for the normalized number, built with the digits-only form rather
     * than the caller's text, or null.
     */
    public DoNotTextObject getDNCByNumber(String phoneNumber) {
        String p = phoneNumber.replaceAll("[^\\d]","");

        DoNotTextObject object = null;
        try {
            Cursor mCursor = db.query(SMS_DNC_TABLE, new String[] {"_id","note"},
                    "phonenumber=?", new String[] { p }, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    long dncId = mCursor.getLong(0);
                    String note = mCursor.getString(1);
                    object = new DoNotTextObject(dncId, p, note);
                }
            }
            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return object;
    }

    /**
     * Returns entry ids sorted by the stored number text.
     */
    public List<Long> fetchAllDNCs() {
        List<Long> ids = new ArrayList<Long>();
        try {
            Cursor mCursor = db.query(SMS_DNC_TABLE, new String[] {"_id"},
                    null, null, null, null, "phonenumber");
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        long id = mCursor.getLong(0);
                        ids.add(id);
                    } while (mCursor.moveToNext());
                }
            }

            if (mCursor != null) mCursor.close();
        } catch (SQLException e) {

        }
        return ids;
    }

    /**
     * Looks up the row for the hour that contains date, using the year, month, day and hour fields
     * that SMSStatisticsObject holds for it. Returns null when that hour has no row yet, which
     * tells addSMSStatistics to insert.
     */
    public SMSStatisticsObject getSMSStatistics(Date date) {
        SMSStatisticsObject object = new SMSStatisticsObject(date);
        SMSStatisticsObject statisticsObject = null;

        try {
            String whereClause = String.format(Locale.US, "year=%d and month=%d and day=%d and hour=%d",
                    object.mYear, object.mMonth, object.mDay, object.mHour);

            Cursor mCursor = db.query(SMS_STATISTICS_TABLE, new String[] {
                            "success_count",
                            "fail_count"
                    },
                    whereClause, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    object.mSuccessCount = mCursor.getInt(0);
                    object.mFailCount = mCursor.getInt(1);
                    statisticsObject = object;
                }
            }
            if (mCursor != null) mCursor.close();
        }  catch (SQLException e) {
            e.printStackTrace();
        }
        return statisticsObject;
    }

    /**
     * Returns 0 on success and -1 when the insert fails, for example when that hour already has a
     * row.
     */
    public int createSMSStatistics(SMSStatisticsObject object) {
        ContentValues values = new ContentValues();
        values.put("year", object.mYear);
        values.put("month", object.mMonth);
        values.put("day", object.mDay);
        values.put("hour", object.mHour);
        values.put("success_count", object.mSuccessCount);
        values.put("fail_count", object.mFailCount);

        long rowId = db.insert(SMS_STATISTICS_TABLE, null, values);
        if (rowId >= 0) {
            return 0;
        }
        else return -1;
    }

    /**
     * Overwrites both counters of the row for the object's hour; it returns 0 whether or not a row
     * matched.
     */
    public int updateSMSStatistics(SMSStatisticsObject object) {
        String whereClause = String.format(Locale.US, "year=%d and month=%d and day=%d and hour=%d",
                object.mYear, object.mMonth, object.mDay, object.mHour);

        ContentValues values = new ContentValues();
        values.put("success_count", object.mSuccessCount);
        values.put("fail_count", object.mFailCount);
        db.update(SMS_STATISTICS_TABLE, values, whereClause, null);
        return 0;
    }

    /**
     * Reads the current hour's row and then writes it back. On the first send of an hour it
     * inserts counts of 1/0 or 0/1, and after that it increments one counter. For example, a
     * stored 4 successes and one more success are written as 5.
     */
    public void addSMSStatistics(boolean success) {
        Date date = new Date();

        SMSStatisticsObject object = getSMSStatistics(date);
        if (object == null) {
            object = new SMSStatisticsObject(date);
            if (success) object.mSuccessCount = 1;
            else object.mFailCount = 1;
            createSMSStatistics(object);
        } else {
            if (success) object.mSuccessCount++;
            else object.mFailCount++;
            updateSMSStatistics(object);
        }
    }

    /**
     * Sums success_count over all hour rows of the date's day, so failures are not counted. It
     * returns 0 when the cursor has no first row.
     */
    public int getSMSDayCount(Date date) {
        SMSStatisticsObject object = new SMSStatisticsObject(date);
        int dayCount = 0;
        String sql = String.format(Locale.US, "SELECT sum(success_count) from %s where year=%d and month=%d and day=%d",
                SMS_STATISTICS_TABLE, object.mYear, object.mMonth, object.mDay);
        Cursor mCursor = db.rawQuery(sql , null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                dayCount = mCursor.getInt(0);
            }
        }
        if (mCursor != null) mCursor.close();

        return dayCount;
    }


}
