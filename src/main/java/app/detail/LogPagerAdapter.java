/*
 * Builds the monthly pages of the log screen: the constructor reads the selected account's days
 * once, fixes the first month and the page count, and each position maps to the first month plus
 * that many months. The page count is not updated while the adapter lives, so days stored later
 * show only in a new adapter.
 */
package app.detail;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Calendar;
import java.util.List;

import app.locationhistory.AccountUtils;
import app.locationhistory.DayEntry;
import storage.LocationStore;
import util.DateFormatter;

/**
 * One log page a month, from the month of the selected account's first stored day to the current
 * month, which is the last page.
 */
public class LogPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final Calendar firstMonth = Calendar.getInstance();
    private final int count;

    public LogPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.context = context;
        List<DayEntry> days = new LocationStore(context).getDayEntries(AccountUtils.getUserId(context));
        Calendar now = Calendar.getInstance();
        // The first entry is taken as the oldest stored day; with no days the calendar keeps the
        // current time, giving a single page for this month.
        if (!days.isEmpty()) {
            firstMonth.setTimeInMillis(days.get(0).getDate());
        }
        // Truncating to the month start makes every page position land on the first millisecond of
        // its month.
        firstMonth.setTimeInMillis(DateFormatter.getMonthStart(firstMonth.getTime()));
        // Counts months inclusively: first day in October (MONTH 9), now February of the next year
        // (MONTH 1) gives 12 + 1 - 9 + 1 = 5 pages.
        count = (now.get(Calendar.YEAR) - firstMonth.get(Calendar.YEAR)) * 12
                + now.get(Calendar.MONTH) - firstMonth.get(Calendar.MONTH) + 1;
    }

    private Calendar month(int position) {
        // Cloned so that adding months never moves the shared first month.
        Calendar month = (Calendar) firstMonth.clone();
        month.add(Calendar.MONTH, position);
        return month;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // The fragment receives the month's first millisecond under this argument key.
        args.putLong("date_key", month(position).getTimeInMillis());
        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Calendar month = month(position);
        // Calendar months run from 0, while getMonthName expects 1 to 12.
        return DateFormatter.getMonthName(context, month.get(Calendar.MONTH) + 1) + " " + month.get(Calendar.YEAR);
    }
}
