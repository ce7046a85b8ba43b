package android.support.v4.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A SherlockFragment that shows a preference screen in a list. A tap on an entry opens its
 * dialog or intent. The PreferenceManager is reached by reflection, as the framework's own
 * PreferenceFragment does.
 */
public abstract class PreferenceFragment extends SherlockFragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;

	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			preferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setId(android.R.id.list);
		bindPreferences();
		return list;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		call("dispatchActivityDestroy", new Class<?>[0]);
	}

	/**
	 * Inflates the preferences of an XML resource and shows them.
	 */
	public void addPreferencesFromResource(int preferencesResId) {
		PreferenceScreen screen = (PreferenceScreen) call("inflateFromResource",
				new Class<?>[] { android.content.Context.class, int.class, PreferenceScreen.class },
				getActivity(), preferencesResId, getPreferenceScreen());
		call("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen);
		bindPreferences();
	}

	public Preference findPreference(CharSequence key) {
		return preferenceManager.findPreference(key);
	}

	public PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
	}

	private void bindPreferences() {
		PreferenceScreen screen = getPreferenceScreen();
		if (screen != null && list != null) {
			screen.bind(list);
		}
	}

	private Object call(String name, Class<?>[] types, Object... args) {
		try {
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(preferenceManager, args);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
