package at.valsavel.disqret.core.customview;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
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
 * DialogPreference to change the users auto responder message
 */
public class ChangeAutoResponderPreference extends DialogPreference implements View.OnFocusChangeListener {

	// ==============================================================================================
	// FIELDS
	// ==============================================================================================

  /**
   * variable if the user has changed the response message successfully
   */
  public static final int CHANGE_SUCCESS = 1;
  /**
   * variable if the response message could not be changed
   */
  public static final int CHANGE_FAILED = 2;
  /**
   * EditText for the new auto responder message
   */
  private AutoCompleteTextView etAutoResponder;
  /**
   * String for the new auto responder message
   */
  private String newText;
  /**
   * private Context
   */
  private Context context;
  
	// ==============================================================================================
	// METHODS
	// ==============================================================================================

	/**
	 * Constructor
   *
	 * @param context	Variable of the application's context
	 * @param attrs Variable of the Dialog's attributes
	 */
  public ChangeAutoResponderPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    
    setDialogLayoutResource(R.layout.view_pref_change_auto_resonder);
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
    
    etAutoResponder = (AutoCompleteTextView)view.findViewById(R.id.et_pref_auto_responder);
    
    // The hint and newText both start from the value stored under this preference's key, or from
    // an empty string if nothing is stored yet.
    etAutoResponder.setHint(Common.prefs.getString(getKey(), ""));
    newText = Common.prefs.getString(getKey(), "");
    
    // Suggestions come from the auto_responder string array resource.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),R.layout.list_item_auto_responder,R.id.list_item_auto_responder_text, this.getContext().getResources().getStringArray(R.array.auto_responder));
    
    etAutoResponder.setAdapter(adapter);
    // The focus listener opens the suggestion list without the user having to type first.
    etAutoResponder.setOnFocusChangeListener(this);
    
  }

  /**
   * Closes the dialog
   */
  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    
    if( positiveResult ) {
      // The text is read on the UI thread before the task starts, so the background thread only
      // reads the field. An empty field keeps the stored message.
      if( etAutoResponder.getText().length() > 0 )
        newText = etAutoResponder.getText().toString();
      
      ChangeAutoResponseTask changeResponder = new ChangeAutoResponseTask();
      // The task runs only when OK is pressed. Cancel leaves the stored message unchanged.
      changeResponder.execute((Void)null);
    }
  }

  public class ChangeAutoResponseTask extends AsyncTask<Void, Void, Integer> { 
    
    
    /**
     * Tries to change the users auto responder message
     */
    @Override
    protected Integer doInBackground(Void... params) {
      Integer result;
      
      try
      {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        // The user key comes from the shared preferences, or is an empty string if none is stored.
        data.add(new BasicNameValuePair("key", Common.prefs.getString(context.getString(R.string.core_key_user_key), "")));
        // The responder status is always sent as "1" together with the message.
        data.add(new BasicNameValuePair("auto_respond_status", "1"));
        data.add(new BasicNameValuePair("auto_respond_message", newText));
        
        JSONObject jo = WebRequest.postData("auto_responder", data);
        
        // A null response counts as a failure and nothing is stored.
        if( jo != null)
        {
          int status = jo.getInt("status");
          
          switch( status )
          {
            // Only status 1 writes the new text locally. Any other status keeps the old stored
            // value.
            case 1:
              Common.editor.putString(getKey() , newText);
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
        Toast.makeText( context, context.getString(R.string.toast_success_responder_message_change) , Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText( context, context.getString(R.string.toast_error) , Toast.LENGTH_LONG).show();
      }
    }
    
  }

  /* (non-Javadoc)
   * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
   */
  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // The id check limits the drop-down to the responder field.
    if(hasFocus&&v.getId()==R.id.et_pref_auto_responder)
      etAutoResponder.showDropDown();
  }
}
