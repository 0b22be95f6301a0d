package util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.android.ToolboxLog;

public class DateUtil {

  /**
   * Date fields are separated by colons, not dashes. Both format and parse use this exact layout.
   */
  private static String DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

  public static String format(long date) throws ParseException {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    return sdf.format(date);
  }

  public static Date parse(String date) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    return sdf.parse(date);
  }

  /**
   * Check if current date is after a date given in parameter
   * @param otherDate The date to compare with the current date in format yyyy:MM:dd HH:mm:ss.
   * @return boolean True if the current date is later than or equal to the date given in parameter.
   */
  public static boolean isPast(String otherDate) {
    // Unparseable input compares as -1, so isPast returns false and isFuture returns true.
    return parseAndCompareToNow(otherDate) >= 0;
  }

  /**
   * Check if current date is before a date given in parameter
   * @param otherDate The date to compare with the current date in format yyyy:MM:dd HH:mm:ss.
   * @return boolean True if the current date is earlier than the date given in parameter.
   */
  public static boolean isFuture(String otherDate) {
    return parseAndCompareToNow(otherDate) < 0;
  }

  private static long compareToNow(long otherDate) {
    long res = -1;

    try {
      Date d1 = new Date(otherDate);
      Date d2 = new Date(System.currentTimeMillis());
      ToolboxLog.info(
          "DateUtil",
          String.format("DATE::nowCompareDate %1d = (%2s) - (%3s)",
              d2.compareTo(d1), d2.toString(), format(otherDate)));

      // Zero or positive when now is at or after otherDate, negative when now is earlier.
      res = d2.compareTo(d1);
    } catch (ParseException e) {
      res = -1;
      e.printStackTrace();
    }

    return res;
  }

  private static long parseAndCompareToNow(String otherDate) {
    long res = -1;

    try {
      Date date = DateUtil.parse(otherDate);
      res = compareToNow(date.getTime());
    } catch (ParseException e) {
      res = -1;
      e.printStackTrace();
    }

    return res;
  }

}
