package at.valsavel.disqret.core.customview;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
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
 * DialogPreference for changing the users push message
 */
public class ChangePushPreference extends DialogPreference{
  
  /**
   * variable for a successful push-change
   */
  public static final int CHANGE_SUCCESS = 1;
  /**
   * variable for a failed push-change
   */
  public static final int CHANGE_FAILED = 2;

  /** EditText for the new push message */
  private AutoCompleteTextView etPush;
  /** String variable for the new push message */
  private String newText;
  /** private Context */
  private Context context;
  
  /**
   * Constructor
   * 
   * @param context  Variable of the application's context
   */
  public ChangePushPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    
    setDialogLayoutResource(R.layout.view_pref_change_push);
    setPositiveButtonText(android.R.string.ok);
    setNegativeButtonText(android.R.string.cancel);
  }

  /*
   * (non-Javadoc)
   * @see android.preference.DialogPreference#onBindDialogView(android.view.View)
   */
  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    
    etPush = (AutoCompleteTextView)view.findViewById(R.id.et_pref_push);
    
    etPush.setHint(Common.prefs.getString(getKey(), ""));
    // newText starts from the stored value, or from an empty string if nothing is stored.
    newText = Common.prefs.getString(getKey(), "");
    
  }

  /**
   * @see DialogPreference
   */
  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    
    if( positiveResult ) {
      // The text is read on the UI thread before the task starts. An empty field keeps the stored
      // message.
      if( etPush.getText().length() > 0 )
        newText = etPush.getText().toString();
      
      ChangePushTask changePush = new ChangePushTask();
      // The task runs only when OK is pressed. Cancel keeps the stored message.
      changePush.execute((Void)null);
    }
  }

  /**
   * Asynchronous Class to change the Push message message
   */
  public class ChangePushTask extends AsyncTask<Void, Void, Integer> { 
    
    
    @Override
    protected Integer doInBackground(Void... params) {
      Integer result;
      
      try
      {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("key", Common.prefs.getString(context.getString(R.string.core_key_user_key), "")));
        // The push registration id comes from the preferences, or is an empty string if none is
        // stored.
        data.add(new BasicNameValuePair("regID", Common.prefs.getString(context.getString(R.string.core_key_push_regID), "")));
        data.add(new BasicNameValuePair("message", newText));
        // The device type is always sent as "android".
        data.add(new BasicNameValuePair("type", "android"));
        
        JSONObject jo = WebRequest.postData("add-device-id", data);
        
        // A null response counts as a failure and nothing is stored.
        if( jo != null)
        {
          int status = jo.getInt("status");
          
          switch( status )
          {
         // Server doesn't return Success (1) but Auth-Error (3) too, this is a Bug on Server-side
            case 3:                                                         // Bugfix: Server replies with status = 3 but push message is actually changed
            case 1:
              Common.editor.putString(getKey() , newText);
              Common.editor.commit();
              result = CHANGE_SUCCESS;
              break;
            // Any status other than 1 or 3 keeps the previously stored message.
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
        // This is reached when "status" is missing or not an integer, and nothing is stored.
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
      // The Integer is unboxed for the comparison. doInBackground never returns null.
      if( success == CHANGE_SUCCESS )
      {
        Toast.makeText( context, context.getString(R.string.toast_success_push_message_change) , Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText( context, context.getString(R.string.toast_error) , Toast.LENGTH_LONG).show();
      }
    }
    
  }
}
