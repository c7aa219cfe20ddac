/*
 * Shows a date picker dialog whose start date comes from the fragment's arguments, and reports the
 * chosen date through a callback. getInstance stores the arguments and callback. onCreateDialog
 * reads year, month and day and builds the platform dialog with this fragment as its listener, and
 * onDateSet forwards the pick. A year of 0 or a missing year key switches to a month-and-day
 * picker seeded with the current year.
 */
package com.meldetec.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogFragment extends android.support.v4.app.DialogFragment
                                      implements DatePickerDialog.OnDateSetListener {

    //region -- definitions (public) --

    public static final String KEY_YEAR = "year";
    /**
     * Callers must use these constants; the month key is "mon", not "month".
     */
    public static final String KEY_MONTH = "mon";
    public static final String KEY_DAY = "day";

    /**
     * Both methods are called for every pick, month-and-day first, so an implementer needing only
     * one can leave the other empty.
     */
    public interface DatePickerDialogFragmentCallback {
        public void onDateSet(DatePickerDialogFragment dialog, DatePicker datePicker, int month, int day);
        public void onDateSet(DatePickerDialogFragment dialog, DatePicker datePicker, int year, int month, int day);
    }
    //endregion

    //region -- definitions (private) --
    private static final String TAG = "DatePickerDialogFragment";

    private DatePickerDialogFragmentCallback mCallback = null;
    //endregion

    public static DatePickerDialogFragment getInstance(Bundle bundle, DatePickerDialogFragmentCallback callback) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();

        if (bundle != null) fragment.setArguments(bundle);

        // The callback lives only in this field, not in the arguments, so a fragment re-created by
        // the framework from its arguments has none and picks go unreported.
        fragment.mCallback = callback;

        return fragment;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        if (mCallback != null) {
            mCallback.onDateSet(this, datePicker, month, day);
            mCallback.onDateSet(this, datePicker, year, month, day);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle bundleFrom = new Bundle();

        // Arguments win over the saved-state bundle; with neither, an empty bundle makes every
        // value default to 0.
        if (this.getArguments() != null) {
            bundleFrom = this.getArguments();

        } else if (bundle != null){
            bundleFrom = bundle;
        }

        // Month is 0-based as DatePickerDialog expects, so 0 is January.
        int month = bundleFrom.getInt(KEY_MONTH, 0);
        int day = bundleFrom.getInt(KEY_DAY, 0);
        int year = bundleFrom.getInt(KEY_YEAR, 0);

        DatePickerDialog dialog;
        if (year == 0) {
            Calendar c = Calendar.getInstance();
            // For example, month 5 and day 20 with no year open on June 20 of the current year
            // with the year column hidden; the year still arrives in onDateSet.
            dialog = new DatePickerDialog(getContext(), this, c.get(Calendar.YEAR), month, day);

            DatePicker datePicker = dialog.getDatePicker();

            // hide the year column; not every picker layout has one
            View yearView = datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
            if (yearView != null) yearView.setVisibility(View.GONE);

        } else {
            dialog = new DatePickerDialog(getContext(), this, year, month, day);
        }
        return dialog;
    }
}
