/*
 * Shows a time picker dialog that starts at the hour and minute from the fragment's arguments, and
 * passes the chosen time to a callback. onCreateDialog builds the platform dialog with this
 * fragment as its listener, and onTimeSet forwards the result.
 */
package com.meldetec.util;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

public class TimePickerDialogFragment extends android.support.v4.app.DialogFragment
                                      implements TimePickerDialog.OnTimeSetListener {

    //region -- definitions (public) --

    public static final String KEY_HOUR = "hour";
    public static final String KEY_MIN = "min";

    public interface TimePickerDialogFragmentCallback {
        public void onSetTime(TimePickerDialogFragment dialog, TimePicker timePicker, int hour, int min);
    }
    //endregion

    //region -- definitions (private) --
    private static final String TAG = "TimePickerDialogFragment";

    private TimePickerDialogFragmentCallback mCallback = null;
    //endregion

    public static TimePickerDialogFragment getInstance(Bundle bundle, TimePickerDialogFragmentCallback callback) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();

        if (bundle != null) fragment.setArguments(bundle);

        fragment.mCallback = callback;

        return fragment;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int min) {
        // With no callback, as after the framework re-creates the fragment, the chosen time is
        // dropped.
        if (mCallback != null) mCallback.onSetTime(this, timePicker, hour, min);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle bundleFrom = new Bundle();

        if (this.getArguments() != null) {
            bundleFrom = this.getArguments();

        } else if (bundle != null){
            bundleFrom = bundle;
        }

        int hour = bundleFrom.getInt(KEY_HOUR, 0);
        int min = bundleFrom.getInt(KEY_MIN, 0);

        // Missing keys start the picker at 0:00; the 12- or 24-hour display follows the device
        // setting, while the hour is given in 0 to 23 form either way.
        return new TimePickerDialog(getActivity(), this, hour, min, DateFormat.is24HourFormat(getActivity()));
    }

}
