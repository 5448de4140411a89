package com.evdavan.lh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evdavan.lh.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Year, month and day wheels (from 1900 to this year). The texts are "yyyy", "MM" and "dd", so
 * they join into a "yyyy-MM-dd" date. The wheels are looked up in onFinishInflate, so setAge must
 * run after inflation.
 */
public class TimePickerLayout extends LinearLayout {
    private static final int START_YEAR = 1900;
    private WheelView mYearPicker;
    private WheelView mMonthPicker;
    private WheelView mDayPicker;

    public TimePickerLayout(Context context) {
        this(context, null);
    }

    public TimePickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.layout_time_picker, this);
        mYearPicker = (WheelView) findViewById(R.id.year_wv);
        mMonthPicker = (WheelView) findViewById(R.id.month_wv);
        mDayPicker = (WheelView) findViewById(R.id.day_wv);
        ArrayList<String> years = new ArrayList<String>();
        for (int year = START_YEAR; year <= Calendar.getInstance().get(Calendar.YEAR); year++) {
            years.add(String.valueOf(year));
        }
        mYearPicker.setData(years);
        mMonthPicker.setData(numbers(12));
        WheelView.OnSelectListener updateDays = new WheelView.OnSelectListener() {
            @Override
            public void endSelect(int id, String text) {
                setDays(mDayPicker.getSelected());
            }

            @Override
            public void selecting(int id, String text) {
            }
        };
        mYearPicker.setOnSelectListener(updateDays);
        mMonthPicker.setOnSelectListener(updateDays);
        Calendar now = Calendar.getInstance();
        setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Pre-selects the date in a "year-month-day" text; other text leaves today selected.
     */
    public void setAge(String date) {
        String[] parts = date == null ? new String[0] : date.trim().split("-");
        if (parts.length == 3) {
            try {
                setDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void setDate(int year, int month, int day) {
        mYearPicker.setDefault(year - START_YEAR);
        mMonthPicker.setDefault(month - 1);
        setDays(day - 1);
    }

    /**
     * Fills the day wheel with the days of the selected month and selects dayIndex (or the last
     * day when the month is shorter).
     */
    private void setDays(int dayIndex) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(getYear()), Integer.parseInt(getMonth()) - 1, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mDayPicker.setData(numbers(days));
        mDayPicker.setDefault(Math.min(Math.max(dayIndex, 0), days - 1));
    }

    private ArrayList<String> numbers(int count) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 1; i <= count; i++) {
            list.add((i < 10 ? "0" : "") + i);
        }
        return list;
    }

    public String getYear() {
        return mYearPicker.getSelectedText();
    }

    public String getMonth() {
        return mMonthPicker.getSelectedText();
    }

    public String getDay() {
        return mDayPicker.getSelectedText();
    }
}
