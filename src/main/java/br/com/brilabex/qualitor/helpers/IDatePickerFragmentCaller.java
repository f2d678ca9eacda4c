/*
 * Callback receiving the Calendar chosen in a date picker.
 */
package br.com.brilabex.qualitor.helpers;

import java.util.Calendar;

public interface IDatePickerFragmentCaller {
    void onDatePickerSelect(Calendar cal);
}
