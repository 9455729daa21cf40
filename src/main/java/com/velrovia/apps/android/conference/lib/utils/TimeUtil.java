/*
 * Converts the conference's date strings into Date values and into display text for session lines,
 * date ranges and tweet ages. parseDate tries a pattern with a numeric offset, then a
 * day.month.year pattern. Both are read in the conference time zone, which getTimeZoneId loads
 * once from ConfAppPlistReader and caches in a static field. Output uses only two locales: German
 * when the device default is German or Germany, and English for everything else. isToday and
 * isTomorrow build on isBeforeNow, which compares calendar fields down to the second.
 */
package com.velrovia.apps.android.conference.lib.utils;

import android.content.Context;
import android.content.res.Resources;

import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;
import com.velrovia.apps.android.conference.mlc.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
  /**
   * Joins a short weekday name, the device's locale date format and the start and end times from
   * formatTimeRange; the weekday Calendar here uses the device time zone, not the conference one.
   */
  public static String formatDateLine(Context context, String startDate, String time) {
    //Create a Date object from dateString
    Calendar c = Calendar.getInstance();
    c.setTime(parseDate(startDate));

    //Get the day name
    String dayName = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, getLocale());

    //Format the date to a local representation
    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

    //Format the time range
    return dayName + " " + dateFormat.format(parseDate(startDate)) + " / " + formatTimeRange(startDate, time);
  }

  public static Date parseDate(String dateString) {
    dateString = handleTxtDates(dateString);

    // If neither pattern parses, this current time is returned instead of null, after the second
    // failure is logged.
    Date date = new Date();
    try {
      // Z reads a numeric offset from the text, so that offset fixes the instant and the format's
      // own time zone does not affect it.
      date = createFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(dateString);
    } catch (ParseException e) {
      try {
        EventLogger.logDebug("TimeUtil", "Trying the old way with dd.MM.yyyy HH:mm");
        // This pattern has no offset, so the text is read in the conference time zone set by
        // createFormat.
        date = createFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).parse(dateString);
      } catch (ParseException e1) {
        EventLogger.logSevereException("TimeUtil", e1);
      }
    }
    return date;
  }

  /**
   * The German-locale Calendar does not move the instant, so the result equals
   * parseDate(dateString).getTime().
   */
  public static long parseMillis(String dateString) {
    Calendar calendar = Calendar.getInstance(Locale.GERMAN);
    calendar.setTime(parseDate(dateString));
    return calendar.getTimeInMillis();
  }

  public static String formatDateRange(Resources resources, String startString, String endString) {
    // One Calendar in the conference time zone is reused for both dates, so months and days are
    // read in that zone.
    Calendar calendar = Calendar.getInstance(getTimeZone());

    Date startDate = parseDate(startString);
    Date endDate = parseDate(endString);

    calendar.setTime(startDate);
    int startMonth = calendar.get(Calendar.MONTH);
    int startDay = calendar.get(Calendar.DAY_OF_MONTH);

    calendar.setTime(endDate);
    int year = calendar.get(Calendar.YEAR);
    int endMonth = calendar.get(Calendar.MONTH);
    int endDay = calendar.get(Calendar.DAY_OF_MONTH);

    // Only month numbers are compared. Example in German: days 3 and 5 of one month give "3." and
    // "5." followed by the long month name and the year, joined by the dashboard_date_divider
    // string.
    if (startMonth == endMonth) {
      calendar.setTime(startDate);
      // only one month text for displayed dates
      String firstPart = formatDayOfMonth(startDay);
      String secondPart = formatDayOfMonth(endDay) + " " + getMonthLongName(calendar) + " " + year;

      return String.format(resources.getString(R.string.dashboard_date_divider), firstPart, secondPart);
    }

    // calendar still holds endDate here, so this short month name is the end month's; it is reset
    // to startDate only afterwards for the start text, which carries no year.
    String endDateText = formatDayOfMonth(endDay) + " " + getMonthShortName(calendar) + " " + year;
    calendar.setTime(startDate);
    String startDateText = formatDayOfMonth(startDay) + " " + getMonthShortName(calendar);

    return String.format(resources.getString(R.string.dashboard_date_divider), startDateText, endDateText);
  }

  /**
   * Uses the device's default time zone, so a date near the turn of the year can land in a
   * different year than in the conference zone.
   */
  public static Integer parseYear(String dateString) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(parseDate(dateString));
    return calendar.get(Calendar.YEAR);
  }

  public static String formatTimeRange(String startTimeString, String endTimeString) {
    return formatTime(startTimeString) + " - " + formatTime(endTimeString);
  }

  /**
   * Weekday and month use long names in the locale from getLocale, while the fields are read in
   * the device time zone; German adds a dot after the day number.
   */
  public static String formatFullDate(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    String dayOfMonth = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
    String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, getLocale());
    String monthName = getMonthLongName(calendar);

    String dayOfMonthWithSuffix;
    Locale locale = getLocale();
    if (locale.equals(Locale.GERMAN)) {
      dayOfMonthWithSuffix = dayOfMonth + ".";
    } else {
      dayOfMonthWithSuffix = dayOfMonth;
    }
    return dayOfWeek + ", " + dayOfMonthWithSuffix + " " + monthName + " " + calendar.get(Calendar.YEAR);
  }

  /**
   * android.text.format.DateFormat formats in the device's default time zone.
   */
  public static String formatIsoDate(Date date) {
    // yyyy-MM-dd corresponds to ISO 8601
    return android.text.format.DateFormat.format("yyyy-MM-dd", date).toString();
  }

  public static String formatRelativeTime(Resources res, long historicTimeInMillis) {
    // Holds elapsed milliseconds, which the divisors below turn into whole days, hours and
    // minutes; a future timestamp gives a negative value that falls through to formatMinutesAgo.
    long distanceInSeconds = System.currentTimeMillis() - historicTimeInMillis;
    int distanceInDays = (int) (distanceInSeconds / 86400000L);
    if (distanceInDays >= 1) {
      return formatDaysAgo(res, distanceInDays, historicTimeInMillis);
    }

    // Example: 90 minutes ago is 5,400,000 ms, which is 0 days but 1 hour, so the result is 1
    // followed by the hour text.
    int distanceInHours = (int) (distanceInSeconds / 3600000L);
    if (distanceInHours >= 1) {
      return formatHoursAgo(res, distanceInHours);
    }
    int distanceInMinutes = (int) (distanceInSeconds / (60 * 1000L));
    // Under one minute, including negative values, gives 0 or less and therefore the just-now
    // text.
    return formatMinutesAgo(res, distanceInMinutes);
  }

  private static String formatDaysAgo(Resources res, int daysAgo, Long historicTimeInMillis) {
    // One whole day, meaning 24 up to 48 hours ago, shows as yesterday whatever the calendar day.
    // Two or more show the short month and the day number through the twitter_tweet_on format.
    if (daysAgo == 1) {
      return res.getString(R.string.yesterday);
    } else {
      String format = res.getString(R.string.twitter_tweet_on);
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(historicTimeInMillis);
      int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
      return String.format(format, calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, getLocale()), formatDayOfMonth(dayOfMonth));
    }
  }

  private static String formatHoursAgo(Resources res, int hoursAgo) {
    return hoursAgo + " " + res.getString(R.string.twitter_tweet_hour);
  }

  private static String formatMinutesAgo(Resources res, int minutesAgo) {
    if (minutesAgo > 0) {
      return minutesAgo + " " + res.getString(R.string.twitter_tweet_minute);
    } else {
      return res.getString(R.string.twitter_tweet_just_now);
    }
  }

  private static String formatTime(String timeString) {
    Locale locale = getLocale();
    String format;
    // The reference comparison works because getLocale returns the Locale.GERMAN constant itself.
    if (locale == Locale.GERMAN) {
      format = "HH:mm";
    } else {
      // Example: 14:05 in the conference zone prints as 14:05 in German and as 2:05 PM in English.
      format = "h:mm a";
    }
    SimpleDateFormat timeFormat = createFormat(format, locale);
    return timeFormat.format(parseDate(timeString));
  }

  private static String handleTxtDates(String dateString) {
    if (dateString.endsWith("")) {
      String header = dateString.substring(0, dateString.length() - 1);
      return header + "+0000";
    } else {
      return dateString;
    }
  }

  private static String getMonthShortName(Calendar calendar) {
    return calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, getLocale());
  }

  private static String getMonthLongName(Calendar calendar) {
    return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, getLocale());
  }

  private static String formatDayOfMonth(int dayOfMonth) {
    // Days outside 1 to 31 produce an empty string instead of a number.
    if (dayOfMonth < 1 || dayOfMonth > 31) {
      return "";
    }
    // German appends a dot, so 3 becomes "3."; the English path appends ordinalSuffix instead.
    if (!getLocale().equals(Locale.GERMAN)) {
      return dayOfMonth + ordinalSuffix(dayOfMonth);
    } else {
      return dayOfMonth + ".";
    }
  }

  private static Locale getLocale() {
    // Any other default, including a German locale for another country, falls back to English.
    if (Locale.getDefault().equals(Locale.GERMAN) || Locale.getDefault().equals(Locale.GERMANY)) {
      return Locale.GERMAN;
    } else {
      return Locale.ENGLISH;
    }
  }

  private static String ordinalSuffix(int dayOfMonth) {
    if (dayOfMonth >= 11 && dayOfMonth <= 13) {
      return "";
    }

    switch (dayOfMonth % 10) {
      case 1:
        return "";
      case 2:
        return "";
      case 3:
        return "";
      default:
        return "";
    }
  }

  public static String getCurrentTimestamp() {
    return new SimpleDateFormat("").format(now());
  }

  public static Date now() {
    return new Date();
  }

  public static boolean isTomorrow(String dateLangeString) {
    Date sessionDate = parseDate(dateLangeString);

    Calendar sessionCalendar = Calendar.getInstance(getTimeZone());
    sessionCalendar.setTime(sessionDate);

    Calendar tomorrowCalendar = Calendar.getInstance(getTimeZone());
    // Adds 24 hours in milliseconds to the session instant.
    tomorrowCalendar.setTimeInMillis(sessionCalendar.getTimeInMillis() + 1000 * 60 * 60 * 24);

    // True once the current time has reached the session time plus 24 hours, compared field by
    // field to the second.
    return !isBeforeNow(tomorrowCalendar);
  }

  public static boolean isAfterFourteen() {
    Calendar now = Calendar.getInstance();

    int nowHours = now.get(Calendar.HOUR_OF_DAY);
    int nowMinutes = now.get(Calendar.MINUTE);

    // True from 14:01 on; any time within the 14:00 minute still counts as not after fourteen. The
    // hour is read in the device time zone.
    return nowHours > 14 || (nowHours == 14 && nowMinutes > 0);
  }

  public static boolean isToday(String dateLangeString) {
    Date sessionDate = parseDate(dateLangeString);
    Calendar sessionCalendar = Calendar.getInstance(getTimeZone());
    sessionCalendar.setTime(sessionDate);
    // True while the current moment is still earlier than the session start, with both compared in
    // the conference zone.
    return isBeforeNow(sessionCalendar);
  }

  public static boolean isBeforeNow(Calendar sessionDate) {
    Calendar now = Calendar.getInstance(sessionDate.getTimeZone());
    // Compares year, day of year, hour, minute and second in order, and returns true only when now
    // is strictly earlier than sessionDate. Milliseconds are ignored, so times in the same second
    // give false. now uses sessionDate's time zone, so both calendars read their fields in one
    // zone.
    return now.get(Calendar.YEAR) < sessionDate.get(Calendar.YEAR) ||
            now.get(Calendar.YEAR) == sessionDate.get(Calendar.YEAR) &&
                    (now.get(Calendar.DAY_OF_YEAR) < sessionDate.get(Calendar.DAY_OF_YEAR) ||
                            now.get(Calendar.DAY_OF_YEAR) == sessionDate.get(Calendar.DAY_OF_YEAR) && (
                                    now.get(Calendar.HOUR_OF_DAY) < sessionDate.get(Calendar.HOUR_OF_DAY) ||
                                            now.get(Calendar.HOUR_OF_DAY) == sessionDate.get(Calendar.HOUR_OF_DAY) &&
                                                    (now.get(Calendar.MINUTE) < sessionDate.get(Calendar.MINUTE) ||
                                                            now.get(Calendar.MINUTE) == sessionDate.get(Calendar.MINUTE) &&
                                                                    now.get(Calendar.SECOND) < sessionDate.get(Calendar.SECOND))));
  }

  private static SimpleDateFormat createFormat(String pattern, Locale locale) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, locale);
    // Every format built here parses and prints in the conference zone, not the device zone.
    simpleDateFormat.setTimeZone(getTimeZone());
    return simpleDateFormat;
  }

  private static TimeZone getTimeZone() {
    // TimeZone.getTimeZone returns GMT for an id it does not recognize.
    return TimeZone.getTimeZone(getTimeZoneId());
  }

  /**
   * Cached conference time zone id; it stays null until the first getTimeZoneId call loads it from
   * the app resources.
   */
  private static String timeZoneId;

  private static String getTimeZoneId() {
    // The lookup runs only once; later calls reuse the cached id for as long as the process lives.
    if (timeZoneId == null) {
      timeZoneId = ConfAppPlistReader.getTimeZone(MyApp.getInstance().getResources());
    }
    return timeZoneId;
  }
}
