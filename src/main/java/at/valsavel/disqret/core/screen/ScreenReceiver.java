package at.valsavel.disqret.core.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps whether the screen is off, for Common.isAppOnTop(). BaseActivity registers it for
 * SCREEN_ON and SCREEN_OFF.
 */
public class ScreenReceiver extends BroadcastReceiver {

	public static boolean screenOff = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			screenOff = true;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			screenOff = false;
		}
	}
}
