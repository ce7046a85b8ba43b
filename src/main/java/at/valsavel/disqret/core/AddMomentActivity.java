package at.valsavel.disqret.core;

import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import at.valsavel.disqret.core.customview.DateListener;
import at.valsavel.disqret.core.customview.DatePickerFragment;
import at.valsavel.disqret.core.customview.TimePickerFragment;
import at.valsavel.disqret.core.requests.WebRequest;

import com.actionbarsherlock.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects a from/to date and time plus two texts and posts them to "savemm", together with the
 * position and radius passed in by AddMagicActivity.
 */
public class AddMomentActivity extends BaseActivity implements DateListener {
    /**
     * Values for fragment to check if from date
     */
    private static final int FROM_DATE = 1;

    /**
     * Values for fragment to check if to date
     */
    private static final int TO_DATE = 2;

    /**
     * Values for fragment to check if from time
     */
    private static final int FROM_TIME = 3;

    /**
     * Values for fragment to check if to time
     */
    private static final int TO_TIME = 4;

    /**
     * Values for fragment to check the bundle key
     */
    private static final String BUNDLE_KEY = "magic_date";

    /**
     * Context
     */
    private Context context;

    /**
     * from date, to date, from time, to time, about me, about you
     */
    private EditText from_date;
    private EditText to_date;
    private EditText from_time;
    private EditText to_time;
    private EditText aboutMe;
    private EditText aboutYou;

    /**
     * Dates for the request
     */
    private Calendar cal_from_date = Calendar.getInstance();
    /**
     * Both calendars start at "now". Pickers overwrite only date, hour and minute, so seconds and
     * milliseconds keep their creation-time values.
     */
    private Calendar cal_to_date = Calendar.getInstance();

    /**
     * Initialize options, form, edittext
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_moment);

        // Set context
        context = this;

        // Initialize objects
        from_date = (EditText) findViewById(R.id.et_add_moment_from_date);
        to_date = (EditText) findViewById(R.id.et_add_moment_to_date);
        from_time = (EditText) findViewById(R.id.et_add_moment_from_time);
        to_time = (EditText) findViewById(R.id.et_add_moment_to_time);
        aboutMe = (EditText) findViewById(R.id.et_add_moment_me);
        aboutYou = (EditText) findViewById(R.id.et_add_moment_you);

        // set title
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(getString(R.string.ab_title_add_moment));
    }

    /**
     * Button click on select date for from date
     * @param v View of the click
     */
    public void select_from_date(View v) {
        // Create Bundle and date picker fragment
        Bundle bundle = new Bundle();
        // returnDate decides which field to fill from this value in the args bundle it receives.
        bundle.putInt(BUNDLE_KEY, FROM_DATE);
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "DatePicker");
    }

    /**
     * Button click on select time for from time
     * @param v View of the click
     */
    public void select_from_time(View v) {
        // Create Bundle and time picker fragment
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY, FROM_TIME);
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "TimePicker");
    }

    /**
     * Button click on select date for to date
     * @param v View of the click
     */
    public void select_to_date(View v) {
        // Create Bundle and date picker fragment
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY, TO_DATE);
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "DatePicker");
    }

    /**
     * Button click on select time for to time
     * @param v View of the click
     */
    public void select_to_time(View v) {
        // Create Bundle and time picker fragment
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY, TO_TIME);
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "TimePicker");
    }

    /**
     * Add Moment to magic wizard
     * @param v View of the click
     */
    public void addMoment(View v) {
        // Cancel sending
        boolean cancel = false;

        // reset error
        from_date.setError(null);
        from_time.setError(null);
        to_date.setError(null);
        to_time.setError(null);

        // Make fields required
        if (TextUtils.isEmpty(from_date.getText().toString())) {
            // Every check runs, so all empty fields get an error at once. The order of from and to
            // is not checked.
            from_date.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(from_time.getText().toString())) {
            from_time.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(to_date.getText().toString())) {
            to_date.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(to_time.getText().toString())) {
            to_time.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        // Send values
        if (!cancel) {
            // No error exists
            if (Common.isOnline()) {
                // is online
                AddMagicMomentTask addMagicMoment = new AddMagicMomentTask();
                // The request runs off the UI thread; onPostExecute closes the screen or shows a
                // toast.
                addMagicMoment.execute((Void) null);

            } else {
                // Connection missing
                Toast.makeText(this, getString(R.string.toast_error_no_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Return to the activity, fill date and time
     * @param date Date to get the values
     * @param args Bundle with date parts
     */
    @Override
    public void returnDate(Calendar date, Bundle args) {
        // Args without BUNDLE_KEY, or with an unknown value, change nothing.
        if (args.containsKey(BUNDLE_KEY)) {
            // From date
            if (args.getInt(BUNDLE_KEY) == FROM_DATE) {
                // date
                SimpleDateFormat sdf = new SimpleDateFormat("dd. MMM yyyy", Locale.GERMANY);
                // Display only, using German month abbreviations. The request uses the calendars,
                // not this text.
                from_date.setText(sdf.format(date.getTime()));

                // Calendar
                cal_from_date.set(Calendar.YEAR, date.get(Calendar.YEAR));
                // Only year, month and day are copied, so a time picked earlier survives. Date and
                // time can be chosen in either order.
                cal_from_date.set(Calendar.MONTH, date.get(Calendar.MONTH));
                cal_from_date.set(Calendar.DATE, date.get(Calendar.DATE));
            }
            // From time
            else if (args.getInt(BUNDLE_KEY) == FROM_TIME) {
                // time
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMANY);
                from_time.setText(sdf.format(date.getTime()));

                // Calendar
                cal_from_date.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY));
                cal_from_date.set(Calendar.MINUTE, date.get(Calendar.MINUTE));

            }
            // To date
            else if (args.getInt(BUNDLE_KEY) == TO_DATE) {
                // Date
                SimpleDateFormat sdf = new SimpleDateFormat("dd. MMM yyyy", Locale.GERMANY);
                to_date.setText(sdf.format(date.getTime()));

                // Calendar
                cal_to_date.set(Calendar.YEAR, date.get(Calendar.YEAR));
                cal_to_date.set(Calendar.MONTH, date.get(Calendar.MONTH));
                cal_to_date.set(Calendar.DATE, date.get(Calendar.DATE));
            }
            // To time
            else if (args.getInt(BUNDLE_KEY) == TO_TIME) {
                // time
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMANY);
                to_time.setText(sdf.format(date.getTime()));

                // Calendar
                cal_to_date.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY));
                cal_to_date.set(Calendar.MINUTE, date.get(Calendar.MINUTE));
            }
        }
    }

    /**
     * Async task to set the values
     */
    public class AddMagicMomentTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Do background
         * @return status
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Only JSONException is caught. Other runtime exceptions, such as missing intent
            // extras, are not handled here.
            try {
                List<NameValuePair> data = new ArrayList<NameValuePair>();

                // An empty key is sent when no user_key is stored.
                data.add(new BasicNameValuePair("key", Common.prefs.getString("user_key", "")));
                data.add(new BasicNameValuePair("lat", String.valueOf(getIntent().getExtras().getDouble("latitude"))));
                data.add(new BasicNameValuePair("lng", String.valueOf(getIntent().getExtras().getDouble("longitude"))));
                data.add(new BasicNameValuePair("rad", String.valueOf(getIntent().getExtras().getInt("radius"))));
                // Unix time in seconds; integer division drops the milliseconds, e.g. 12345 ms
                // becomes 12.
                data.add(new BasicNameValuePair("datetimefrom", String.valueOf(cal_from_date.getTimeInMillis() / 1000)));
                data.add(new BasicNameValuePair("datetimeto", String.valueOf(cal_to_date.getTimeInMillis() / 1000)));
                data.add(new BasicNameValuePair("aboutme", aboutMe.getText().toString()));
                data.add(new BasicNameValuePair("lookingfor", aboutYou.getText().toString()));
                // Two-letter language code of the device locale, e.g. "de".
                data.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

                // A null response counts as failure.
                JSONObject jo = WebRequest.postData("savemm", data);

                if (jo != null) {
                    // Only status 1 is success. A missing "status" throws JSONException, which
                    // also yields false.
                    int status = jo.getInt("status");

                    switch (status) {
                        case 1:
                            return true;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                return false;
            }
            return false;
        }

        /**
         * On success, close activity
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            // success is never null, because doInBackground only returns true or false.
            if (success) {
                finish();
            } else {
                // Show error
                Toast.makeText(context, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
