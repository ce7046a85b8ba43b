/*
 * Lets the user share their own contact code as a QR image and add other people as contacts by
 * reading theirs. On view creation it builds a link from the stored user key and qr value and
 * draws it as a 500-pixel QR bitmap. The mail and MMS buttons render the same link again, save it
 * to the media store and hand it to a send chooser. A code arrives from an external scanner app or
 * from a picked picture decoded here; both routes store the text in the shared qr field, check its
 * prefix and the network, then start AddKontaktTask, which posts the link's two path parts to the
 * server and turns the returned status into a toast.
 */
package at.valsavel.disqret.core.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.valsavel.disqret.core.Common;
import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.entity.User;
import at.valsavel.disqret.core.requests.WebRequest;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valsavel.qr.QRCodeEncoder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves all five buttons, told apart by view id.
 */
public class FragmentQR extends SherlockFragment implements View.OnClickListener {
	private View view;
	private Context context;
	
	private Button scan;
	private Button show;
	private Button mail;
	private Button mms;
	private Button bild;
	private RelativeLayout qr_view;

	/**
	 * Last code text read by scan or picture, set on the UI thread in onActivityResult and read by
	 * AddKontaktTask's background thread, so it must be set before the task starts.
	 */
	private String qr;
	/**
	 * Own code link from onCreateView; the share handlers rebuild the link from preferences
	 * instead of reading this field.
	 */
	private String url;
	
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_QR = 0;
	private static final int REQUEST_IMAGE = 1;
	
	/**
	 * Outcomes AddKontaktTask returns. Server status 1 to 5 maps one to one onto these; any other
	 * status, a null response or a JSON error gives RESULT_ERROR. This RESULT_OK is the fragment's
	 * own value 1, which is why onActivityResult writes Activity.RESULT_OK in full for the
	 * platform result.
	 */
	private static final int RESULT_ERROR = 0;
	private static final int RESULT_OK = 1;
	private static final int RESULT_INVALID_QR= 2;
	private static final int RESULT_INVALID_USER = 3;
	private static final int RESULT_INVALID_ALREADY = 4;
	private static final int RESULT_INVALID_OWN = 5;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_qr_combined, container, false);
        this.context = getSherlockActivity();
        
        // Without this the menu callbacks below would not be called for this fragment.
        setHasOptionsMenu(true);
        
        this.scan = (Button) this.view.findViewById(R.id.qr_scan);
        this.show = (Button) this.view.findViewById(R.id.qr_show);
        this.mail = (Button) this.view.findViewById(R.id.qr_mail);
        this.mms = (Button) this.view.findViewById(R.id.qr_mms);
        this.bild = (Button) this.view.findViewById(R.id.qr_add_image);
        this.qr_view = (RelativeLayout) this.view.findViewById(R.id.qr_view);
        
        this.scan.setOnClickListener(this);
        this.show.setOnClickListener(this);
        this.mail.setOnClickListener(this);
        this.mms.setOnClickListener(this);
        this.bild.setOnClickListener(this);
        
        // In lite builds the three share buttons stay clickable and are only dimmed; their clicks
        // answer with a purchase toast. Otherwise they are made visible and the show button gets
        // the hide label, which onClick keeps in step with qr_view's visibility.
        if(Common.isLite()) {
        	show.setAlpha(0.25f);
        	mail.setAlpha(0.25f);
        	mms.setAlpha(0.25f);
        } else {
        	show.setVisibility(View.VISIBLE);
        	mail.setVisibility(View.VISIBLE);
        	mms.setVisibility(View.VISIBLE);
        	this.show.setText(getString(R.string.btn_text_qr_hide));
        }
        
        // Missing preferences give empty strings, so a link is always built; key "a1" and qr "b2"
        // give the prefix followed by "a1/b2", the form AddKontaktTask later splits on "/".
        User user = new User();
		user.key = Common.prefs.getString("user_key", "");
		user.qr = Common.prefs.getString("user_qr", "");
		url = "http://www.qrshare.example/"+user.key+"/"+user.qr;
		
		final int qrCodeDimention = 500;
		final ImageView imageView = (ImageView)view.findViewById(R.id.iv_qr);
		// On WriterException the image view is left as the layout set it and only a stack trace is
		// printed.
		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(url, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), qrCodeDimention);
		try {
		    Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
		    imageView.setImageBitmap(bitmap);
		} catch (WriterException e) {
		    e.printStackTrace();
		}
        
        return this.view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The custom title is set here and again in onPrepareOptionsMenu, so it is restored each
		// time the menu is prepared.
		updateActionBar();
		
		// Items are added by title with no ids; onOptionsItemSelected finds them by comparing
		// titles case-insensitively, so the two strings must differ.
		menu.add(getString(R.string.menu_help)).setIcon(R.drawable.ic_action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(getString(R.string.menu_off)).setIcon(R.drawable.ic_action_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// commit writes the stealth flag synchronously, so it is stored before the activity
		// finishes.
		if(item.getTitle().toString().equalsIgnoreCase(getString(R.string.menu_off))) {
			Common.editor.putBoolean(getString(R.string.core_key_stealth_fake), true);
			Common.editor.commit();
			getSherlockActivity().finish();
		} else if(item.getTitle().toString().equalsIgnoreCase(getString(R.string.menu_help))) {
			new AlertDialog.Builder(getSherlockActivity())
				.setTitle(getString(R.string.dialog_title_help))
				.setMessage(getString(R.string.dialog_text_qr_help))
				.setPositiveButton(getString(android.R.string.ok), null).show();
		} else {
			// Returning false leaves unknown items to other handlers.
			ret = false;
		}
		return ret;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		updateActionBar();
		
		super.onPrepareOptionsMenu(menu);
	}
	
	private void updateActionBar() {
		// A fresh view is inflated on each call and replaces the previous custom view.
		ActionBar actionbar = getSherlockActivity().getSupportActionBar();
		View actionview = View.inflate(getSherlockActivity(), R.layout.actionbar, null);
		
		TextView text = (TextView) actionview.findViewById(R.id.tv_actionbar_text);
		text.setText(getString(R.string.ab_title_qr_me));
		
		ImageView image = (ImageView) actionview.findViewById(R.id.iv_actionbar_icon);
		image.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_qrme));
		
		actionbar.setCustomView(actionview);
	}
	
	@Override
	public void onClick(View v) {
        if(v.getId() == R.id.qr_scan) {
        	
        	// Asks an external barcode app for QR mode without saving history; its text comes back
        	// under REQUEST_QR in the SCAN_RESULT extra. If no app handles the action, a toast is
        	// shown.
        	Intent cameraIntent = new Intent("com.google.zxing.client.android.SCAN");
            cameraIntent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
            cameraIntent.putExtra("SAVE_HISTORY", false);
            try {
                startActivityForResult(cameraIntent, REQUEST_QR);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, getString(R.string.toast_error_no_scanner), Toast.LENGTH_LONG).show();
            }
            
        } else if(v.getId() == R.id.qr_show) {
        	// Only GONE counts as hidden, so an INVISIBLE qr_view is treated as shown and becomes
        	// GONE on the next click.
        	if(Common.isLite()) {
        		Toast.makeText(context, this.getString(R.string.toast_buy_full), Toast.LENGTH_LONG).show();
        	} else if(qr_view.getVisibility() == View.GONE) {
        		qr_view.setVisibility(View.VISIBLE);
        		show.setText(getString(R.string.btn_text_qr_hide));
        	} else {
        		qr_view.setVisibility(View.GONE);
        		show.setText(getString(R.string.btn_text_qr_show));
        	}
        	
        } else if(v.getId() == R.id.qr_mail) {
        	if(Common.isLite()) {
        		Toast.makeText(context, this.getString(R.string.toast_buy_full), Toast.LENGTH_LONG).show();
        	} else {
            	// The link is rebuilt from current preferences, so it matches any change made
            	// since the view was created.
            	User user = new User();
        		user.key = Common.prefs.getString("user_key", "");
        		user.qr = Common.prefs.getString("user_qr", "");
        		
        		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("http://www.qrshare.example/"+user.key+"/"+user.qr, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        		Bitmap bitmap = null;
        		try {
        		    bitmap = qrCodeEncoder.encodeAsBitmap();
        		} catch (WriterException e) {
        		    e.printStackTrace();
        		}
        		
        		// insertImage adds the bitmap to the shared media store under the title and
        		// description "disqret_qr" and returns its content uri as a string, so each click
        		// adds one more entry.
        		String pathofBmp = MediaStore.Images.Media.insertImage(getSherlockActivity().getContentResolver(), bitmap,"disqret_qr", "disqret_qr");
        		Uri bmpUri = Uri.parse(pathofBmp);
        		
        		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.text_email_subject));
        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.text_email_content));
        		emailIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        		// The image type lets the chooser offer apps that accept images; subject and text
        		// are for mail apps.
        		emailIntent.setType("image/png");
        		startActivity(Intent.createChooser(emailIntent, "Send"));
        	}
        	
        } else if(v.getId() == R.id.qr_mms) {
        	if(Common.isLite()) {
        		Toast.makeText(context, this.getString(R.string.toast_buy_full), Toast.LENGTH_LONG).show();
        	} else {
            	User user = new User();
        		user.key = Common.prefs.getString("user_key", "");
        		user.qr = Common.prefs.getString("user_qr", "");
        		
        		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("http://www.qrshare.example/"+user.key+"/"+user.qr, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        		Bitmap bitmap = null;
        		try {
        		    bitmap = qrCodeEncoder.encodeAsBitmap();
        		} catch (WriterException e) {
        		    e.printStackTrace();
        		}
        		
        		String pathofBmp = MediaStore.Images.Media.insertImage(getSherlockActivity().getContentResolver(), bitmap,"disqret_qr", "disqret_qr");
        		Uri bmpUri = Uri.parse(pathofBmp);
        		
        		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        		// Messaging apps read the "sms_body" extra as the message text; the image goes
        		// along as the stream, as for mail.
        		emailIntent.putExtra("sms_body", getString(R.string.text_sms_text));
        		emailIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        		emailIntent.setType("image/png");
        		startActivity(Intent.createChooser(emailIntent, "Send"));
        	}
        	
        } else if(v.getId() == R.id.qr_add_image) {
        	// The picker offers any image; the chosen uri comes back under REQUEST_IMAGE in the
        	// intent's data.
        	Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_title_select_picture)), REQUEST_IMAGE);
        	
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Canceled results are ignored, and the returned intent is only read after RESULT_OK.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == REQUEST_QR) {
				qr = intent.getStringExtra("SCAN_RESULT");
				// The only gate on scanned text is that it starts with the app's code prefix;
				// anything else gets the not-a-disqret-code toast.
				if(qr.startsWith("http://www.qrshare.example/")) {
					if(Common.isOnline()) {
						AddKontaktTask addKontakt = new AddKontaktTask();
				    	addKontakt.execute((Void) null);
					} else {
						Toast.makeText(context, getString(R.string.toast_error_no_network), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getSherlockActivity(), getString(R.string.toast_error_no_disqret_code), Toast.LENGTH_LONG).show();
				}
            } else if(requestCode == REQUEST_IMAGE) {
            	Uri selectedImage = intent.getData();
            	// The DATA column is asked for to get a file path that BitmapFactory can read.
            	String[] filePathColumn = { MediaStore.Images.Media.DATA };

            	Cursor cursor = getSherlockActivity().getContentResolver().query(selectedImage,filePathColumn, null, null, null);
            	String picturePath = null;
            	// A picture without a file of its own, such as one from a cloud provider, has no path.
            	if (cursor != null) {
            		// getColumnIndex gives -1 when the column is absent and moveToFirst is false
            		// on an empty cursor; either case leaves picturePath null.
            		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            		if (cursor.moveToFirst() && columnIndex >= 0) {
            			picturePath = cursor.getString(columnIndex);
            		}
            		cursor.close();
            	}

            	// decodeFile gives null for a missing path or a file that is no picture.
            	Bitmap bMap = BitmapFactory.decodeFile(picturePath);
            	if (bMap == null) {
            		Toast.makeText(context, getString(R.string.toast_error_image), Toast.LENGTH_LONG).show();
            		return;
            	}
            	int width = bMap.getWidth();
            	int height = bMap.getHeight();
            	
            	// Every ARGB pixel is copied into one array, so a 1000×800 picture needs 800000
            	// ints; the bitmap is recycled at once since only the array is used after.
            	int[] pixels = new int[width * height];
            	bMap.getPixels(pixels, 0, width, 0, 0, width, height);
            	bMap.recycle();

            	// The pixels become a luminance image, HybridBinarizer turns it to black and
            	// white, and MultiFormatReader tries each format it supports, not only QR.
            	LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            	BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            	Reader reader = new MultiFormatReader();

            	try {
            	    Result result = reader.decode(bitmap);
            	    qr = result.getText();
            	    // Same prefix test, network check and task start as the scanner route.
            	    if(qr.startsWith("http://www.qrshare.example/")) {
    					if(Common.isOnline()) {
    						AddKontaktTask addKontakt = new AddKontaktTask();
    				    	addKontakt.execute((Void) null);
    					} else {
    						Toast.makeText(context, getString(R.string.toast_error_no_network), Toast.LENGTH_LONG).show();
    					}
    				} else {
    					Toast.makeText(getSherlockActivity(), getString(R.string.toast_error_no_disqret_code), Toast.LENGTH_LONG).show();
    				}
            	} catch (NotFoundException e) {
            	    e.printStackTrace();
            	    Toast.makeText(context, getString(R.string.toast_error_no_disqret_code), Toast.LENGTH_LONG).show();
            	} catch (ChecksumException e) {
            	    e.printStackTrace();
            	    Toast.makeText(context, getString(R.string.toast_error_no_disqret_code), Toast.LENGTH_LONG).show();
            	} catch (FormatException e) {
            	    e.printStackTrace();
            	    Toast.makeText(context, getString(R.string.toast_error_no_disqret_code), Toast.LENGTH_LONG).show();
            	}
            }
		}
	}
	
	/**
	 * Inner class, so it reads the outer qr and context fields; the Integer from doInBackground
	 * reaches onPostExecute on the UI thread.
	 */
	public class AddKontaktTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// The pause before the result is taken here, off the UI thread.
			try { Thread.sleep(2500); } catch(InterruptedException ex) { ex.printStackTrace(); }
			try {
				// Strips the prefix and splits the rest: "a1/b2" gives ["a1", "b2"] and any
				// further parts are ignored, while "a1" alone gives one part and so
				// RESULT_INVALID_QR.
				String[] slices = qr.replace("http://www.qrshare.example/", "").split("/");
				// A code without its second part can't name a contact.
				if (slices.length < 2) {
					return RESULT_INVALID_QR;
				}
				
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				// Sends the scanned key, the scanned qr value as salt_qr, and the user's own key
				// from preferences.
				data.add(new BasicNameValuePair("key", slices[0]));
				data.add(new BasicNameValuePair("salt_qr", slices[1]));
				data.add(new BasicNameValuePair("user_key", Common.prefs.getString("user_key", "")));
				
				// A missing or non-integer status throws JSONException, caught below as
				// RESULT_ERROR, the same result as a null response.
				JSONObject jo = WebRequest.postData("add-contact", data);
	        	if(jo != null) {
	        		switch (jo.getInt("status")) {
	        		case 1:
	        			return RESULT_OK;
	        		case 2:
	        			return RESULT_INVALID_QR;
	        		case 3:
	        			return RESULT_INVALID_USER;
	        		case 4:
	        			return RESULT_INVALID_ALREADY;
	        		case 5:
	        			return RESULT_INVALID_OWN;
	        		default:
	        			return RESULT_ERROR;
	        		}
	        	} else {
	        		return RESULT_ERROR;
	        	}
			} catch (JSONException e) {
				return RESULT_ERROR;
			}
        }

        @Override
        protected void onPostExecute(final Integer success) {
        	// getString needs an attached fragment, so no toast is shown if the fragment was
        	// detached while the request ran.
        	if(isAdded()) {
	        	// The Integer is unboxed and compared against the int constants; any value not
	        	// matched falls through to the general error toast.
	        	if(success == RESULT_OK) {
		          	Toast.makeText(context, getString(R.string.toast_add_contact), Toast.LENGTH_LONG).show();
		        	
				} else if (success == RESULT_INVALID_QR) {
					Toast.makeText(context, getString(R.string.toast_error_kontakt_not_exists), Toast.LENGTH_LONG).show();
					
				} else if (success == RESULT_INVALID_USER) {
					Toast.makeText(context, getString(R.string.toast_error_kontakt_no_user), Toast.LENGTH_LONG).show();
					
				} else if (success == RESULT_INVALID_ALREADY) {
					Toast.makeText(context, getString(R.string.toast_error_kontakt_already), Toast.LENGTH_LONG).show();
					
				} else if (success == RESULT_INVALID_OWN) {
					Toast.makeText(context, getString(R.string.toast_error_kontakt_own), Toast.LENGTH_LONG).show();
					
				} else {
					Toast.makeText(context, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
					
				}
        	}
        }
    }
}
