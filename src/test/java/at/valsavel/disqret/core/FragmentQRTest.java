/*
 * Drives the QR tab of MainActivity and the add-contact screen under Robolectric. It checks that
 * the user's own code image decodes back to its share text, that the code can be hidden, mailed
 * and sent by MMS, and that scanned or picked codes either add a contact or show the matching
 * error toast. Gallery is registered under the MediaStore authority; it receives the picture
 * written for sharing and answers every gallery query with the single path held in its static
 * field. code() builds the expected share text and decode() reads a bitmap back, so both ends of
 * each round trip use the same format.
 */
package at.valsavel.disqret.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.valsavel.qr.QRCodeEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives bitmaps real pixels, which decode() needs to read the rendered code
 * back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentQRTest extends AppTest {

	/**
	 * The device's media store: it takes inserted pictures and hands out one picture file.
	 */
	public static class Gallery extends ContentProvider {
		/**
		 * Every query reports this value in the DATA column. When it is null, the row holds a null
		 * path, which the picture test uses to reach the image error toast.
		 */
		static String path;
		/**
		 * This holds the temp file from the latest openFile call. The sharing test checks its
		 * length to confirm that picture bytes were written into it.
		 */
		static File inserted;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The URI, projection, selection and sort are ignored: any query gets one row with a
			// single DATA column holding the current path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Nothing is stored. The caller gets back the given URI with a fixed id segment
			// appended, so it has a row URI to open for writing.
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			try {
				// Each call makes a new temp file and replaces the reference in inserted, so only
				// the most recently written picture is visible to the test.
				inserted = File.createTempFile("inserted", ".jpg");
				inserted.deleteOnExit();
			} catch (java.io.IOException e) {
				// The IOException is turned into a FileNotFoundException because that is the only
				// checked exception openFile may throw.
				throw new FileNotFoundException();
			}
			// The file is opened read-write so the caller can write the image data into it.
			return ParcelFileDescriptor.open(inserted, ParcelFileDescriptor.MODE_READ_WRITE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}
	}

	/**
	 * Builds the text a user's QR code is expected to hold: a fixed base address followed by the
	 * user's key and salt_qr as two path segments. The scan test varies this format, dropping a
	 * segment or changing the host, to reach each error case.
	 */
	private static String code(JSONObject user) throws Exception {
		return "http://www.qrshare.example/" + user.getString("key") + "/" + user.getString("salt_qr");
	}

	/**
	 * Copies the ARGB pixels row by row into one int array, with the stride equal to the width. It
	 * then turns them into luminance, binarizes them and decodes them with ZXing. If no code is
	 * found, ZXing throws NotFoundException, which fails the calling test.
	 */
	static String decode(Bitmap bitmap) throws Exception {
		// The array needs width times height ints, for example 90000 for a 300 by 300 bitmap.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// The shown code is a pure one, which the pure-code reader finds every time
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	/**
	 * Gallery is registered before setup() so that sharing writes reach it. Idling the main looper
	 * after selecting navigation index 1 lets the tab's views come into place before any lookup by
	 * id.
	 */
	private MainActivity openQrTab(ActivityController<MainActivity> controller) {
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		MainActivity main = controller.setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Checks that the scan button fired the ZXing SCAN action. It then delivers a RESULT_OK reply
	 * carrying the text in SCAN_RESULT, the extra the scanner app uses, through the activity's
	 * result path.
	 */
	private void scan(Activity activity, String text) {
		activity.findViewById(R.id.qr_scan).performClick();
		Intent scanner = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
	}

	@Test
	public void showsAndSharesTheOwnCode() throws Exception {
		JSONObject anna = signIn("anna");
		MainActivity main = openQrTab(Robolectric.buildActivity(MainActivity.class));
		ImageView qr = (ImageView) main.findViewById(R.id.iv_qr);
		// The image shown in iv_qr must decode to exactly the signed-in user's key and salt_qr.
		assertEquals(code(anna), decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));

		Button show = (Button) main.findViewById(R.id.qr_show);
		// The button toggles: the first click hides qr_view and relabels the button to show, and
		// the second click restores both.
		show.performClick();
		assertEquals(View.GONE, main.findViewById(R.id.qr_view).getVisibility());
		assertEquals(string(R.string.btn_text_qr_show), show.getText().toString());
		show.performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.qr_view).getVisibility());
		assertEquals(string(R.string.btn_text_qr_hide), show.getText().toString());

		// The mail and MMS buttons start a chooser, and the actual send intent travels inside it
		// under EXTRA_INTENT.
		main.findViewById(R.id.qr_mail).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/png", mail.getType());
		assertEquals(string(R.string.text_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(string(R.string.text_email_content), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// The mailed picture was written through Gallery.openFile, so a non-empty temp file shows
		// that the image bytes reached the media store.
		assertTrue(Gallery.inserted.length() > 0);
		main.findViewById(R.id.qr_mms).performClick();
		Intent mms = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(string(R.string.text_sms_text), mms.getStringExtra("sms_body"));
		assertNotNull(mms.getParcelableExtra(Intent.EXTRA_STREAM));

		clickMenu(main, string(R.string.menu_help));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The off menu item sets the stealth_fake preference and finishes the activity.
		clickMenu(main, string(R.string.menu_off));
		assertTrue(Common.prefs.getBoolean("stealth_fake", false));
		assertTrue(main.isFinishing());
	}

	@Test
	public void addsAContactFromAScannedCode() throws Exception {
		signIn("anna");
		JSONObject bob = createUser("bob");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		final MainActivity main = openQrTab(controller);
		scan(main, code(bob));
		// The main thread is not held up while the contact is added
		final long[] last = { System.nanoTime() }, longest = { 0 };
		// One-element arrays let the lambda update the timings, since it may only capture
		// effectively final locals. Each poll of await stores the largest gap between two polls,
		// so a blocking step on the main thread would show up as one long gap.
		await(() -> {
			longest[0] = Math.max(longest[0], System.nanoTime() - last[0]);
			last[0] = System.nanoTime();
			return string(R.string.toast_add_contact).equals(ShadowToast.getTextOfLatestToast());
		});
		// 1000000000 ns is one second.
		assertTrue(longest[0] < 1000000000L);
		controller.pause().resume();
		// The list is checked after a pause and resume cycle and must then hold exactly the one
		// added contact.
		await(() -> main.kontaktAdapt.getCount() == 1);

		// Each bad scan maps to its own toast: the same code again, the user's own key, an unknown
		// key, a foreign host, and a link with only one path segment.
		scan(main, code(bob));
		awaitToast(string(R.string.toast_error_kontakt_already));
		scan(main, "http://www.qrshare.example/" + Common.prefs.getString("user_key", "") + "/x");
		awaitToast(string(R.string.toast_error_kontakt_own));
		scan(main, "http://www.qrshare.example/nobody/x");
		awaitToast(string(R.string.toast_error_kontakt_no_user));
		scan(main, "http://example.org/");
		awaitToast(string(R.string.toast_error_no_disqret_code));
		scan(main, "http://www.qrshare.example/nobody");
		awaitToast(string(R.string.toast_error_kontakt_not_exists));
		// With checkActivities(true), starting an unresolvable intent throws, so the scan click
		// finds no scanner and shows the no-scanner toast. It comes last because with it on, the
		// earlier scans could not have started the scanner.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.findViewById(R.id.qr_scan).performClick();
		assertEquals(string(R.string.toast_error_no_scanner), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addsAContactFromAPictureOfItsCodeInAddKontakt() throws Exception {
		signIn("anna");
		JSONObject bob = createUser("bob");
		File file = File.createTempFile("code", ".png");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		// Writes a real PNG of the second user's code, which the add screen must decode from the
		// file Gallery points to.
		new QRCodeEncoder(code(bob), null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 300).encodeAsBitmap()
				.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Gallery reads this static path on each query, so it must be set before the picked result
		// is delivered.
		Gallery.path = file.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

		AddKontaktActivity add = Robolectric.buildActivity(AddKontaktActivity.class).setup().get();
		add.findViewById(R.id.qr_add_image).performClick();
		Intent chooser = shadowOf(add).getNextStartedActivity();
		// Only the content URI is delivered. Its trailing id is never used, because Gallery
		// answers every query with the current path.
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		awaitToast(string(R.string.toast_add_contact));
		// With no path, the query yields a null file path and the screen shows the image error
		// toast.
		Gallery.path = null;
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		awaitToast(string(R.string.toast_error_image));

		// After change-qr, the salt_qr in the second user's JSON is stale. Switching the signed-in
		// key to a fresh user rules out the already-a-contact answer, so the stale code yields the
		// not-exists toast.
		post("change-qr", "key", bob.getString("key"));
		Common.editor.putString("user_key", createUser("carol").getString("key")).commit();
		scan(add, code(bob));
		awaitToast(string(R.string.toast_error_kontakt_not_exists));
	}
}
