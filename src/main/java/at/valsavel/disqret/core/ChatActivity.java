/*
 * Shows the conversation between the signed-in user and one contact, keeping a local chat store in
 * step with a messaging server. The list always reads from the local store (DataBaseChat);
 * LoadChatTask posts to "read-messages", writes what the server returns into that store, and then
 * either refreshes the list or, for a send, starts SendChatTask or SendImageTask. A Timer posts a
 * poll to the UI thread every 15 seconds while the screen is visible, and the refresh menu item
 * reloads the whole history from id 0. The fields loadChat, chatlock, hasNew, first and file carry
 * state from one task or callback to the next. Every send runs a sync first and uploads only after
 * it succeeds.
 */
package at.valsavel.disqret.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import at.valsavel.disqret.core.adapter.ChatAdapter;
import at.valsavel.disqret.core.database.DataBaseChat;
import at.valsavel.disqret.core.entity.Chat;
import at.valsavel.disqret.core.requests.WebRequest;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements View.OnClickListener{
	
	private ListView lv_chat;
	
	private EditText message;
	
	private Button send;
	private ImageButton sendImage;
	
	private Context context;
	
	private String rec_key;
	private String user_key;
	private DataBaseChat dbc;
	private ChatAdapter chatAdapt;
	
	/**
	 * Action codes passed to LoadChatTask.execute and returned by its doInBackground;
	 * REQUEST_IMAGE is used only as the request code for the image picker and never reaches the
	 * task.
	 */
	private static final int RECEIVE_CHAT = 0;
	private static final int SEND_CHAT = 1;
	private static final int SEND_IMAGE = 4;
	private static final int FAILED = 2;
	private static final int LOAD_ALL = 3;
	private static final int REQUEST_IMAGE = 4;
	
    /**
     * The single sync task this screen keeps; polling, refresh and both send paths replace it
     * here, and send paths cancel the old one first.
     */
    LoadChatTask loadChat;
    
    private Timer timer;
    
    /**
     * Lets the first RECEIVE_CHAT result after creation scroll to the last message whether or not
     * the server reported new ones.
     */
    private boolean first = true;
    /**
     * Written in doInBackground from the server's "new" count and read in onPostExecute to decide
     * whether the list scrolls to the end; with several "chat" entries, the last one decides.
     */
    private boolean hasNew = false;
    /**
     * Set when a text send starts and cleared in the onPostExecute of SendChatTask and
     * SendImageTask, or by the send's LoadChatTask when its sync fails or is cancelled.
     */
    private boolean chatlock = false;
    /**
     * PNG buffer written in onActivityResult and read by SendImageTask when it uploads.
     */
    private File file;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		context = this;
		
		// The contact comes from the launching intent; the user key comes from preferences and
		// falls back to an empty string.
		rec_key = getIntent().getStringExtra("receiver_key");
		user_key = Common.prefs.getString(getString(R.string.core_key_user_key), "");
		
		dbc = Common.dbc;
		
		ActionBar actionbar = getSherlock().getActionBar();
		
		// The title uses the name of the contact stored for this user and receiver key pair.
		actionbar.setTitle(getString(R.string.ab_title_chat) + ": " + Common.dbk.getContact(user_key, rec_key).name);
		actionbar.setIcon(getResources().getDrawable(R.drawable.ic_tab_chat));
		
		send = (Button) findViewById(R.id.btn_chat_send);
		sendImage = (ImageButton) findViewById(R.id.btn_chat_add_image);
		message = (EditText) findViewById(R.id.et_chat_send);
		
		lv_chat = (ListView) findViewById(R.id.lv_chat);
		
		// The adapter starts with the chats already stored, so earlier messages show before any
		// network reply.
		chatAdapt = new ChatAdapter(this, lv_chat, dbc.getAllChats(user_key, rec_key));
		
		lv_chat.setAdapter(chatAdapt);
		
		send.setOnClickListener(this);
		sendImage.setOnClickListener(this);
		
		// Scrolls to the newest stored message right away; the timer's first poll follows with no
		// delay.
		updateList(true);
		restartTimer();
		
		// In the lite build the image button is only dimmed and still clickable; onClick then
		// shows the buy-full toast instead of the picker.
		if (Common.isLite()) {
			sendImage.setAlpha(0.25f);
		} else {
			sendImage.setVisibility(View.VISIBLE);
		}
	}
	
	// Polls the server for new messages every 15 seconds.
	private void restartTimer() {
		// The Timer thread hands each tick to the UI thread, where every other use of loadChat
		// runs. A new poll starts only when no task exists or the previous one has finished, so
		// polls never overlap, and offline ticks are skipped.
		final Runnable poll = new Runnable() {
			@Override
			public void run() {
				if (loadChat != null) {
					if (loadChat.getStatus() == AsyncTask.Status.FINISHED) {
						loadChat.cancel(true);
						loadChat = null;
						if (Common.isOnline()) {
							loadChat = new LoadChatTask();
							loadChat.execute(RECEIVE_CHAT);
						}
					}
				} else {
					if (Common.isOnline()) {
						loadChat = new LoadChatTask();
						loadChat.execute(RECEIVE_CHAT);
					}
				}
			}
		};
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(poll);
			}
		};
		// A new Timer is made on each call, so callers stop the previous one first, as onResume
		// and onStart do. The delay of 0 makes the first poll run at once.
		timer = new Timer();
		timer.schedule(task, 0, 15000);
	}
	
	@Override
	protected void onPause() {
		// Stops polling while the screen is not in the foreground; a sync already running is left
		// to finish.
		killTimer();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		killTimer();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Besides the timer, a running sync is cancelled so it does not refresh a destroyed
		// screen.
		killTimer();
		if (loadChat != null) {
			loadChat.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Stops the Timer from onCreate or an earlier resume before starting a new one, so the two
		// do not both poll.
		killTimer();
		restartTimer();
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		killTimer();
		restartTimer();
		super.onStart();
	}
	
	/**
	 * Cancelling stops further ticks. The field keeps the cancelled Timer, and cancelling it again
	 * does nothing.
	 */
	private void killTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}
	
	/**
	 * Reloads every stored chat for this pair and passes it to the adapter with toLast, which
	 * callers set to true after sends, on the first load and when the server reports new messages.
	 */
	public void updateList(boolean toLast) {
		chatAdapt.swapItems(dbc.getAllChats(user_key, rec_key), toLast);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item gets no id, so onMenuItemSelected finds it by comparing its title.
		menu.add(getString(R.string.menu_refresh))
		.setIcon(R.drawable.ic_action_refresh)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onMenuItemSelected (int featureId, MenuItem item) {
    	// Refresh cancels whatever sync is running, including one started by a send; for a text
    	// send, onCancelled then releases chatlock so the user can tap Send again.
    	if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.menu_refresh))) {
			if (loadChat != null) {
				loadChat.cancel(true);
			}
			loadChat = null;
			if (Common.isOnline()) {
				loadChat = new LoadChatTask();
				loadChat.execute(LOAD_ALL);
			}
    	}
    	return super.onMenuItemSelected(featureId, item);
    }
	
	@Override
	public void finish() {
		// Stops the timer as soon as the screen is closing, before the lifecycle callbacks that
		// would also stop it.
		timer.cancel();
		timer.purge();
		super.finish();
	}
	
	@Override
	public void onClick(View v) {
		// Send is refused while offline. While chatlock is set, a second tap shows an error toast
		// and is not queued.
		if (v.getId() == R.id.btn_chat_send) {
			if (Common.isOnline()) {
				if (!chatlock) {
					chatlock = true;
					// Any polling sync is cancelled so that this send's sync is the one whose
					// result starts SendChatTask.
					if (loadChat != null) {
						loadChat.cancel(true);
					}
					loadChat = null;
					loadChat = new LoadChatTask();
					loadChat.execute(SEND_CHAT);
				} else {
					Toast.makeText(this, getString(R.string.toast_error_sending), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.toast_error_no_network), Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.btn_chat_add_image) {
			if (Common.isLite()) {
				Toast.makeText(context, getString(R.string.toast_buy_full), Toast.LENGTH_LONG).show();
			} else {
				if (!chatlock) {
					// Opens a system chooser for any image type; the picked image comes back in
					// onActivityResult under REQUEST_IMAGE.
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(
							intent, getString(R.string.dialog_title_select_picture)), REQUEST_IMAGE);
				} else {
					Toast.makeText(this, getString(R.string.toast_error_sending), Toast.LENGTH_LONG).show();
				}
			}
		}
		
		// The keyboard is hidden after every click, whichever branch ran.
		InputMethodManager inputManager = 
		        (InputMethodManager) this.getSystemService(
			            Context.INPUT_METHOD_SERVICE);
		
		inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 
		    		InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // A cancelled or failed pick, or any other request code, only shows the image error
         // toast.
         if (resultCode == RESULT_OK) {
             if (requestCode == REQUEST_IMAGE){
            	 if (Common.isOnline()) {
                     try {
                         Uri originalUri = data.getData();
                         // Every pick overwrites the same file in Common.FILE_DIR, which
                         // SendImageTask then uploads.
                         file = new File(Common.FILE_DIR, "buffer.png");
                         FileOutputStream fOut = null;
                         try {
        					fOut = new FileOutputStream(file);
        					// PNG is lossless, so the quality value of 100 has no effect on the
        					// output.
        					Common.getCorrectlyOrientedImage(context, originalUri).compress(Bitmap.CompressFormat.PNG, 100, fOut);
        					fOut.flush();
        					fOut.close();
                         } catch (Exception e) {
     						e.printStackTrace();
							Toast.makeText(this, getString(R.string.toast_error_image), Toast.LENGTH_LONG).show();
							if (fOut != null) {
								fOut.close();
							}
							// A picture that could not be written is not sent.
							return;
        				 }
        				 
        				 // As with text, the upload is not started here: a SEND_IMAGE sync runs
        				 // first and its onPostExecute starts SendImageTask.
        				 if (loadChat != null) {
        					 loadChat.cancel(true);
        				 }
        				 loadChat = null;
        				 loadChat = new LoadChatTask();
        				 loadChat.execute(SEND_IMAGE);
                     } catch (Exception e) {
                         e.printStackTrace();
                         Toast.makeText(this, getString(R.string.toast_error_image), Toast.LENGTH_LONG).show();
                     }
    			} else {
    				Toast.makeText(this, getString(R.string.toast_error_no_network), Toast.LENGTH_LONG).show();
    			}
             }else{
                 Toast.makeText(this, getString(R.string.toast_error_image), Toast.LENGTH_LONG).show();
             }
         } else {
             Toast.makeText(this, getString(R.string.toast_error_image), Toast.LENGTH_LONG).show();
         }
    }
	
	public class LoadChatTask extends AsyncTask<Integer, Void, Integer> {

		/**
		 * The action that this task runs
		 */
		private int action;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Kept so onPostExecute and onCancelled know which action this run served, even when
			// the result is FAILED.
			action = params[0];
			// Asks for messages after the newest stored id. For example, if the last stored chat
			// has id 42 the request sends contacts=[["<rec_key>", 42]]; with nothing stored it
			// sends 0.
			if (params[0] == RECEIVE_CHAT) {
				try {
					List<Chat> chats = new ArrayList<Chat>(dbc.getAllChats(user_key, rec_key));
					
		    		List<NameValuePair> data = new ArrayList<NameValuePair>();
					
					data.add(new BasicNameValuePair("user_key", user_key));
					if (chats.size() > 0) {
						data.add(new BasicNameValuePair("contacts", 
								"[[\"" + rec_key + "\", " + chats.get(chats.size()-1).id + "]]"));
					} else {
						data.add(new BasicNameValuePair("contacts", 
								"[[\"" + rec_key + "\", 0]]"));
					}
					
					JSONObject jo = WebRequest.postData("read-messages", data);
					
					if (jo != null) {
						int status = jo.getInt("status");
						
						// Status 1 carries messages to store; status 2 only adjusts the unread
						// flags of chats already stored; any other status fails.
						switch (status) {
							case 1: {
								JSONArray ja = jo.getJSONArray("chat");
								for (int i = 0; i < ja.length(); i++) {
									JSONObject obj = ja.getJSONObject(i);
									
									JSONArray je = obj.getJSONArray("messages");
									
									hasNew = obj.getInt("new") > 0;
									
									for (int j = 0; j < je.length(); j++) {
										JSONObject objj = je.getJSONObject(j);
										
										Chat chat;
										// Image messages carry a "file" value where text messages
										// carry "message"; both are stored with false in the same
										// argument slot.
										if (objj.getInt("type") == Chat.IMAGE) {
											chat = new Chat(
													objj.getLong("id"),
													objj.getString("file"),
													objj.getString("timestamp"),
													objj.getInt("me") == 1,
													false,
													objj.getInt("type"));
										} else {
											chat = new Chat(
													objj.getLong("id"),
													objj.getString("message"),
													objj.getString("timestamp"),
													objj.getInt("me") == 1,
													false,
													objj.getInt("type"));
										}
										
										dbc.addChat(chat, user_key, rec_key);
									}
									
									// When the server reports new messages, every stored chat for
									// this pair is written back with unread cleared.
									if (hasNew) {
										for (Chat chat: dbc.getAllChats(user_key, rec_key)) {
											chat.unread = false;
											dbc.addChat(chat, user_key, rec_key);
										}
									}
								}
								
								return RECEIVE_CHAT;
							}
							case 2: {
								JSONArray ja = jo.getJSONArray("chat");
								for (int i = 0; i < ja.length(); i++) {
									JSONObject obj = ja.getJSONObject(i);
									
									List<Chat> chatbuffer = new ArrayList<Chat>(dbc.getAllChats(user_key, rec_key));
									
									int unread = obj.getInt("unread");
									hasNew = obj.getInt("new") > 0;
									// Marks the last "unread" stored chats as unread. With 10
									// stored and unread 3, j runs 9, 8, 7; with 2 stored and
									// unread 5, Math.max stops j at 0, so only indexes 1 and 0 are
									// marked.
									if (unread > 0) {
										for (int j = chatbuffer.size()-1; j >= Math.max(0, chatbuffer.size()-unread); j--) {
											Chat chatline = chatbuffer.get(j);
											chatline.unread = true;
											dbc.addChat(chatline, user_key, rec_key);
										}
									} else {
										// When nothing is unread, every stored chat is cleared
										// through updateChat rather than addChat.
										for (int j = 0; j < chatbuffer.size(); j++) {
											Chat chatline = chatbuffer.get(j);
											chatline.unread = false;
											dbc.updateChat(chatline, user_key, rec_key);
										}
									}
								}
								
								return RECEIVE_CHAT;
							}
							default:
								return FAILED;
						}
			    	}
				} catch (JSONException e) {
					return FAILED;
				}
			} else if(params[0] == SEND_CHAT) {
				try {
					List<Chat> chats = new ArrayList<Chat>(dbc.getAllChats(user_key, rec_key));
					
		    		List<NameValuePair> data = new ArrayList<NameValuePair>();
					
					data.add(new BasicNameValuePair("user_key", user_key));
					if (chats.size() > 0) {
						data.add(new BasicNameValuePair("contacts", 
								"[[\"" + rec_key + "\", " + chats.get(chats.size()-1).id + "]]"));
					} else {
						data.add(new BasicNameValuePair("contacts", 
								"[[\"" + rec_key + "\", 0]]"));
					}
					
					JSONObject jo = WebRequest.postData("read-messages", data);
					
					if (jo != null) {
						int status = jo.getInt("status");
						
						switch (status) {
							case 1: {
								JSONArray ja = jo.getJSONArray("chat");
								for (int i = 0; i < ja.length(); i++) {
									JSONObject obj = ja.getJSONObject(i);
									
									JSONArray je = obj.getJSONArray("messages");
									
									hasNew = obj.getInt("new") > 0;
									
									for (int j = 0; j < je.length(); j++) {
										JSONObject objj = je.getJSONObject(j);
										
										Chat chat;
										if (objj.getInt("type") == Chat.IMAGE) {
											chat = new Chat(
													objj.getLong("id"),
													objj.getString("file"),
													objj.getString("timestamp"),
													objj.getInt("me") == 1,
													false,
													objj.getInt("type"));
										} else {
											chat = new Chat(
													objj.getLong("id"),
													objj.getString("message"),
													objj.getString("timestamp"),
													objj.getInt("me") == 1,
													false,
													objj.getInt("type"));
										}
										
										dbc.addChat(chat, user_key, rec_key);
									}
									
									if (hasNew) {
										for (Chat chat: dbc.getAllChats(user_key, rec_key)) {
											chat.unread = false;
											dbc.addChat(chat, user_key, rec_key);
										}
									}
								}
								
								return SEND_CHAT;
							}
							case 2:
								return SEND_CHAT;
							default:
								return FAILED;
						}
			    	}
				} catch (JSONException e) {
					return FAILED;
				}
			} else if(params[0] == LOAD_ALL) {
				try {
		    		List<NameValuePair> data = new ArrayList<NameValuePair>();
					
					data.add(new BasicNameValuePair("user_key", user_key));
					data.add(new BasicNameValuePair("contacts", 
							"[[\"" + rec_key + "\", 0]]"));
					
					JSONObject jo = WebRequest.postData("read-messages", data);
					
					if (jo != null) {
						int status = jo.getInt("status");
						
						switch (status) {
							case 1: {
								JSONArray ja = jo.getJSONArray("chat");
								
								for (int i = 0; i < ja.length(); i++) {
									JSONObject obj = ja.getJSONObject(i);
									
									JSONArray je = obj.getJSONArray("messages");
									int unread = obj.getInt("unread");
									hasNew = obj.getInt("new") > 0;
									for (int j = 0; j < je.length(); j++) {
										JSONObject objj = je.getJSONObject(j);
										
										Chat chat;
										if (objj.getInt("type") == Chat.IMAGE) {
											chat = new Chat(
													objj.getLong("id"),
													objj.getString("file"),
													objj.getString("timestamp"),
													objj.getInt("me") == 1,
													false,
													objj.getInt("type"));
										} else {
											chat = new Chat(
													objj.getLong("id"),
													objj.getString("message"),
													objj.getString("timestamp"),
													objj.getInt("me") == 1,
													false,
													objj.getInt("type"));
										}
										
										
										dbc.addChat(chat, user_key, rec_key);
									}
									
									// Flag the last "unread" messages as unread.
									if (unread > 0) {
										// With 6 stored and unread 2, chats 5 and 4 are marked
										// unread and written back.
										List<Chat> chats = dbc.getAllChats(user_key, rec_key);
										
										for (int j = chats.size()-1; j >= Math.max(0, chats.size()-unread); j--) {
											chats.get(j).unread = true;
											dbc.addChat(chats.get(j), user_key, rec_key);
										}
									}
								}
								
								return RECEIVE_CHAT;
							}
							// Unlike the RECEIVE_CHAT branch, this one does not update hasNew, so
							// the previous run's value decides scrolling.
							case 2: {
								JSONArray ja = jo.getJSONArray("chat");
								for (int i = 0; i < ja.length(); i++) {
									JSONObject obj = ja.getJSONObject(i);
									
									List<Chat> chatbuffer = new ArrayList<Chat>(dbc.getAllChats(user_key, rec_key));
									
									int unread = obj.getInt("unread");
									if (unread > 0) {
										for (int j = chatbuffer.size()-1; j >= Math.max(0, chatbuffer.size()-unread); j--) {
											Chat chatline = chatbuffer.get(j);
											chatline.unread = true;
											dbc.addChat(chatline, user_key, rec_key);
										}
									} else {
										for (int j = 0; j < chatbuffer.size(); j++) {
											Chat chatline = chatbuffer.get(j);
											chatline.unread = false;
											dbc.updateChat(chatline, user_key, rec_key);
										}
									}
								}
								
								return RECEIVE_CHAT;
							}
							default:
								return FAILED;
						}
					}
				} catch (JSONException e) {
					return FAILED;
				}
			} else if(params[0] == SEND_IMAGE) {
				try {
					List<Chat> chats = new ArrayList<Chat>(dbc.getAllChats(user_key, rec_key));
					
		    		List<NameValuePair> data = new ArrayList<NameValuePair>();
					
					data.add(new BasicNameValuePair("user_key", user_key));
					if (chats.size() > 0) {
						data.add(new BasicNameValuePair("contacts", 
								"[[\"" + rec_key + "\", " + chats.get(chats.size()-1).id + "]]"));
					} else {
						data.add(new BasicNameValuePair("contacts", 
								"[[\"" + rec_key + "\", 0]]"));
					}
					
					JSONObject jo = WebRequest.postData("read-messages", data);
					
					if (jo != null) {
						int status = jo.getInt("status");
						
						switch (status) {
							case 1: {
								JSONArray ja = jo.getJSONArray("chat");
								for (int i = 0; i < ja.length(); i++) {
									JSONObject obj = ja.getJSONObject(i);
									
									JSONArray je = obj.getJSONArray("messages");
									
									hasNew = obj.getInt("new") > 0;
									
									for (int j = 0; j < je.length(); j++) {
										JSONObject objj = je.getJSONObject(j);
										
										Chat chat;
										if (objj.getInt("type") == Chat.IMAGE) {
											chat = new Chat(
													objj.getLong("id"),
													objj.getString("file"),
													objj.getString("timestamp"),
													objj.getInt("me") == 1,
													false,
													objj.getInt("type"));
										} else {
											chat = new Chat(
													objj.getLong("id"),
													objj.getString("message"),
													objj.getString("timestamp"),
													objj.getInt("me") == 1,
													false,
													objj.getInt("type"));
										}
										
										dbc.addChat(chat, user_key, rec_key);
									}
									
									if (hasNew) {
										for (Chat chat: dbc.getAllChats(user_key, rec_key)) {
											chat.unread = false;
											dbc.addChat(chat, user_key, rec_key);
										}
									}
								}
								
								return SEND_IMAGE;
							}
							case 2:
								return SEND_IMAGE;
							default:
								return FAILED;
						}
			    	}
				} catch (JSONException e) {
					return FAILED;
				}
			}
			// Reached when the server reply is null or the action is unknown; either gives FAILED.
			return FAILED;
		}
		
		@Override
		protected void onPostExecute(final Integer success) {
			// Runs on the UI thread. The first result always scrolls to the end; later ones scroll
			// only when hasNew is set.
			if (success == RECEIVE_CHAT) {
				if (first) {
					first = false;
					updateList(true);
				} else {
					if (hasNew) {
						updateList(true);
					} else {
						updateList(false);
					}
				}
			} else if (success == SEND_CHAT) {
				// The send starts only after this sync has finished, so loadChat is then FINISHED
				// and the next timer tick may start a poll while the upload runs.
				SendChatTask sendChat = new SendChatTask();
				sendChat.execute((Void) null);
			} else if (success == SEND_IMAGE) {
				SendImageTask sendImage = new SendImageTask();
				sendImage.execute((Void) null);
			} else{
				Toast.makeText(context, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
				// No send task follows a failed sync, so a text send's lock is released here.
				if (action == SEND_CHAT) {
					chatlock = false;
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Nor does one follow a cancelled sync.
			if (action == SEND_CHAT) {
				chatlock = false;
			}
		}
	}
	
	/**
	 * Posts the text in the input field to "send-message" and, on status 1, stores a local copy
	 * under the id and time the server returns.
	 */
	public class SendChatTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
	    		List<NameValuePair> data = new ArrayList<NameValuePair>();
				
				data.add(new BasicNameValuePair("user_key", user_key));
				data.add(new BasicNameValuePair("receiver_key", rec_key));
				// The text sent is whatever the field holds when this runs, and it is read again
				// for the stored copy below.
				data.add(new BasicNameValuePair("message", message.getText().toString()));
				
				JSONObject jo = WebRequest.postData("send-message", data);
				
				if (jo != null) {
					int status = jo.getInt("status");
					
					switch (status) {
						case 1: {
							Chat chat = new Chat(
									jo.getLong("id"),
									message.getText().toString(),
									jo.getString("time"),
									true,
									true,
									Chat.CHAT);
							
							dbc.addChat(chat, user_key, rec_key);
							
							return true;
						}
						default:
							return false;
					}
				}
			} catch (JSONException e) {
				return false;
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// The field is cleared only on success, so text that failed to send stays for another
			// try.
			if (success) {
				message.setText("");
				updateList(true);
			} else {
				Toast.makeText(context, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			}
			// The lock is released on both outcomes, so the next tap on Send is accepted.
			chatlock = false;
		}
	}
	
	/**
	 * Uploads the buffered PNG to "send-chat-picture" behind a modal progress dialog and, on
	 * status 1, stores the image under the "file" value the server returns.
	 */
	public class SendImageTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;
		
		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(context);
			progress.setMessage(getString(R.string.dialog_text_please_wait));
			// The dialog cannot be dismissed by the user; only onPostExecute closes it.
			progress.setCancelable(false);
			progress.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
	    		List<NameValuePair> data = new ArrayList<NameValuePair>();
				
				data.add(new BasicNameValuePair("user_key", user_key));
				data.add(new BasicNameValuePair("receiver_key", rec_key));
				
				// The local path of the buffer from onActivityResult goes as a third argument next
				// to the form fields.
				JSONObject jo = WebRequest.postData("send-chat-picture", data, file.getAbsolutePath());
				
				if (jo != null) {
					int status = jo.getInt("status");
					
					switch (status) {
						case 1: {
							Chat chat = new Chat(
									jo.getLong("id"),
									jo.getString("file"),
									jo.getString("time"),
									true,
									true,
									Chat.IMAGE);
							
							dbc.addChat(chat, user_key, rec_key);
							
							return true;
						}
						default:
							return false;
					}
				}
			} catch (JSONException e) {
				return false;
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			if (success) {
				updateList(true);
			} else {
				Toast.makeText(context, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
			}
			// Reached on both outcomes, so the dialog always closes once the upload returns.
			chatlock = false;
			progress.dismiss();
		}
	}
}
