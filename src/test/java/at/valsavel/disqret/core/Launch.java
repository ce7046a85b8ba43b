/*
 * Starts the app as the launcher would, follows the activity the start screen launches, and prints
 * that screen's class name together with the text of every shown TextView in its view tree.
 */
package at.valsavel.disqret.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from the launcher intent under Robolectric and prints the screen that opened
 * (README: run it with -Dtest=Launch).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		// The started intent names its target only by class name, so the class is loaded
		// reflectively and built with that same intent.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		System.out.println("Screen opened: " + screen.getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth first: a shown TextView, including any subclass such as Button or
	 * EditText, is printed before any ViewGroup's children are visited in index order.
	 */
	private void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
