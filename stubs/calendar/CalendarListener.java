/*
 * Stand-in for the month-calendar library the app was written against (built on the pre-AndroidX
 * support library, so it cannot join this build): what the calendar tells its host.
 */
package calendar;

import android.view.View;

import java.util.Date;

public abstract class CalendarListener {

    public abstract void onSelectDate(Date date, View view);

    public void onLongClickDate(Date date, View view) {
    }

    public void onMonthYearChanged(int month, int year) {
    }

    public void onViewChanged() {
    }
}
