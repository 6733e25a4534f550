/*
 * Shows a birthday picker dialog built from a custom layout. It starts on a stored "yyyy.MM.dd"
 * date, or on January 1 of the year 25 years ago when none is set or the text fails to parse.
 * Selectable dates run from 100 years ago to 14 years ago. The divider of each spinner is
 * recolored through reflection. Pressing the positive button reports year, zero-based month and
 * day to the DateSetCallback given to setOnDateSetListener, then closes the dialog.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, DatePicker.OnDateChangedListener {

    /**
     * Date text in "yyyy.MM.dd" form; null until setDate is called or the first read fills in the
     * default.
     */
    private String date;
    private DateSetCallback listener;

    /**
     * Fills a null date with the default and stores it, so later reads return the same string.
     */
    private String dateTextOrDefault() {
        if (date == null) {
            setDate(defaultCalendarString());
        }
        return date;
    }

    public static Calendar defaultCalendar()
    {
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set; the time of day keeps its current values. For current
        // year Y, the result is January 1 of Y-25.
        calendar.set(calendar.get(Calendar.YEAR) - 25, Calendar.JANUARY, 1);
        return calendar;
    }

    public static String defaultCalendarString()
    {
        return formatter().format(defaultCalendar().getTime());
    }

    /**
     * A new formatter is built on every call, so no instance is shared between callers.
     */
    public static SimpleDateFormat formatter()
    {
        return new SimpleDateFormat("yyyy.MM.dd");
    }

    /**
     * Month, day, year display pattern with Korean unit suffixes.
     */
    public static SimpleDateFormat summaryFormatter()
    {
        return new SimpleDateFormat("M월 d일, yyyy");
    }

    /**
     * Parses the stored text, filling in the default first if needed; a ParseException falls back
     * to defaultCalendar.
     */
    public Calendar getDate()
    {
        try {
            Date date = formatter().parse(dateTextOrDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            return defaultCalendar();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppResources.StyleRes.TouchingAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(AppResources.LayoutRes.fragment_dialog_birthday, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(AppResources.IdRes.birthday_picker);

        builder.setView(view)
            .setTitle("생일")
            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    datePicker.clearFocus();
                    // listener must be set through setOnDateSetListener before the positive button
                    // is pressed. getMonth is zero-based, so March arrives as 2.
                    listener.onDateSet(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    DatePickerFragment.this.getDialog().cancel();
                }
            })
            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DatePickerFragment.this.getDialog().cancel();
                }
            });
        Calendar calendar = getDate();

        // A null listener here means changes made in the picker raise no callbacks; values are
        // read only when the positive button is pressed.
        datePicker.init(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                null);

        // Worked range: on some day, the max is that day 14 years earlier, and the min is 86 years
        // before that, so 100 years earlier.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -14);
        datePicker.setMaxDate(c.getTimeInMillis());
        c.add(Calendar.YEAR, -86);
        datePicker.setMinDate(c.getTimeInMillis());

        // Assumes the picker's first child is a LinearLayout whose first child is a LinearLayout
        // holding only NumberPicker views; any other structure makes these casts throw.
        LinearLayout pickerContainer = (LinearLayout) ((LinearLayout) datePicker.getChildAt(0)).getChildAt(0);

        // Recolor the selection divider of each NumberPicker via reflection
        for (int i = 0; i < pickerContainer.getChildCount(); i++) {
            NumberPicker picker = (NumberPicker) pickerContainer.getChildAt(i);
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (Field pf : pickerFields) {
                // Looks up the NumberPicker field by name. If no field has that name, the loop
                // ends and the divider keeps its default; after the first match, the break stops
                // the search.
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        // Opaque color with RGB 55, 160, 240.
                        pf.set(picker, new ColorDrawable(Color.argb(255, 55, 160, 240)));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        return builder.create();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        Toast.makeText(getActivity(), "onDateSet", Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the chosen date with the month zero-based, as DatePicker reports it.
     */
    public interface DateSetCallback
    {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setOnDateSetListener(DateSetCallback callback)
    {
        this.listener = callback;
    }
}
