/*
 * Shows a yes/no dialog. On yes, a background task asks the server for a new QR value, stores the
 * returned value under this preference's key and reports the outcome with a toast. The user types
 * nothing: the only request field is the stored user key. doInBackground returns CHANGE_SUCCESS or
 * CHANGE_FAILED, and onPostExecute, back on the UI thread, picks the toast from that value.
 */
package at.valsavel.disqret.core.customview;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import at.valsavel.disqret.core.Common;
import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.requests.WebRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DialogPreference for changing the users QR
 */
public class ChangeUserQrPreference extends DialogPreference {
	
	// ==============================================================================================
	// FIELDS	
	// ==============================================================================================
	
  /** Constants */
  public static final int CHANGE_SUCCESS = 1;
  /**
   * The task returns this when there is no response, when the status is anything other than 1, or
   * when the JSON cannot be read.
   */
  public static final int CHANGE_FAILED = 2;

  /** private Context */
  private Context context;
	
	/**
	 * new QR
	 */
	private String newQR;
	
	// ==============================================================================================
	// METHODS
	// ==============================================================================================
  
  /**
   * Constructor
   * 
   * @param context	Variable of the application's context
   */
  public ChangeUserQrPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    
    // The dialog only confirms the action; no input from its layout is read here.
    setDialogLayoutResource(R.layout.view_pref_change_user_qr);
    setPositiveButtonText(android.R.string.yes);
    setNegativeButtonText(android.R.string.no);
  }


  /**
   * @see DialogPreference
   */
  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    
    // Only the positive button starts a request; closing the dialog any other way changes nothing.
    if( positiveResult ) {
      
      ChangeUserQrTask changeQr = new ChangeUserQrTask();
      changeQr.execute((Void)null);
    }
  }

  /**
   * Asynchronous Class to change the users QR
   */
  public class ChangeUserQrTask extends AsyncTask<Void, Void, Integer> { 
    
    
    @Override
    protected Integer doInBackground(Void... params) {
      Integer result;
      
      try
      {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        // Reads the stored user key and sends an empty string if none has been saved.
        data.add(new BasicNameValuePair("key", Common.prefs.getString(context.getString(R.string.core_key_user_key), "")));
        
        // A null reply is treated as failure further down.
        JSONObject jo = WebRequest.postData("change-qr", data);
        
        if( jo != null)
        {
          // getInt throws JSONException when status is absent or not numeric, and the catch block
          // turns that into CHANGE_FAILED.
          int status = jo.getInt("status");
          
          switch( status )
          {
            case 1:
            	// If salt_qr is missing, getString throws before the preference is written, so the
            	// stored value stays unchanged.
            	newQR = jo.getString("salt_qr");
              Common.editor.putString(getKey() , newQR);
              // commit writes synchronously, but this runs on the background thread, so the UI
              // does not wait for it.
              Common.editor.commit();
              result = CHANGE_SUCCESS;
              break;
            default:
              result = CHANGE_FAILED;
              break;
          }
          
        }
        else 
        {
          result = CHANGE_FAILED;
        }
      } catch( JSONException e )
      {
        result = CHANGE_FAILED;
      }
      
      return result;
    }
    
    /**
     * Makes a Toast to inform the user whether the change was successful or not
     */
    @Override
    protected void onPostExecute( Integer success ) 
    {
      // Compares the unboxed result with CHANGE_SUCCESS; any other value, including CHANGE_FAILED,
      // shows the generic error toast.
      if( success == CHANGE_SUCCESS )
      {
        Toast.makeText( context, context.getString(R.string.toast_success_change_qr) , Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText( context, context.getString(R.string.toast_error) , Toast.LENGTH_LONG).show();
      }
    }
  }
}
