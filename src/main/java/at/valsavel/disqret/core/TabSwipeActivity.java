package at.valsavel.disqret.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen with action bar tabs over a swipeable pager. The selected tab and page follow each
 * other.
 */
public class TabSwipeActivity extends BaseActivity {

	private ViewPager pager;
	private TabsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_swipe);
		pager = (ViewPager) findViewById(R.id.vp_tab_swipe);
		adapter = new TabsAdapter();
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(adapter);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	/**
	 * Adds a tab and a pager page that shows the fragment.
	 *
	 * @param titleRes Title of the tab
	 * @param iconRes Icon of the tab
	 * @param fragmentClass Fragment of the page
	 * @param args Arguments of the fragment
	 */
	public void addTab(int titleRes, int iconRes, Class<? extends Fragment> fragmentClass, Bundle args) {
		adapter.fragments.add(Fragment.instantiate(this, fragmentClass.getName(), args));
		adapter.notifyDataSetChanged();
		ActionBar.Tab tab = getSupportActionBar().newTab().setText(titleRes).setIcon(iconRes).setTabListener(adapter);
		getSupportActionBar().addTab(tab);
	}

	/**
	 * Pages of the pager; it selects the page of a selected tab and the tab of a shown page.
	 */
	private class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

		private final List<Fragment> fragments = new ArrayList<Fragment>();

		public TabsAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		/**
		 * Every page builds its view again when it is shown, so it shows the stored state.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			pager.setCurrentItem(tab.getPosition());
			notifyDataSetChanged();
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onPageSelected(int position) {
			getSupportActionBar().setSelectedNavigationItem(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
