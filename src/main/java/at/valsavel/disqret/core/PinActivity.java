package at.valsavel.disqret.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Asks for the PIN code of the PIN lock. The right one opens the app as StartActivity does.
 */
public class PinActivity extends SherlockActivity {

	private EditText pin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin);
		getSupportActionBar().setTitle(getString(R.string.ab_title_pin));
		pin = (EditText) findViewById(R.id.et_pin);
		findViewById(R.id.btn_pin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPin();
			}
		});
	}

	private void checkPin() {
		String code = pin.getText().toString();
		if (TextUtils.isEmpty(code)) {
			pin.setError(getString(R.string.error_field_required));
		} else if (!code.equals(Common.prefs.getString(getString(R.string.core_key_stealth_pin_code), ""))) {
			pin.setError(getString(R.string.error_wrong_pin));
		} else {
			Intent intent;
			if (Common.prefs.contains(getString(R.string.core_key_user_key))) {
				intent = new Intent(this, MainActivity.class);
			} else {
				intent = new Intent(this, ChoiceActivity.class);
			}
			startActivity(intent);
			finish();
		}
	}
}
