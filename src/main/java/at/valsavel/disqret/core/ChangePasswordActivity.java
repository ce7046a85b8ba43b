package at.valsavel.disqret.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.valsavel.disqret.core.requests.WebRequest;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for changing the password. It checks that all three fields are filled and lets the
 * background task compare the new and repeated passwords.
 */
public class ChangePasswordActivity extends BaseActivity {

	private Context context;

	// changepasswordtask
	private ChangePasswordTask mChangeTask = null;

	// UI references.
	private String mPasswordNew;
	private EditText etPasswordNew;
	private String mPasswordOld;
	private EditText etPasswordOld;
	private String mPasswordRe;
	private EditText etPasswordRe;

	private View mChangeFormView;
	private View mChangeStatusView;
	private TextView mChangeStatusMessageView;

	/**
	 * Result codes returned by ChangePasswordTask and checked in onPostExecute.
	 */
	public static final int WRONG_PASSWORD_OLD = 0;
	public static final int WRONG_PASSWORD_NEW_NO_MATCH = 1;
	public static final int CHANGE_SUCCESS = 2;
	public static final int CHANGE_FAILED = 3;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		context = this;

		// Set up the changepassword form.
		etPasswordOld = (EditText) findViewById(R.id.change_password_old);
		etPasswordNew = (EditText) findViewById(R.id.change_password_new);
		etPasswordRe = (EditText) findViewById(R.id.change_password_re);

		mChangeFormView = findViewById(R.id.change_password_form);
		mChangeStatusView = findViewById(R.id.change_status);
		mChangeStatusMessageView = (TextView) findViewById(R.id.change_status_message);

		findViewById(R.id.btn_change_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptChange();
			}
		});

		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(getString(R.string.ab_title_change_password));

	}

	/**
	 * Attempts to change the password specified by the form. If there are form errors (missing fields), the errors are presented and no actual change attempt is made.
	 */
	public void attemptChange() {
		// Ignores taps while a change is running; the task clears this field in onPostExecute and
		// onCancelled.
		if (mChangeTask != null) {
			return;
		}

		// Reset errors.
		etPasswordOld.setError(null);
		etPasswordNew.setError(null);
		etPasswordRe.setError(null);

		// Store values at the time of the change attempt.
		mPasswordNew = etPasswordNew.getText().toString();
		mPasswordOld = etPasswordOld.getText().toString();
		mPasswordRe = etPasswordRe.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(mPasswordNew)) {
			etPasswordNew.setError(getString(R.string.error_field_required));
			focusView = etPasswordNew;
			cancel = true;
		} else if (mPasswordNew.length() < 0) {
			etPasswordNew.setError(getString(R.string.error_invalid_password));
			focusView = etPasswordNew;
			cancel = true;
		}

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(mPasswordOld)) {
			etPasswordOld.setError(getString(R.string.error_field_required));
			focusView = etPasswordOld;
			cancel = true;
		} else if (mPasswordOld.length() < 0) {
			etPasswordOld.setError(getString(R.string.error_invalid_password));
			focusView = etPasswordOld;
			cancel = true;
		}

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(mPasswordRe)) {
			etPasswordRe.setError(getString(R.string.error_field_required));
			focusView = etPasswordRe;
			cancel = true;
		} else if (mPasswordRe.length() < 0) {
			etPasswordRe.setError(getString(R.string.error_invalid_password));
			focusView = etPasswordRe;
			cancel = true;
		}

		// Fields are checked in the order new, old, repeat, so focus goes to the last failing one,
		// e.g. the repeat field when all three are empty.
		if (cancel) {
			// There was an error; don't attempt the change and focus the last
			// checked form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the password change attempt.
			mChangeStatusMessageView.setText(R.string.change_progress_change);
			showProgress(true);
			mChangeTask = new ChangePasswordTask();
			mChangeTask.execute((Void) null);
		}
	}

	/**
	 * Shows the progress UI and hides the change form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// Older versions switch visibility directly without fading.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Made visible first so the fade-in can be seen; the final visibility is set when the
			// animation ends.
			mChangeStatusView.setVisibility(View.VISIBLE);
			mChangeStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mChangeStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

			mChangeFormView.setVisibility(View.VISIBLE);
			mChangeFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mChangeFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		} else {
			mChangeStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mChangeFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Represents an asynchronous change task used to change the user's password
	 * 
	 */
	public class ChangePasswordTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// A mismatch returns before any request is sent.
			if (!mPasswordNew.equals(mPasswordRe)) {
				return WRONG_PASSWORD_NEW_NO_MATCH;
			}

			try {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("key", Common.prefs.getString(getString(R.string.core_key_user_key), "")));
				data.add(new BasicNameValuePair("newpass", mPasswordNew));
				data.add(new BasicNameValuePair("oldpass", mPasswordOld));

				// A null response is treated as CHANGE_FAILED.
				JSONObject jo = WebRequest.postData("change-password", data);

				if (jo != null) {

					int status = jo.getInt("status");

					switch (status) {
					// Only status 1 counts as success; any other status, or a response without a
					// status, becomes CHANGE_FAILED.
					case 1:
						return CHANGE_SUCCESS;
					default:
						return CHANGE_FAILED;
					}
				}
			} catch (JSONException e) {

				return CHANGE_FAILED;
			}

			return CHANGE_FAILED;
		}

		@Override
		protected void onPostExecute(final Integer success) {
			// Cleared first so that a new attempt is accepted after any outcome.
			mChangeTask = null;
			showProgress(false);

			// The Integer is unboxed for this comparison.
			if (success == CHANGE_SUCCESS) {
				// Password changed successfully
				Toast.makeText(context, getString(R.string.toast_success_change_password), Toast.LENGTH_LONG).show();
				// Closes the screen only after a successful change; on failure the form stays so
				// the user can retry.
				finish();
			} else if (success == WRONG_PASSWORD_NEW_NO_MATCH) {
				// new passwords don't match
				etPasswordNew.setError(getString(R.string.error_incorrect_password));
				etPasswordRe.setError(getString(R.string.error_incorrect_password));
				etPasswordNew.requestFocus();
			} else {
				// error
				Toast.makeText(context, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			mChangeTask = null;
			showProgress(false);
		}
	}
}
