/*
 * Turns timestamps and date strings into display text: relative phrases such as minutes or hours
 * ago, today/yesterday/tomorrow labels, and dates reformatted to a chosen pattern. Each method
 * builds its own SimpleDateFormat, so calls share no formatter state. The MINUTE, HOUR and DAY
 * millisecond constants set the relative thresholds. Parse failures are caught and printed. The
 * method then returns an empty string, false, or the current time in the target pattern, depending
 * on which method it is.
 */
package com.dalvotor.yellowpages.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Millisecond units; DAY is 86,400,000, which still fits in an int.
     */
    private static final int MINUTE = 60 * 1000;

    private static final int HOUR = 60 * MINUTE;

    private static final int DAY = 24 * HOUR;

    private static final int MONTH = 30 * DAY;

    private static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat();

    private static final int YEAR = 365 * DAY;

    /**
     * 描述时间，多长时间之前发的
     *
     * @param timestamp
     */
    public static String getDescriptionTimeFromTimestamp(long timestamp) {
        // The thresholds are strict, so a gap of exactly one hour stays in the minutes branch and
        // gives "60分钟前". Example: a gap of 12,000,000 ms (3 h 20 min) divided by HOUR gives 3, so
        // "3小时前". A future timestamp has a negative gap and gives "刚刚".
        long currentTime = System.currentTimeMillis();
        long timeGap = currentTime - timestamp;
        String timeStr = null;
        if (timeGap > DAY) {// 1天以上
            timeStr = formatDateByPattern("MM-dd HH:mm", new Date(timestamp));
        } else if (timeGap > HOUR) {// 1小时-24小时
            timeStr = timeGap / HOUR + "小时前";
        } else if (timeGap > MINUTE) {// 1分钟-59分钟
            timeStr = timeGap / MINUTE + "分钟前";
        } else {// 1秒钟-59秒钟
            timeStr = "刚刚";
        }
        return timeStr;
    }

    /**
     * 是否是今天
     */
    public static boolean isToday(String sdate, String pattern) {
        // The parsed time and now go through the same pattern, so "today" means equal at that
        // pattern's precision. With "yyyy-MM-dd" that is the calendar day; with a pattern that has
        // minutes it is the current minute. An unparseable string returns false.
        boolean b = false;
        Date time = null;
        SimpleDateFormat dateFormater = new SimpleDateFormat(pattern);
        try {
            time = dateFormater.parse(sdate);
            Date today = new Date();
            if (time != null) {
                String nowDate = dateFormater.format(today);
                String timeDate = dateFormater.format(time);
                if (nowDate.equals(timeDate)) {
                    b = true;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 是否是今天
     */
    public static boolean isToday(long mills) {
        boolean b = false;
        // Compares calendar dates in the device's default time zone.
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
        Date time = new Date(mills);
        Date today = new Date();
        if (time != null) {
            String nowDate = dateFormater.format(today);
            String timeDate = dateFormater.format(time);
            if (nowDate.equals(timeDate)) {
                b = true;
            }
        }
        return b;
    }

    /**
     * 返回与今天相差的天数描述（昨天、今天、明天），其他返回空字符串
     */
    public static String getDiffence(long milliseconds) {
        // Both calendars are cut to midnight, though their milliseconds are left as they were. The
        // second counts are subtracted and divided by 86,400 to get whole days. Example: noon
        // tomorrow gives midnights 86,400 s apart, so between is 1 and the result is "明天". Any gap
        // other than -1, 0 or 1 returns "".
        Calendar today = Calendar.getInstance();
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis(milliseconds);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        old.set(Calendar.HOUR_OF_DAY, 0);
        old.set(Calendar.MINUTE, 0);
        old.set(Calendar.SECOND, 0);
        MyLog.d("remind", "old->" + formatTimeStamp("yyyy-MM-dd HH:mm:ss", old.getTimeInMillis()));
        MyLog.d("remind", "today->" + formatTimeStamp("yyyy-MM-dd HH:mm:ss", today.getTimeInMillis()));
        int between = (int) (old.getTime().getTime() / 1000)
                - (int) (today.getTime().getTime() / 1000);
        between = between / 3600 / 24;
        MyLog.d("remind", "between->" + between);
        String diff = "";
        switch (between) {
            case 1:
                diff = "明天";
                break;
            case -1:
                diff = "昨天";
                break;
            case 0:
                diff = "今天";
                break;
            default:
                break;
        }

        return diff;
    }

    public static String formatLinkTime(String time) {
        String result = "";
        SimpleDateFormat dateFormater;
        try {
            // DateFormat.parse(String) reads from the start and ignores trailing text, so a full
            // date-time string parses here by its date part alone.
            dateFormater = new SimpleDateFormat("yyyy-MM-dd");
            Date tDate = dateFormater.parse(time);
            Date today = new Date();

            if (dateFormater.format(tDate).equals(dateFormater.format(today))) {
                // Only a string dated today is parsed again with the full pattern. A date-only
                // string then throws ParseException, and the result stays "". Otherwise 14:05
                // gives "PM 14:05", because HH keeps the 24-hour hour; other days give a yy-MM-dd
                // date.
                dateFormater
                        .applyPattern("yyyy-MM-dd HH:mm:ss");

                tDate = dateFormater.parse(time);

                today = new Date();

                String dateValues = null;

                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTime(tDate);
                if (mCalendar.get(Calendar.AM_PM) == 0)
                    dateValues = "AM ";
                else
                    dateValues = "PM ";

                String timeString = new SimpleDateFormat("HH:mm")
                        .format(tDate);

                result = dateValues + timeString;
            } else {
                result = new SimpleDateFormat("yy-MM-dd")
                        .format(tDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String formatDisplayTime(String time, String pattern) {
        String display = "";
        if (time != null) {

            // The branches are tried in order. Before this year's first day gives the full date,
            // under a minute gives "刚刚", under an hour gives minutes, and under a day and after
            // midnight gives hours. Yesterday gives "昨天" plus the time; anything else gives month
            // and day. Example: a dTime of 150,000 ms divided as a long gives 2, so "2分钟前". A null
            // time returns "".
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            Date tDate = null;
            try {
                tDate = format.parse(time);
                Date today = new Date();
                // 今年
                SimpleDateFormat thisYearDf = new SimpleDateFormat("yyyy");
                // 今日
                SimpleDateFormat todayDf = new SimpleDateFormat("yyyy-MM-dd");
                // 获得今年的第一天
                Date thisYear = new Date(thisYearDf.parse(thisYearDf.format(today)).getTime());
                // 获得今天的第一天（其实就是获得今天00:00）
                Date todayStart = new Date(todayDf.parse(todayDf.format(today)).getTime());
                // 获得昨天00:00
                Date yesterdayStart = new Date(todayStart.getTime() - DAY);

                if (tDate != null) {
                    // 具体日期格式
                    SimpleDateFormat halfDf = new SimpleDateFormat("MM月dd日");
                    long dTime = today.getTime() - tDate.getTime();

                    // 是不是今年的
                    if (tDate.before(thisYear)) {
                        // 具体到某一年
                        SimpleDateFormat alldf = new SimpleDateFormat("yyyy年MM月dd日");
                        display = alldf.format(tDate);
                    } else if ((dTime) < MINUTE) {
                        // 小于一分钟
                        display = "刚刚";
                    } else if ((dTime) < HOUR) {
                        display = (int) Math.ceil(dTime / MINUTE) + "分钟前";
                    } else if ((dTime) < DAY && tDate.after(todayStart)) {
                        display = (int) Math.ceil(dTime / HOUR) + "小时前";
                    } else if (tDate.after(yesterdayStart) && tDate.before(todayStart)) {
                        // 昨天
                        display = "昨天" + new SimpleDateFormat("HH:mm").format(tDate);
                    } else {
                        display = halfDf.format(tDate);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return display;
    }

    /**
     * 将yyyy-MM-dd HH:mm:ss或yyyy/MM/dd HH:mm:ss的时间字符串格式化成指定格式
     *
     * @param timeStr 格式为yyyy-MM-dd HH:mm:ss或yyyy/MM/dd HH:mm:ss的字符串
     */
    public static String formatDateByPattern(String targetPattern, String timeStr) {
        String formatedTime = null;
        String pattern = "";
        // The separator picks the source pattern; a string with neither separator leaves the
        // pattern empty. timeStr must not be null.
        if (timeStr.contains("-")) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else if (timeStr.contains("/")) {
            pattern = "yyyy/MM/dd HH:mm:ss";
        }

        try {
            formatedTime = new SimpleDateFormat(targetPattern, Locale.CHINA).format(new SimpleDateFormat(
                    pattern, Locale.CHINA).parse(timeStr));
        } catch (ParseException e) {
            e.printStackTrace();
            formatedTime = new SimpleDateFormat(targetPattern, Locale.CHINA).format(new Date());
        }
        return formatedTime;
    }

    /**
     * 将日期格式化成指定格式
     *
     * @param date
     */
    public static String formatDateByPattern(String targetPattern, Date date) {
        return new SimpleDateFormat(targetPattern, Locale.CHINA).format(date);
    }

    public static String formatTimeStamp(String pattern, long timeStamp){
        return new SimpleDateFormat(pattern, Locale.CHINESE).format(new Date(timeStamp));
    }

    public final static String FORMAT_DATE = "yyyy-MM-dd"; // 形如2015-03-17
    /**
     * hh is the 12-hour field, so these patterns show 14:30 as 02:30 with no AM/PM marker.
     */
    public final static String FORMAT_DATE_TIME = "yyyy-MM-dd hh:mm"; // 形如2015-03-17 02:30
    public final static String FORMAT_MONTH_DAY_TIME = "MM-dd hh:mm"; // 形如05-13 02:30
    public final static String FORMAT_TIME = "hh:mm"; // 形如02:30
}
