/*
 * Converts between strings, Date and Calendar values, and computes spans and orderings between
 * times, always parsing and formatting in the China locale. Most methods build their own
 * SimpleDateFormat from a pattern argument, while the month-boundary methods share the static
 * yyyy-MM-dd formatter. Most parse failures are printed and swallowed. getDateByString instead
 * returns null quietly, and getStringByString falls back to its input.
 */
package com.zendetro.r2.zsjt.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

  private static DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

  /**
   * Splits minutes into whole hours and leftover minutes and drops a zero part: 125 gives 2小时5分钟
   * and 60 gives 1小时. Zero is handled up front, because both parts would be skipped and the string
   * would be left empty.
   */
  public static String min2hour(long minutes) {
    if (minutes == 0) {
      return "0分钟";
    } else {
      StringBuffer sb = new StringBuffer();
      long h = minutes / 60;
      long m = minutes % 60;
      if (h != 0) {
        sb.append(h);
        sb.append("小时");
      }
      if (m != 0) {
        sb.append(m);
        sb.append("分钟");
      }
      return sb.toString();
    }
  }


  /**
   * Shifts the parsed date by y days, not months, and formats it back with the same pattern; the
   * parameter named format shadows the static formatter here.
   */
  public static String getLastMonth(String todayDate, String format, int y) {
    DateFormat df = new SimpleDateFormat(format, Locale.CHINA);
    Date date = null;
    try {
      date = df.parse(todayDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    Calendar cale = null;
    cale = Calendar.getInstance();
    cale.setTime(date);
    cale.add(Calendar.DAY_OF_MONTH, y);
    return df.format(cale.getTime());

  }


  /**
   * Checks a begin/end pair in yyyy-MM-dd HH:mm form. It returns 0 when the pair is acceptable, 1
   * when either string fails to parse, 2 when end precedes begin and 3 when the span exceeds
   * 60*24*3 = 4320 minutes. Begin at 08:00 and end three days later at 08:01 gives 4321 minutes
   * and so 3; exactly three days still gives 0.
   */
  public static int checkDate(String begin, String end) {
    Date beginDate = getDateByString(begin, "yyyy-MM-dd HH:mm");
    Date endDate = getDateByString(end, "yyyy-MM-dd HH:mm");

    if (beginDate == null || endDate == null) {
      return 1;
    }

    Calendar beginCal = Calendar.getInstance();
    beginCal.setTime(beginDate);
    Calendar endCal = Calendar.getInstance();
    endCal.setTime(endDate);

    if (endCal.before(beginCal)) {
      return 2;
    }

    long interval = getInterval(beginDate, endDate);
    System.out.println(interval + "<<<<<<<<<<<<<<<<<<<");

    if (interval > (60 * 24 * 3)) {
      return 3;
    }
    return 0;
  }


  public static String getStringByDate2(Date time, String format) {
    DateFormat df = new SimpleDateFormat(format, Locale.CHINA);
    String dateString = df.format(time);
    return dateString;
  }


  public static String getStringByString(String time, String format1, String format2) {
    DateFormat df = new SimpleDateFormat(format1, Locale.CHINA);
    Date date = null;
    try {
      date = df.parse(time);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // On a parse failure the input string comes back unchanged rather than null.
    return date == null ? time : getStringByDate(date, format2);
  }


  /**
   * Swallows ParseException silently and returns null, which checkDate uses to detect unparsable
   * input.
   */
  public static Date getDateByString(String time, String format) {
    DateFormat df = new SimpleDateFormat(format, Locale.CHINA);
    Date date = null;
    try {
      date = df.parse(time);
    } catch (ParseException e) {
    }
    return date;
  }


  /**
   * Adds minute to curDate, so callers pass a negative count to go back; -30 gives the time half
   * an hour earlier.
   */
  public static String getSomeMinuteAgoTime(Date curDate, int minute, String format) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(curDate);
    calendar.add(Calendar.MINUTE, minute);
    Date dBefore = calendar.getTime();
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);// 设置时间格式
    return sdf.format(dBefore);
  }


  /**
   * Splits ms into days, hours, minutes, seconds and milliseconds but returns only a zero-padded
   * mm:ss. 3,725,000 ms is 1 h 2 min 5 s and yields 02:05.
   */
  public static String format(long ms) {
    int ss = 1000;
    int mi = ss * 60;
    int hh = mi * 60;
    int dd = hh * 24;

    long day = ms / dd;
    long hour = (ms - day * dd) / hh;
    long minute = (ms - day * dd - hour * hh) / mi;
    long second = (ms - day * dd - hour * hh - minute * mi) / ss;
    long milliSecond = ms - day * dd - hour * hh - minute * mi - second * ss;

    String strMinute = minute < 10 ? "0" + minute : "" + minute; // 分钟
    String strSecond = second < 10 ? "0" + second : "" + second; // 秒
    String strMilliSecond =
        milliSecond < 10 ? "0" + milliSecond : "" + milliSecond;
    strMilliSecond = milliSecond < 100 ? "0" + strMilliSecond : "" + strMilliSecond;
    return strMinute + ":" + strSecond;
  }


  /**
   * Minutes from retime (yyyy-MM-dd HH:mm) to ordertime, truncated toward zero; the result is
   * negative when ordertime is earlier.
   */
  public static long getDD(String retime, Date ordertime) {
    long a;
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    Date d = null;
    try {
      d = df.parse(retime);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    a = (ordertime.getTime() - d.getTime()) / (60 * 1000);
    return a;
  }


  /**
   * Minutes from begin to end under the given pattern; integer division truncates, so 90 seconds
   * counts as 1.
   */
  public static long getInterval(String begin, String end, String format) {
    long a;
    DateFormat df = new SimpleDateFormat(format, Locale.CHINA);
    Date d1 = null;
    Date d2 = null;
    try {
      d1 = df.parse(begin);
      d2 = df.parse(end);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    a = (d2.getTime() - d1.getTime()) / (60 * 1000);
    return a;
  }


  /**
   * Whole days from begin to end. A negative span has 365 added, so an end 10 days before begin
   * gives 355. Partial days truncate toward zero first, so -36 hours becomes -1 and then 364.
   */
  public static long getIntervalDay(String begin, String end, String format) {
    long a;
    DateFormat df = new SimpleDateFormat(format, Locale.CHINA);
    Date d1 = null;
    Date d2 = null;
    try {
      d1 = df.parse(begin);
      d2 = df.parse(end);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    if ((d2.getTime() - d1.getTime()) >= 0) {
      a = (d2.getTime() - d1.getTime()) / (24 * 60 * 60 * 1000);
    } else {
      a = 365 + (d2.getTime() - d1.getTime()) / (24 * 60 * 60 * 1000);
    }
    return a;
  }


  public static long getInterval(Date begin, Date end) {
    long a;
    a = (end.getTime() - begin.getTime()) / (60 * 1000);
    return a;
  }


  public static String getStringByDate(Date time, String format) {
    DateFormat df = new SimpleDateFormat(format, Locale.CHINA);
    String dateString = df.format(time);
    return dateString;
  }

  /**
   * Adds n years to now, so n = -1 yields the same day one year earlier in the given pattern.
   */
  public static String getYearBefore(int n, String format) {
    DateFormat df = new SimpleDateFormat(format, Locale.CHINA);

    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.YEAR, n);

    return df.format(calendar.getTime());
  }

  /**
   * Accepts only strings that survive a parse-and-format round trip unchanged. This rejects input
   * the lenient parser would roll over, such as day 30 in month 02. It also rejects padding that
   * differs from the pattern, such as a one-digit month against MM.
   */
  public static boolean checkDate2(String strDate, String format) {
    boolean isSucess = false;
    try {
      DateFormat df = new SimpleDateFormat(format, Locale.CHINA);
      isSucess = df.format(df.parse(strDate)).equals(strDate);
    } catch (ParseException e) {
    }
    return isSucess;
  }


  /**
   * Returns 2 when retime (yyyyMMddHHmmss) is later than ordertime, 1 when it is earlier and 0
   * when they are equal; getDD3 and whoEarly use the same coding for two strings.
   */
  public static int getDD2(String retime, Date ordertime) {
    DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    Date d = null;
    try {
      d = df.parse(retime);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return (d.getTime() - ordertime.getTime() > 0) ? 2 : (d.getTime() - ordertime.getTime() < 0)
        ? 1 : 0;
  }


  public static int getDD3(String retime, String ordertime) {
    DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    Date d1 = null;
    Date d2 = null;
    try {
      d1 = df.parse(retime);
      d2 = df.parse(ordertime);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return (d1.getTime() - d2.getTime() > 0) ? 2 : (d1.getTime() - d2.getTime() < 0) ? 1 : 0;
  }


  public static int whoEarly(String retime, String ordertime, String format) {
    DateFormat df = new SimpleDateFormat(format, Locale.CHINA);
    Date d1 = null;
    Date d2 = null;
    try {
      d1 = df.parse(retime);
      d2 = df.parse(ordertime);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return (d1.getTime() - d2.getTime() > 0) ? 2 : (d1.getTime() - d2.getTime() < 0) ? 1 : 0;
  }


  /**
   * Milliseconds, not minutes, from retime until now.
   */
  public static long getDD(String retime, String format) {
    long a;
    DateFormat df = new SimpleDateFormat(format, Locale.CHINA);
    Date date = null;
    try {
      date = df.parse(retime);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    a = (new Date().getTime() - date.getTime());
    return a;
  }


  /**
   * Milliseconds from second to first, positive when first is later.
   */
  public static long getDD(String first, String second, String format) {
    long a;
    DateFormat df = new SimpleDateFormat(format, Locale.CHINA);
    Date date1 = null;
    Date date2 = null;
    try {
      date1 = df.parse(first);
      date2 = df.parse(second);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    a = (date1.getTime() - date2.getTime());
    return a;
  }


  public static long getDD(Date time) {
    long a;
    a = (new Date().getTime() - time.getTime()) / (60 * 1000);
    return a;
  }

  public static Calendar getNeedDate() {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DATE, -1);
    return calendar;
  }

  /**
   * Formats yesterday from getNeedDate as yyyyMMdd, adding 1 to Calendar's zero-based month and
   * zero-padding month and day, so month index 0 becomes 01.
   */
  public static String getCurDateTime2() {
    String curDateTimeStr;
    Calendar curDateTime = getNeedDate();
    int iYear = curDateTime.get(Calendar.YEAR);
    int iMonth = curDateTime.get(Calendar.MONTH) + 1;
    int iDay = curDateTime.get(Calendar.DATE);

    String month = iMonth < 10 ? "0" + iMonth : "" + iMonth;
    String date = iDay < 10 ? "0" + iDay : "" + iDay;
    curDateTimeStr = iYear + "" + month + date;
    return curDateTimeStr;
  }

  /**
   * Shifts now by m months and formats it as yyyy-MM; m = -1 yields the previous month.
   */
  public static String getLastMonth(int m) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
    Calendar cale = null;
    cale = Calendar.getInstance();
    cale.add(Calendar.MONTH, m);
    String lastDay = format.format(cale.getTime());
    return lastDay;
  }

  /**
   * Calendar.add clamps the day when the target month is shorter. Setting the day afterwards makes
   * the result independent of today's day of month.
   */
  public static String getLastMonthFirstDay() {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.MONTH, -1);
    c.set(Calendar.DAY_OF_MONTH, 1);
    String firstDay = format.format(c.getTime());
    return firstDay;
  }

  public static String getLastMonthLastDay() {
    Calendar cale = null;
    cale = Calendar.getInstance();
    cale.add(Calendar.MONTH, -1);
    // getActualMaximum is read after the month shift, so it reflects the target month, such as 28
    // or 29 for February.
    cale.set(Calendar.DAY_OF_MONTH, cale.getActualMaximum(Calendar.DAY_OF_MONTH));
    String lastDay = format.format(cale.getTime());
    return lastDay;
  }

  public static String getNextMonthFirstDay() {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.MONTH, 1);
    c.set(Calendar.DAY_OF_MONTH, 1);
    String firstDay = format.format(c.getTime());
    return firstDay;
  }

  public static String getNextMonthLastDay() {
    Calendar cale = null;
    cale = Calendar.getInstance();
    cale.add(Calendar.MONTH, 1);
    cale.set(Calendar.DAY_OF_MONTH, cale.getActualMaximum(Calendar.DAY_OF_MONTH));
    String lastDay = format.format(cale.getTime());
    return lastDay;
  }

  /**
   * m = 0 gives the first day of the current month, -1 that of the previous month and 1 that of
   * the next.
   */
  public static String getThisMonthFirstDay(int m) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.MONTH, m);
    c.set(Calendar.DAY_OF_MONTH, 1);
    String first = format.format(c.getTime());
    return first;
  }

  public static String getThisMonthLastDay(int m) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.MONTH, m);
    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
    String last = format.format(c.getTime());
    return last;
  }

}
