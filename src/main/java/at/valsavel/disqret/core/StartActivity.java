/*
 * Picks the first screen on launch from stored preferences and finishes itself each time, so it
 * never stays on the back stack. The checks run in priority order: the fake stealth screen, then
 * the PIN screen, then the main screen when a user key is stored, otherwise the choice screen.
 */
package at.valsavel.disqret.core;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class StartActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;

		if (Common.prefs.getBoolean(getString(R.string.core_key_stealth_fake), false)) {
			intent = new Intent(this, StealthActivity.class);
			// False means the stealth screen runs as the disguise that unlocks, not as the picker
			// for the secret button.
			intent.putExtra("selective", false);
			startActivity(intent);
			finish();
		} else
			if (Common.prefs.getBoolean(getString(R.string.core_key_stealth_pin), false)) {
				intent = new Intent(this, PinActivity.class);
				startActivity(intent);
				finish();
			} else {
				if (Common.prefs.contains(getString(R.string.core_key_user_key))) {
					intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					intent = new Intent(this, ChoiceActivity.class);
					startActivity(intent);
					finish();
				}
			}
	}

}
