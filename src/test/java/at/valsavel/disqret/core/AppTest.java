package at.valsavel.disqret.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import at.valsavel.disqret.core.requests.WebRequest;

import backend.Backend;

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
		long end = System.currentTimeMillis() + 10000;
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

	protected static String string(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
