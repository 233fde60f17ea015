/*
 * Counts successful and failed sends for one hour bucket, identified by year, month, day and hour;
 * both counts start at zero.
 */
package com.quasavo.excelsms;

import java.util.Date;

public class SMSStatisticsObject {
    public int mYear;
    public int mMonth;
    public int mDay;
    public int mHour;
    public int mSuccessCount;
    public int mFailCount;

    public SMSStatisticsObject(int year, int month, int day, int hour) {
        mYear = year;
        mMonth = month;
        mDay = day;
        mHour = hour;
        mSuccessCount = 0;
        mFailCount = 0;
    }

    /**
     * Date.getYear counts from 1900 and getMonth is 0-based, so both are shifted to give a full
     * year and a 1-based month. All parts use the default time zone.
     */
    public SMSStatisticsObject(Date d) {
        mYear = d.getYear() + 1900;
        mMonth = d.getMonth() + 1;
        mDay = d.getDate();
        mHour = d.getHours() ;
        mSuccessCount = 0;
        mFailCount = 0;
    }

}
