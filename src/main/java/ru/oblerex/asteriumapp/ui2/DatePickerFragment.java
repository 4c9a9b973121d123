/*
 * Wraps a date picker dialog that opens on the day held in date and passes the chosen day to
 * listener as a Date. The time of day in that Date is the moment of the pick, not taken from date,
 * and listener must be set before the user confirms.
 */
package ru.oblerex.asteriumapp.ui2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment 
  	implements DatePickerDialog.OnDateSetListener {
	
	public interface OnDateSetCallback {
		void onDateChosen(Date date);
	}
	
	public OnDateSetCallback listener;

	public Date date = new Date();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	/**
	 * Month is zero-based in both the picker and Calendar, so it is passed through unchanged.
	 */
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		listener.onDateChosen(calendar.getTime());
	}
}
