/*
 * Settings screen that loads one of two preference XML sets, keeps each text entry's summary equal
 * to its stored value, and turns checkbox changes into server or GCM requests. The fragment is its
 * own shared-preference listener: onSharedPreferenceChanged reacts to user edits, and where a
 * task's onPostExecute writes a checkbox state it unregisters that listener around the write so
 * its own change is not taken as a new user request. Switching push runs RegisterPushGoogleTask,
 * whose result starts RegisterDisqretPushTask; the auto-responder checkbox runs
 * ChangeAutoResponseTask. All state lives in Common.prefs and is written through the shared
 * Common.editor.
 */
package at.valsavel.disqret.core.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.valsavel.disqret.core.Common;
import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.StealthActivity;
import at.valsavel.disqret.core.customview.ChangeAutoResponderPreference;
import at.valsavel.disqret.core.customview.ChangePushPreference;
import at.valsavel.disqret.core.customview.ChangeUserNamePreference;
import at.valsavel.disqret.core.requests.WebRequest;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSettings extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Always this fragment, held as a field so the logout handler and the inner tasks unregister
	 * and register the same object. In onCreate a local click listener shadows this name, which is
	 * why the logout handler reaches it through FragmentSettings.this.listener.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	/**
	 * Values 0 and 1 are requests passed to a task's execute; 2 to 4 are results returned from
	 * doInBackground and tested in onPostExecute.
	 */
	public static final int ACTIVATE = 0;
	public static final int DEACTIVATE = 1;
	public static final int CHANGE_FAILED = 2;
	public static final int ACTIVATE_SUCCESS = 3;
	public static final int DEACTIVATE_SUCCESS = 4;

	public Context context;

	/**
	 * Created on the first push activation and kept for later ones.
	 */
	private GoogleCloudMessaging gcm;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Id returned by the latest GCM registration; the copy the server task reads is the one
	 * written under core_key_push_regID.
	 */
	String regid;
	AtomicInteger msgId = new AtomicInteger();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for the toasts the tasks show after onCreate has returned.
		this.context = getActivity();
		this.listener = this;

		// The lite set gets no pin, auto-responder or push summaries; the user name and logout
		// entries are looked up in both branches, so both XML files must contain them or the casts
		// and calls below fail.
		if (Common.isLite()) {
			addPreferencesFromResource(R.xml.lite_preferences);
		} else {
			addPreferencesFromResource(R.xml.core_preferences);
			EditTextPreference etpPinCode = (EditTextPreference) findPreference(getString(R.string.core_key_stealth_pin_code));
			etpPinCode.setSummary(Common.prefs.getString(getString(R.string.core_key_stealth_pin_code), ""));
			ChangeAutoResponderPreference etAutoResponder = (ChangeAutoResponderPreference) findPreference(getString(R.string.core_key_auto_responder_text));
			// Falls back to the same standard text ChangeAutoResponseTask sends when nothing is
			// stored, so the summary shows what the server receives.
			etAutoResponder
					.setSummary(Common.prefs.getString(
							getString(R.string.core_key_auto_responder_text),
							getString(R.string.auto_responder_standard)));
			ChangePushPreference etPush = (ChangePushPreference) findPreference(getString(R.string.core_key_push_text));
			// Uses the same default message RegisterDisqretPushTask sends.
			etPush.setSummary(Common.prefs.getString(
					getString(R.string.core_key_push_text),
					getString(R.string.push_standard)));
		}
		ChangeUserNamePreference etpUserName = (ChangeUserNamePreference) findPreference(getString(R.string.core_key_user_name));
		etpUserName.setSummary(Common.prefs.getString(
				getString(R.string.core_key_user_name), ""));

		Preference pref = findPreference(getString(R.string.core_key_logout));

		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Unregister first so the removals below don't run back through
				// onSharedPreferenceChanged; removing stealth_fake while its checkbox is still
				// checked could otherwise open StealthActivity as the screen closes.
				Common.prefs.unregisterOnSharedPreferenceChangeListener(FragmentSettings.this.listener);

				// The user key and four stealth entries go in a single commit; the user name and
				// the other settings stay stored.
				Common.editor.remove(getString(R.string.core_key_user_key));
				Common.editor.remove(getString(R.string.core_key_stealth_button_id));
				Common.editor.remove(getString(R.string.core_key_stealth_fake));
				Common.editor.remove(getString(R.string.core_key_stealth_pin_code));
				Common.editor.remove(getString(R.string.core_key_stealth_pin));

				Common.editor.commit();

				getSherlockActivity().finish();

				return true;
			}
		};

		pref.setOnPreferenceClickListener(listener);

		// Paired with the unregister in onPause; onResume registers it again.
		Common.prefs.registerOnSharedPreferenceChangeListener(this.listener);
		
		setHasOptionsMenu(true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// A task that ends while the screen is paused or gone registers the listener again;
		// changes made then are not this screen's to handle.
		if (!isResumed()) {
			return;
		}

		// A key with no preference on this screen gives null, and null fails every instanceof test
		// below, so such changes are ignored.
		Preference pref = findPreference(key);

		if (pref instanceof EditTextPreference) {
			EditTextPreference etp = (EditTextPreference) pref;
			// An EditTextPreference shows its own current text, so a new pin code appears as the
			// summary right away.
			pref.setSummary(etp.getText());
		} else if (pref instanceof ChangeUserNamePreference) {
			ChangeUserNamePreference etpUserName = (ChangeUserNamePreference) pref;
			etpUserName.setSummary(Common.prefs.getString(key, ""));
		} else if (pref instanceof ChangeAutoResponderPreference) {
			ChangeAutoResponderPreference etAutoResponder = (ChangeAutoResponderPreference) pref;
			etAutoResponder.setSummary(Common.prefs.getString(key, ""));
		} else if (pref instanceof ChangePushPreference) {
			ChangePushPreference etPush = (ChangePushPreference) pref;
			etPush.setSummary(Common.prefs.getString(key, ""));
		} else if (pref instanceof CheckBoxPreference) {

			CheckBoxPreference cbp = (CheckBoxPreference) pref;

			// Keys are compared case-insensitively with the three checkbox keys that trigger
			// actions.
			String setkey = cbp.getKey();
			String fakekey = getActivity().getString(R.string.core_key_stealth_fake);

			String autoResponder = getActivity().getString(R.string.core_key_auto_responder);

			String push = getActivity().getString(R.string.core_key_push);

			if (setkey.equalsIgnoreCase(fakekey)) {
				// Only switching on acts, opening StealthActivity in selective mode; switching off
				// does nothing here.
				if (cbp.isChecked()) {
					Intent intent = new Intent(getSherlockActivity(), StealthActivity.class);
					intent.putExtra("selective", true);
					startActivity(intent);
				}
			} else if (setkey.equalsIgnoreCase(autoResponder)) {

				// The checkbox has already stored its new value; the task confirms it with the
				// server, and its onPostExecute puts the old value back on failure.
				if (cbp.isChecked()) {
					ChangeAutoResponseTask cart = new ChangeAutoResponseTask();
					cart.execute(ACTIVATE);
				} else {
					ChangeAutoResponseTask cart = new ChangeAutoResponseTask();
					cart.execute(DEACTIVATE);
				}

			} else if (setkey.equalsIgnoreCase(push)) {
				// Push takes two tasks: this one obtains a GCM registration id, then its
				// onPostExecute starts RegisterDisqretPushTask with the same request.
				if (cbp.isChecked()) {
					RegisterPushGoogleTask pt = new RegisterPushGoogleTask();
					pt.execute(ACTIVATE);
				} else {
					RegisterPushGoogleTask pt = new RegisterPushGoogleTask();
					pt.execute(DEACTIVATE);
				}
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Refreshed here and in onPrepareOptionsMenu so the custom title comes back whenever the
		// menu is built or shown again.
		updateActionBar();

		// onOptionsItemSelected recognises this item by its title text, so both must use the
		// menu_off string.
		menu.add(getString(R.string.menu_off)).setIcon(R.drawable.ic_action_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret = false;
		
		// Title match is case-insensitive; any other item returns false so the activity can handle
		// it.
		if(item.getTitle().toString().equalsIgnoreCase(getString(R.string.menu_off))){
			Common.editor.putBoolean(getString(R.string.core_key_stealth_fake), true);
			Common.editor.commit();
			getSherlockActivity().finish();
			ret = true;
		} 
		
		return ret;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		updateActionBar();
		super.onPrepareOptionsMenu(menu);
	}

	private void updateActionBar(){
		ActionBar actionbar = getSherlockActivity().getSupportActionBar();
		// A new view is inflated on each call and replaces the previous custom view.
		View actionview = View.inflate(getSherlockActivity(), R.layout.actionbar, null);
		TextView text = (TextView) actionview.findViewById(R.id.tv_actionbar_text);
		text.setText(getString(R.string.ab_title_settings));
		ImageView image = (ImageView) actionview.findViewById(R.id.iv_actionbar_icon);
		image.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_qrme));
		
		actionbar.setCustomView(actionview);
	}

	/**
	 * Sends the auto-responder status and message to the server's auto_responder endpoint and
	 * brings the checkbox in line with the answer.
	 */
	public class ChangeAutoResponseTask extends AsyncTask<Integer, Void, Integer> {

		/**
		 * ACTIVATE or DEACTIVATE, as asked
		 */
		private int request;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Saved so onPostExecute can restore the previous checkbox state on failure.
			request = params[0];

			int result = CHANGE_FAILED;

			// Anything other than ACTIVATE is handled as deactivation and posts status 0.
			if (params[0] == ACTIVATE) {
				try {
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					// An empty key is sent when no user key is stored.
					data.add(new BasicNameValuePair("key", Common.prefs
							.getString(getString(R.string.core_key_user_key),
									"")));
					data.add(new BasicNameValuePair("auto_respond_status", "1"));
					data.add(new BasicNameValuePair("auto_respond_message",
							Common.prefs.getString(
									getString(R.string.core_key_auto_responder_text),
									getString(R.string.auto_responder_standard))));

					JSONObject jo = WebRequest.postData("auto_responder", data);
					if (jo != null) {
						// Only status 1 counts as success; any other status, a null response, or a
						// missing or non-integer status field ends in CHANGE_FAILED.
						int status = jo.getInt("status");
						switch (status) {
						case 1:
							Common.editor.commit();
							result = ACTIVATE_SUCCESS;
							break;
						default:
							result = CHANGE_FAILED;
							break;
						}
					} else {
						result = CHANGE_FAILED;
					}

				} catch (JSONException e) {
					result = CHANGE_FAILED;
				}
			} else {
				try {
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("key", Common.prefs
							.getString(getString(R.string.core_key_user_key),
									"")));
					// Same request as activation except for status 0; the current message is still
					// sent along.
					data.add(new BasicNameValuePair("auto_respond_status", "0"));
					data.add(new BasicNameValuePair("auto_respond_message",
							Common.prefs.getString(
									getString(R.string.core_key_auto_responder_text),
									getString(R.string.auto_responder_standard))));

					JSONObject jo = WebRequest.postData("auto_responder", data);
					if (jo != null) {
						int status = jo.getInt("status");
						switch (status) {
						case 1:
							Common.editor.commit();
							result = DEACTIVATE_SUCCESS;
							break;
						default:
							result = CHANGE_FAILED;
							break;
						}
					} else {
						result = CHANGE_FAILED;
					}

				} catch (JSONException e) {
					result = CHANGE_FAILED;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer success) {

			// getString and findPreference need the fragment attached; after the screen is left,
			// the result is dropped.
			if (!isAdded()) {
				return;
			}

			if (success == ACTIVATE_SUCCESS) {

				// Listener off while writing, because setChecked also stores the value and would
				// otherwise reach onSharedPreferenceChanged and start another
				// ChangeAutoResponseTask.
				Common.prefs.unregisterOnSharedPreferenceChangeListener(listener);

				Common.editor.putBoolean(
						getString(R.string.core_key_auto_responder), true);
				Common.editor.commit();

				CheckBoxPreference cbp = (CheckBoxPreference) findPreference(getString(R.string.core_key_auto_responder));
				cbp.setChecked(true);

				Common.prefs.registerOnSharedPreferenceChangeListener(listener);

				Toast.makeText(
						context,
						getString(R.string.toast_success_responder_active),
						Toast.LENGTH_LONG).show();
			} else if (success == DEACTIVATE_SUCCESS) {

				Common.prefs.unregisterOnSharedPreferenceChangeListener(listener);

				Common.editor.putBoolean(
						getString(R.string.core_key_auto_responder), false);
				Common.editor.commit();

				CheckBoxPreference cbp = (CheckBoxPreference) findPreference(getString(R.string.core_key_auto_responder));
				cbp.setChecked(false);

				Common.prefs.registerOnSharedPreferenceChangeListener(listener);

				Toast.makeText(context,
						getString(R.string.toast_success_responder_no),
						Toast.LENGTH_LONG).show();
			} else {

				// On failure the checkbox goes back to the state before the request: on when
				// deactivation was asked, else off.
				Common.prefs.unregisterOnSharedPreferenceChangeListener(listener);

				Common.editor.putBoolean(
						getString(R.string.core_key_auto_responder), request != ACTIVATE);
				Common.editor.commit();

				CheckBoxPreference cbp = (CheckBoxPreference) findPreference(getString(R.string.core_key_auto_responder));
				cbp.setChecked(request != ACTIVATE);

				Common.prefs.registerOnSharedPreferenceChangeListener(listener);

				Toast.makeText(context, getString(R.string.toast_error),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Adds or removes this device's GCM registration id on the server, reading the id
	 * RegisterPushGoogleTask stored under core_key_push_regID and sending an empty id if none is
	 * stored.
	 */
	public class RegisterDisqretPushTask extends AsyncTask<Integer, Void, Integer> {

		/**
		 * ACTIVATE or DEACTIVATE, as asked
		 */
		private int request;

		@Override
		protected Integer doInBackground(Integer... params) {
			request = params[0];

			int result = CHANGE_FAILED;

			// Unlike the auto-responder task, a request that is neither ACTIVATE nor DEACTIVATE
			// posts nothing and returns CHANGE_FAILED.
			if (params[0] == ACTIVATE) {
				try {
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("key", Common.prefs
							.getString(getString(R.string.core_key_user_key),
									"")));
					data.add(new BasicNameValuePair("regID", Common.prefs
							.getString(getString(R.string.core_key_push_regID),
									"")));
					data.add(new BasicNameValuePair("message", Common.prefs
							.getString(getString(R.string.core_key_push_text),
									getString(R.string.push_standard))));
					data.add(new BasicNameValuePair("type", "android"));

					JSONObject jo = WebRequest.postData("add-device-id", data);
					if (jo != null) {
						int status = jo.getInt("status");
						// Adding accepts status 1 or 3 as success; removal below accepts only 1.
						switch (status) {
						case 1:
							result = ACTIVATE_SUCCESS;
							break;
						case 3:
							result = ACTIVATE_SUCCESS;
							break;
						default:
							result = CHANGE_FAILED;
							break;
						}
					} else {
						result = CHANGE_FAILED;
					}

				} catch (JSONException e) {
					result = CHANGE_FAILED;
				}
			} else if (params[0] == DEACTIVATE) {
				try {
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("key", Common.prefs
							.getString(getString(R.string.core_key_user_key),
									"")));
					data.add(new BasicNameValuePair("regID", Common.prefs
							.getString(getString(R.string.core_key_push_regID),
									"")));
					data.add(new BasicNameValuePair("type", "android"));

					JSONObject jo = WebRequest.postData("remove-device-id",
							data);
					if (jo != null) {
						int status = jo.getInt("status");
						switch (status) {
						case 1:
							result = DEACTIVATE_SUCCESS;
							break;
						default:
							result = CHANGE_FAILED;
							break;
						}
					} else {
						result = CHANGE_FAILED;
					}

				} catch (JSONException e) {
					result = CHANGE_FAILED;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer success) {

			// getString and findPreference need the fragment attached; after the screen is left,
			// the result is dropped.
			if (!isAdded()) {
				return;
			}

			if (success == ACTIVATE_SUCCESS) {
				// Same unregister, write, setChecked, register order as the auto-responder task,
				// for the same reason.
				Common.prefs.unregisterOnSharedPreferenceChangeListener(listener);

				Common.editor.putBoolean(getString(R.string.core_key_push),
						true);
				Common.editor.commit();

				CheckBoxPreference cbp = (CheckBoxPreference) findPreference(getString(R.string.core_key_push));
				cbp.setChecked(true);

				Common.prefs.registerOnSharedPreferenceChangeListener(listener);

				Toast.makeText(context,
						getString(R.string.toast_success_push_active),
						Toast.LENGTH_LONG).show();
			} else if (success == DEACTIVATE_SUCCESS) {
				Common.prefs.unregisterOnSharedPreferenceChangeListener(listener);

				Common.editor.putBoolean(getString(R.string.core_key_push),
						false);
				Common.editor.commit();

				CheckBoxPreference cbp = (CheckBoxPreference) findPreference(getString(R.string.core_key_push));
				cbp.setChecked(false);

				Common.prefs.registerOnSharedPreferenceChangeListener(listener);

				Toast.makeText(context,
						getString(R.string.toast_success_push_no),
						Toast.LENGTH_LONG).show();
			} else {
				// As with the auto responder, a failed request leaves push as it was before.
				Common.prefs.unregisterOnSharedPreferenceChangeListener(listener);

				// For example a failed DEACTIVATE stores true, leaving push on, and a failed
				// ACTIVATE stores false.
				Common.editor.putBoolean(getString(R.string.core_key_push),
						request == DEACTIVATE);
				Common.editor.commit();

				CheckBoxPreference cbp = (CheckBoxPreference) findPreference(getString(R.string.core_key_push));
				cbp.setChecked(request == DEACTIVATE);

				Common.prefs.registerOnSharedPreferenceChangeListener(listener);

				Toast.makeText(context, getString(R.string.toast_error),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * First stage of every push change: for ACTIVATE it makes sure a GCM registration id is
	 * stored; DEACTIVATE needs no GCM call and succeeds at once.
	 */
	public class RegisterPushGoogleTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {

			int result = CHANGE_FAILED;

			if (params[0] == ACTIVATE) {

				try {

					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}

					// An id stored earlier is reused, so register is called only when the key is
					// absent.
					if (!Common.prefs.contains(getString(R.string.core_key_push_regID))) {
						regid = gcm.register(SENDER_ID);

						// Listener off so storing the id does not pass through
						// onSharedPreferenceChanged.
						Common.prefs.unregisterOnSharedPreferenceChangeListener(listener);

						Common.editor.putString(
								getString(R.string.core_key_push_regID), regid);
						Common.editor.commit();

						Common.prefs.registerOnSharedPreferenceChangeListener(listener);
					}

					// Reached only when register did not throw; an IOException leaves
					// CHANGE_FAILED.
					result = ACTIVATE_SUCCESS;

				} catch (IOException ex) {
					ex.printStackTrace();
				}

			} else if (params[0] == DEACTIVATE) {

				result = DEACTIVATE_SUCCESS;

			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer success) {

			// getString and findPreference need the fragment attached; after the screen is left,
			// the result is dropped.
			if (!isAdded()) {
				return;
			}

			// Hands the same request to the server task, which sets the final checkbox state and
			// shows the toast.
			if (success == ACTIVATE_SUCCESS) {
				RegisterDisqretPushTask spt = new RegisterDisqretPushTask();
				spt.execute(ACTIVATE);
			} else if (success == DEACTIVATE_SUCCESS) {
				RegisterDisqretPushTask spt = new RegisterDisqretPushTask();
				spt.execute(DEACTIVATE);
			} else {
				// DEACTIVATE always succeeds in this task, so a failure here comes from activation
				// and push is switched back off.
				Common.prefs.unregisterOnSharedPreferenceChangeListener(listener);

				Common.editor.putBoolean(getString(R.string.core_key_push),
						false);
				Common.editor.commit();

				CheckBoxPreference cbp = (CheckBoxPreference) findPreference(getString(R.string.core_key_push));
				cbp.setChecked(false);

				Common.prefs.registerOnSharedPreferenceChangeListener(listener);

				Toast.makeText(context,
						getString(R.string.toast_error_push_google),
						Toast.LENGTH_LONG).show();
			}
		}

	}
		
		@Override
		public void onPause() {
			super.onPause();
			// While the screen is not in front, no summaries are updated and no checkbox starts a
			// request.
			Common.prefs.unregisterOnSharedPreferenceChangeListener(listener);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Registers again after onPause removed the listener.
			Common.prefs.registerOnSharedPreferenceChangeListener(listener);
		}
}
