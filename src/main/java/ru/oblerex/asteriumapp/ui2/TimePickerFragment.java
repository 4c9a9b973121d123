/*
 * Shows a 24-hour time picker opened on the hour and minute of date, then reports through the
 * shared OnDateSetCallback a Date of today with the chosen hour and minute and seconds set to 0.
 * Milliseconds keep the value of the moment the time is set, and listener must be set before the
 * user confirms.
 */
package ru.oblerex.asteriumapp.ui2;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment
	implements TimePickerDialog.OnTimeSetListener {
	
	public DatePickerFragment.OnDateSetCallback listener;
	
	public Date date = new Date();
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		listener.onDateChosen(calendar.getTime());
    }
}
