/*
 * Shows a date-picker dialog seeded from a shared Calendar and reports the picked date to an
 * optional caller. Callers set the public fields mCalendar, mMinDate, mMaxDate and mCaller before
 * the dialog is created. On selection, onDateSet writes the date back into that same Calendar and
 * passes it to the caller.
 */
package br.com.brilabex.qualitor.helpers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public Calendar                 mCalendar   =   Calendar.getInstance();
    public IDatePickerFragmentCaller   mCaller     =   null;
    /**
     * Limits are epoch milliseconds; the default of 0 means no limit.
     */
    public long                     mMinDate    =   0;
    public long                     mMaxDate    =   0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the stored date as the default date in the picker
        final Calendar calendar = mCalendar;
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based (0 is January), which matches what DatePickerDialog
        // expects, so no conversion is needed.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // Only positive values set a bound, so a zero or negative minimum leaves the picker
        // open-ended.
        if (mMinDate > 0) {
            dialog.getDatePicker().setMinDate(mMinDate);
        }

        if (mMaxDate > 0) {
            dialog.getDatePicker().setMaxDate(mMaxDate);
        }

        return dialog;

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Only year, month and day change; the Calendar keeps its previous time-of-day fields.
        mCalendar.set(year, month, day);

        if (null != mCaller) {

            // The caller receives the fragment's own Calendar object, not a copy, so later picks
            // change what it holds.
            mCaller.onDatePickerSelect(mCalendar);

        }

    }
}
