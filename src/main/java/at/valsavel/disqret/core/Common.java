package at.valsavel.disqret.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import at.valsavel.disqret.core.database.DataBaseChat;
import at.valsavel.disqret.core.database.DataBaseKontakt;
import at.valsavel.disqret.core.database.DataBaseMagic;
import at.valsavel.disqret.core.screen.ScreenReceiver;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Application class, created before the first activity. It holds the shared preferences, the
 * databases and the image loader that all screens use, and tells whether the app is in front.
 */
public class Common extends Application implements Application.ActivityLifecycleCallbacks {

	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;

	public static DataBaseKontakt dbk;
	public static DataBaseMagic dbm;
	public static DataBaseChat dbc;

	public static ImageLoader imageloader;

	/**
	 * Folder of the app that holds the buffer.png of an upload
	 */
	public static File FILE_DIR;

	private static Context context;

	/**
	 * How many of the app's activities are resumed at the moment
	 */
	private static int resumed = 0;

	private static boolean lite;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		resumed = 0;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		dbk = new DataBaseKontakt(this);
		dbm = new DataBaseMagic(this);
		dbc = new DataBaseChat(this);
		imageloader = ImageLoader.getInstance();
		imageloader.init(ImageLoaderConfiguration.createDefault(this));
		FILE_DIR = getFilesDir();
		// The edition is told by the package name
		lite = getPackageName().endsWith(".lite");
		registerActivityLifecycleCallbacks(this);
	}

	/**
	 * @return true if an active network is connected
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return true in the lite edition
	 */
	public static boolean isLite() {
		return lite;
	}

	/**
	 * @return false while the screen is off or none of the app's activities is in front
	 */
	public static boolean isAppOnTop() {
		return !ScreenReceiver.screenOff && resumed > 0;
	}

	/**
	 * Decodes a picked image and turns it by the orientation that it records.
	 *
	 * @param context Context to read the image with
	 * @param uri Uri of the image
	 * @return the upright image
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		in = context.getContentResolver().openInputStream(uri);
		int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		in.close();
		int degrees = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			degrees = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			degrees = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			degrees = 270;
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// A screen of the app that resumes means the screen is on
		ScreenReceiver.screenOff = false;
		resumed++;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		resumed--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
