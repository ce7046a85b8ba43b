package at.valsavel.disqret.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.valsavel.disqret.core.entity.Chat;
import at.valsavel.disqret.core.entity.Kontakt;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest extends AppTest {

	private JSONObject anna, bob;
	private ActivityController<ChatActivity> controller;
	private ChatActivity chat;
	private ListView list;

	private void openChat() throws Exception {
		anna = signIn("anna");
		bob = createUser("bob");
		makeContacts(anna, bob);
		Common.dbk.addContact(new Kontakt("bob", bob.getString("key"), 0, "", Kontakt.STATE_OK), anna.getString("key"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("receiver_key", bob.getString("key"));
		controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		chat = controller.get();
		list = (ListView) chat.findViewById(R.id.lv_chat);
	}

	@After
	public void closeChat() {
		controller.pause().stop().destroy();
	}

	private void fromBob(String text) throws Exception {
		post("send-message", "user_key", bob.getString("key"), "receiver_key", anna.getString("key"), "message", text);
	}

	private void send(String text) {
		EditText field = (EditText) chat.findViewById(R.id.et_chat_send);
		shadowOf(chat).setCurrentFocus(chat.getWindow().getDecorView().findFocus());
		field.setText(text);
		chat.findViewById(R.id.btn_chat_send).performClick();
	}

	private View row(int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private void poll() {
		controller.pause().resume();
	}

	@Test
	public void showsTheConversationAndSendsText() throws Exception {
		openChat();
		fromBob("one");
		fromBob("two");
		poll();
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("Chat: bob", chat.getSupportActionBar().getTitle().toString());
		assertEquals("one", ((TextView) row(0).findViewById(R.id.list_item_chat_text)).getText().toString());
		assertEquals("two", ((TextView) row(1).findViewById(R.id.list_item_chat_text)).getText().toString());

		send("hello");
		chat.findViewById(R.id.btn_chat_send).performClick();
		assertEquals(string(R.string.toast_error_sending), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("hello", ((TextView) row(2).findViewById(R.id.list_item_chat_text_right)).getText().toString());
		assertEquals("", ((EditText) chat.findViewById(R.id.et_chat_send)).getText().toString());
		assertEquals(View.GONE, row(2).findViewById(R.id.list_item_chat_read_right).getVisibility());

		post("read-messages", "user_key", bob.getString("key"), "contacts", "[[\"" + anna.getString("key") + "\", 0]]");
		poll();
		await(() -> row(2).findViewById(R.id.list_item_chat_read_right).getVisibility() == View.VISIBLE);

		Chat first = Common.dbc.getAllChats(anna.getString("key"), bob.getString("key")).get(0);
		Common.dbc.deleteChat(first, anna.getString("key"));
		clickMenu(chat, string(R.string.menu_refresh));
		await(() -> Common.dbc.getAllChats(anna.getString("key"), bob.getString("key")).size() == 3);
	}

	@Test
	public void bringsTheAutoReplyAndRefusesSendingOffline() throws Exception {
		openChat();
		post("auto_responder", "key", bob.getString("key"), "auto_respond_status", "1", "auto_respond_message", "away");
		send("hello");
		await(() -> list.getAdapter().getCount() == 1);
		poll();
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("away", ((TextView) row(1).findViewById(R.id.list_item_chat_text)).getText().toString());

		ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		send("offline");
		assertEquals(string(R.string.toast_error_no_network), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);

		// A send whose sync reaches no server can be tried again
		System.setProperty("http.proxyPort", "1");
		send("again");
		await(() -> chat.loadChat.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(string(R.string.toast_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		send("again");
		await(() -> list.getAdapter().getCount() >= 3);

		// The server counts two unread messages of anna's, but one chat is stored here
		poll();
		await(() -> list.getAdapter().getCount() == 4);
		List<Chat> stored = Common.dbc.getAllChats(anna.getString("key"), bob.getString("key"));
		for (Chat old : stored.subList(0, 3)) {
			Common.dbc.deleteChat(old, anna.getString("key"));
		}
		final ChatActivity.LoadChatTask previous = chat.loadChat;
		poll();
		await(() -> chat.loadChat != previous && chat.loadChat.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(chat.loadChat.isCancelled());
		fromBob("later");
		poll();
		await(() -> Common.dbc.getAllChats(anna.getString("key"), bob.getString("key")).size() == 2);
	}

	@Test
	public void sendsAPickedPicture() throws Exception {
		openChat();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_chat_add_image).getVisibility());
		shadowOf(chat).setCurrentFocus(chat.getWindow().getDecorView().findFocus());
		chat.findViewById(R.id.btn_chat_add_image).performClick();
		Intent chooser = shadowOf(chat).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File note = File.createTempFile("note", ".txt");
		note.deleteOnExit();
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
		awaitToast(string(R.string.toast_error_image));
		await(() -> chat.loadChat == null || chat.loadChat.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(Color.GREEN))));
		await(() -> list.getAdapter().getCount() == 1);
		final ImageView image = (ImageView) row(0).findViewById(R.id.list_item_chat_image_right_image);
		await(() -> shownColor(image) == Color.GREEN);
		assertTrue(new File(Common.FILE_DIR, "buffer.png").exists());
	}
}
