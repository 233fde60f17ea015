/*
 * Holds one SMS sending task's settings and progress counters, and turns them into display text,
 * storage strings and next run times. The getLocalized methods map status codes, counts, weekday
 * flags, dates and the reply wait to resource strings or fixed patterns. The to/fromString pairs
 * convert dates, times and weekday flags to compact digit strings and back, giving null or empty
 * values on bad input instead of throwing. getRecurrenceStartDateTime joins the day of mStartDate
 * with the hour and minute of mStartTime, steps by mFrequency and skips runs already in the past,
 * up to mEndDate. The first modifiedToString call fills a null mModified with the current time.
 */
package com.quasavo.excelsms;

import android.content.Context;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScheduleObject {
	/**
	 * Besides identifying the task, the id names the group-messages data file built in
	 * getGroupMessagesDataFilePath.
	 */
	public long mTaskId;
	public String mTaskName;
	public int mTotalMessages;// 总发送数量
	
	public int mStatus;// 状态：0:准备；-1:失败；1:发送中；2已发送；4已回复；8已过期；9停止回复
	public int mSentSucceed; // 发送成功
	public int mSentFail; // 发送失败
	public String mErrorMessage; // 发送失败时的错误信息
	public int mTotalReplies; // 已回复的数量
	public String mSMSSourceFilePath; // 源文件
	public String mSMSResultFilePath; // 结果文件
	public String mSMSReplyFilePath; // 回复信息文件
	
	public Date mStartDate; // 开始日期
	public Date mStartTime; // 开始时间
	public Date mEndTime; // 结束时间
	public Date mStartTime2; // 开始时间
	public Date mEndTime2; // 结束时间
	/**
	 * Holds one of the RecurrenceFrequency constants below; getRecurrenceStartDateTime steps any
	 * other nonzero value by a year.
	 */
	public int mFrequency; // 发送频率
	public int mInterval; // 频率 （每几天，每几周等..）
	public Date mEndDate; // 每周/每天 的结束日期
	/**
	 * Index 0 is Monday through index 6 Sunday, matching the weekday names used in
	 * getLocalizedExcludeWeekDay.
	 */
	public Boolean[] mWeekDayExcluded = new Boolean[7]; // 排除一周中的那几天
	
	public Boolean mGetReplies; // 是否收取回复信息
	public int mMinutesWaitForReply; // 收取几分钟内的回复信息
	public Date mReplyStart; // 回复信息开始时间
	
	public int mSendSpeed; // 发送速度（短信/分钟）
	public int mMinTransmissionSpeed; // 短信商检测到的最低转发速度
	public int mMaxTransmissionSpeed; // 短信商检测到的最高转发速度
	
	public Date mModified; // 最后修改
	
	/**
	 * BiWeekly is 5 even though it is stepped between weekly and monthly; stored values must keep
	 * these numbers.
	 */
	public static final int RecurrenceFrequencyNone = 0;
	public static final int RecurrenceFrequencyDaily = 1;
	public static final int RecurrenceFrequencyWeekly = 2;
	public static final int RecurrenceFrequencyMonthly = 3;
	public static final int RecurrenceFrequencyYearly = 4;
	public static final int RecurrenceFrequencyBiWeekly = 5;
	
	/**
	 * A new Boolean array holds nulls, so every element is set to false here; the weekday loops
	 * unbox each element and would throw on null.
	 */
	public ScheduleObject() {
		mWeekDayExcluded[0] = false; // 周一
		mWeekDayExcluded[1] = false;
		mWeekDayExcluded[2] = false;
		mWeekDayExcluded[3] = false;
		mWeekDayExcluded[4] = false;
		mWeekDayExcluded[5] = false; // 周六
		mWeekDayExcluded[6] = false;

		mStatus = 0;
		mSentSucceed = 0;
		mSentFail = 0;
		mGetReplies = false;
		mTotalReplies = 0;
		
		mSendSpeed = 0;
		mMinTransmissionSpeed = 0;
		mMaxTransmissionSpeed = 0;
	}

	/**
	 * Status 2 has two texts: wait-for-reply when replies are collected, otherwise sent. Any code
	 * not listed yields an empty string.
	 */
	public String getLocalizedStatus(Context context) {
		if (mStatus == 0) {
			return context.getString(R.string.schedule_status_ready);
		} else if (mStatus == -1) {
			return context.getString(R.string.schedule_status_fail);
		} else if (mStatus == 1) {
			return context.getString(R.string.schedule_status_sending);
		} else if (mStatus == 2) {
			if (mGetReplies) {
				return context.getString(R.string.schedule_status_waitreply);
			} else {
				return context.getString(R.string.schedule_status_sent);
			}
		} else if (mStatus == 4) {
			return context.getString(R.string.schedule_status_replied);
		} else if (mStatus == 8) {
			return context.getString(R.string.schedule_status_expired);
		} else if (mStatus == 9) {
			return context.getString(R.string.schedule_status_stop);
		} else {
			return "";
		}
	}
	
	/**
	 * Before anything is sent, only the recipient count is shown. Afterwards √ marks successes and
	 * × failures, with the failure part dropped when zero, and status 4 adds the reply count in
	 * front. Example: 3 replies, 8 succeeded, 2 failed, 10 total gives "3 / 8√ 2× / 10".
	 */
	public String getLocalizedProgress(Context context) {
		int sentall = mSentSucceed + mSentFail; 
		if (sentall == 0) {
			return String.format(
					context.getString(R.string.n_recipients), mTotalMessages);
		}
		
		if (mStatus == 4) {// 已回复:
			if (mSentFail > 0) {
				return String.format(
					"%d / %d√ %d× / %d",
					mTotalReplies, mSentSucceed, mSentFail, mTotalMessages);
			} else {
				return String.format(
					"%d / %d√ / %d",
					mTotalReplies, mSentSucceed, mTotalMessages);
			}
		} else {
			if (mSentFail > 0) {
				return String.format(
					"%d√ %d× / %d",
					mSentSucceed, mSentFail, mTotalMessages);
			} else {
				return String.format(
					"%d√ / %d",
					mSentSucceed, mTotalMessages);
			}
		}
	}

	/**
	 * Lists the excluded day names, each preceded by a space. All seven flagged returns the
	 * everyday string, and none flagged returns the none string.
	 */
	public String getLocalizedExcludeWeekDay(Context context) {
		if (mWeekDayExcluded == null)
			return "";
		
		String[] weekdays = new String[7];
		weekdays[0] = context.getString(R.string.mon);
		weekdays[1] = context.getString(R.string.tue);
		weekdays[2] = context.getString(R.string.wed);
		weekdays[3] = context.getString(R.string.thu);
		weekdays[4] = context.getString(R.string.fri);
		weekdays[5] = context.getString(R.string.sat);
		weekdays[6] = context.getString(R.string.sun);
		
		String str = "";
		// Cleared by any day that is not excluded.
		Boolean all = true;
		for (int i = 0; i < 7; i++) {
			if (mWeekDayExcluded[i]) {
				str += " " + weekdays[i];
			} else {
				all = false;
			}
		}
		if (all) {
			return context.getString(R.string.everyday);
		}
		if (str.length() == 0) {
			return context.getString(R.string.none);
		}
		return str;
	}
	
	public String getLocalizedStartDate(Context context) {
		if (mStartDate == null)
			return "";
		
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return df.format(mStartDate);
	}
	
	public String getLocalizedStartReplyDate(Context context) {
		if (mReplyStart == null)
			return "";
		
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return df.format(mReplyStart);
	}
	
	/**
	 * Uses a fixed 24-hour pattern, unlike the locale-dependent date methods.
	 */
	public String getLocalizedStartReplyTime(Context context) {
		if (mReplyStart == null)
			return "";
		
		DateFormat df = new SimpleDateFormat("HH:mm");
		return df.format(mReplyStart);
	}
	
	public String getLocalizedEndDate(Context context) {
		if (mEndDate == null)
			return "";
		
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return df.format(mEndDate);
	}
	
	/**
	 * Builds up to two ranges such as "08:00 - 12:00; 14:00 - 18:00", stopping at the first null
	 * among the four times.
	 */
	public String getLocalizedStartTime(Context context) {
		if (mStartTime == null)
			return "";
		
		DateFormat df = new SimpleDateFormat("HH:mm");
		String str = df.format(mStartTime);

		if (mEndTime == null)
			return str;
		
		str += " - " + df.format(mEndTime);

		if (mStartTime2 == null)
			return str;
		
		str += "; " + df.format(mStartTime2);

		if (mEndTime2 == null)
			return str;

		str += " - " + df.format(mEndTime2);
		return str;
	}
	
	/**
	 * Side effect: a null mModified is set to now, so later calls return the same stamp.
	 */
	public String modifiedToString() {
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

		if (mModified == null)
			mModified = new Date();

		return df.format(mModified);
	}

	/**
	 * A null or unparsable value clears mModified rather than throwing.
	 */
	public void modifiedFromString(String value) {
		if (value == null) {
			mModified = null;
			return;
		}
		
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		
		try {
			mModified = (Date) df.parse(value);
		} catch (Exception e) {
			mModified = null;
		}
	}
	
	/**
	 * Unlike modifiedToString, a null reply start returns null and is not filled in.
	 */
	public String replyStartToString() {
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		
		if (mReplyStart == null) 
			return null;
		
		return df.format(mReplyStart);
	}
	
	public void replyStartFromString(String value) {
		if (value == null) {
			mReplyStart = null;
			return;
		}
		
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		
		try {
			mReplyStart = (Date) df.parse(value);
		} catch (Exception e) {
			mReplyStart = null;
		}
	}
	
	/**
	 * Null gives an empty string, not null.
	 */
	public String dateToString(Date date) {
		DateFormat df = new SimpleDateFormat("yyyyMMdd");

		if (date == null)
			return "";

		return df.format(date);
	}

	/**
	 * Null input gives null, and parse failures are swallowed and also give null.
	 */
	public Date dateFromString(String value) {
		if (value == null) {
			return null;
		}
		
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date x = null;
		
		try {
			x = (Date) df.parse(value);
		} catch (Exception e) {

		}
		return x;
	}
	
	/**
	 * Time only, with seconds; for a Date read back by timeFromString only the hour, minute and
	 * second fields are meaningful.
	 */
	public String timeToString(Date date) {
		DateFormat df = new SimpleDateFormat("HHmmss");

		if (date == null)
			return "";

		return df.format(date);
	}

	public Date timeFromString(String value) {
		if (value == null) {
			return null;
		}
		
		DateFormat df = new SimpleDateFormat("HHmmss");
		Date x = null;
		
		try {
			x = (Date) df.parse(value);
		} catch (Exception e) {

		}
		return x;
	}
	
	/**
	 * One character per flag, "1" for excluded and "0" for included; Saturday and Sunday excluded
	 * gives "0000011".
	 */
	public String weekDayExcludedToString() {
		String s = "";
		for (int i = 0; i < mWeekDayExcluded.length; i++) {
			if (mWeekDayExcluded[i]) {
				s += "1";
			} else {
				s += "0";
			}
		}
		return s;
	}

	/**
	 * Each flag is reset first. Positions past the end of a short string stay false, and any
	 * character other than "1" counts as not excluded.
	 */
	public void weekDayExcludedFromString(String s) {
		for (int i = 0; i < mWeekDayExcluded.length; i++) {
			mWeekDayExcluded[i] = false;
			
			if (s.length() > i) {
				int n = s.substring(i, i+1).compareTo("1");
				if (n == 0) {
					mWeekDayExcluded[i] = true;
				}
			}
		}
	}
	
	// 获取下一次开始的时间
	public Date getNextStartDateTime() {
		Date startDate = mStartDate;
		Date startTime = mStartTime;
		Calendar cal = Calendar.getInstance();
		// Year, month and day come from mStartDate and hour and minute from mStartTime, so both
		// must be non-null. Date.getYear counts from 1900, hence the offset.
		cal.set(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate(), startTime.getHours(), startTime.getMinutes());
		return cal.getTime();
	}
	
	// 获取周期任务的开始时间
	// 如果 count == 1 表示获取下一次的日期和时间
	public Date getRecurrenceStartDateTime(int count) {
		// count is the number of periods added to the stored start. Both start fields must be
		// non-null.
		Date startDate = mStartDate;
		Date startTime = mStartTime;
		final Boolean returnFirstSMRStartDate = true;

		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.set(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate(), startTime.getHours(), startTime.getMinutes());

		// Tasks without recurrence, or without an end date, have no next run.
		if (mFrequency == RecurrenceFrequencyNone)
			return null;

		if (mEndDate == null)
			return null;
		
		if (mFrequency == RecurrenceFrequencyDaily) {
			// 每天
			cal.add(Calendar.DAY_OF_YEAR, 1 * count);
		} else if (mFrequency == RecurrenceFrequencyWeekly) {
			// 每周
			cal.add(Calendar.DAY_OF_YEAR, 7 * count);
		} else if (mFrequency == RecurrenceFrequencyBiWeekly) {
			// 每2周
			cal.add(Calendar.DAY_OF_YEAR, 14 * count);
		} else if (mFrequency == RecurrenceFrequencyMonthly) {
			// 每月
			
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			
			// The loop advances the month count times, wrapping 11 to 0 and carrying a year; month
			// 10 with count 3 becomes month 1 of the next year.
			for (int i = 0; i < count; i++) {
				month ++;
				if (month > 11) {
					month = 0;
					year ++;
				}
			}
			
			// Day, hour and minute are reapplied with the advanced year and month.
			cal.set(year, month, day, startTime.getHours(), startTime.getMinutes());
		} else {
			// 每年
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			// Reached for yearly tasks and for any unlisted nonzero frequency.
			year += count;
			
			cal.set(year, month, day, startTime.getHours(), startTime.getMinutes());
		}
		
		// A candidate later than mEndDate ends the recurrence with null.
		if (cal.getTime().compareTo(mEndDate) > 0) {
			return null;
		}
		
		// The flag is a constant true, so past candidates are always skipped.
		if (returnFirstSMRStartDate) {
			if (cal.getTime().compareTo(now) < 0) {
				// Recurses with the next period until a candidate is not before now, or passes
				// mEndDate and yields null. For a daily task whose start plus one day is already
				// past, it tries plus two, plus three, and so on.
				return getRecurrenceStartDateTime(count + 1);
			}
		}
		
		return cal.getTime();
	}
	
	// 获取下一次发送的时间
	public Date getRecurrenceStartDateTime() {
		// Starts one period after the stored start.
		return getRecurrenceStartDateTime(1);
	}
	
	/**
	 * A zero or unknown frequency falls back to the none string.
	 */
	public String getLocalizedFrequency(Context context) {
		if (mFrequency == RecurrenceFrequencyDaily) {
			return context.getString(R.string.frequency_daily);
		} else if (mFrequency == RecurrenceFrequencyWeekly) {
			return context.getString(R.string.frequency_weekly);
		} else if (mFrequency == RecurrenceFrequencyBiWeekly) {
			return context.getString(R.string.frequency_biweekly);
		} else if (mFrequency == RecurrenceFrequencyMonthly) {
			return context.getString(R.string.frequency_monthly);
		} else if (mFrequency == RecurrenceFrequencyYearly) {
			return context.getString(R.string.frequency_yearly);
		} else {
			return context.getString(R.string.frequency_none);
		}
	}
	
	public String getLocalizedGetReplies(Context context) {
		if (mGetReplies) {
			return context.getString(R.string.yes);
		} else {
			return context.getString(R.string.no);
		}
	}
	
	/**
	 * Empty when replies are off. Under 60 minutes shows minutes, whole hours show hours, and
	 * anything else shows fractional hours: 120 gives 2 hours, and 90 passes 1.5 to the n_m_hours
	 * format.
	 */
	public String getLocalizedWaitForReply(Context context) {
		if (mGetReplies == false) {
			return "";
		}

		String FormatStringHours = context.getString(R.string.n_hours);
		String FormatStringMinutes = context.getString(R.string.n_minutes);
		String FormatStringHHMm = context.getString(R.string.n_m_hours);
		
		if (mMinutesWaitForReply < 60) {
			return String.format(FormatStringMinutes, mMinutesWaitForReply);
		} else if (mMinutesWaitForReply % 60 == 0) {
			return String.format(FormatStringHours, mMinutesWaitForReply / 60);
		} else {
			return String.format(FormatStringHHMm, ((float) mMinutesWaitForReply) / 60.0);
		}
	}

	/**
	 * Places the data file beside the source file, named by task id: task 42 gives "42.dat", or
	 * "42(lite).dat" when MyApp.isLite() is true. mSMSSourceFilePath must be set.
	 */
	public String getGroupMessagesDataFilePath() {
		File fsrc = new File(mSMSSourceFilePath);
		String folder = fsrc.getParent();

		File fs = null;
		if (MyApp.isLite()) {
			fs = new File(folder, mTaskId + "(lite).dat");
		} else {
			fs = new File(folder, mTaskId + ".dat");
		}
		return fs.getAbsolutePath();		
	}
}
