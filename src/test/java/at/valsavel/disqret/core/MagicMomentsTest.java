/*
 * Exercises the magic-moment flow. It covers picking a place and radius on the map screen, filling
 * in times and texts on the next screen, and listing saved moments with the matches found among
 * other users' moments. DeviceGeocoder is installed as a Geocoder shadow and answers every lookup
 * from its static address list or with an IOException, so tests steer tap and search results by
 * editing its two static fields. The moment helper saves moments straight through the server API,
 * so the listing test starts from known data. Map checks read markers, circles and the camera
 * target from the map held by the MapFragment.
 */
package at.valsavel.disqret.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering the shadow here routes every Geocoder call made during these tests to
 * DeviceGeocoder.
 */
@Config(shadows = MagicMomentsTest.DeviceGeocoder.class)
public class MagicMomentsTest extends AppTest {

	/**
	 * The device's geocoder: every Geocoder answers with the addresses set here, or fails.
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * This list is returned as is for any coordinates, name or max. Tests add to it, insert at
		 * its head, or set it to null.
		 */
		static List<Address> addresses = new ArrayList<Address>();
		/**
		 * When true, each lookup throws before the list is consulted.
		 */
		static boolean fails;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
			if (fails) {
				throw new IOException("no service");
			}
			return addresses;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			// Name searches ignore the name and go through the coordinate lookup, so they share
			// both its list and its failure mode.
			return getFromLocation(0, 0, max);
		}
	}

	/**
	 * Sets only the locality and coordinates, which the map screen uses as the marker title and
	 * position.
	 */
	private static Address address(String locality, double latitude, double longitude) {
		Address address = new Address(Locale.GERMANY);
		address.setLocality(locality);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		return address;
	}

	/**
	 * The map comes from the MapFragment with id map in the activity's framework fragment manager.
	 */
	private static GoogleMap map(AddMagicActivity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void placesTheMomentOnTheMap() throws Exception {
		signIn("anna");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		clickMenu(main, string(R.string.menu_add));
		// The add menu on navigation index 3 starts AddMagicActivity, and its intent is reused to
		// build that activity.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(AddMagicActivity.class.getName(), open.getComponent().getClassName());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.2);
		here.setLongitude(16.37);
		// The last known GPS fix is set before the activity starts, so the first marker and the
		// camera are placed on it.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AddMagicActivity add = Robolectric.buildActivity(AddMagicActivity.class, open).setup().get();
		GoogleMap map = map(add);
		assertEquals(1, map.getMarkers().size());
		assertEquals(48.2, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(string(R.string.marker_magic_moment), map.getMarkers().get(0).getTitle());
		assertEquals(16.37, map.getCameraTarget().longitude, 1e-9);
		// The circle starts with radius 100, and selecting list navigation item 2 changes it to
		// 1000.
		assertEquals(100, map.getCircles().get(0).getRadius(), 1e-9);
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, add.getSupportActionBar().getNavigationMode());
		add.getSupportActionBar().setSelectedNavigationItem(2);
		assertEquals(1000, map.getCircles().get(0).getRadius(), 1e-9);

		// A tap moves the marker to the geocoder's first address. Tapping 48.2101, 16.3601 gives a
		// single marker titled Wien at 48.21, and the chosen 1000 radius is kept.
		DeviceGeocoder.addresses.add(address("Wien", 48.21, 16.36));
		map.click(new LatLng(48.2101, 16.3601));
		assertEquals(1, map.getMarkers().size());
		assertEquals("Wien", map.getMarkers().get(0).getTitle());
		assertEquals(48.21, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(1000, map.getCircles().get(0).getRadius(), 1e-9);

		// When geocoding fails, the marker sits at the tapped point (longitude 2) with the default
		// title.
		DeviceGeocoder.fails = true;
		map.click(new LatLng(1, 2));
		assertEquals(string(R.string.marker_magic_moment), map.getMarkers().get(0).getTitle());
		assertEquals(2, map.getMarkers().get(0).getPosition().longitude, 1e-9);
		DeviceGeocoder.fails = false;
		// btn_map moves the marker back to the last known fix, 48.2, and still leaves exactly one
		// circle.
		add.findViewById(R.id.btn_map).performClick();
		assertEquals(48.2, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(1, map.getCircles().size());

		// Inserting at index 0 makes this address the search's first hit. The looper is idled
		// after OK so the search result reaches the map.
		DeviceGeocoder.addresses.add(0, address("Graz", 47.07, 15.44));
		clickMenu(add, string(R.string.menu_search));
		AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(search).getView()).setText("Graz");
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Graz", map.getMarkers().get(0).getTitle());
		assertEquals(47.07, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(1, map.getMarkers().size());

		// Next hands the marker position and radius to AddMomentActivity as the latitude,
		// longitude and radius extras, then finishes this screen.
		clickMenu(add, string(R.string.menu_next));
		Intent next = shadowOf(add).getNextStartedActivity();
		assertEquals(AddMomentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(47.07, next.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(15.44, next.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals(1000, next.getIntExtra("radius", 0));
		assertTrue(add.isFinishing());
	}

	@Test
	public void withoutLocationAsksForTheSettingsAndAMarker() throws Exception {
		signIn("anna");
		// Disabling every provider leaves no usable location, so the screen opens without a
		// marker.
		for (String provider : locationManager().getAllProviders()) {
			shadowOf(locationManager()).setProviderEnabled(provider, false);
		}
		AddMagicActivity add = Robolectric.buildActivity(AddMagicActivity.class).setup().get();
		assertTrue(map(add).getMarkers().isEmpty());
		// With no location, btn_map opens the location source settings, and returning from them
		// with RESULT_CANCELED shows the no-service toast.
		add.findViewById(R.id.btn_map).performClick();
		Intent settings = shadowOf(add).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		shadowOf(add).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(string(R.string.toast_error_no_service), ShadowToast.getTextOfLatestToast());

		// A tap where the geocoder finds no address takes the marker away, and a search that
		// finds none leaves the map as it is
		DeviceGeocoder.fails = true;
		// A failing geocoder still leaves one marker at the tapped point.
		map(add).click(new LatLng(1, 2));
		assertEquals(1, map(add).getMarkers().size());
		DeviceGeocoder.fails = false;
		// The list is set aside before addresses is set to null for the no-address tap and search,
		// then restored so later lookups have a list again.
		List<Address> found = DeviceGeocoder.addresses;
		DeviceGeocoder.addresses = null;
		map(add).click(new LatLng(3, 4));
		clickMenu(add, string(R.string.menu_search));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DeviceGeocoder.addresses = found;
		assertTrue(map(add).getMarkers().isEmpty());

		// Next with no marker only shows a toast: no activity is started and the screen stays
		// open.
		clickMenu(add, string(R.string.menu_next));
		assertEquals(string(R.string.toast_set_marker), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(add).getNextStartedActivity());
		assertFalse(add.isFinishing());
	}

	/**
	 * The picker button is child index 1 of the field's parent. Only the arguments for the dialog
	 * that opens are used, so callers pass zeros for the others, and the month is zero-based as in
	 * Calendar. The looper is idled after each click so the dialog can appear and the field can
	 * take its value.
	 */
	private void pick(EditText field, int year, int month, int day, int hour, int minute) {
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof DatePickerDialog) {
			((DatePickerDialog) dialog).updateDate(year, month, day);
		} else {
			((TimePickerDialog) dialog).updateTime(hour, minute);
		}
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void describesAndSavesTheMoment() throws Exception {
		JSONObject anna = signIn("anna");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddMomentActivity.class)
				.putExtra("latitude", 48.2).putExtra("longitude", 16.37).putExtra("radius", 500);
		ActivityController<AddMomentActivity> controller = Robolectric.buildActivity(AddMomentActivity.class, intent).setup();
		AddMomentActivity add = controller.get();
		EditText fromDate = (EditText) add.findViewById(R.id.et_add_moment_from_date);
		EditText fromTime = (EditText) add.findViewById(R.id.et_add_moment_from_time);
		EditText toDate = (EditText) add.findViewById(R.id.et_add_moment_to_date);
		EditText toTime = (EditText) add.findViewById(R.id.et_add_moment_to_time);
		// Saving with all four date and time fields empty puts the required error on each of them,
		// and the readmm check that follows expects status 2.
		add.addMoment(null);
		for (EditText field : new EditText[] { fromDate, fromTime, toDate, toTime }) {
			assertEquals(string(R.string.error_field_required), field.getError().toString());
		}
		assertEquals(2, post("readmm", "key", anna.getString("key")).getInt("status"));

		// A picker that is open when the screen turns comes back and still fills its field
		((ViewGroup) fromTime.getParent()).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate() destroys and rebuilds the activity as a screen turn would. The restored
		// dialog is fetched again, and every field is looked up anew because the old views belong
		// to the destroyed instance.
		add = controller.recreate().get();
		TimePickerDialog restored = (TimePickerDialog) ShadowDialog.getLatestDialog();
		restored.updateTime(10, 5);
		restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		fromDate = (EditText) add.findViewById(R.id.et_add_moment_from_date);
		fromTime = (EditText) add.findViewById(R.id.et_add_moment_from_time);
		toDate = (EditText) add.findViewById(R.id.et_add_moment_to_date);
		toTime = (EditText) add.findViewById(R.id.et_add_moment_to_time);

		pick(fromDate, 2026, 11, 24, 0, 0);
		pick(toDate, 2026, 11, 24, 0, 0);
		// A time picker ignores the date arguments, so only 12 and 0 take effect.
		pick(toTime, 0, 0, 0, 12, 0);
		Calendar day = Calendar.getInstance();
		day.set(2026, 11, 24);
		// The expected text comes from the same zero-based month put through the German dd. MMM
		// yyyy pattern, so it matches whatever the locale's month names are.
		assertEquals(new SimpleDateFormat("dd. MMM yyyy", Locale.GERMANY).format(day.getTime()), fromDate.getText().toString());
		assertEquals("10:05", fromTime.getText().toString());
		assertEquals("12:00", toTime.getText().toString());
		((EditText) add.findViewById(R.id.et_add_moment_me)).setText("red coat");
		((EditText) add.findViewById(R.id.et_add_moment_you)).setText("blue hat");

		// An unknown user key makes the save fail with the generic error toast. The real key is
		// restored before the next attempt.
		Common.editor.putString("user_key", "nobody").commit();
		add.addMoment(null);
		awaitToast(string(R.string.toast_error));
		Common.editor.putString("user_key", anna.getString("key")).commit();
		((ViewGroup) add.findViewById(R.id.et_add_moment_you).getParent()).getChildAt(6).performClick();
		final AddMomentActivity activity = add;
		await(() -> activity.isFinishing());
		JSONObject moment = post("readmm", "key", anna.getString("key")).getJSONArray("mm").getJSONObject(0);
		// The saved coordinates come back as text with four decimals each, so 48.2 and 16.37
		// become 48.2000, 16.3700.
		assertEquals("48.2000, 16.3700", moment.getString("location"));
	}

	/**
	 * Each number is sent as its decimal string and lookingfor is fixed to you. A JSONException
	 * from reading the key is wrapped as unchecked so callers need no handler.
	 */
	private static void moment(JSONObject user, double lat, double lng, int radius, long from, long to, String me) {
		try {
			post("savemm", "key", user.getString("key"), "lat", String.valueOf(lat), "lng", String.valueOf(lng),
					"rad", String.valueOf(radius), "datetimefrom", String.valueOf(from), "datetimeto", String.valueOf(to),
					"aboutme", me, "lookingfor", "you", "lang", "en");
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void listsMomentsAndUsesTheirMatches() throws Exception {
		final JSONObject anna = signIn("anna");
		JSONObject bob = createUser("bob");
		JSONObject carol = createUser("carol");
		// The test expects the first moment (1000 to 2000) to match exactly the other two users'
		// nearby moments whose times overlap it. Neither the distant moment nor the one starting
		// at 2100 shows up as a match.
		moment(anna, 48.2, 16.37, 500, 1000, 2000, "anna here");
		moment(anna, 10, 10, 100, 1000, 2000, "far away");
		moment(bob, 48.201, 16.371, 100, 1500, 2500, "bob here");
		moment(carol, 48.2, 16.37, 100, 1900, 3000, "carol here");
		moment(carol, 48.2, 16.37, 100, 2100, 3000, "too late");

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(3);
		final View empty = main.findViewById(R.id.sv_no_magic);
		// Both the count and the hidden empty view are awaited, because the list fills after the
		// tab opens.
		await(() -> main.magicAdapt.getCount() == 2 && empty.getVisibility() == View.GONE);
		ListView list = (ListView) main.findViewById(R.id.lv_magic);
		shadowOf(list).populateItems();
		// The two moments may appear in either order, so the row with matches is found by its
		// new_moments count, and 1 - matched is the other row.
		int matched = main.magicAdapt.getItem(0).new_moments > 0 ? 0 : 1;
		View row = list.getChildAt(matched);
		assertEquals("48.2000, 16.3700", ((TextView) row.findViewById(R.id.list_item_magic_location)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.list_item_magic_new_moments)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_magic_timestamp).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1 - matched).findViewById(R.id.list_item_magic_magicbubble).getVisibility());

		// Clicking the moment that has no matches starts nothing.
		shadowOf(list).performItemClick(1 - matched);
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(list).performItemClick(matched);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MatchActivity.class.getName(), open.getComponent().getClassName());

		final MatchActivity matches = Robolectric.buildActivity(MatchActivity.class, open).setup().get();
		final ListView matchList = (ListView) matches.findViewById(R.id.lv_match);
		await(() -> matchList.getAdapter().getCount() == 2);
		shadowOf(matchList).populateItems();
		View bobRow = matchList.getChildAt(0);
		assertEquals(string(R.string.tv_text_name__) + " bob", ((TextView) bobRow.findViewById(R.id.list_item_match_name)).getText().toString());
		assertEquals(string(R.string.tv_text_location__) + " 48.2010, 16.3710", ((TextView) bobRow.findViewById(R.id.list_item_match_location)).getText().toString());
		assertEquals(string(R.string.tv_text_about_me__) + " bob here", ((TextView) bobRow.findViewById(R.id.list_item_match_about_me)).getText().toString());
		assertEquals(string(R.string.tv_text_search_for__) + " you", ((TextView) bobRow.findViewById(R.id.list_item_match_looking_for)).getText().toString());

		// Deleting the second match removes it from the list and from the server, leaving one
		// entry in list-matches-mm for this moment's mmID.
		clickContextMenu(matchList, 1, string(R.string.option_delete));
		awaitToast(string(R.string.toast_deleted_magic_match));
		assertEquals(1, matchList.getAdapter().getCount());
		long mine = open.getLongExtra("mmID", 0);
		assertEquals(1, post("list-matches-mm", "key", anna.getString("key"), "mmID", String.valueOf(mine)).getJSONArray("mm").length());

		// Tapping the remaining match adds its owner as a contact and closes the match screen.
		shadowOf(matchList).performItemClick(0);
		awaitToast(string(R.string.toast_add_contact));
		assertTrue(matches.isFinishing());
		assertEquals("bob", post("get-list", "key", anna.getString("key")).getJSONArray("contacts").getJSONObject(0).getString("name"));

		// The first delete removes one moment and the second removes the last. After that the
		// empty view shows, and neither the server nor the local database holds any moments.
		clickContextMenu(list, 0, string(R.string.option_delete));
		awaitToast(string(R.string.toast_deleted_magic));
		clickContextMenu(list, 0, string(R.string.option_delete));
		await(() -> main.magicAdapt.getCount() == 0 && empty.getVisibility() == View.VISIBLE);
		assertEquals(2, post("readmm", "key", anna.getString("key")).getInt("status"));
		assertTrue(Common.dbm.getAllMagicMs(anna.getString("key")).isEmpty());
	}
}
