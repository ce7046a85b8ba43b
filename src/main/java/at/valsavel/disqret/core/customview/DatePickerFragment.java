package at.valsavel.disqret.core.customview;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker that starts at today. The chosen date goes to the host Activity, which must
 * implement DateListener, together with the arguments.
 */
public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private Calendar date;

	private Bundle args;

	public DatePickerFragment() {
		date = Calendar.getInstance();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new DatePickerDialog(getActivity(), this, date.get(Calendar.YEAR),
				date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		this.args = args;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		date.set(year, month, day);
		((DateListener) getActivity()).returnDate(date, args);
	}
}
