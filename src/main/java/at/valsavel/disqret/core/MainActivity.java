/*
 * Main tabbed screen that keeps the local contact list and magic-moment list in step with the
 * server. onCreate fills a KontaktAdapter and a MagicAdapter from the local tables Common.dbk and
 * Common.dbm for the stored user key, adds four tabs and starts two Timers. Each timer tick hops
 * to the UI thread and starts a LoadKontaktTask or LoadMagicTask unless one is still running. Each
 * task posts to the server in the background, rewrites the local table, and on success calls
 * updateKontaktList or updateMagicList, which show a notification button and swap the adapter's
 * items. The timers are cancelled in onPause, onStop and onDestroy and rebuilt in onStart and
 * onResume.
 */
package at.valsavel.disqret.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import at.valsavel.disqret.core.adapter.KontaktAdapter;
import at.valsavel.disqret.core.adapter.MagicAdapter;
import at.valsavel.disqret.core.entity.Kontakt;
import at.valsavel.disqret.core.entity.MagicM;
import at.valsavel.disqret.core.fragment.FragmentKontakte;
import at.valsavel.disqret.core.fragment.FragmentMagicMoments;
import at.valsavel.disqret.core.fragment.FragmentQR;
import at.valsavel.disqret.core.fragment.FragmentSettings;
import at.valsavel.disqret.core.fragment.TestFragment;
import at.valsavel.disqret.core.requests.WebRequest;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TabSwipeActivity {

	/*
	 * Timer & Runnable for updating in background
	 */
	private Timer kontaktTimer, magicTimer;
	private LoadKontaktTask loadKontakt;
	private LoadMagicTask loadMagic;

	/**
	 * Kept so the tasks' onPostExecute can show Toasts against this activity.
	 */
	private Context context;
	private Button chatBtn, magicBtn;

	/**
	 * Both adapters are assigned only here in onCreate and are afterwards refilled in place
	 * through swapItems, so whatever holds them keeps the same instance.
	 */
	public KontaktAdapter kontaktAdapt;
	public MagicAdapter magicAdapt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// create the adapters for the corresponding fragment lists
		List<Kontakt> contacts = Common.dbk.getAllContacts(Common.prefs.getString(getString(R.string.core_key_user_key), ""));
		// Both queries are scoped by the user key from preferences, with an empty string when none
		// is stored.
		List<MagicM> magics = Common.dbm.getAllMagicMs(Common.prefs.getString(getString(R.string.core_key_user_key), ""));
		kontaktAdapt = new KontaktAdapter(MainActivity.this, contacts);
		magicAdapt = new MagicAdapter(MainActivity.this, magics);

		chatBtn = (Button) findViewById(R.id.btn_chat_notification);
		// The notification buttons start hidden; showChatView and showMagicView reveal them, and a
		// click on either only hides it again.
		chatBtn.setVisibility(View.GONE);
		chatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chatBtn.setVisibility(View.GONE);
			}
		});

		magicBtn = (Button) findViewById(R.id.btn_magic_notification);
		magicBtn.setVisibility(View.GONE);
		magicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				magicBtn.setVisibility(View.GONE);
			}
		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Chat");
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// Tab indexes follow this order: settings 0, QR 1, chat 2, magic moments 3, which
		// setSelectedNavigationItem below relies on.
		addTab(R.string.core_fragment_tab_settings, R.drawable.ic_tab_settings, FragmentSettings.class, TestFragment.createBundle("Fragment 1"));
		addTab(R.string.core_fragment_tab_qrme, R.drawable.ic_tab_qrme, FragmentQR.class, TestFragment.createBundle("Fragment 2"));
		addTab(R.string.core_fragment_tab_chat, R.drawable.ic_tab_chat, FragmentKontakte.class, TestFragment.createBundle("Fragment 3"));
		addTab(R.string.core_fragment_tab_w2cu, R.drawable.ic_tab_w2cu, FragmentMagicMoments.class, TestFragment.createBundle("Fragment 4"));

		// set View back to the previous position after killing the stealth activity/view
		if (Common.prefs.getInt(getString(R.string.core_key_stealth_button_id), 0) > 0) {
			actionBar.setSelectedNavigationItem(1);
		} else {
			actionBar.setSelectedNavigationItem(0);
		}

		// start update timer after preferences were initialised
		restartTimer();

		// Only a warning: the timers are already running and each tick simply starts no task while
		// offline.
		if (!Common.isOnline()) {
			Toast.makeText(MainActivity.this, getString(R.string.toast_error_no_network), Toast.LENGTH_LONG).show();
		}
	}

	public void showChatView(String s) {
		chatBtn.setText(s);
		chatBtn.setVisibility(View.VISIBLE);
	}

	public void showMagicView(String s) {
		magicBtn.setText(s);
		magicBtn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		// Stopping the timers while the activity is not in front keeps background ticks from
		// starting new server requests.
		killTimer();
		super.onPause();
	}

	@Override
	protected void onStop() {
		killTimer();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Running tasks are also cancelled with interruption, so AsyncTask calls onCancelled
		// instead of onPostExecute and no list update or Toast reaches a destroyed activity.
		killTimer();
		if (loadKontakt != null) 
			loadKontakt.cancel(true);
		if (loadMagic != null)
			loadMagic.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Old timers are cancelled first so the new ones replace them instead of running
		// alongside; a cancelled Timer cannot be rescheduled, which is why restartTimer creates
		// new instances. killTimer needs both timers to exist, which holds because onCreate calls
		// restartTimer before onStart.
		killTimer();
		restartTimer();
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		killTimer();
		restartTimer();
		super.onStart();
	}

	/**
	 * Calling this twice in a row has no further effect, since Timer.cancel on an already
	 * cancelled timer does nothing.
	 */
	private void killTimer() {
		kontaktTimer.cancel();
		kontaktTimer.purge();
		magicTimer.cancel();
		magicTimer.purge();
	}

	private void restartTimer() {
		// Create the Kontakt Runnable
		final Runnable kontaktRefresh = new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread, which the timer hands each tick to, so that loadKontakt
				// is only read and written there.
				if (loadKontakt != null) {
					// A task that is still PENDING or RUNNING is left alone, so at most one
					// contact load runs at a time; a finished one is dropped and replaced only
					// while online.
					if (loadKontakt.getStatus() == AsyncTask.Status.FINISHED) {
						loadKontakt.cancel(true);
						loadKontakt = null;	
						if (Common.isOnline()) {
							loadKontakt = new LoadKontaktTask();
							loadKontakt.execute((Void) null);
						}
					}
				} else {
					if (Common.isOnline()) {
						loadKontakt = new LoadKontaktTask();
						loadKontakt.execute((Void) null);
					}
				}
			}
		};
		TimerTask doKontaktRefresh = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(kontaktRefresh);
			}
		};

		// Fire every 100 seconds
		kontaktTimer = new Timer();
		// A delay of 0 makes the first load run as soon as the timer is created, so each onStart
		// or onResume triggers an immediate sync.
		kontaktTimer.schedule(doKontaktRefresh, 0, 100000);

		// Create the Magic Moment Runnable
		final Runnable magicRefresh = new Runnable() {
			@Override
			public void run() {
				// Same single-task guard as the contact refresh: a new LoadMagicTask starts only
				// when none exists or the last one has finished.
				if (loadMagic != null) {
					if (loadMagic.getStatus() == AsyncTask.Status.FINISHED) {
						loadMagic.cancel(true);
						loadMagic = null;
						if (Common.isOnline()) {
							loadMagic = new LoadMagicTask();
							loadMagic.execute((Void) null);
						}
					}
				} else {
					if (Common.isOnline()) {
						loadMagic = new LoadMagicTask();
						loadMagic.execute((Void) null);
					}
				}
			}
		};
		TimerTask doMagicRefresh = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(magicRefresh);
			}
		};

		// Fire every 100 seconds
		magicTimer = new Timer();
		magicTimer.schedule(doMagicRefresh, 0, 100000);
	}

	/**
	 * Sums new_messages over every local contact; for example counts 2, 0 and 1 give 3 and the
	 * plural text. A total of 0 leaves the button as it was rather than hiding it.
	 */
	public void updateKontaktList() {
		List<Kontakt> kontakte = Common.dbk.getAllContacts(Common.prefs.getString(getString(R.string.core_key_user_key), ""));
		int new_messages = 0;
		for (Kontakt kontakt : kontakte) {
			new_messages += kontakt.new_messages;
		}
		if (new_messages > 0) {
			if (new_messages == 1) {
				showChatView(String.format(getString(R.string.btn_text_message_notif_singular), new_messages));
			} else {
				showChatView(String.format(getString(R.string.btn_text_message_notif_plural), new_messages));
			}
		}
		// The table is queried a second time here instead of reusing kontakte.
		kontaktAdapt.swapItems(Common.dbk.getAllContacts(Common.prefs.getString(getString(R.string.core_key_user_key), "")));
	}

	/**
	 * Same flow as updateKontaktList, summing new_moments over all local moments to choose
	 * singular, plural or no notification before swapping the adapter's items.
	 */
	public void updateMagicList() {
		List<MagicM> moments = Common.dbm.getAllMagicMs(Common.prefs.getString(getString(R.string.core_key_user_key), ""));
		int new_moments = 0;
		for (MagicM magic : moments) {
			new_moments += magic.new_moments;
		}
		if (new_moments > 0) {
			if (new_moments == 1) {
				showMagicView(String.format(getString(R.string.btn_text_magic_notif_singular), new_moments));
			} else {
				showMagicView(String.format(getString(R.string.btn_text_magic_notif_plural), new_moments));
			}
		}
		magicAdapt.swapItems(Common.dbm.getAllMagicMs(Common.prefs.getString(getString(R.string.core_key_user_key), "")));
	}

	/*
	 * Asynctask for getting contacts
	 */
	public class LoadKontaktTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Status 1 replaces the local contact table with the server's list; status 2 counts as
			// success with no change; any other status, a null response or a JSONException returns
			// false, which shows an error Toast.
			try {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("key", Common.prefs.getString("user_key", "")));

				JSONObject jo = WebRequest.postData("get-list", data);
				if (jo != null) {
					int status = jo.getInt("status");
					switch (status) {
					case 1:
						// A null "contacts" field means the server has none, so every local
						// contact of this user is deleted.
						if (jo.isNull("contacts")) {
							List<Kontakt> todelete = new ArrayList<Kontakt>();
							todelete.addAll(Common.dbk.getAllContacts(Common.prefs.getString(getString(R.string.core_key_user_key), "")));
							Common.dbk.deleteContacts(todelete, Common.prefs.getString(getString(R.string.core_key_user_key), ""));
						} else {
							JSONArray ja = jo.getJSONArray("contacts");
							List<Kontakt> kontakts = new ArrayList<Kontakt>();
							
							// The account's own profile picture name is written to preferences
							// with a synchronous commit, which runs here on the background thread.
							Common.editor.putString(getString(R.string.core_key_image_name), jo.getString("profile_picture"));
							Common.editor.commit();					

							for (int i = 0; i < ja.length(); i++) {
								JSONObject obj = ja.getJSONObject(i);
								Kontakt kontakt = new Kontakt(obj.getString("name"), obj.getString("key"), obj.getInt("new"), obj.getString("profile_picture"), obj.getInt("status"));
								kontakts.add(kontakt);
							}

							List<Kontakt> todelete = new ArrayList<Kontakt>();
							todelete.addAll(Common.dbk.getAllContacts(Common.prefs.getString(getString(R.string.core_key_user_key), "")));
							// removeAll compares with Kontakt.equals, leaving only local contacts
							// absent from the server list; those are deleted before the server
							// list is written back.
							todelete.removeAll(kontakts);
							Common.dbk.deleteContacts(todelete, Common.prefs.getString(getString(R.string.core_key_user_key), ""));

							Common.dbk.addAllContacts(kontakts, Common.prefs.getString(getString(R.string.core_key_user_key), ""));
						}

						return true;
					case 2:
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
			// Runs on the UI thread; a true result reloads the list from the database and may show
			// the chat notification.
			if (success) {
				updateKontaktList();
			} else {
				Toast.makeText(context,	getString(R.string.toast_error_kontakt), Toast.LENGTH_LONG).show();
			}
		}
	}

	/*
	 * Asynctask for getting magic moments
	 */
	public class LoadMagicTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Posts the user key to "readmm". Status 1 mirrors the server's "mm" array into the
			// local table; status 2 deletes every local moment, unlike the contact task, where
			// status 2 changes nothing; other outcomes return false.
			try {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("key", Common.prefs.getString("user_key", "")));
				
				JSONObject jo = WebRequest.postData("readmm", data);
				if (jo != null) {
					int status = jo.getInt("status");
					switch (status) {
					case 1:
						JSONArray ja = jo.getJSONArray("mm");
						List<MagicM> magics = new ArrayList<MagicM>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject obj = ja.getJSONObject(i);
							// Each moment gets the fixed ic_kontakt drawable as its icon, and its
							// "id" arrives as a string that is parsed into a long.
							MagicM magic = new MagicM(obj.getString("location"),
									Long.parseLong(obj.getString("id")),
									obj.getInt("match"),
									R.drawable.ic_kontakt,
									obj.getInt("created"));
							magics.add(magic);
						}

						List<MagicM> todelete = new ArrayList<MagicM>();
						todelete.addAll(Common.dbm.getAllMagicMs(Common.prefs.getString(getString(R.string.core_key_user_key), "")));
						// As with contacts, removeAll uses MagicM.equals to find local moments
						// that the server no longer lists.
						todelete.removeAll(magics);
						Common.dbm.deleteMagicMs(todelete, Common.prefs.getString(getString(R.string.core_key_user_key), ""));

						Common.dbm.addAllMagicM(magics, Common.prefs.getString(getString(R.string.core_key_user_key), ""));
						return true;
					case 2:
						List<MagicM> todeletes = new ArrayList<MagicM>();
						todeletes.addAll(Common.dbm.getAllMagicMs(Common.prefs.getString(getString(R.string.core_key_user_key), "")));
						Common.dbm.deleteMagicMs(todeletes, Common.prefs.getString(getString(R.string.core_key_user_key), ""));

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
			if (success) {
				updateMagicList();
			} else {
				Toast.makeText(context,	getString(R.string.toast_error_magic), Toast.LENGTH_LONG).show();
			}
		}
	}
}
