/*
 * Shows the user's stored profile picture, lets the user pick a new image through a content
 * chooser, saves it as a PNG buffer file and uploads it in a background task. The button click
 * starts the chooser. onActivityResult writes the chosen image to the buffer file and then starts
 * SendImageTask, which reads that file's path. When the upload succeeds, the picture name returned
 * by the server replaces the one in preferences, and the picture is reloaded from it. The context
 * field, set in onCreate, is shared by the loading listeners and the task.
 */
package at.valsavel.disqret.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import at.valsavel.disqret.core.requests.WebRequest;

import com.actionbarsherlock.app.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeImageActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Passed to startActivityForResult in onClick and checked in onActivityResult; a result
	 * carrying any other request code only shows the error toast.
	 */
	private static final int REQUEST_IMAGE = 0;
	/**
	 * Assigned in onCreate and used by both image listeners and SendImageTask for the window
	 * manager, resources, the progress dialog and toasts.
	 */
	private Context context;
	private ImageView image;
	/**
	 * Assigned in onActivityResult before SendImageTask is executed, because doInBackground sends
	 * this file's absolute path.
	 */
	private File file;
	private Button button;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_image);
		this.context = this;
		this.image = (ImageView) findViewById(R.id.iv_change_image);
		this.button = (Button) findViewById(R.id.btn_change_image);
		this.button.setOnClickListener(this);

		// Load the stored profile picture and scale it to the screen width
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.showImageForEmptyUri(R.drawable.ic_profile).showImageOnFail(R.drawable.ic_profile).showImageOnLoading(R.drawable.ic_profile).build();
		// The image name comes from preferences, defaulting to an empty string, and SendImageTask
		// rewrites the same key after an upload; the profile drawable stands in while loading, on
		// failure and for an empty URI.
		Common.imageloader.displayImage("http://app.example/media/profile/" + Common.prefs.getString(getString(R.string.core_key_image_name), ""), this.image, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// The target width is the screen width minus six horizontal margins, and the
				// height keeps the aspect ratio; for example, a 1080 px screen with 16 px margins
				// gives 1080 - 96 = 984, and an 800x600 image (ratio 1.333) gets height (int)(984
				// / 1.333) = 738.
				DisplayMetrics displaymetrics = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getMetrics(displaymetrics);

				int width = displaymetrics.widthPixels;
				int actDimin = context.getResources().getDimensionPixelSize(
						R.dimen.activity_horizontal_margin) * 6;
				width -= actDimin;
				double ratio = (double) loadedImage.getWidth()
						/ loadedImage.getHeight();
				int height = (int) (width / ratio);
				Bitmap bitmap = Bitmap.createScaledBitmap(loadedImage, width,
						height, false);

				ImageView iv = (ImageView) view;
				iv.setImageBitmap(bitmap);

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}

		});

		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(getString(R.string.ab_title_change_image));
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// An upload only starts for a successful result with REQUEST_IMAGE; a cancelled pick or
		// another request code shows the error toast.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_IMAGE) {
				try {
					// A null Intent makes this call throw, and the outer catch then reports it
					// with the error toast.
					Uri selectedImage = data.getData();

					// Every pick overwrites the same buffer file, so only the latest choice is
					// uploaded.
					file = new File(Common.FILE_DIR, "buffer.png");

					FileOutputStream fOut = null;
					try {
						fOut = new FileOutputStream(file);
						// The chosen image is rewritten as PNG, and Android ignores the quality
						// value of 100 for this lossless format.
						Bitmap bmp = Common.getCorrectlyOrientedImage(context,
								selectedImage);
						bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.flush();
						fOut.close();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.toast_error_image), Toast.LENGTH_LONG)
								.show();
						if (fOut != null) {
							fOut.close();
						}
						// A picture that could not be written is not uploaded.
						return;
					}

					// Reached only after the bitmap has been written, flushed and closed, so the
					// task never reads a half-written file.
					SendImageTask sit = new SendImageTask();
					sit.execute((Void) null);

				} catch (Exception exception) {
					exception.printStackTrace();
					Toast.makeText(this, getString(R.string.toast_error_image), Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, getString(R.string.toast_error_image), Toast.LENGTH_LONG)
				.show();
			}
		} else {
			Toast.makeText(this, getString(R.string.toast_error_image), Toast.LENGTH_LONG)
					.show();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_change_image:

			Intent intent = new Intent();
			intent.setType("image/*");

			intent.setAction(Intent.ACTION_GET_CONTENT);

			startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_title_select_picture)),
					REQUEST_IMAGE);

			break;

		default:
			break;
		}

	}

	/**
	 * 
	 * Async Task to send the image to the backend
	 * 
	 */
	public class SendImageTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Shown in onPreExecute and dismissed at the end of onPostExecute; because it is not
		 * cancelable, the user cannot dismiss it while the upload runs.
		 */
		ProgressDialog progress;

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(context);
			progress.setMessage(getString(R.string.dialog_text_please_wait));
			progress.setCancelable(false);
			progress.show();

		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... nothing) {
			try {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				// The request carries the user key from preferences, and the buffer file's path is
				// passed separately to WebRequest.postData as the upload.
				data.add(new BasicNameValuePair("key", Common.prefs.getString("user_key", "")));

				JSONObject jo = WebRequest.postData("change-profile-picture",
						data, file.getAbsolutePath());

				// Returns true only when a response arrives with status 1; a null response, any
				// other status, or a JSONException (for example, a missing status or
				// profile_picture field) all yield false.
				if (jo != null) {

					int status = jo.getInt("status");

					switch (status) {
					case 1:

						// commit writes synchronously on this background thread, so the new name
						// is stored before onPostExecute reads it for the reload.
						Common.editor.putString(getString(R.string.core_key_image_name),
								jo.getString("profile_picture"));
						Common.editor.commit();
						return true;
					default:
						return false;
					}
				}
			} catch (JSONException e) {

				return false;
			}

			return false;

		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the UI thread; on success it reloads the picture under the newly stored name
			// and scales it the same way onCreate does.
			if (success) {
				// Reload the new profile picture and scale it to the screen width
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
						.cacheOnDisc(true).showImageForEmptyUri(R.drawable.ic_profile)
						.showImageOnFail(R.drawable.ic_profile)
						.showImageOnLoading(R.drawable.ic_profile).build();
				Common.imageloader.displayImage("http://app.example/media/profile/"
						+ Common.prefs.getString(getString(R.string.core_key_image_name), ""), image,
						options, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								DisplayMetrics displaymetrics = new DisplayMetrics();
								((Activity) context).getWindowManager()
										.getDefaultDisplay()
										.getMetrics(displaymetrics);

								int width = displaymetrics.widthPixels;
								int actDimin = context
										.getResources()
										.getDimensionPixelSize(
												R.dimen.activity_horizontal_margin)
										* 6;
								width -= actDimin;
								double ratio = (double) loadedImage.getWidth()
										/ loadedImage.getHeight();
								int height = (int) (width / ratio);
								Bitmap bitmap = Bitmap.createScaledBitmap(
										loadedImage, width, height, false);

								ImageView iv = (ImageView) view;
								iv.setImageBitmap(bitmap);

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}

						});

				Toast.makeText(context, getString(R.string.toast_success_change_image),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, getString(R.string.toast_error),
						Toast.LENGTH_LONG).show();
			}

			// Reached in both branches, so the non-cancelable dialog is always removed once the
			// task finishes.
			progress.dismiss();
		}
	}
}
