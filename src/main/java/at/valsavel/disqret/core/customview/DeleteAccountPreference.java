/*
 * Shows a settings dialog that asks for the account password and deletes the account when the user
 * confirms. The typed password is copied into a field when the dialog closes, and a background
 * task then posts it with the stored user key to the "deactivate-account" request. The JSON
 * "status" in the reply picks one of three result codes. On success the task clears stored
 * preferences and drops the user's tables. The UI-thread step then shows a toast for the outcome
 * and, on success, finishes the hosting activity.
 */
package at.valsavel.disqret.core.customview;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import at.valsavel.disqret.core.Common;
import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.database.DatabaseHelper;
import at.valsavel.disqret.core.requests.WebRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountPreference extends DialogPreference {

	/**
	 * Must be an Activity, because onPostExecute casts it to one to finish it after a successful
	 * delete.
	 */
	private Context context;

	private EditText et_Password;

	/**
	 * Reset to null on every bind and filled in only on a positive close; the background task
	 * reads nothing else, so it must be set before the task is executed.
	 */
	private String password;

	/**
	 * Result codes returned by doInBackground and compared in onPostExecute to pick the toast.
	 */
	public static final int DELETE_SUCCESS = 1;
	public static final int DELETE_FAILED = 2;
	public static final int DELETE_WRONG_PASSWORD = 3;

	public DeleteAccountPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		setDialogLayoutResource(R.layout.view_pref_delete_account);

		setPositiveButtonText(android.R.string.yes);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		et_Password = (EditText) view
				.findViewById(R.id.et_dialog_delete_account_password);
		et_Password.setHint(getContext().getString(R.string.prompt_password_old));

		// Clears the password left over from an earlier opening of the dialog.
		password = null;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Read here on the UI thread, before execute, because the background thread must not
			// touch the EditText.
			password = et_Password.getText().toString();

			DeleteAccountTask delAcc = new DeleteAccountTask();
			delAcc.execute((Void) null);
		}
	}

	public class DeleteAccountTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

			int success;

			try {

				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("key", Common.prefs.getString(context.getString(R.string.core_key_user_key), "")));
				data.add(new BasicNameValuePair("pass", password));

				// A null reply is counted as DELETE_FAILED below.
				JSONObject jo = WebRequest.postData("deactivate-account", data);

				if (jo != null) {
					// Status 1 maps to success and 2 to wrong password; any other value maps to
					// failure. A reply without an int "status" throws JSONException, which also
					// ends in DELETE_FAILED.
					switch (jo.getInt("status")) {
					case 1:
						success = DeleteAccountPreference.DELETE_SUCCESS;
						// getKey() names the preference to remove; the user key stored under it
						// names the kontakte_, chats_ and magic_ tables that DeleteTable drops.
						String userKey = Common.prefs.getString(getKey(), "");
						// The preferences are committed before the tables are dropped.
						Common.editor.remove(getKey());
						Common.editor.remove(context.getString(R.string.core_key_stealth_button_id));
						Common.editor.commit();
						DatabaseHelper helper = DatabaseHelper.getInstance(context);
						helper.DeleteTable(userKey);
						break;
					case 2:
						success = DeleteAccountPreference.DELETE_WRONG_PASSWORD;
						break;
					default:
						success = DeleteAccountPreference.DELETE_FAILED;
					}
				} else {
					success = DeleteAccountPreference.DELETE_FAILED;
				}
			} catch (JSONException e) {
				success = DeleteAccountPreference.DELETE_FAILED;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Integer success) {
			// Runs on the UI thread with the code from doInBackground.
			if (success == DeleteAccountPreference.DELETE_SUCCESS) {
				Toast.makeText(context,
						context.getString(R.string.toast_success_delete_account),
						Toast.LENGTH_LONG).show();
				((Activity) context).finish();
			} else if (success == DeleteAccountPreference.DELETE_WRONG_PASSWORD) {
				Toast.makeText(context,
						context.getString(R.string.toast_error_password_fail),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, context.getString(R.string.toast_error),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
