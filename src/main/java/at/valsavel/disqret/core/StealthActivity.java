/*
 * Shows a grid of decoy buttons that either records which button is the secret one or, once one is
 * stored, works as a disguise that unlocks the app. The "selective" intent extra picks the mode.
 * In picking mode any click stores the clicked view's id and closes the screen. In disguise mode
 * only the stored button leads on, to the PIN, main or choice screen, while scan starts an
 * external QR scanner and exit closes. Back is disabled.
 */
package at.valsavel.disqret.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

public class StealthActivity extends SherlockActivity implements View.OnClickListener {

	/**
	 * Filled in onCreate from every row under the root, which must hold only LinearLayouts or the
	 * cast throws.
	 */
	private List<Button> buttons;
	private Button scan;
	private Button exit;
	private boolean selective = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stealth);

		LinearLayout footer = (LinearLayout)findViewById(R.id.ll_stealth_footer);

		LinearLayout root = (LinearLayout)findViewById(R.id.ll_stealth_root);
		buttons = new ArrayList<Button>();
		// Two-level walk: children that are not Buttons throw ClassCastException on the cast and
		// are skipped.
		for (int i = 0; i < root.getChildCount(); i++) {
			LinearLayout child = (LinearLayout)root.getChildAt(i);
			for (int j = 0; j < child.getChildCount(); j++) {
				try {
					Button button = (Button)child.getChildAt(j);
					buttons.add(button);
				} catch (ClassCastException exception) {
				}
			}
		}

		selective = getIntent().getBooleanExtra("selective", false);

		for (Button button : buttons) {
			button.setOnClickListener(this);
			// Disguise mode makes the buttons transparent and shows the footer, while picking mode
			// keeps the backgrounds so the choices can be seen and hides the footer.
			if (!selective) {
				button.setBackgroundColor(Color.TRANSPARENT);
				footer.setVisibility(View.VISIBLE);
			} else
				footer.setVisibility(View.INVISIBLE);

		}
		scan = (Button)findViewById(R.id.btn_stealth_scan);
		exit = (Button)findViewById(R.id.btn_stealth_exit);
		// Scan and exit share this listener, so in picking mode a click on them stores their id
		// like any other button.
		scan.setOnClickListener(this);
		exit.setOnClickListener(this);

		// Nothing stored reads as the default 0, so the info dialog appears in both modes until a
		// positive id has been saved.
		if (Common.prefs.getInt(getString(R.string.core_key_stealth_button_id), 0) <= 0)
			new AlertDialog.Builder(this).setTitle(getString(R.string.settings_fake))
					.setMessage(getString(R.string.dialog_text_fake_info))
					.setPositiveButton(android.R.string.ok, null).show();

	}

	@Override
	public void onClick(View v) {
		if (selective) {
			// commit writes synchronously, so the id is stored before the screen closes.
			Common.editor.putInt(getString(R.string.core_key_stealth_button_id), v.getId());
			Common.editor.commit();
			finish();
		} else {
			// The secret-button check runs before the scan and exit checks, so if the stored id
			// equals one of theirs, that button unlocks instead.
			if (v.getId() == Common.prefs.getInt(getString(R.string.core_key_stealth_button_id), 0)) {

				if (Common.prefs.getBoolean(getString(R.string.core_key_stealth_pin), false)) {
					Intent intent = new Intent(this, PinActivity.class);
					startActivity(intent);
					finish();
				} else {
					if (!Common.prefs.contains(getString(R.string.core_key_user_key))) {
						Intent intent = new Intent(this, ChoiceActivity.class);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(this, MainActivity.class);
						startActivity(intent);
						finish();
					}
				}

			} else
				if (v.getId() == scan.getId()) {
					// Asks for QR-only scanning without saving history, and a toast replaces the
					// crash when no app handles the intent.
					Intent scanner = new Intent("com.google.zxing.client.android.SCAN");
					scanner.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE",
							"QR_CODE_MODE");
					scanner.putExtra("SAVE_HISTORY", false);
					try {
						startActivity(scanner);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(this, getString(R.string.toast_error_no_scanner), Toast.LENGTH_LONG).show();
					}
				} else
					if (v.getId() == exit.getId()) {
						this.finish();
					}
		}
	}

	/**
	 * Left empty so only the secret button or exit can leave this screen.
	 */
	@Override
	public void onBackPressed() {
       // No back button
	}
}
