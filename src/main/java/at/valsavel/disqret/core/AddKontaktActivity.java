package at.valsavel.disqret.core;

import android.os.Bundle;

import at.valsavel.disqret.core.fragment.FragmentQR;

/**
 * Adds a contact by QR code: it shows FragmentQR, whose scan and image buttons add one.
 */
public class AddKontaktActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_kontakt);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fl_add_kontakt, new FragmentQR()).commit();
		}
	}
}
