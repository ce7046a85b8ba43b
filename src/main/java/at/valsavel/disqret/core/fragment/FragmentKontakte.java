/*
 * Contact list screen: shows contacts through MainActivity's shared adapter, opens a chat on tap,
 * and offers block, unblock and delete from a long-press menu. onCreateView must run first; it
 * hands this fragment to the adapter, takes the contact database from Common, builds the list and
 * triggers a reload. A context-menu choice stores the contact in currentKontakt, which the
 * background tasks post to the server and, on status 1, write to the local database before
 * onPostExecute shows a toast and reloads the list. The options menu opens the add-contact screen
 * or sets a stealth flag and closes the activity.
 */
package at.valsavel.disqret.core.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.valsavel.disqret.core.AddKontaktActivity;
import at.valsavel.disqret.core.ChatActivity;
import at.valsavel.disqret.core.Common;
import at.valsavel.disqret.core.MainActivity;
import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.database.DataBaseKontakt;
import at.valsavel.disqret.core.entity.Kontakt;
import at.valsavel.disqret.core.requests.WebRequest;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentKontakte extends SherlockFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Host activity cast from the context; the host must be a MainActivity or the cast throws. It
	 * owns the shared contact adapter and the list reload.
	 */
	private MainActivity main;
	private View view;
	private Context context;
	private ListView lView;
	private TextView info;

	private DataBaseKontakt dbk;
	/**
	 * Set in onContextItemSelected before either task is executed; both tasks read it from their
	 * background thread.
	 */
	private Kontakt currentKontakt;

	/**
	 * Argument codes for BlockKontaktTask choosing the lock or unlock operation.
	 */
	private static final int BLOCK = 0b0000;
	private static final int DEBLOCK = 0b0001;

	public FragmentKontakte() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_kontakt, container, false);
		this.context = getSherlockActivity();
		main = (MainActivity) context;

		main.kontaktAdapt.setView(this);

		// Shared contact database used by notifyMe, row taps and both tasks.
		dbk = Common.dbk;

		createListView(view);

		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		this.setHasOptionsMenu(true);
		// Reload runs after the list is bound to the adapter, so the loaded contacts appear at
		// once.
		main.updateKontaktList();
		return view;
	}

	private void createListView(View view) {
		lView = (ListView) view.findViewById(R.id.lv_kontakt);

		lView.setAdapter(main.kontaktAdapt);
		lView.setOnItemClickListener(this);

		info = (TextView) view.findViewById(R.id.tv_no_kontakt);
		// A long press on a row now calls onCreateContextMenu with this list as the view.
		registerForContextMenu(lView);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The custom header is rebuilt whenever the menu is created or prepared, so it matches
		// this fragment each time its menu is shown.
		updateActionBar();

		menu.add(getString(R.string.menu_add)).setIcon(R.drawable.ic_action_new)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(getString(R.string.menu_off)).setIcon(R.drawable.ic_action_off)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		updateActionBar();
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		// Items are matched by title text, case-insensitively, because they were added without
		// ids.
		if (item.getTitle().toString()
				.equalsIgnoreCase(getString(R.string.menu_add))) {
			Intent intent = new Intent(getSherlockActivity(),
					AddKontaktActivity.class);
			startActivity(intent);

			handled = true;
		} else if (item.getTitle().toString()
				.equalsIgnoreCase(getString(R.string.menu_off))) {
			// The flag is committed before finishing the activity, so it is stored even as the
			// screen closes.
			Common.editor.putBoolean(getString(R.string.core_key_stealth_fake),
					true);
			Common.editor.commit();
			getSherlockActivity().finish();

			handled = true;
		} else
			handled = false;

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Entries go into group R.id.lv_kontakt so onContextItemSelected can recognise them.
		if (v.getId() == R.id.lv_kontakt) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			Kontakt kontakt = (Kontakt) lView.getAdapter().getItem(
					info.position);
			menu.setHeaderTitle(kontakt.name);

			String[] menuItems = getResources().getStringArray(
					R.array.kontakt_options);
			for (int i = 0; i < menuItems.length; i++) {
				// Item id and order are the index in the kontakt_options array.
				menu.add(R.id.lv_kontakt, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public void onResume() {
		// Redraws rows and toggles the empty-list hint each time the screen returns.
		lView.invalidateViews();

		notifyMe();

		super.onResume();
	}

	public void notifyMe() {
		// Loads the current user's contacts (empty key if none is stored) and shows the
		// no-contacts text only when that list is empty.
		if (dbk.getAllContacts(
				Common.prefs.getString(getString(R.string.core_key_user_key),
						"")).isEmpty()) {
			info.setVisibility(View.VISIBLE);
		} else
			info.setVisibility(View.GONE);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled;

		// Context-item callbacks reach every fragment of the activity; the group check keeps this
		// fragment to its own entries.
		if (item.getGroupId() == R.id.lv_kontakt) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			currentKontakt = (Kontakt) lView.getAdapter().getItem(info.position);

			if (item.getTitle()
					.toString()
					.equalsIgnoreCase(
							getSherlockActivity().getString(R.string.option_block))) {
				// Only a contact in STATE_OK is blocked; any other state, including deleted (0),
				// sends an unlock request.
				if (currentKontakt.state == Kontakt.STATE_OK) {
					BlockKontaktTask bkt = new BlockKontaktTask();
					bkt.execute(BLOCK);
				} else {
					BlockKontaktTask bkt = new BlockKontaktTask();
					bkt.execute(DEBLOCK);
				}

			} else if (item
					.getTitle()
					.toString()
					.equalsIgnoreCase(
							getSherlockActivity().getString(R.string.option_delete))) {
				DeleteKontaktTask dkt = new DeleteKontaktTask();
				// The cast to Void passes a single null argument.
				dkt.execute((Void) null);
			}

			// Any item in this group counts as handled, even one matching neither title.
			handled = true;
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Kontakt kontakt = (Kontakt) lView.getAdapter().getItem(position);
		// Clears the unread count and stores it before the chat opens.
		kontakt.new_messages = 0;
		dbk.updateContact(
				kontakt,
				Common.prefs.getString(
						getString(R.string.core_key_user_key), ""));

		Intent intent = new Intent(getSherlockActivity(), ChatActivity.class);
		// The chat screen gets the contact's key under the receiver_key extra.
		intent.putExtra("receiver_key", kontakt.key);
		startActivity(intent);

	}

	private void updateActionBar() {
		ActionBar actionbar = getSherlockActivity().getSupportActionBar();
		// A new header view is inflated on every call.
		View actionview = View.inflate(getSherlockActivity(),
				R.layout.actionbar, null);
		TextView text = (TextView) actionview
				.findViewById(R.id.tv_actionbar_text);
		text.setText(getString(R.string.ab_title_contacts));
		ImageView image = (ImageView) actionview
				.findViewById(R.id.iv_actionbar_icon);
		image.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_tab_kontakte));
		actionbar.setCustomView(actionview);

		// Needs lView from createListView; before onCreateView it is null.
		lView.invalidateViews();
	}

	/**
	 * Posts a lock or unlock request for currentKontakt to chat-barings off the main thread; on
	 * status 1 it sets the contact's state and saves it with addContact.
	 */
	public class BlockKontaktTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {

			try {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("key_user",
						Common.prefs.getString("user_key", "")));
				data.add(new BasicNameValuePair("key_contact",
						currentKontakt.key));
				// params[0] is BLOCK (0) or DEBLOCK (1); any value other than BLOCK unlocks.
				if (params[0] == BLOCK) {
					data.add(new BasicNameValuePair("operation", "lock"));
				} else {
					data.add(new BasicNameValuePair("operation", "unlock"));
				}

				JSONObject jo = WebRequest.postData("chat-barings", data);

				if (jo != null) {
					int status = jo.getInt("status");

					// Only status 1 is success; any other status, a null response or a missing
					// status field (JSONException) returns false and changes nothing locally.
					switch (status) {
					case 1:

						if (params[0] == BLOCK) {
							currentKontakt.state = Kontakt.STATE_BLOCKED;
							// The new state is saved under the current user's key.
							dbk.addContact(currentKontakt, Common.prefs
									.getString(
											getString(R.string.core_key_user_key),
											""));

						} else {
							currentKontakt.state = Kontakt.STATE_OK;
							dbk.addContact(currentKontakt, Common.prefs
									.getString(
											getString(R.string.core_key_user_key),
											""));

						}
						return true;
					default:
						return false;
					}
				} else
					return false;
			} catch (JSONException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// The message follows the state set in doInBackground, so it names the operation that
			// succeeded.
			if (success) {
				if (currentKontakt.state == Kontakt.STATE_BLOCKED)
					Toast.makeText(context,
							getString(R.string.toast_blocked_contact),
							Toast.LENGTH_LONG).show();
				else
					Toast.makeText(context,
							getString(R.string.toast_deblocked_contact),
							Toast.LENGTH_LONG).show();
				// Reload so the row shows the new state.
				main.updateKontaktList();
			} else {
				Toast.makeText(context, getString(R.string.toast_error),
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Asks delete-contact to remove currentKontakt; on status 1 it deletes the contact from the
	 * local database, then onPostExecute shows the result and reloads the list.
	 */
	public class DeleteKontaktTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("user_key",
						Common.prefs.getString("user_key", "")));
				data.add(new BasicNameValuePair("key", currentKontakt.key));

				JSONObject jo = WebRequest.postData("delete-contact", data);

				if (jo != null) {
					int status = jo.getInt("status");

					switch (status) {
					case 1:
						// The local copy is removed only after the server reports success.
						dbk.deleteContact(currentKontakt, Common.prefs
								.getString(
										getString(R.string.core_key_user_key),
										""));
						return true;
					default:
						return false;
					}
				} else
					return false;
			} catch (JSONException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			if (success) {
				Toast.makeText(context,
						getString(R.string.toast_deleted_contact),
						Toast.LENGTH_LONG).show();
				main.updateKontaktList();
			} else {
				Toast.makeText(context, getString(R.string.toast_error),
						Toast.LENGTH_LONG).show();
			}

		}
	}

}
