/*
 * Stand-in for the month-calendar library the app was written against (built on the pre-AndroidX
 * support library, so it cannot join this build): a small month grid with the members the app
 * calls. Arguments "month" (1-12), "year" and "startDayOfWeek" (START_SUNDAY or START_MONDAY).
 */
package calendar;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import util.DateFormatter;

public class CalendarFragment extends Fragment {

    public static final int START_SUNDAY = Calendar.SUNDAY;
    public static final int START_MONDAY = Calendar.MONDAY;

    private final Map<Long, Integer> backgrounds = new HashMap<>();
    private final Map<Long, Integer> textColors = new HashMap<>();
    private CalendarListener listener;
    private long today = DateFormatter.startOfDay(new Date());
    private long rangeStart = -1;
    private long rangeEnd = -1;
    private final Calendar month = Calendar.getInstance();
    private LinearLayout grid;
    private android.content.Context context;
    private TextView title;

    /** A colour or drawable resource as the day's background. */
    public void setDateBackground(int resource, Date date) {
        backgrounds.put(DateFormatter.startOfDay(date), resource);
    }

    public void setDateTextColor(int colorResource, Date date) {
        textColors.put(DateFormatter.startOfDay(date), colorResource);
    }

    public void clearDates() {
        backgrounds.clear();
        textColors.clear();
    }

    public void setToday(Date date) {
        today = DateFormatter.startOfDay(date);
    }

    /** Days from first to last are shown as selected; null clears the selection. */
    public void setDateRange(Date first, Date last) {
        rangeStart = first == null ? -1 : DateFormatter.startOfDay(first);
        rangeEnd = last == null ? -1 : DateFormatter.startOfDay(last);
    }

    public void selectDate(Date date) {
        setDateRange(date, date);
        refresh();
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = inflater.getContext();
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.MONTH, args.getInt("month", month.get(Calendar.MONTH) + 1) - 1);
        month.set(Calendar.YEAR, args.getInt("year", month.get(Calendar.YEAR)));
        month.setFirstDayOfWeek(args.getInt("startDayOfWeek", START_SUNDAY));
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        LinearLayout header = new LinearLayout(inflater.getContext());
        header.addView(cell("<", v -> turn(-1)));
        title = cell("", null);
        header.addView(title);
        header.addView(cell(">", v -> turn(1)));
        root.addView(header);
        grid = new LinearLayout(inflater.getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid);
        refresh();
        return root;
    }

    private void turn(int months) {
        month.add(Calendar.MONTH, months);
        refresh();
        if (listener != null) {
            listener.onMonthYearChanged(month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR));
            listener.onViewChanged();
        }
    }

    private TextView cell(String text, View.OnClickListener click) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(4, 8, 4, 8);
        view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        view.setOnClickListener(click);
        return view;
    }

    /** Draws the month again with the current day marks. */
    public void refresh() {
        if (grid == null) {
            return;
        }
        title.setText(new DateFormatSymbols().getMonths()[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR));
        grid.removeAllViews();
        Calendar day = (Calendar) month.clone();
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7));
        for (int week = 0; week < 6; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < 7; i++) {
                final Date date = day.getTime();
                long key = DateFormatter.startOfDay(date);
                TextView view = cell(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), null);
                // Only taps are wired up here. No long-press listener is set, so onLongClickDate
                // never fires, unlike the library's calendar, which reports long presses on a day.
                view.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onSelectDate(date, v);
                    }
                });
                if (backgrounds.containsKey(key)) {
                    view.setBackgroundResource(backgrounds.get(key));
                }
                int color = textColors.containsKey(key) ? ContextCompat.getColor(context, textColors.get(key))
                        : day.get(Calendar.MONTH) == month.get(Calendar.MONTH) ? 0xFF212121 : 0xFF9E9E9E;
                view.setTextColor(color);
                if (key == today || (key >= rangeStart && key <= rangeEnd)) {
                    view.setTypeface(Typeface.DEFAULT_BOLD);
                }
                row.addView(view);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            grid.addView(row);
        }
    }
}
