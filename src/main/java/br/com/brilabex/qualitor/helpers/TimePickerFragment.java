/*
 * Shows a 24-hour time picker that starts at mCalendar's hour and minute. On confirm it writes the
 * chosen time back into the same Calendar, keeping its date. It then passes that Calendar to
 * mCaller if one is set. Callers can set mCalendar before showing the dialog to choose the
 * starting time.
 */
package br.com.brilabex.qualitor.helpers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	public Calendar mCalendar = Calendar.getInstance();
	public ITimePickerFragmentCaller mCaller = null;
	
	@SuppressWarnings("unused")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = mCalendar.get(Calendar.MINUTE);
		boolean is24HourView = true;
		return new TimePickerDialog(getActivity(), this, hour, minute, is24HourView);
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only hour and minute change here; seconds and milliseconds keep their earlier values.
		mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
		if (mCaller != null) mCaller.onTimePickerSelect(mCalendar);
	}
}
