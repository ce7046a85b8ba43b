package at.valsavel.disqret.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * First screen on a device with no account: it leads to the registration.
 */
public class ChoiceActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice);
		findViewById(R.id.btn_choice_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChoiceActivity.this, RegisterActivity.class));
				finish();
			}
		});
	}
}
