/*
 * Form field that lets the user pick a date from a dialog and keeps the choice as a formatted
 * string. getView builds an EditText once and gives it a click handler. A click opens a date
 * picker that starts at the stored date. The picker callback checks the choice against the
 * optional day limits and, if it passes, stores it in date and shows it in the edit. The stored
 * value uses dateDataFormat and the edit shows dateFormat, so the two strings can differ; getValue
 * returns the stored one, or an empty string when none is set.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.util.DatePickerDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFieldModel extends FieldModel {
    /**
     * Holds the chosen date. The click handler parses it as yyyy-MM-dd to start the picker, so a
     * value in any other pattern leaves the picker at today.
     */
    public String date = null;
    public String hint = null;
    /**
     * Format for the stored value, filled with year, 1-based month and day. Neither constructor
     * changes it; both set only the display format below.
     */
    public String dateDataFormat = "%d-%02d-%02d";
    public String dateFormat = "%d-%02d-%02d";
    public EditText edit = null;

    // 0 day means today.
    public int maxLaterDay = -1;
    /**
     * -1 turns a limit off. Otherwise the value is how many days before today (maxBeforeDay) or
     * after today (maxLaterDay) may be picked.
     */
    public int maxBeforeDay = -1;

    public DateFieldModel(String fieldName, String hint, String date, String dateFormat) {
        super(fieldName);
        this.hint = hint;
        this.date = date;
        this.dateFormat = dateFormat;
    }

    /**
     * Note the parameter order: maxBeforeDay comes before maxLaterDay, the reverse of the field
     * declarations.
     */
    public DateFieldModel(String fieldName, String hint, String date, String dateFormat, int maxBeforeDay, int maxLaterDay) {
        super(fieldName);
        this.hint = hint;
        this.date = date;
        this.dateFormat = dateFormat;
        this.maxLaterDay = maxLaterDay;
        this.maxBeforeDay = maxBeforeDay;
    }

    @Override
    public View getView(ViewGroup parent) {
        // The view and its listener are built only on the first call; later calls return the same
        // view untouched.
        if (this.view == null) {
            this.view = this.inflater.inflate(R.layout.field_date, parent, false);
            this.edit = (EditText)view.findViewById(R.id.edit);
            this.edit.setHint(this.hint);
            this.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts at the current moment. If parsing fails, the error is printed and the
                    // picker still opens at today.
                    Calendar calendar = Calendar.getInstance();

                    SimpleDateFormat orgDateFormat = new SimpleDateFormat("yyyy-MM-dd", SessionManager.sharedInstance().getLocale());
                    if (date != null) {
                        try {
                            Date dateObj = orgDateFormat.parse(date);
                            calendar.setTime(dateObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Bundle b = new Bundle();
                    // Calendar.MONTH is 0-based and is passed as is, matching the 0-based month
                    // the picker hands back.
                    b.putInt(DatePickerDialogFragment.KEY_YEAR, calendar.get(Calendar.YEAR));
                    b.putInt(DatePickerDialogFragment.KEY_MONTH, calendar.get(Calendar.MONTH));
                    b.putInt(DatePickerDialogFragment.KEY_DAY, calendar.get(Calendar.DAY_OF_MONTH));
                    DatePickerDialogFragment frag = DatePickerDialogFragment.getInstance(b, new DatePickerDialogFragment.DatePickerDialogFragmentCallback() {
                        @Override
                        public void onDateSet(DatePickerDialogFragment fragment, DatePicker datePicker, final int year, final int month, final int dayOfMonth) {
                            Calendar now = Calendar.getInstance();
                            Calendar selectedDate = Calendar.getInstance();

                            selectedDate.set(Calendar.YEAR, year);
                            selectedDate.set(Calendar.MONTH, month);
                            selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            // Only year, month and day are set, so both calendars share the
                            // current time of day and the difference is whole days plus a few
                            // milliseconds; integer division then truncates toward zero. Example
                            // with maxLaterDay 7: a day 8 days ahead gives -8, which is below -7
                            // and is rejected; a day 7 days ahead gives -7 and is accepted.
                            int dayDiff = (int)((now.getTimeInMillis() - selectedDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));
                            if (maxBeforeDay != -1 && dayDiff > maxBeforeDay) {
                                onShowMessage(getActivity(), Util.getString(R.string.repair_err_min_today), Util.getString(R.string.msg_ok), null);
                            } else if (maxLaterDay != -1 && dayDiff < -maxLaterDay) {
                                onShowMessage(getActivity(), Util.getString(R.string.repair_err_max_seven_day_later), Util.getString(R.string.msg_ok), null);
                            } else {
                                // Picker months are 0-based, hence month + 1: month 0 and day 5
                                // give "-01-05" after the year.
                                date = String.format(SessionManager.sharedInstance().getLocale(), dateDataFormat, year, month + 1, dayOfMonth);
                                // The display text is set through the edit's message queue, so it
                                // is applied after this callback returns.
                                edit.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        edit.setText(String.format(SessionManager.sharedInstance().getLocale(), dateFormat, year, month + 1, dayOfMonth));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onDateSet(DatePickerDialogFragment fragment, DatePicker datePicker, int month, int dayOfMonth) {

                        }
                    });

                    try {
                        FragmentActivity activity = getActivity();
                        // Nothing is shown when the field has no live activity; getActivity
                        // returns null while the view is not attached.
                        if (activity != null && !activity.isFinishing()) {
                            frag.show(activity.getSupportFragmentManager(), "date_picker");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return this.view;
    }

    public String getValue() {
        // Returns the constructor's date until the user picks one.
        return (this.date == null) ? "" : this.date;
    }
}
