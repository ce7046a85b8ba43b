/*
 * Lists the matches for one magic moment whose id comes from the "mmID" intent extra, 0 when
 * missing. onCreate binds an empty list to a MatchAdapter and starts LoadMatchTask, which fills
 * that same list in the background from "list-matches-mm" and then hands it to the adapter.
 * Tapping a row sends that match's key and salt_qr to "add-contact" and closes the screen on
 * success. The long-press menu's delete option posts to "remove-match-mm" and drops the row
 * locally. The fields mm and currentMatch carry the chosen row from the UI handler to its task.
 */
package at.valsavel.disqret.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import at.valsavel.disqret.core.adapter.MatchAdapter;
import at.valsavel.disqret.core.entity.MagicMatch;
import at.valsavel.disqret.core.requests.WebRequest;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView lv_match;
	/**
	 * Shared list: the tasks write it on their background threads and updateList then hands it to
	 * the adapter on the UI thread.
	 */
	private List<MagicMatch> lmm;
	private Context context;
	private MagicMatch mm;
	private long mmID;

	private MatchAdapter matchAdapt;

	private String user_key;

	/**
	 * Serves both as LoadMatchTask's request code and as its result code.
	 */
	private final static int RECEIVE_MATCH = 0;
	private final static int FAILED = 1;

	private MagicMatch currentMatch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match);

		context = this;
		mmID = getIntent().getLongExtra("mmID", 0);
		user_key = Common.prefs.getString(getString(R.string.core_key_user_key), "");

		// Set the title
		ActionBar actionbar = getSherlock().getActionBar();
		actionbar.setTitle(getString(R.string.ab_title_matches));
		actionbar.setIcon(getResources().getDrawable(R.drawable.ic_magic_moments));

		lmm = new ArrayList<MagicMatch>();
		matchAdapt = new MatchAdapter(this, lmm);

		lv_match = (ListView) findViewById(R.id.lv_match);
		lv_match.setAdapter(matchAdapt);
		lv_match.setOnItemClickListener(this);

		LoadMatchTask loadMatch = new LoadMatchTask();
		loadMatch.execute(RECEIVE_MATCH);

		registerForContextMenu(lv_match);
	}

	@Override
	public boolean onMenuItemSelected(int featureid, com.actionbarsherlock.view.MenuItem item) {
		return super.onMenuItemSelected(featureid, item);
	}

	public void updateList(List<MagicMatch> lmm) {
		matchAdapt.swapItems(lmm);
		lv_match.invalidateViews();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Menu items use the list's id as their group id so onContextItemSelected can recognise
		// them, and their ids are the indexes in magic_options.
		if (v.getId() == R.id.lv_match )
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			MagicMatch match = (MagicMatch) lv_match.getAdapter().getItem(info.position);
			menu.setHeaderTitle(match.name);
			String[] menuItems = getResources().getStringArray(R.array.magic_options);
			for (int i = 0; i<menuItems.length; i++) {
				menu.add(R.id.lv_match, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if(item.getGroupId() == R.id.lv_match) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			currentMatch = (MagicMatch) lv_match.getAdapter().getItem(info.position);
			// The option is matched by its title, ignoring case, against option_delete; any other
			// option is consumed without action.
			if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.option_delete))) {
				DeleteMatchTask dmt = new DeleteMatchTask();
				dmt.execute((Void) null);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped match is stored in mm only when online, because AddKontaktTask reads it from
		// there.
		if (Common.isOnline()) {
			mm = (MagicMatch) lv_match.getAdapter().getItem(position);		

			AddKontaktTask addKontakt = new AddKontaktTask();
			addKontakt.execute((Void) null);
		} else {
			Toast.makeText(MatchActivity.this, getString(R.string.toast_error_no_network), Toast.LENGTH_LONG).show();
		}
	}

	public class AddKontaktTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				// Sends the match's key and QR salt along with the user's own key; only status 1
				// counts as success.
				data.add(new BasicNameValuePair("key", mm.key));
				data.add(new BasicNameValuePair("salt_qr", mm.salt_qr));
				data.add(new BasicNameValuePair("user_key", Common.prefs.getString("user_key", "")));

				JSONObject jo = WebRequest.postData("add-contact", data);
				if (jo != null) {
					int status = jo.getInt("status");
					switch (status) {
					case 1:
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
				Toast.makeText(context, getString(R.string.toast_add_contact), Toast.LENGTH_LONG).show();
				MatchActivity.this.finish();
			} else {
				Toast.makeText(context, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	public class LoadMatchTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			// Only the RECEIVE_MATCH request loads anything; any other code returns FAILED.
			if (params[0] == RECEIVE_MATCH) {
				try {
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("key", user_key));
					data.add(new BasicNameValuePair("mmID", String.valueOf(mmID)));

					JSONObject jo = WebRequest.postData("list-matches-mm", data);
					if (jo != null) {
						int status = jo.getInt("status");
						switch (status) {
						case 1:
							JSONArray ja = jo.getJSONArray("mm");
							// The list is cleared and refilled in place, so a response with an
							// empty array leaves an empty list; lat and lng stay strings.
							lmm.clear();
							for (int i = 0; i < ja.length(); i++) {
								JSONObject obj = ja.getJSONObject(i);
								MagicMatch mm = new MagicMatch(obj.getLong("id"),
										obj.getString("key"),
										obj.getString("name"),
										obj.getString("salt_qr"),
										obj.getString("aboutme"),
										obj.getString("lookingfor"),
										obj.getString("location"),
										obj.getString("lat"),
										obj.getString("lng"));
								lmm.add(mm);
							}
							return RECEIVE_MATCH;
						default:
							return FAILED;
						}
					}
				} catch (JSONException e) {
					return FAILED;
				}
			}
			return FAILED;
		}

		@Override 
		protected void onPostExecute(final Integer success) {
			// The Integer result is unboxed and compared against the code.
			if (success == RECEIVE_MATCH) {
				updateList(lmm);
			} else {
				Toast.makeText(context,	getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	public class DeleteMatchTask extends AsyncTask<Void, Void,Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("key", Common.prefs.getString("user_key", "")));
				data.add(new BasicNameValuePair("mmID", String.valueOf(mmID)));
				// removeID is the long-pressed match's id; on status 1 that object is removed from
				// lmm by equals before onPostExecute refreshes the view.
				data.add(new BasicNameValuePair("removeID", String.valueOf(currentMatch.id)));

				JSONObject jo = WebRequest.postData("remove-match-mm", data);
				if (jo != null) {
					int status = jo.getInt("status");
					switch (status) {
					case 1:
						lmm.remove(currentMatch);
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
				Toast.makeText(context,	getString(R.string.toast_deleted_magic_match), Toast.LENGTH_LONG).show();
				updateList(lmm);
			} else {
				Toast.makeText(context,	getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			}
		}
	}
}
