package at.valsavel.disqret.core.customview;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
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
 * DialogPreference for changing the users username
 */
public class ChangeUserNamePreference extends DialogPreference {
	
  /** Constants */
  public static final int CHANGE_SUCCESS = 1;
  public static final int CHANGE_FAILED = 2;

  /** EditText for the new User_name */
  private EditText et_Name;
  
  /** String for the new user nick name */
  private String newName;
  
  /** private Context */
  private Context context;
  
  
  /**
   * Constructor
   * 
   * @param context	Variable of the application's context
   */
  public ChangeUserNamePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    
    setDialogLayoutResource(R.layout.view_pref_change_user_name);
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
    
    et_Name = (EditText)view.findViewById(R.id.et_dialog_change_user_name);
    // The current nickname is shown only as a hint, so the field starts empty.
    et_Name.setHint(Common.prefs.getString(getKey(), ""));
    
    // This falls back to an empty string when no nickname is stored.
    newName = Common.prefs.getString(getKey(), "");
    
  }

  /**
   * Starts the task that changes the user name if the dialog was confirmed.
   */
  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    
    if( positiveResult ) {
      // The name is read on the UI thread before the background task starts. An empty field keeps
      // the stored nickname.
      if( et_Name.getText().length() > 0 )
        newName = et_Name.getText().toString();
      
      ChangeUserNameTask changeUser = new ChangeUserNameTask();
      // The task runs only when OK is pressed. Cancel keeps the stored nickname.
      changeUser.execute((Void)null);
    }
  }

  /**
   * Asynchronous Class to change the User name
   */

  public class ChangeUserNameTask extends AsyncTask<Void, Void, Integer> { 
    
    
    @Override
    protected Integer doInBackground(Void... params) {
      Integer result;
      
      try
      {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        // The user key comes from the preferences, or is an empty string if none is stored.
        data.add(new BasicNameValuePair("key", Common.prefs.getString(context.getString(R.string.core_key_user_key), "")));
        data.add(new BasicNameValuePair("newnick", newName));
        
        JSONObject jo = WebRequest.postData("change-nickname", data);
        
        // A null response counts as a failure and nothing is stored.
        if( jo != null)
        {
          int status = jo.getInt("status");
          
          switch( status )
          {
            // Only status 1 stores the new nickname locally.
            case 1:
              Common.editor.putString(getKey() , newName);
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
        // This is reached when "status" is missing or not an integer, and the old nickname stays
        // stored.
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
        Toast.makeText( context, context.getString(R.string.toast_success_change_nickname) , Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText( context, context.getString(R.string.toast_error) , Toast.LENGTH_LONG).show();
      }
    }
    
  }
  

}
