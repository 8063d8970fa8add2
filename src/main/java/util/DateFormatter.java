package util;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Day and month bounds in local time, and the date texts the screens show.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static long toTimestamp(Date date) {
        return date.getTime();
    }

    /** The day's key: its first millisecond. Stored points and day entries are keyed by it. */
    public static long formatDateKey(Date date) {
        return startOfDay(date);
    }

    public static long startOfDay(Date date) {
        // The default time zone applies, so day keys shift if the device's zone changes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The day's last millisecond. */
    public static long endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Adding a calendar day rather than 24 hours keeps days of 23 or 25 hours right.
        return calendar.getTimeInMillis() - 1;
    }

    public static long getMonthStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDay(date));
        // The day's start is taken first, so the month starts at midnight.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /** The last millisecond of the month. */
    public static long getMonthEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getMonthStart(date));
        calendar.add(Calendar.MONTH, 1);
        // Start plus one month minus 1 ms is the last millisecond, whether the month has 28 or 31
        // days.
        return calendar.getTimeInMillis() - 1;
    }

    public static boolean isToday(long time) {
        // Any time within today's local day counts as today.
        return startOfDay(new Date(time)) == startOfDay(new Date());
    }

    /** The month's name in the app's language; month runs from 1 (January) to 12. */
    public static String getMonthName(Context context, int month) {
        // getMonths() counts from 0, hence month - 1. A month of 0 throws.
        return new DateFormatSymbols(context.getResources().getConfiguration().locale)
                .getMonths()[month - 1];
    }

    /** The date in the device's short date format. */
    public static String formatDate(Context context, long time) {
        return android.text.format.DateFormat.getDateFormat(context).format(new Date(time));
    }
}
