package nz.org.minolin.quake.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeFormatUtil {

    private static SimpleDateFormat localDateFormater = new SimpleDateFormat("EEE, MMM d yyyy, hh:mm:ss", Locale.UK);
    private static SimpleDateFormat amPmFormater = new SimpleDateFormat("a", Locale.UK);
    private static SimpleDateFormat timeStampFormater = new SimpleDateFormat("MMM d yyyy, HH:mm", Locale.UK);

    private static TimeZone nzTimeZone;

    static {
        nzTimeZone = TimeZone.getTimeZone("Pacific/Auckland");
        if (nzTimeZone == null) {
            nzTimeZone = TimeZone.getDefault();
        }
        localDateFormater.setTimeZone(nzTimeZone);
        amPmFormater.setTimeZone(nzTimeZone);
        timeStampFormater.setTimeZone(nzTimeZone);
    }

    /**
     * Returns a relative date time String , such as "5 days ago".
     *
     * <dl>
     * <dd>Today or less than 6 hours ago:</dd>
     * <dd>X hours ago, X minutes ago, X seconds ago</dd>
     * <dd>Just now</dd>
     * <dd>Others, up to 7 days:</dd>
     * <dd>Yesterday</dd>
     * <dd>X days ago</dd>
     * <dd>Others, less than a month:</dd>
     * <dd>Last week</dd>
     * <dd>X weeks ago</dd>
     * <dd>Others, in an earlier year and at least 6 months ago:</dd>
     * <dd>Last year</dd>
     * <dd>X years ago</dd>
     * <dd>Others:</dd>
     * <dd>Last month</dd>
     * <dd>X months ago</dd>
     * </dl>
     *
     * @param fromTime the earlier time
     * @param toTime the later time
     * @return the relative time text
     */
    public static String elapsedTime(Date fromTime, Date toTime) {

        Calendar fromCalendar = Calendar.getInstance(nzTimeZone);
        Calendar toCalendar = Calendar.getInstance(nzTimeZone);
        fromCalendar.setTime(fromTime);
        toCalendar.setTime(toTime);

        int fromYear = fromCalendar.get(Calendar.YEAR);
        int fromMonth = fromCalendar.get(Calendar.MONTH);
        int fromDay = fromCalendar.get(Calendar.DAY_OF_MONTH);

        int toYear = toCalendar.get(Calendar.YEAR);
        int toMonth = toCalendar.get(Calendar.MONTH);
        int toDay = toCalendar.get(Calendar.DAY_OF_MONTH);

        int dayDiff = toDay - fromDay;
        int monthDiff = toMonth - fromMonth;
        int yearDiff = toYear - fromYear;

        boolean today = dayDiff == 0 && monthDiff == 0 && yearDiff == 0;
        boolean thisYear = yearDiff == 0;

        // month and year differences counting only completed months
        int fullMonthDiff = monthDiff;
        if (dayDiff < 0) {
            dayDiff += fromCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            fullMonthDiff--;
        }

        if (monthDiff < 0 && yearDiff > 0) {
            monthDiff += 12;
        }

        int fullYearDiff = yearDiff;
        if (fullMonthDiff < 0 && yearDiff > 0) {
            fullMonthDiff += 12;
            fullYearDiff--;
        }

        long fromMilliseconds = fromCalendar.getTimeInMillis();
        long toMilliseconds = toCalendar.getTimeInMillis();
        long millisecondsDiff = toMilliseconds - fromMilliseconds;
        long hoursDiff = millisecondsDiff / (1000 * 60 * 60);
        int h = (int) hoursDiff;
        int m = (int) (millisecondsDiff / (1000 * 60));
        int s = (int) (millisecondsDiff / 1000);

        if (today || h < 6) {
            // If the time is today or within the last 6 hours

            if (h >= 2) {
                return String.format("%d hours ago", h);
            } else if (h == 1) {
                return "An hour ago";
            } else if (m >= 2) {
                return String.format("%d minutes ago", m);
            } else if (m == 1) {
                return "A minute ago";
            } else if (s >= 2) {
                return String.format("%d seconds ago", s);
            } else {
                return "Just now";
            }
        } else if (hoursDiff / 24 < 7) {
            // if the time is within the last 7 days

            if (dayDiff >= 2) {
                return String.format("%d days ago", dayDiff);
            } else {
                return "Yesterday";
            }
        } else if (fullYearDiff == 0 && fullMonthDiff < 1) {
            // If the date is within the last month

            int weekFrom = fromCalendar.get(Calendar.WEEK_OF_YEAR);
            int weekTo = toCalendar.get(Calendar.WEEK_OF_YEAR);
            int weekDiff = weekTo - weekFrom;

            if (weekDiff < 0 && yearDiff > 0) {
                weekDiff += fromCalendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
            }

            if (weekDiff >= 2) {
                return String.format("%d weeks ago", weekDiff);
            } else {
                return "Last week";
            }
        } else if (!thisYear && (fullYearDiff != 0 || fullMonthDiff >= 6)) {
            // The date is in an earlier year and at least 6 months ago

            if (yearDiff >= 2) {
                return String.format("%d years ago", yearDiff);
            } else {
                return "Last year";
            }
        } else {
            if (monthDiff >= 2) {
                return String.format("%d months ago", monthDiff);
            } else {
                return "Last month";
            }

        }
    }

    /**
     * Returns a relative date time String , such as "3 years ago".
     *
     * @see #elapsedTime(Date, Date) for details
     */
    public static String elapsedTime(Date fromTime) {
        Date toTime = new Date();
        return elapsedTime(fromTime, toTime);
    }


    public static String formatLocalDateTime(Date date) {
        synchronized (localDateFormater) {
            return localDateFormater.format(date) + " " + amPmFormater.format(date).toLowerCase();
        }
    }

    public static String getTimeZoneDisplayName(Date date) {

        boolean isDaylightTime = nzTimeZone.useDaylightTime() ? nzTimeZone.inDaylightTime(date) : false;
        String networkNzTime = nzTimeZone.getDisplayName(isDaylightTime, TimeZone.SHORT);

        if ("GMT+12:00".equals(networkNzTime)) {
            networkNzTime = "NZST";
        } else if ("GMT+13:00".equals(networkNzTime)) {
            networkNzTime = "NZDT";
        }
        return networkNzTime;
    }


    public static String timestamp(Date date) {
        synchronized (timeStampFormater) {
            return timeStampFormater.format(date);
        }
    }
}
