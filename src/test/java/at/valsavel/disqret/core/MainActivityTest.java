/*
 * Tests the contacts tab of MainActivity at navigation index 2: the listing with unread counts and
 * profile pictures, behaviour without a network, and opening, blocking, unblocking and deleting a
 * contact. annaAndBob links two users and has the second one send messages to the first, who is
 * signed in. openChatTab starts the activity on that tab. The tests then poll with await until the
 * list reflects the server state.
 */
package at.valsavel.disqret.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.valsavel.disqret.core.requests.WebRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics lets shownColor read real pixels from the loaded profile pictures.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTest {

	/**
	 * These are set by annaAndBob, which every test calls first.
	 */
	private JSONObject anna, bob;

	/**
	 * Messages go from the second user to the signed-in user, so they count as unread for the
	 * signed-in user. Their texts run from hi 0 up to hi messages-1.
	 */
	private void annaAndBob(int messages) throws Exception {
		anna = signIn("anna");
		bob = createUser("bob");
		makeContacts(anna, bob);
		for (int i = 0; i < messages; i++) {
			post("send-message", "user_key", bob.getString("key"), "receiver_key", anna.getString("key"), "message", "hi " + i);
		}
	}

	private MainActivity openChatTab(ActivityController<MainActivity> controller) throws Exception {
		MainActivity main = controller.setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void syncsContactsWithTheirNewMessagesAndPictures() throws Exception {
		annaAndBob(3);
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("key", bob.getString("key")));
		// Uploads a blue picture as the second user's profile image, so the row image can later be
		// told apart from the placeholder by color.
		WebRequest.postData("change-profile-picture", data, picture(Color.BLUE).getAbsolutePath());
		JSONObject carol = createUser("carol");
		makeContacts(anna, carol);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		final MainActivity main = openChatTab(controller);
		final TextView empty = (TextView) main.findViewById(R.id.tv_no_kontakt);
		await(() -> main.kontaktAdapt.getCount() == 2 && empty.getVisibility() == View.GONE);
		Button notification = (Button) main.findViewById(R.id.btn_chat_notification);
		// A count of 3 gives the plural text; the offline test checks the singular case with 1.
		assertEquals("3 new messages", notification.getText().toString());
		notification.performClick();
		assertEquals(View.GONE, notification.getVisibility());

		ListView list = (ListView) main.findViewById(R.id.lv_kontakt);
		shadowOf(list).populateItems();
		// Row 0 is the contact with unread messages, and the third user's row has no chat bubble.
		View bobRow = list.getChildAt(0);
		assertEquals("bob", ((TextView) bobRow.findViewById(R.id.list_item_kontakt_label)).getText().toString());
		assertEquals("3", ((TextView) bobRow.findViewById(R.id.list_item_kontakt_messages)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.list_item_kontakt_chatbubble).getVisibility());
		final ImageView bobImage = (ImageView) bobRow.findViewById(R.id.list_item_kontakt_image);
		// The picture arrives after the row is drawn, so the test waits for blue, while the other
		// row keeps a placeholder that is not blue.
		await(() -> shownColor(bobImage) == Color.BLUE);
		int placeholder = shownColor((ImageView) list.getChildAt(1).findViewById(R.id.list_item_kontakt_image));
		assertTrue(placeholder != Color.BLUE);

		post("delete-contact", "user_key", anna.getString("key"), "key", bob.getString("key"));
		post("delete-contact", "user_key", anna.getString("key"), "key", carol.getString("key"));
		// Contacts deleted on the server disappear after a pause and resume cycle, and the empty
		// text shows.
		controller.pause().resume();
		await(() -> main.kontaktAdapt.getCount() == 0 && empty.getVisibility() == View.VISIBLE);
	}

	@Test
	public void showsTheSingularTextAndSendsNothingOffline() throws Exception {
		annaAndBob(1);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network means offline. Opening the tab shows the no-network toast, and
		// even after a short sleep and idle no contact has loaded.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		final MainActivity main = openChatTab(controller);
		assertEquals(string(R.string.toast_error_no_network), ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, main.kontaktAdapt.getCount());

		// Restoring the saved network info and resuming loads the contacts again, and one message
		// uses the singular text.
		shadowOf(cm).setActiveNetworkInfo(online);
		controller.pause().resume();
		final Button notification = (Button) main.findViewById(R.id.btn_chat_notification);
		await(() -> notification.getVisibility() == View.VISIBLE);
		assertEquals("1 new message", notification.getText().toString());
	}

	@Test
	public void contactsTabOpensBlocksAndDeletesContacts() throws Exception {
		annaAndBob(2);
		final MainActivity main = openChatTab(Robolectric.buildActivity(MainActivity.class));
		await(() -> main.kontaktAdapt.getCount() == 1);
		ListView list = (ListView) main.findViewById(R.id.lv_kontakt);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.getString("key"), chat.getStringExtra("receiver_key"));
		// Opening the chat passes the contact's key as receiver_key and resets its new_messages in
		// the local database to 0.
		assertEquals(0, Common.dbk.getContact(anna.getString("key"), bob.getString("key")).new_messages);

		clickContextMenu(list, 0, string(R.string.option_block));
		awaitToast(string(R.string.toast_blocked_contact));
		// Blocking sets the server status to 2 and greys the label. Item 0 of the edit button's
		// dialog unblocks the contact, and the status returns to 1.
		assertEquals(2, post("get-list", "key", anna.getString("key")).getJSONArray("contacts").getJSONObject(0).getInt("status"));
		shadowOf(list).populateItems();
		assertEquals(Color.GRAY, ((TextView) list.getChildAt(0).findViewById(R.id.list_item_kontakt_label)).getCurrentTextColor());
		list.getChildAt(0).findViewById(R.id.btn_list_item_kontakt_edit).performClick();
		shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0);
		awaitToast(string(R.string.toast_deblocked_contact));
		assertEquals(1, post("get-list", "key", anna.getString("key")).getJSONArray("contacts").getJSONObject(0).getInt("status"));

		clickContextMenu(list, 0, string(R.string.option_delete));
		awaitToast(string(R.string.toast_deleted_contact));
		// After the only contact is deleted, get-list's contacts value is null or absent, and the
		// adapter is empty.
		assertTrue(post("get-list", "key", anna.getString("key")).isNull("contacts"));
		assertEquals(0, main.kontaktAdapt.getCount());

		clickMenu(main, string(R.string.menu_add));
		assertEquals(AddKontaktActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The off menu item sets the stealth_fake preference and finishes the activity.
		clickMenu(main, string(R.string.menu_off));
		assertTrue(Common.prefs.getBoolean("stealth_fake", false));
		assertTrue(main.isFinishing());
	}
}
