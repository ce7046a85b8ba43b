package at.valsavel.disqret.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.valsavel.disqret.core.screen.ScreenReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StealthTest extends AppTest {

	private StealthActivity fake() {
		return Robolectric.buildActivity(StealthActivity.class, new Intent().putExtra("selective", false)).setup().get();
	}

	private String opened(android.app.Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void fakeScreenOpensTheAppOnlyFromTheSecretButton() throws Exception {
		StealthActivity stealth = fake();
		assertEquals(0, ((ColorDrawable) stealth.findViewById(R.id.btn_stealth_5).getBackground()).getColor());
		assertEquals(View.VISIBLE, stealth.findViewById(R.id.ll_stealth_footer).getVisibility());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(string(R.string.dialog_text_fake_info), ((TextView) info.findViewById(android.R.id.message)).getText().toString());

		Common.editor.putInt("stealth_button_id", R.id.btn_stealth_5).commit();
		ShadowDialog.reset();
		stealth = fake();
		assertNull(ShadowDialog.getLatestDialog());
		stealth.findViewById(R.id.btn_stealth_4).performClick();
		assertNull(opened(stealth));
		stealth.onBackPressed();
		assertFalse(stealth.isFinishing());
		stealth.findViewById(R.id.btn_stealth_scan).performClick();
		Intent scan = shadowOf(stealth).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("QR_CODE_MODE", scan.getStringExtra("com.google.zxing.client.android.SCAN.SCAN_MODE"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		stealth.findViewById(R.id.btn_stealth_scan).performClick();
		assertEquals(string(R.string.toast_error_no_scanner), ShadowToast.getTextOfLatestToast());
		stealth.findViewById(R.id.btn_stealth_5).performClick();
		assertEquals(ChoiceActivity.class.getName(), opened(stealth));

		signIn("anna");
		stealth = fake();
		stealth.findViewById(R.id.btn_stealth_5).performClick();
		assertEquals(MainActivity.class.getName(), opened(stealth));

		Common.editor.putBoolean("stealth_pin", true).commit();
		stealth = fake();
		stealth.findViewById(R.id.btn_stealth_5).performClick();
		assertEquals(PinActivity.class.getName(), opened(stealth));
		assertTrue(stealth.isFinishing());

		stealth = fake();
		stealth.findViewById(R.id.btn_stealth_exit).performClick();
		assertTrue(stealth.isFinishing());
	}

	@Test
	public void pinOpensTheAppOnlyWithTheRightCode() throws Exception {
		Common.editor.putString("stealth_pin_code", "1234").commit();
		PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		EditText field = (EditText) pin.findViewById(R.id.et_pin);
		pin.findViewById(R.id.btn_pin).performClick();
		assertEquals(string(R.string.error_field_required), field.getError().toString());
		field.setText("9999");
		pin.findViewById(R.id.btn_pin).performClick();
		assertEquals(string(R.string.error_wrong_pin), field.getError().toString());
		assertNull(opened(pin));
		assertFalse(pin.isFinishing());
		field.setText("1234");
		pin.findViewById(R.id.btn_pin).performClick();
		assertEquals(ChoiceActivity.class.getName(), opened(pin));
		assertTrue(pin.isFinishing());

		signIn("anna");
		pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		((EditText) pin.findViewById(R.id.et_pin)).setText("1234");
		pin.findViewById(R.id.btn_pin).performClick();
		assertEquals(MainActivity.class.getName(), opened(pin));
	}

	@Test
	public void appScreensCloseInTheBackgroundOnlyWithTheFakeFlag() throws Exception {
		signIn("anna");
		ActivityController<ChangePasswordActivity> first = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
		first.pause().stop();
		assertFalse("flag off", first.get().isFinishing());

		Common.editor.putBoolean("stealth_fake", true).commit();
		first.restart().resume();
		ActivityController<ChangeImageActivity> second = Robolectric.buildActivity(ChangeImageActivity.class).setup();
		first.pause().stop();
		assertFalse("moving between the app's screens", first.get().isFinishing());

		second.pause().stop();
		assertTrue("another app in front", second.get().isFinishing());

		first.restart().resume();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ScreenReceiver.screenOff);
		first.pause().stop();
		assertTrue("screen off", first.get().isFinishing());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(ScreenReceiver.screenOff);

		first.destroy();
		second.destroy();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.pause().stop();
		assertTrue("only screen, screen off", main.get().isFinishing());
		main.destroy();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Common.editor.putInt("stealth_button_id", R.id.btn_stealth_5).commit();
		ActivityController<StealthActivity> stealth = Robolectric.buildActivity(StealthActivity.class, new Intent().putExtra("selective", false)).setup();
		stealth.get().findViewById(R.id.btn_stealth_5).performClick();
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(stealth.get()).getNextStartedActivity());
		stealth.pause();
		main.setup();
		stealth.stop().destroy();
		main.pause();
		ActivityController<ChangePasswordActivity> password = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
		main.stop();
		assertFalse("the app is in front again", main.get().isFinishing());
		password.pause().stop().destroy();
		main.destroy();
	}
}
