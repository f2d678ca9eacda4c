/*
 * Callback that receives a selected time as a Calendar.
 */
package br.com.brilabex.qualitor.helpers;

import java.util.Calendar;

public interface ITimePickerFragmentCaller {
	void onTimePickerSelect(Calendar cal);
}
