/*
 * Lets the user adjust a follow-up's start and end date-times, which arrive as "startDate" and
 * "endDate" intent extras in dd/MM/yyyy HH:mm text, using one shared DatePicker and TimePicker.
 * Tapping a row loads that field into the pickers through InitializeFieldForEditing. The picker
 * listeners then write the formatted value back into whichever TextView is being edited and
 * recompute the duration. SetDuration derives an HH:mm duration from the two texts and blanks it
 * when the input is unusable. Done returns all three values with RESULT_OK only when the duration
 * is non-empty; Cancel and Back return RESULT_CANCELED.
 */
package br.com.brilabex.qualitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import br.com.brilabex.qualitor.helpers.Globals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TicketSetFollowUpDates extends FragmentActivity {

	private static final String TAG = "TicketSetFollowUpDatesActivity";
	private Globals appDelegate = null;
	
	private TextView ticketSetFollowUpDatesTitleBar;
	private TextView ticketSetFollowUpDatesTitle;
	private TextView ticketFollowUpDurationLabel;
	private TextView ticketFollowUpDuration;
	private TableRow ticketFollowUpStartdateRow;
	private TextView ticketFollowUpStartdateLabel;
	private TextView ticketFollowUpStartdate;
	private TableRow ticketFollowUpEnddateRow;
	private TextView ticketFollowUpEnddateLabel;
	private TextView ticketFollowUpEnddate;
	private DatePicker ticketFollowDatePicker;
	private TimePicker ticketFollowTimePicker;
	private Button doneButton;
	private Button cancelButton;
	private Intent intent;
	
	/**
	 * The TextView the pickers currently write into. It starts null, is set by
	 * InitializeFieldForEditing, and both listeners skip writing while it is null.
	 */
	private TextView editingField = null;
	
    /**
     * These hold the picker values, with the month zero-based as in Calendar. Each listener
     * rebuilds the full date-time from them, so a date change keeps the chosen time and a time
     * change keeps the chosen date.
     */
    private int editingYear;
    private int editingMonth;
    private int editingDay;
    private int editingHour;
    private int editingMinute;
    private Calendar editingCalendar = null;

    /**
     * The same pattern is used to parse field text and to write it back. SetDuration slices this
     * exact layout by character position, so changing the pattern means changing its substring
     * offsets too.
     */
    private SimpleDateFormat datef = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
    
    /**
     * This is true while InitializeFieldForEditing pushes values into the pickers. It makes the
     * listeners ignore callbacks fired by those programmatic updates instead of rewriting the
     * field.
     */
    private boolean initializing = false;
    /**
     * Set once in onCreate to the current time and applied as the DatePicker's max date. No day
     * after the one on which the screen opened can be picked, but the TimePicker itself is not
     * limited.
     */
    private long dateTimeLimit = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.ticket_set_follow_up_dates);

		appDelegate = (Globals) getApplicationContext();		
		intent = getIntent();
		
        doneButton = (Button) findViewById(R.id.ticket_setfollowup_dates_done_button);
        cancelButton = (Button) findViewById(R.id.ticket_setfollowup_dates_cancel_button);
        ticketSetFollowUpDatesTitle = (TextView) findViewById(R.id.ticket_setfollowup_dates_title);
        ticketSetFollowUpDatesTitleBar = (TextView) findViewById(R.id.ticket_setfollowup_dates_title_bar);
        ticketFollowUpDurationLabel = (TextView) findViewById(R.id.ticket_followup_duration_label);
        ticketFollowUpDuration = (TextView) findViewById(R.id.ticket_followup_duration);
        ticketFollowUpStartdateRow = (TableRow) findViewById(R.id.ticket_followup_startdate_row);
        ticketFollowUpStartdateLabel = (TextView) findViewById(R.id.ticket_followup_startdate_label);
        ticketFollowUpStartdate = (TextView) findViewById(R.id.ticket_followup_startdate);
        ticketFollowUpEnddateRow = (TableRow) findViewById(R.id.ticket_followup_enddate_row);
        ticketFollowUpEnddateLabel = (TextView) findViewById(R.id.ticket_followup_enddate_label);
        ticketFollowUpEnddate = (TextView) findViewById(R.id.ticket_followup_enddate);
        ticketFollowDatePicker = (DatePicker) findViewById(R.id.ticket_followup_datepicker);
        ticketFollowTimePicker = (TimePicker) findViewById(R.id.ticket_followup_timepicker);

        // Set languages
        ticketSetFollowUpDatesTitleBar.setText(appDelegate.GetLanguageItem("DatesTitleLable", "DATES"));
        ticketSetFollowUpDatesTitle.setText(appDelegate.GetLanguageItem("DateTimeSectionLabel", "ADJUST THE DATES"));
        ticketFollowUpStartdateLabel.setText(appDelegate.GetLanguageItem("StartTimeLabel", "Start"));
        ticketFollowUpStartdate.setText(intent.getStringExtra("startDate"));
        ticketFollowUpEnddateLabel.setText(appDelegate.GetLanguageItem("EndTimeLabel", "Finish"));
        ticketFollowUpEnddate.setText(intent.getStringExtra("endDate"));
        ticketFollowUpDurationLabel.setText(appDelegate.GetLanguageItem("DurationLabel", "Duration"));
        // Computed before any edit so the incoming dates already show a duration and the Done
        // button starts with the right color.
        SetDuration();
		doneButton.setText(appDelegate.GetLanguageItem("DoneButtonLabel", "Finish"));
		
		// Done listener
		doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// A blank duration means SetDuration found a text shorter than 16 characters or an
            	// end before the start, so Done does nothing.
            	if (ticketFollowUpDuration.getText().length() == 0)
            		return;
            	
        		// Results go back on the launching intent itself under new keys, leaving the
        		// original extras in place.
        		intent.putExtra("newStartDate", ticketFollowUpStartdate.getText().toString());
        		intent.putExtra("newEndDate", ticketFollowUpEnddate.getText().toString());
        		intent.putExtra("newDuration", ticketFollowUpDuration.getText().toString());
        		setResult(RESULT_OK, intent);
    			finish();
    			overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);        		
            }
        });
		
		// Cancel listener		
		cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        		setResult(RESULT_CANCELED, intent);
        		finish();
    			overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
            }
        });

		// Start date click listener
		ticketFollowUpStartdateRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set background colors
				ticketFollowUpEnddateRow.setBackgroundResource(R.color.ticket_flwup_disabled);
				ticketFollowUpStartdateRow.setBackgroundResource(R.color.main_record_backcolor);
				
				// Load the field into the pickers
				InitializeFieldForEditing(ticketFollowUpStartdate);
			}
		});

		// End date click listener
		ticketFollowUpEnddateRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set background colors
				ticketFollowUpEnddateRow.setBackgroundResource(R.color.main_record_backcolor);
				ticketFollowUpStartdateRow.setBackgroundResource(R.color.ticket_flwup_disabled);

				// Load the field into the pickers
				InitializeFieldForEditing(ticketFollowUpEnddate);
			}
		});
		
        // Activate first edit
        editingCalendar = Calendar.getInstance();
        // The limit is captured before the first load, so the start field opens in the pickers
        // already bounded by it.
        dateTimeLimit = editingCalendar.getTimeInMillis();
    	InitializeFieldForEditing(ticketFollowUpStartdate);
	}
	
	private void InitializeFieldForEditing(TextView field) {
		// A fresh calendar is used so that an empty or unparseable field defaults to now rather
		// than keeping the previously edited field's value. A parse error is only printed.
		editingCalendar = Calendar.getInstance();
		initializing = true;
		editingField = field;
		if (editingField.getText().length() > 0) {
			try {
				editingCalendar.setTime(datef.parse(editingField.getText().toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    // For example, text beginning "05/03" yields day 5 and Calendar month 2.
	    editingYear = editingCalendar.get(Calendar.YEAR);
	    editingMonth = editingCalendar.get(Calendar.MONTH);
	    editingDay = editingCalendar.get(Calendar.DAY_OF_MONTH);
	    editingHour = editingCalendar.get(Calendar.HOUR_OF_DAY);
	    editingMinute = editingCalendar.get(Calendar.MINUTE);	    
	    ticketFollowDatePicker.init(editingYear, editingMonth, editingDay, onDateChangedListener);       
	    // The max date is applied after init, so an initial date later than the limit is held back
	    // by the picker.
	    ticketFollowDatePicker.setMaxDate(dateTimeLimit);
	    ticketFollowTimePicker.setCurrentHour(editingHour);
	    ticketFollowTimePicker.setCurrentMinute(editingMinute);
	    ticketFollowTimePicker.setOnTimeChangedListener(onTimeChangedListener);
	    initializing = false;
	}

    private DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	if (initializing)
        		return;
            editingYear = year;
            editingMonth = monthOfYear;
            editingDay = dayOfMonth;
            if (editingField != null) {
            	// The new date is combined with the cached hour and minute and formatted with
            	// datef, which keeps the text at 16 characters for SetDuration.
            	editingCalendar.set(editingYear, editingMonth, editingDay, editingHour, editingMinute);
            	String formatedDate = datef.format(editingCalendar.getTime());
                editingField.setText(formatedDate);
                SetDuration();
            }
        }
    };

    TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        	if (initializing)
        		return;
			editingCalendar.set(editingYear, editingMonth, editingDay, hourOfDay, minute);
			// The time is cached so that a later date change keeps it.
			editingHour = hourOfDay;
            editingMinute = minute;
            if (editingField != null) {
            	editingCalendar.set(editingYear, editingMonth, editingDay, editingHour, editingMinute);
            	String formatedDate = datef.format(editingCalendar.getTime());
                editingField.setText(formatedDate);
                SetDuration();
            }
		}
	};

	/**
	 * Each text is read by fixed positions: day 0-1, month 3-4, year 6-9, hour 11-12 and minute
	 * 14-15. One is subtracted from the month for Calendar.
	 */
	private void SetDuration() {
		// Start trying to parse edited dates and set duration dates
		try {
			String stme = ticketFollowUpStartdate.getText().toString();
			String dtme = ticketFollowUpEnddate.getText().toString();
			if (stme.length() >= 16 && dtme.length() >= 16) {
	            int sday = Integer.parseInt(stme.substring(0, 2));
	            int smonth = Integer.parseInt(stme.substring(3, 5)) - 1;
	            int syear = Integer.parseInt(stme.substring(6, 10));
	            int shour = Integer.parseInt(stme.substring(11, 13));
	            int sminute = Integer.parseInt(stme.substring(14, 16));
	            Calendar scal = Calendar.getInstance();
	            scal.set(syear, smonth, sday, shour, sminute);     	
	            int dday = Integer.parseInt(dtme.substring(0, 2));
	            int dmonth = Integer.parseInt(dtme.substring(3, 5)) - 1;
	            int dyear = Integer.parseInt(dtme.substring(6, 10));
	            int dhour = Integer.parseInt(dtme.substring(11, 13));
	            int dminute = Integer.parseInt(dtme.substring(14, 16));
	            Calendar dcal = Calendar.getInstance();
	            dcal.set(dyear, dmonth, dday, dhour, dminute);     	
	            // Equal times give "00:00", which counts as non-empty, so Done still works. An end
	            // time before the start time blanks the duration.
	            if (dcal.getTimeInMillis() >= scal.getTimeInMillis()) {
	            	long diff = dcal.getTimeInMillis() - scal.getTimeInMillis();
	            	// For a difference of 5,400,000 ms, minutes are 90 % 60 = 30 and hours are 1,
	            	// which gives "01:30". Hours do not wrap at 24, so 26 hours shows "26:00";
	            	// three-digit hours stay unpadded.
	            	long dmin = (diff / 60000) % 60;
	            	long dhor = diff / 3600000;
	            	String strmin = String.valueOf(dmin);
	            	String strhor = String.valueOf(dhor);
	            	if (strmin.length() == 1)
	            		strmin = "0" + strmin;
	            	if (strhor.length() == 1)
	            		strhor = "0" + strhor;
	            	ticketFollowUpDuration.setText(strhor + ":" + strmin);
	            }
	            else {
	            	ticketFollowUpDuration.setText("");		            	
	            }	            
			}
			else {
            	ticketFollowUpDuration.setText("");		            	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Manage done button state
    	if (ticketFollowUpDuration.getText().length() == 0) {
	        doneButton.setTextColor(getApplicationContext().getResources().getColor(R.color.record_text));
    	}
    	else {
	        doneButton.setTextColor(getApplicationContext().getResources().getColor(R.color.menu_textcolor));
    	}
	}

	@Override
	public void onBackPressed() {
		// Back behaves like Cancel, with the same result code and the same exit transition.
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}
}
