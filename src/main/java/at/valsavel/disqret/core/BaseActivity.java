package at.valsavel.disqret.core;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import at.valsavel.disqret.core.screen.ScreenReceiver;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * BaseActivity to register the receiver
 * Receive a broadcast if the screen is on
 * Receive a broadcast if the screen is off
 *
 * to look for the stealth mode and close activity, if the app is on background
 */
public class BaseActivity extends SherlockFragmentActivity {

    /**
     * Receiver
     */
    private BroadcastReceiver mReceiver;

    /**
     * Filter
     */
    private IntentFilter filter;

    /**
     * Register the broadcast receiver
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen to screen on
        if (filter == null) {
            // SCREEN_ON and SCREEN_OFF are delivered only to receivers registered at runtime,
            // hence registration in code.
            filter = new IntentFilter("android.intent.action.SCREEN_ON");
        }

        // Set screenreceiver to the receiver
        if (mReceiver == null) {
            mReceiver = new ScreenReceiver();
        }

        // Listen to screen off and register the receiver
        filter.addAction("android.intent.action.SCREEN_OFF");
        // Each activity instance registers its own receiver; onDestroy must undo this.
        registerReceiver(mReceiver, filter);
    }

    /**
     * Unregister the receiver
     */
    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; skipping it leaks the receiver.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Stealth mode
     */
    @Override
    protected void onStop() {
        // Check if stealth on
        if (!Common.isAppOnTop()) {
            // When the app has left the foreground and the stealth preference is on, every
            // activity closes itself as it stops.
            if (Common.prefs.getBoolean(getString(R.string.core_key_stealth_fake), false)) {
                // On stealth, close activity
                finish();
            }
        }
        super.onStop();
    }
}
