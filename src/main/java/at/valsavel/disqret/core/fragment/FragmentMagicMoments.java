/*
 * Magic-moments list screen built like the contact screen: MainActivity's shared magic adapter
 * feeds the list, tapping an entry with new moments opens MatchActivity, and the long-press menu
 * deletes an entry. onCreateView hands this fragment to the adapter, takes the database from
 * Common and triggers a reload. A delete choice stores the entry in currentMagic, which
 * DeleteMagicTask posts to the server and, on status 1, removes from the local database before
 * onPostExecute shows a toast and reloads. The options menu opens AddMagicActivity or sets the
 * stealth flag and closes the activity.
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.valsavel.disqret.core.AddMagicActivity;
import at.valsavel.disqret.core.Common;
import at.valsavel.disqret.core.MainActivity;
import at.valsavel.disqret.core.MatchActivity;
import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.database.DataBaseMagic;
import at.valsavel.disqret.core.entity.MagicM;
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

public class FragmentMagicMoments extends SherlockFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Host activity cast from the context; the host must be a MainActivity or the cast throws.
	 */
	private MainActivity main;
	private View view;
	private Context context;
	private ListView lView;
	/**
	 * Shown in place of the list when the current user has no entries.
	 */
	private ScrollView info;

	private DataBaseMagic dbm;
	/**
	 * Set in onContextItemSelected before DeleteMagicTask runs; the task reads it on its
	 * background thread.
	 */
	private MagicM currentMagic;

	public static String TAG = "DirectionsFragment";

	public FragmentMagicMoments() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_magic_moment, container, false);
		this.context = getSherlockActivity();
		main = (MainActivity) context;

		main.magicAdapt.setView(this);

		// Shared database used by notifyMe and the delete task.
		dbm = Common.dbm;

		createListView(view);

		// Without this the fragment's menu callbacks are not called.
		this.setHasOptionsMenu(true);
		// Reload after the list is bound, so entries appear at once.
		main.updateMagicList();
		
		return view;
	}

	private void createListView(View view) {
		lView = (ListView) view.findViewById(R.id.lv_magic);

		lView.setAdapter(main.magicAdapt);
		lView.setOnItemClickListener(this);

		info = (ScrollView) view.findViewById(R.id.sv_no_magic);
		registerForContextMenu(lView);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Header is rebuilt whenever the menu is created or prepared.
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
					AddMagicActivity.class);
			startActivity(intent);

			handled = true;
		} else if (item.getTitle().toString()
				.equalsIgnoreCase(getString(R.string.menu_off))) {
			// Committed before finishing so the flag is stored as the screen closes.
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

		// Entries go into group R.id.lv_magic, and the header shows the entry's location.
		if (v.getId() == R.id.lv_magic) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			MagicM magic = (MagicM) lView.getAdapter().getItem(
					info.position);
			menu.setHeaderTitle(magic.location);

			String[] menuItems = getResources().getStringArray(
					R.array.magic_options);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(R.id.lv_magic, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled;

		// Context-item callbacks reach every fragment; the group check keeps this fragment to its
		// own entries.
		if (item.getGroupId() == R.id.lv_magic) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			currentMagic = (MagicM) lView.getAdapter().getItem(info.position);

			// Only the delete option acts; other titles in the group are marked handled with no
			// action.
			if (item.getTitle()
					.toString()
					.equalsIgnoreCase(
							getSherlockActivity().getString(R.string.option_delete))) {
				DeleteMagicTask dmt = new DeleteMagicTask();
				dmt.execute((Void) null);
			}

			handled = true;
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	public void onResume() {
		lView.invalidateViews();

		notifyMe();

		super.onResume();
	}

	public void notifyMe() {
		// Loads the current user's entries (empty key if none is stored) and shows the hint only
		// when that list is empty.
		if (dbm.getAllMagicMs(
				Common.prefs.getString(getString(R.string.core_key_user_key),
						"")).isEmpty()) {
			info.setVisibility(View.VISIBLE);
		} else
			info.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		MagicM magic = (MagicM) lView.getAdapter().getItem(position);
		// An entry with zero new moments does nothing on tap; otherwise MatchActivity gets its id
		// as a long under mmID.
		if(magic.new_moments > 0){
			Intent intent = new Intent(getSherlockActivity(), MatchActivity.class);
		    intent.putExtra("mmID", magic.id);
		    startActivity(intent);
		}
	}

	private void updateActionBar() {
		ActionBar actionbar = getSherlockActivity().getSupportActionBar();
		View actionview = View.inflate(getSherlockActivity(),
				R.layout.actionbar, null);
		TextView text = (TextView) actionview
				.findViewById(R.id.tv_actionbar_text);
		// A literal title, where the contacts screen uses a string resource.
		text.setText("Magic Moments");
		ImageView image = (ImageView) actionview
				.findViewById(R.id.iv_actionbar_icon);
		image.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_tab_w2cu));
		actionbar.setCustomView(actionview);

		// Needs lView from createListView; before onCreateView it is null.
		lView.invalidateViews();
	}

	/**
	 * Posts currentMagic's id to remove-mm off the main thread and, on status 1, deletes the entry
	 * from the local database.
	 */
	public class DeleteMagicTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("key",
						Common.prefs.getString("user_key", "")));
				// The id is sent as decimal text, so id 42 becomes "42".
				data.add(new BasicNameValuePair("mmID", String.valueOf(currentMagic.id)));

				JSONObject jo = WebRequest.postData("remove-mm", data);

				if (jo != null) {
					int status = jo.getInt("status");

					// Only status 1 is success; any other status, a null response or a missing
					// status field returns false and leaves the local entry alone.
					switch (status) {
					case 1:
						dbm.deleteMagicM(currentMagic, Common.prefs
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
						getString(R.string.toast_deleted_magic),
						Toast.LENGTH_LONG).show();
				// Reload so the deleted entry leaves the list.
				main.updateMagicList();
			} else {
				Toast.makeText(context, getString(R.string.toast_error),
						Toast.LENGTH_LONG).show();
			}

		}
	}

}
