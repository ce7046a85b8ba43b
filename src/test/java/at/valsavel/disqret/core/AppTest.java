package at.valsavel.disqret.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import at.valsavel.disqret.core.requests.WebRequest;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against its own backend stand-in, which the app reaches through the JVM's proxy
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * Waits, running the main looper, until the condition holds.
	 */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected static void awaitToast(final String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static JSONObject post(String action, String... pairs) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			data.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return WebRequest.postData(action, data);
	}

	/**
	 * Creates a user on the backend.
	 */
	protected static JSONObject createUser(String name) throws Exception {
		return post("create-user", "name", name, "email", name + "@example.org", "password", "pw-" + name);
	}

	/**
	 * Creates a user and signs the app in as it, with the preferences and tables that the
	 * registration leaves.
	 */
	protected static JSONObject signIn(String name) throws Exception {
		JSONObject user = createUser(name);
		String key = user.getString("key");
		Common.editor.putString("user_key", key).putString("user_qr", user.getString("salt_qr"))
				.putString("user_name", name).putString("user_passwd", "pw-" + name).commit();
		Common.dbk.createNewKontaktTable(key);
		Common.dbm.createNewMagicTable(key);
		Common.dbc.createNewChatTable(key);
		return user;
	}

	protected static void makeContacts(JSONObject a, JSONObject b) throws Exception {
		post("add-contact", "key", b.getString("key"), "salt_qr", b.getString("salt_qr"), "user_key", a.getString("key"));
	}

	/**
	 * Taps the options menu item with this title, as the action bar does.
	 */
	protected static void clickMenu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return;
			}
		}
		fail("no menu item " + title);
	}

	/**
	 * Long-presses a list row and taps the context menu item with this title.
	 */
	protected static void clickContextMenu(ListView list, int position, String title) {
		shadowOf(list).populateItems();
		list.getChildAt(position).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		fail("no context menu item " + title);
	}

	/**
	 * Writes a one-colour PNG picture and returns its file.
	 */
	protected static File picture(int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = File.createTempFile("picture", ".png");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * @return the colour at the middle of what an image view shows
	 */
	protected static int shownColor(ImageView view) {
		Drawable drawable = view.getDrawable();
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(new Canvas(bitmap));
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	protected static String string(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
