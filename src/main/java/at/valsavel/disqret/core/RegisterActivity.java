package at.valsavel.disqret.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.valsavel.disqret.core.requests.WebRequest;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A registration screen that offers registration via email/user/password.
 *
 */
public class RegisterActivity extends SherlockActivity {

	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

	// UI references.
	private EditText mUserRegView;
	private EditText mEmailRegView;
	private EditText mPasswordRegView;

	// Values for email and password at the time of the login attempt.
	private String mUser;
	private String mEmail;
	private String mPassword;
	private Context context;

	// Keep track of the login task to ensure we can cancel it if requested.
	private UserRegTask mAuthTask = null;

	private View mLoginView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context = this;

		// Set up the login form.
		mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
		mEmailRegView = (EditText)findViewById(R.id.email_reg);
		mEmailRegView.setText(mEmail);
		mUserRegView = (EditText)findViewById(R.id.user_reg);

		mPasswordRegView = (EditText)findViewById(R.id.password_reg);

		mLoginView = findViewById(R.id.reg_form);
		mLoginStatusView = findViewById(R.id.reg_status);
		mLoginStatusMessageView = (TextView)findViewById(R.id.reg_status_message);

		findViewById(R.id.btn_login_reg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.isOnline())
					attemptRegister();
				else
					Toast.makeText(context, getString(R.string.toast_error_no_network), Toast.LENGTH_LONG).show();
			}
		});

		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(getString(R.string.ab_title_register));
	}

	private void setError() {
		showProgress(false);
		Toast.makeText(context, getString(R.string.toast_error_register_fail), Toast.LENGTH_LONG).show();

	}

	/**
	 * Attempts to sign in or register the account specified by the login form. If there are form
	 * errors (invalid email, missing fields, etc.), the errors are presented and no actual login
	 * attempt is made.
	 */
	public void attemptRegister() {
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.

		mUserRegView.setError(null);
		mEmailRegView.setError(null);
		mPasswordRegView.setError(null);

		// Store values at the time of the login attempt.
		mUser = mUserRegView.getText().toString();
		mEmail = mEmailRegView.getText().toString();
		mPassword = mPasswordRegView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordRegView.setError(getString(R.string.error_field_required));
			focusView = mPasswordRegView;
			cancel = true;
		} else if (mPassword.length() < 0) {
			mPasswordRegView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordRegView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(mEmail)) {
			mEmailRegView.setError(getString(R.string.error_field_required));
			focusView = mEmailRegView;
			cancel = true;
		} else if (!mEmail.contains("@")) {
			mEmailRegView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailRegView;
			cancel = true;
		}

		// Check for a valid user.
		if (TextUtils.isEmpty(mUser)) {
			mUserRegView.setError(getString(R.string.error_field_required));
			focusView = mUserRegView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user registration attempt.
			mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			showProgress(true);
			mAuthTask = new UserRegTask();
			mAuthTask.execute((Void)null);

		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			mLoginView.setVisibility(View.VISIBLE);
			mLoginView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * @return the password's PBKDF2 hash in Base64, salted with the user key, so that the password
	 *         itself is never stored
	 */
	private static String hash(String password, String salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			return Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Represents an asynchronous register/registration task used to authenticate the user.
	 */
	public class UserRegTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			JSONObject jo;

			try {

				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("name", mUser));
				data.add(new BasicNameValuePair("email", mEmail));
				data.add(new BasicNameValuePair("password", mPassword));
				jo = WebRequest.postData("create-user", data);

				if (jo != null) {
					int status = jo.getInt("status");
					switch (status) {
						case 1:
							final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
									.edit();
							editor.putString(getString(R.string.core_key_user_passwd), hash(mPassword, jo.getString("key")));
							editor.putString(getString(R.string.core_key_user_name), jo.getString("name"));
							editor.putString(getString(R.string.core_key_user_qr), jo.getString("salt_qr"));
							editor.putString(getString(R.string.core_key_user_key), jo.getString("key"));
							editor.commit();
							jo.getString("info");
							return true;

						default:
							return false;
					}
				}
			} catch (JSONException e) {
				return false;
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mAuthTask = null;
			showProgress(false);

			if (success) {
				Common.dbk.createNewKontaktTable(Common.prefs.getString(
						getString(R.string.core_key_user_key), ""));
				Common.dbm.createNewMagicTable(Common.prefs.getString(
						getString(R.string.core_key_user_key), ""));
				Common.dbc.createNewChatTable(Common.prefs.getString(
						getString(R.string.core_key_user_key), ""));
				Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				setError();
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}

}
