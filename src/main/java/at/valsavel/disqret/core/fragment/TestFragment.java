/*
 * Shows a centred text view whose text comes from its arguments, or reads "Fragment" when no title
 * was given, and puts a fixed custom title and icon into the action bar along with an "Off" menu
 * item. createBundle builds the argument bundle that onCreateView reads under EXTRA_TITLE.
 */
package at.valsavel.disqret.core.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.valsavel.disqret.core.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class TestFragment extends SherlockFragment {

	public static final String EXTRA_TITLE = "title";

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView txt = new TextView(inflater.getContext());
		txt.setGravity(Gravity.CENTER);
		txt.setText("Fragment");
		
		// With no arguments or no title key the default text stays.
		if (getArguments() != null && getArguments().containsKey(EXTRA_TITLE)) {
			txt.setText(getArguments().getString(EXTRA_TITLE));
		}
		
		
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);

		return txt;
	}
	
	public static Bundle createBundle(String title) {

		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_TITLE, title);
		
		return bundle;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		ActionBar actionbar = getSherlockActivity().getSupportActionBar();
		// A fresh custom view replaces whatever the action bar showed before.
		View actionview = View.inflate(getSherlockActivity(), R.layout.actionbar, null);
		TextView text = (TextView) actionview.findViewById(R.id.tv_actionbar_text);
		text.setText("Some other Tap");
		ImageView image = (ImageView) actionview.findViewById(R.id.iv_actionbar_icon);
		image.setImageDrawable(getResources().getDrawable(R.drawable.ic_cptn_placeholder));
		
		actionbar.setCustomView(actionview);
		
		super.onCreateOptionsMenu(menu, inflater);
		menu.add("Off").setIcon(R.drawable.ic_action_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
}
