package at.valsavel.disqret.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterActivityTest extends AppTest {

	private RegisterActivity open() {
		ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class).setup().get();
		choice.findViewById(R.id.btn_choice_register).performClick();
		Intent intent = shadowOf(choice).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(choice.isFinishing());
		return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
	}

	private void fill(RegisterActivity activity, String user, String email, String password) {
		((EditText) activity.findViewById(R.id.user_reg)).setText(user);
		((EditText) activity.findViewById(R.id.email_reg)).setText(email);
		((EditText) activity.findViewById(R.id.password_reg)).setText(password);
		activity.findViewById(R.id.btn_login_reg).performClick();
	}

	@Test
	public void registersANewUserAndOpensTheMainScreen() throws Exception {
		final RegisterActivity activity = open();
		fill(activity, "anna", "anna@example.org", "secret");
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		String key = Common.prefs.getString("user_key", null);
		assertNotNull(key);
		assertEquals("anna", Common.prefs.getString("user_name", null));
		String stored = Common.prefs.getString("user_passwd", null);
		assertFalse(stored.contains("secret"));
		assertEquals(44, stored.length());
		assertEquals(post("get-list", "key", key).getInt("status"), 1);
		assertNotNull(Common.prefs.getString("user_qr", null));
		assertTrue(Common.dbk.getAllContacts(key).isEmpty());
		assertTrue(Common.dbc.getAllChats(key, "x").isEmpty());
		assertTrue(Common.dbm.getAllMagicMs(key).isEmpty());
	}

	@Test
	public void refusesBadInputAndATakenEmail() throws Exception {
		RegisterActivity activity = open();
		fill(activity, "", "", "");
		assertEquals(string(R.string.error_field_required), ((EditText) activity.findViewById(R.id.user_reg)).getError().toString());
		assertEquals(string(R.string.error_field_required), ((EditText) activity.findViewById(R.id.email_reg)).getError().toString());
		assertEquals(string(R.string.error_field_required), ((EditText) activity.findViewById(R.id.password_reg)).getError().toString());
		fill(activity, "anna", "anna.example.org", "secret");
		assertEquals(string(R.string.error_invalid_email), ((EditText) activity.findViewById(R.id.email_reg)).getError().toString());
		assertNull(((EditText) activity.findViewById(R.id.user_reg)).getError());
		assertEquals(1, createUser("anna").getInt("status"));

		fill(activity, "anna", "anna@example.org", "secret");
		awaitToast(string(R.string.toast_error_register_fail));
		assertNull(Common.prefs.getString("user_key", null));
	}
}
