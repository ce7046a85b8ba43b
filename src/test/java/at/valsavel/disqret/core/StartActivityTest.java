package at.valsavel.disqret.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTest {

	private Intent launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void opensTheScreenThatTheStoredStateAsksFor() throws Exception {
		assertEquals(ChoiceActivity.class.getName(), launch().getComponent().getClassName());

		signIn("anna");
		Intent main = launch();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertEquals(4, activity.getSupportActionBar().getTabCount());
		assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
		Common.editor.putInt("stealth_button_id", R.id.btn_stealth_5).commit();
		activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());

		Common.editor.putBoolean("stealth_pin", true).commit();
		assertEquals(PinActivity.class.getName(), launch().getComponent().getClassName());

		Common.editor.putBoolean("stealth_fake", true).commit();
		assertEquals(StealthActivity.class.getName(), launch().getComponent().getClassName());
	}
}
