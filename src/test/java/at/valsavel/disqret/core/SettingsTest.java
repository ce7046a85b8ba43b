package at.valsavel.disqret.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import at.valsavel.disqret.core.database.DatabaseHelper;
import at.valsavel.disqret.core.requests.WebRequest;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTest {

	private static final int USER_NAME = 0, QR = 1, PASSWORD = 2, PICTURE = 3, DELETE = 4, FAKE = 5, PIN = 6,
			PIN_CODE = 7, AUTO = 8, AUTO_TEXT = 9, PUSH = 10, PUSH_TEXT = 11, LOGOUT = 12;

	private JSONObject anna;
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView list;

	private void openSettings() throws Exception {
		anna = signIn("anna");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		list = (ListView) main.findViewById(android.R.id.list);
	}

	private Preference entry(int position) {
		return (Preference) list.getAdapter().getItem(position);
	}

	private void tap(int position) {
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps a dialog entry, types the text into the dialog's field (if any) and presses a button.
	 */
	private void dialog(int position, int fieldId, String text, int button) {
		tap(position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (fieldId != 0) {
			((EditText) dialog.findViewById(fieldId)).setText(text);
		}
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void changesTheUserNameAndTheQrCode() throws Exception {
		openSettings();
		assertEquals("anna", entry(USER_NAME).getSummary().toString());
		dialog(USER_NAME, R.id.et_dialog_change_user_name, "annie", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("anna", Common.prefs.getString("user_name", null));
		dialog(USER_NAME, R.id.et_dialog_change_user_name, "annie", DialogInterface.BUTTON_POSITIVE);
		awaitToast(string(R.string.toast_success_change_nickname));
		assertEquals("annie", Common.prefs.getString("user_name", null));
		assertEquals("annie", entry(USER_NAME).getSummary().toString());
		ShadowToast.reset();
		dialog(USER_NAME, R.id.et_dialog_change_user_name, "", DialogInterface.BUTTON_POSITIVE);
		awaitToast(string(R.string.toast_success_change_nickname));
		assertEquals("annie", Common.prefs.getString("user_name", null));
		JSONObject bob = createUser("bob");
		makeContacts(bob, anna);
		assertEquals("annie", post("get-list", "key", bob.getString("key")).getJSONArray("contacts").getJSONObject(0).getString("name"));

		String old = anna.getString("salt_qr");
		dialog(QR, 0, null, DialogInterface.BUTTON_POSITIVE);
		awaitToast(string(R.string.toast_success_change_qr));
		assertFalse(old.equals(Common.prefs.getString("user_qr", old)));
		main.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
		assertTrue(FragmentQRTest.decode(shown).endsWith("/" + Common.prefs.getString("user_qr", "")));
		JSONObject carol = createUser("carol");
		assertEquals(2, post("add-contact", "key", anna.getString("key"), "salt_qr", old, "user_key", carol.getString("key")).getInt("status"));
		assertEquals(1, post("add-contact", "key", anna.getString("key"), "salt_qr", Common.prefs.getString("user_qr", ""),
				"user_key", carol.getString("key")).getInt("status"));
	}

	@Test
	public void changesThePassword() throws Exception {
		openSettings();
		tap(PASSWORD);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
		final ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
		EditText old = (EditText) change.findViewById(R.id.change_password_old);
		final EditText fresh = (EditText) change.findViewById(R.id.change_password_new);
		EditText again = (EditText) change.findViewById(R.id.change_password_re);
		change.findViewById(R.id.btn_change_password).performClick();
		assertEquals(string(R.string.error_field_required), old.getError().toString());
		assertEquals(string(R.string.error_field_required), fresh.getError().toString());
		assertEquals(string(R.string.error_field_required), again.getError().toString());

		old.setText("wrong");
		fresh.setText("new1");
		again.setText("new2");
		change.findViewById(R.id.btn_change_password).performClick();
		await(() -> fresh.getError() != null);
		assertEquals(string(R.string.error_incorrect_password), fresh.getError().toString());
		assertEquals(string(R.string.error_incorrect_password), again.getError().toString());

		again.setText("new1");
		change.findViewById(R.id.btn_change_password).performClick();
		awaitToast(string(R.string.toast_error));
		assertFalse(change.isFinishing());

		old.setText("pw-anna");
		change.findViewById(R.id.btn_change_password).performClick();
		awaitToast(string(R.string.toast_success_change_password));
		assertTrue(change.isFinishing());
		assertEquals(1, post("change-password", "key", anna.getString("key"), "oldpass", "new1", "newpass", "x").getInt("status"));
	}

	@Test
	public void showsAndChangesTheProfilePicture() throws Exception {
		openSettings();
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("key", anna.getString("key")));
		String name = WebRequest.postData("change-profile-picture", data, picture(Color.RED).getAbsolutePath()).getString("profile_picture");
		Common.editor.putString("image_name", name).commit();
		tap(PICTURE);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ChangeImageActivity.class.getName(), intent.getComponent().getClassName());
		ChangeImageActivity change = Robolectric.buildActivity(ChangeImageActivity.class, intent).setup().get();
		final ImageView image = (ImageView) change.findViewById(R.id.iv_change_image);
		await(() -> shownColor(image) == Color.RED);

		change.findViewById(R.id.btn_change_image).performClick();
		Intent chooser = shadowOf(change).getNextStartedActivity();
		shadowOf(change).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(Color.YELLOW))));
		awaitToast(string(R.string.toast_success_change_image));
		assertFalse(name.equals(Common.prefs.getString("image_name", name)));
		assertEquals(Common.prefs.getString("image_name", null), post("get-list", "key", anna.getString("key")).getString("profile_picture"));
		await(() -> shownColor(image) == Color.YELLOW);
	}

	@Test
	public void deletesTheAccount() throws Exception {
		openSettings();
		dialog(DELETE, R.id.et_dialog_delete_account_password, "wrong", DialogInterface.BUTTON_POSITIVE);
		awaitToast(string(R.string.toast_error_password_fail));
		assertFalse(main.isFinishing());

		dialog(DELETE, R.id.et_dialog_delete_account_password, "pw-anna", DialogInterface.BUTTON_POSITIVE);
		awaitToast(string(R.string.toast_success_delete_account));
		assertTrue(main.isFinishing());
		assertEquals(0, post("get-list", "key", anna.getString("key")).getInt("status"));
		assertNull(Common.prefs.getString("user_key", null));
		DatabaseHelper helper = DatabaseHelper.getInstance(main);
		assertFalse(helper.isTableExists("kontakte_" + anna.getString("key"), null));
		assertFalse(helper.isTableExists("chats_" + anna.getString("key"), null));
		assertFalse(helper.isTableExists("magic_" + anna.getString("key"), null));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(ChoiceActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchesTheAutoResponderAndPush() throws Exception {
		openSettings();
		JSONObject bob = createUser("bob");
		makeContacts(anna, bob);
		final CheckBoxPreference auto = (CheckBoxPreference) entry(AUTO);
		tap(AUTO_TEXT);
		AlertDialog suggestions = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, ((AutoCompleteTextView) suggestions.findViewById(R.id.et_pref_auto_responder)).getAdapter().getCount());
		suggestions.dismiss();
		dialog(AUTO_TEXT, R.id.et_pref_auto_responder, "on holiday", DialogInterface.BUTTON_POSITIVE);
		awaitToast(string(R.string.toast_success_responder_message_change));
		assertEquals("on holiday", Common.prefs.getString("auto_responder_text", null));
		assertEquals("on holiday", entry(AUTO_TEXT).getSummary().toString());
		ShadowToast.reset();
		dialog(AUTO_TEXT, R.id.et_pref_auto_responder, "", DialogInterface.BUTTON_POSITIVE);
		awaitToast(string(R.string.toast_success_responder_message_change));
		assertEquals("on holiday", Common.prefs.getString("auto_responder_text", null));

		tap(AUTO);
		awaitToast(string(R.string.toast_success_responder_active));
		assertTrue(auto.isChecked());
		post("send-message", "user_key", bob.getString("key"), "receiver_key", anna.getString("key"), "message", "hi");
		JSONObject reply = post("read-messages", "user_key", bob.getString("key"), "contacts", "[[\"" + anna.getString("key") + "\", 0]]");
		assertEquals("on holiday", reply.getJSONArray("chat").getJSONObject(0).getJSONArray("messages").getJSONObject(1).getString("message"));
		tap(AUTO);
		awaitToast(string(R.string.toast_success_responder_no));
		assertFalse(auto.isChecked());

		Common.editor.putString("user_key", "nobody").commit();
		tap(AUTO);
		awaitToast(string(R.string.toast_error));
		assertFalse(auto.isChecked());
		assertFalse(Common.prefs.getBoolean("auto_responder", true));
		Common.editor.putString("user_key", anna.getString("key")).commit();

		CheckBoxPreference push = (CheckBoxPreference) entry(PUSH);
		tap(PUSH);
		awaitToast(string(R.string.toast_success_push_active));
		assertTrue(push.isChecked());
		assertNotNull(Common.prefs.getString("push_regID", null));
		dialog(PUSH_TEXT, R.id.et_pref_push, "ping", DialogInterface.BUTTON_POSITIVE);
		awaitToast(string(R.string.toast_success_push_message_change));
		assertEquals("ping", Common.prefs.getString("push_text", null));
		assertEquals("ping", entry(PUSH_TEXT).getSummary().toString());
		ShadowToast.reset();
		dialog(PUSH_TEXT, R.id.et_pref_push, "", DialogInterface.BUTTON_POSITIVE);
		awaitToast(string(R.string.toast_success_push_message_change));
		assertEquals("ping", Common.prefs.getString("push_text", null));
		tap(PUSH);
		awaitToast(string(R.string.toast_success_push_no));
		assertFalse(push.isChecked());

		// Leaving the screen while the auto responder request runs
		synchronized (backend) {
			tap(AUTO);
			controller.pause().stop().destroy();
		}
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		await(() -> done.getCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsTheFakeScreenThePinAndLogsOut() throws Exception {
		openSettings();
		tap(FAKE);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(StealthActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("selective", false));
		StealthActivity stealth = Robolectric.buildActivity(StealthActivity.class, intent).setup().get();
		stealth.findViewById(R.id.btn_stealth_7).performClick();
		assertEquals(R.id.btn_stealth_7, Common.prefs.getInt("stealth_button_id", 0));
		assertTrue(stealth.isFinishing());

		tap(PIN);
		assertTrue(Common.prefs.getBoolean("stealth_pin", false));
		dialog(PIN_CODE, android.R.id.edit, "1234", DialogInterface.BUTTON_POSITIVE);
		assertEquals("1234", Common.prefs.getString("stealth_pin_code", null));
		assertEquals("1234", entry(PIN_CODE).getSummary().toString());

		tap(LOGOUT);
		assertTrue(main.isFinishing());
		for (String key : new String[] { "user_key", "stealth_button_id", "stealth_fake", "stealth_pin_code", "stealth_pin" }) {
			assertFalse(key, Common.prefs.contains(key));
		}
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(ChoiceActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		signIn("bob");
		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickMenu(other, string(R.string.menu_off));
		assertTrue(Common.prefs.getBoolean("stealth_fake", false));
		assertTrue(other.isFinishing());
	}
}
