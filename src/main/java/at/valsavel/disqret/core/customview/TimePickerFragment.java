/*
 * Shows a time picker whose start time is now, moved five minutes back when the "magic_date"
 * argument is 3 or forward when it is 4. When the user sets a time, the chosen hour and minute go
 * into a stored Calendar. That Calendar and the same arguments are handed to the hosting activity,
 * which must implement DateListener. setArguments must run before the dialog is created, since
 * onCreateDialog reads args directly.
 */
package at.valsavel.disqret.core.customview;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements
		TimePickerDialog.OnTimeSetListener {

	/**
	 * Created in the constructor, so its date and seconds come from that moment; onTimeSet
	 * overwrites only hour and minute.
	 */
	private Calendar date;

	static final private String BUNDLE_KEY = "magic_date";
	private final static int FROM_TIME = 3;
	private final static int TO_TIME = 4;
	private Bundle args;
	
	public TimePickerFragment() {
		date = Calendar.getInstance();
	}
	
	@Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) { 
        final Calendar c = Calendar.getInstance(); 
        if (args.containsKey(BUNDLE_KEY)) {  
            // Example: at 10:02 a FROM_TIME argument starts the picker at 9:57, because
            // Calendar.add carries into the hour.
            if (args.getInt(BUNDLE_KEY) == FROM_TIME) 
                c.add(Calendar.MINUTE, -5); 
            else if (args.getInt(BUNDLE_KEY) == TO_TIME) 
                c.add(Calendar.MINUTE, 5); 
        } 
        int hour = c.get(Calendar.HOUR_OF_DAY); 
        int minute = c.get(Calendar.MINUTE); 
        
        // Create a new instance of TimePickerDialog and return it 
        return new TimePickerDialog(getActivity(), this, hour, minute, 
         DateFormat.is24HourFormat(getActivity())); 
        
    } 
	
	@Override 
    public void setArguments(Bundle args) { 
        // The fragment keeps the arguments too, so that they come back when it is recreated.
        super.setArguments(args);
        this.args = args; 
    }

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		date.set(Calendar.HOUR_OF_DAY, hourOfDay);
		date.set(Calendar.MINUTE, minute);
		((DateListener) getActivity()).returnDate(date, args);
	}
}
