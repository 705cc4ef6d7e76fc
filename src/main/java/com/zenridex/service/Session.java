/*
 * Keeps the chat client's server connection alive as an Android started service. onStart launches
 * a worker thread that opens a server session, requests events in a loop and applies them to
 * accounts (through the content provider) and to buddies, then tells the buddy list screen through
 * its message queue. When a session drops, the thread reconnects after a growing delay. Network
 * replies queued by other code come back as Messages to a handler on the main thread, which stores
 * the results. The handler can also end the session. The session key, client id, state and the
 * single instance are shared by the handler, the worker thread and the public getters, and a
 * persistent status-bar notification shows unread chats and sign-on state.
 */
package com.zenridex.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;

import com.zenridex.Buddy;
import com.zenridex.Conversation;
import com.zenridex.Data;
import com.zenridex.R;
import com.zenridex.accounts.Account;
import com.zenridex.accounts.AccountProvider;
import com.zenridex.accounts.AccountsActivity;
import com.zenridex.buddylist.BuddyListActivity;
import com.zenridex.chatwindow.ChatWindow;
import com.zenridex.errordialog.ErrorDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Session extends Service {
	
	/**
	 * Keeps track of a request for authorization that needs to be shown to the user.
	 * All entries in this list come in groups of three: username, network, and user's message.
	 */
	public Vector<String> mAuthorizationRequests = new Vector<String>();

	/**
	 * Set from the "muser" field of a login reply and cleared by setUsOffline. isZenridexUser
	 * reports whether it is non-null.
	 */
	private String mZenridexName;
	/**
	 * The key and client id come from the "start" reply and are sent with every later command.
	 * setUsOffline sends "quit" only when both are non-null.
	 */
	private String mSessionKey;
	private String mClientId;
	/**
	 * The current worker thread. Its loops keep running only while this field refers to them, so
	 * setting it to null or to a new thread ends the old one after its current request.
	 */
	private Session.EventsLoop mEventsLoop;
	// Session state: 0 = session started, 1 = signing on, 2 = offline
	private int mState = 2;
	/**
	 * Assigned in onStart and cleared in stop. The handler uses it as the Context for account
	 * lookups, and updateStatus uses it as the source of the chat window intent.
	 */
	private static Session mInstance = null;

	/**
	 * These are the what codes that SessionHandler dispatches on. Messages must come from
	 * obtainMessage so that they reach that handler.
	 */
	public static final int MESSAGE_RESPONSE_CL = 1;
	public static final int MESSAGE_RESPONSE_GET_BUDDY_ICON = 2;
	public static final int MESSAGE_RESPONSE_LOGIN = 3;
	public static final int MESSAGE_SIGN_OFF = 4;
	public static final int MESSAGE_UPDATE_NOTIFICATION = 5;
	
	/**
	 * Carries the conversation that the fetched chat log is prepended to once the reply arrives.
	 */
	public static class ChatlogResponse extends NetworkMgr.CommandResponse {
		public final Conversation conversation;
		public ChatlogResponse(Conversation conversation) {
			super();
			this.conversation = conversation;

		}
	}
	
	/**
	 * Copies the account and buddy names rather than keeping the Buddy, so the handler looks the
	 * buddy up again. If the buddies were cleared in the meantime, the icon is dropped. wantImage
	 * is set because the handler reads the result from image, not from responseBody.
	 */
	public static class BuddyIconResponse extends NetworkMgr.CommandResponse {
		public final String username;
		public final String protocol;
		public final String buddyname;
		public BuddyIconResponse(Buddy buddy) {
			super();
			username = buddy.account.username;
			protocol = buddy.account.protocol;
			buddyname = buddy.name;
			wantImage = true;
		}
	}
	
	/**
	 * Created in onStart with the default constructor, so it runs on that thread's looper. Replies
	 * posted from network threads are therefore applied there, one at a time.
	 */
	private class SessionHandler extends Handler {
		
		public void handleMessage(Message message) {
			int messageType = message.what;
			
			if (messageType == MESSAGE_RESPONSE_CL) {
				Log.e(getClass().getName(), "Handling chatlog fetch");
				ChatlogResponse response = (ChatlogResponse) message.obj;
				if (response.responseBody != null) {
					//Process response
					try {
						JSONTokener tokener = new JSONTokener(response.responseBody);
						// The body is a JSON string literal, so nextValue returns the unescaped
						// log text.
						String chatLogString = (String) tokener.nextValue();
						//Kill all the carriage returns
						chatLogString = chatLogString.replaceAll("\n", "");
						//Undo the encoding of parentheses by the server
						chatLogString = chatLogString.replaceAll("&#40;", "(");
						chatLogString = chatLogString.replaceAll("&#41;", ")");
						//Replace the <hr size=1> before each span with a line break
						chatLogString = chatLogString.replaceAll("<hr size=1><span", "<br/><span");
						response.conversation.prependToHistory(chatLogString);
					} catch (JSONException ex) {
						Log.e(getClass().getName(), "Unexpected response from 'cl request': " + response.responseBody);
					}
				}
			} else if (messageType == MESSAGE_RESPONSE_GET_BUDDY_ICON) {
				BuddyIconResponse response = (BuddyIconResponse) message.obj;
				// The account may have been removed since the request was queued; in that case, or
				// when no image came back, the reply is dropped.
				Account account = AccountProvider.getAccount(Session.mInstance, response.username, response.protocol);
				if (account != null) {
					if (response.image != null) {
						Buddy buddy = Buddy.getBuddy(account, response.buddyname);
						if (buddy != null) {
							buddy.icon = response.image;
							BuddyListActivity.giveMessage(BuddyListActivity.MESSAGE_UPDATE_BUDDYLIST);
						}
					}
				}
			} else if (messageType == MESSAGE_RESPONSE_LOGIN) {
				String rawResponse = ((NetworkMgr.CommandResponse) message.obj).responseBody;
				if (rawResponse != null) {
					try {
						JSONObject response = new JSONObject(rawResponse);
						String muser = response.getString("muser");
						// An empty muser leaves mZenridexName as it was, and a reply without muser is
						// ignored.
						if (muser.length() != 0) {
							mZenridexName = muser;
						}
					} catch (JSONException ex) {
					}
				}
			} else if (messageType == MESSAGE_SIGN_OFF) {
				// While offline (stopped, or backing off after a lost session) there is nothing
				// to sign off; the accounts going offline then must not end the reconnect.
				if (mState != 2) stop();
			} else if (messageType == MESSAGE_UPDATE_NOTIFICATION) {
				// Rebuilds the notification with no ticker, sound or vibration, for callers whose
				// unread counts have changed.
				updateStatus(null, null, false);
			}
		}

	}
	/**
	 * Static so that obtainMessage works without an instance. It is null before the first onStart
	 * and after onDestroy.
	 */
	private static SessionHandler mHandler = null;

	public static Session getInstance() {
		return mInstance;
	}

	/**
	 * Returns null while no service has started or after it was destroyed, so callers get no
	 * Message to send then.
	 */
	public static Message obtainMessage(int what) {
		if (mHandler == null) {
			return null;
		} else {
			return mHandler.obtainMessage(what);
		}
	}
	
	public static Message obtainMessage(int what, Object message) {
		if (mHandler == null) {
			return null;
		} else {
			return mHandler.obtainMessage(what, message);
		}
	}
	
	public String getClientId() {
		return mClientId;
	}
	
	public String getZenridexName() {
		return mZenridexName;
	}

	public String getSessionKey() {
		return mSessionKey;
	}
	
	public int getState() {
		return mState;
	}
	
	/**
	 * Applies an account event. The protocol and network are normalised, the account is inserted
	 * first when the event marks it as a child account, and then the alias is set on the stored
	 * account. For example, alias "bob" for username "bob" is stored as null.
	 */
	private void handleAccountEvent(String event, JSONObject data)
	throws org.json.JSONException {
		String username = data.getString("user");
		String protocol = data.getString("protocol");
		String network = data.optString("network");
		String alias = data.optString("alias");
		boolean zenridexChild = data.optBoolean("meebochild");
		
		// Accounts are stored under "jabber" rather than "gtalk"
		if (protocol.equals("gtalk")) {
			protocol = "jabber";
		}
		// For example, protocol "gtalk" with no network becomes protocol "jabber" and network
		// "jabber".
		if (network.length() == 0) {
			network = protocol;
		}
		if (alias.length() == 0 || alias.equals(username)) {
			alias = null;
		}
		
		// Inserted with no remembered password, and before the lookup below, so that the lookup
		// finds the new row.
		if (zenridexChild) {
			ContentValues values = new ContentValues();
			values.put("username", username);
			values.put("protocol", protocol);
			values.put("network", network);
			values.put("remember_password", 0);
			values.put("password", (String) null);
			values.put("meebochild", true);
			getContentResolver().insert(AccountProvider.CONTENT_URI, values);
		}
				
		Account account = AccountProvider.getAccount(this, username, protocol);
		if (account == null) {
			Log.e(getClass().getName(), "Got account event for unknown account " + username + " (" + protocol + ")");
		} else {
			account.alias = alias;
		}
	}
	
	/**
	 * Returns true only when a buddy really changed, so handleEvents can sort and refresh the list
	 * once per batch.
	 */
	private boolean handleBuddyListEvent(String event, JSONObject data)
			throws org.json.JSONException {
		boolean buddyListHasChanged = false;
		String username = data.getString("user");
		String protocol = data.getString("protocol");
		String buddyname = data.getString("buddy");
		String buddyalias = data.getString("buddyalias");
		// What "data" holds depends on the event: the group for login, offline, online and logout,
		// the away message for away, and the icon URL for icon.
		String group = data.getString("data");
		// Buddy names are compared without spaces
		buddyname = buddyname.replace(" ", "");
		if (buddyalias != null && (buddyalias.length() == 0 || buddyalias.equals(buddyname))) {
			buddyalias = null;
		}
		// Accounts are stored under "jabber" rather than "gtalk"
		if (protocol.equals("gtalk")) {
			protocol = "jabber";
		}
		Account account = AccountProvider.getAccount(this, username, protocol);
		if (account == null) {
			Log.e(getClass().getName(), "Got buddy list event for unknown account " + username + " (" + protocol + ")");
		} else {
			if (event.equals("away")) {
				Buddy buddy = Buddy.getBuddy(account, buddyname);
				String buddyMessage = group;
				if (buddyMessage != null) {
					if (buddyMessage.length() == 0) {
						buddyMessage = null;
					}
				}
				if (buddy != null) {
					// Counts as a change when the buddy was not away or the message differs. A
					// second "away" with the same message "lunch" changes nothing.
					if (!buddy.away || (buddy.message == null && buddyMessage != null) || (buddy.message != null && ! buddy.message.equals(buddyMessage))) {
						buddy.away = true;
						buddy.message = buddyMessage;
						buddyListHasChanged = true;
					}
				}
			} else if (event.equals("backa")) {
				Buddy buddy = Buddy.getBuddy(account, buddyname);
				// getString throws when data2 is missing, which makes handleEvents skip the whole
				// event. The "online" branch uses optString instead.
				String message = data.getString("data2");
				if (message != null) {
					if (message.length() == 0) {
						message = null;
					}
				}
				if (buddy != null) {
					if (buddy.away || (buddy.message == null && message != null) || (buddy.message != null && ! buddy.message.equals(message))) {
						buddy.away = false;
						buddy.message = message;
						buddyListHasChanged = true;
					}
				}
			} else if (event.equals("backi")) {
				Buddy buddy = Buddy.getBuddy(account, buddyname);
				if (buddy != null) {
					if (buddy.idle) {
						buddy.idle = false;
						buddyListHasChanged = true;
					}
				}
			} else if (event.equals("icon")) {
				Buddy buddy = Buddy.getBuddy(account, buddyname);
				if (buddy != null) {
					if (buddy.iconUrl == null && group != null || ! buddy.iconUrl.equals(group)) {
						buddy.icon = null;
						buddy.iconUrl = group;
						// The icon is cleared until the queued fetch returns as
						// MESSAGE_RESPONSE_GET_BUDDY_ICON, which sets buddy.icon in the handler.
						NetworkMgr.queueGetRequest(group, obtainMessage(MESSAGE_RESPONSE_GET_BUDDY_ICON, new BuddyIconResponse(buddy)));
						buddyListHasChanged = true;
					}
				}
			} else if (event.equals("idle")) {
				Buddy buddy = Buddy.getBuddy(account, buddyname);
				if (buddy != null) {
					if (!buddy.idle) {
						buddy.idle = true;
						buddyListHasChanged = true;
					}
				}
			} else if (event.equals("login") || event.equals("offline")) {
				// Both login and offline add the buddy to the group in an offline state, with
				// away, idle and the message reset.
				Buddy buddy = Buddy.addBuddy(this, account, buddyname, group);
				if (buddy != null) {
					buddy.alias = buddyalias;
					buddy.away = false;
					buddy.idle = false;
					buddy.message = null;
					buddy.setOnline(false);
					buddyListHasChanged = true;
				}
			} else if (event.equals("logout")) {
				Buddy buddy = Buddy.getBuddy(account, buddyname);
				if (buddy != null) {
					// A change is reported only when removeFromGroup returns true.
					if (buddy.removeFromGroup(group)) {
						buddyListHasChanged = true;
					}
				}
			} else if (event.equals("online")) {
				// A missing data2 gives an empty string here, which becomes null, so the online
				// event is still applied.
				String buddyMessage = data.optString("data2");
				if (buddyMessage != null) {
					if (buddyMessage.length() == 0) {
						buddyMessage = null;
					}
				}
				Buddy buddy = Buddy.addBuddy(this, account, buddyname, group);
				if (buddy != null) {
					buddy.alias = buddyalias;
					buddy.message = buddyMessage;
					buddy.setOnline(true);
					buddyListHasChanged = true;
				}
			}
		}
		return buddyListHasChanged;
	}
	
	/**
	 * Dispatches each event by the part of "type" before "::". For example, "buddy::online" calls
	 * handleBuddyListEvent with "online". Categories other than the four handled are ignored, and
	 * a JSONException only skips that event.
	 */
	private void handleEvents(Data appData, JSONObject response) {
		JSONArray events = response.optJSONArray("events");
		if (events == null) {
			return;
		}

		int numEvents = events.length();
		JSONObject event;
		String eventName;
		String[] eventNameParts;
		JSONObject eventData;
		// Collected over the whole batch so that the list is sorted and redrawn at most once per
		// events reply.
		boolean buddyListHasChanged = false;
		for(int i = 0; i < numEvents; ++i) {
			event = events.optJSONObject(i);
			if (event == null) {
				Log.e(getClass().getName(), "Received unexpected data from server.");
				continue;
			}
			try {
				eventName = event.getString("type");
				eventNameParts = eventName.split("::");
				// A missing data object throws here, so the event is skipped like any other
				// malformed one.
				eventData = event.getJSONObject("data");
				if (eventNameParts[0].equals("account")) {
					handleAccountEvent(eventNameParts[1], eventData);
				} else if (eventNameParts[0].equals("buddy")) {
					buddyListHasChanged |= handleBuddyListEvent(eventNameParts[1], eventData);
				} else if (eventNameParts[0].equals("im")) {
					buddyListHasChanged |= handleImEvent(eventNameParts[1], eventData);
				} else if (eventNameParts[0].equals("user")) {
					handleUserEvent(eventNameParts[1], eventData);
				}
			} catch (JSONException ex) {
				Log.e(getClass().getName(), "Error parsing event \"" + event.toString() + "\": " + ex.toString());
			}
		}
		// Sorted before the message is sent, so the screen redraws an ordered list.
		if (buddyListHasChanged) {
			appData.mBuddyListData.sort();
			BuddyListActivity.giveMessage(BuddyListActivity.MESSAGE_UPDATE_BUDDYLIST);
		}
	}

	/**
	 * Handles a received IM. The receiver names our account and the sender becomes a buddy, added
	 * with no group when unknown and marked online. The message is added to its conversation
	 * before updateStatus runs, so the unread counts include it.
	 */
	private boolean handleImEvent(String event, JSONObject data)
	throws org.json.JSONException {
		boolean buddyListHasChanged = false;
		String sender = data.getString("sender");
		String myname = data.getString("receiver");
		String protocol = data.getString("protocol");
		String message = data.getString("message");
		// Accounts are stored under "jabber" rather than "gtalk"
		if (protocol.equals("gtalk")) {
			protocol = "jabber";
		}
		Account account = AccountProvider.getAccount(this, myname, protocol);
		if (account == null) {
			Log.e(getClass().getName(), "Got an IM event for unknown account " + myname + " (" + protocol + ")");
		} else {
			if (event.equals("received")) {
				Buddy buddy = Buddy.addBuddy(this, account, sender,
						null);
				buddy.setOnline(true);
				buddy.addConversation().addMessageToHistory(this, buddy.getDisplayName(), message,
						false);
				buddyListHasChanged = true;

				// Give a notification about the new message - the title and body are built by
				// updateStatus() from the current list of pending chats
				
				SharedPreferences settings = getSharedPreferences("com.zenridex_preferences",
				MODE_PRIVATE);
				// An empty preference means silent, which gives a null sound URI. When the
				// preference is unset, the system default notification sound is used.
				String notificationSound = settings.getString("notification_sound", "content://settings/system/notification_sound");
				Uri notificationSoundUri = null;
				if (notificationSound.length() > 0) {
					notificationSoundUri = Uri.parse(notificationSound);
				}
				// Html.fromHtml turns the HTML message into plain text for the ticker line.
				updateStatus(getString(R.string.x_says_y, buddy.getDisplayName(), Html.fromHtml(message)), notificationSoundUri, settings.getBoolean("notification_vibrate", true));
			}
		}
		return buddyListHasChanged;
	}

	/**
	 * Applies sign-on, sign-off and authorization request events to a stored account. Events for
	 * unknown accounts are only logged.
	 */
	private void handleUserEvent(String event, JSONObject data)
			throws org.json.JSONException {
		String username = data.getString("user");
		String protocol = data.getString("protocol");
		// Accounts are stored under "jabber" rather than "gtalk"
		if (protocol.equals("gtalk")) {
			protocol = "jabber";
		}
		Account account = AccountProvider.getAccount(this, username, protocol);
		if (account == null) {
			Log.e(getClass().getName(), "Got user event \"" + event + "\" for unknown account " + username + " (" + protocol + ")");
		} else {
			if (event.equals("online")) {
				String alias = data.getString("data");
				if (alias.length() > 0) {
					account.alias = alias;
				}
				ContentValues values = new ContentValues();
				values.put("status", "available");
				// Updated by row id, while the offline branch selects the row by username and
				// protocol instead.
				getContentResolver().update(Uri.withAppendedPath(AccountProvider.CONTENT_URI, Integer.toString(account.id)), values, null, null);
				BuddyListActivity.giveMessage(BuddyListActivity.MESSAGE_ACCOUNT_ONLINE);
				// The sign-on notice is the ticker text; the notification body is rebuilt from the
				// current account count.
				updateStatus(getString(R.string.Signed_on_x_y, account.username, account.network.name), null, false);
				
			} else if (event.equals("offline")) {
				// getJSONObject throws when "data" is missing, so an offline event without error
				// data is skipped whole.
				JSONObject errorData = data.getJSONObject("data");
				String errorMsg = null;
				if (errorData != null) {
					errorMsg = errorData.optString("description");
				}
				ContentValues values = new ContentValues();
				values.put("status", "disconnected");
				values.put("disconnect_reason", errorMsg);
				getContentResolver().update(AccountProvider.CONTENT_URI, values, "username=? AND protocol=?", new String[] {account.username, account.protocol});
			} else if (event.equals("request")) {
				// Locked so that all three entries of a request are added together for any reader
				// that locks the same vector.
				synchronized (mAuthorizationRequests) {
					mAuthorizationRequests.add(account.username);
					mAuthorizationRequests.add(account.network.name);
					mAuthorizationRequests.add(data.getString("data"));
				}
				BuddyListActivity.giveMessage(BuddyListActivity.MESSAGE_AUTHORIZATION_REQUEST);
			}
		}
	}
	
	public boolean isZenridexUser() {
		return (mZenridexName != null);
	}
	
	public IBinder onBind(Intent intent) {
		Log.e(getClass().getName(), "Service onBind");
		// We don't do any binding, this is startService() only
		return null;
	}
	
	/**
	 * Clearing mHandler makes obtainMessage return null from now on. Cancelling removes the sticky
	 * notification, which shares the id R.string.app_name.
	 */
	public void onDestroy() {
		Log.e(getClass().getName(), "Service onDestroy");
		
		super.onDestroy();
		mHandler = null;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.app_name);
	}
	
	public void onLowMemory() {
		Log.e(getClass().getName(), "onLowMemory()");
		super.onLowMemory();
	}
	
	/**
	 * mInstance and the handler are set on every start. A start while signing on or connected does
	 * nothing more, so repeated starts from the alarm do not open a second session.
	 */
	public void onStart(Intent intent, int startId) {
		Log.e(getClass().getName(), "Service onStart");
		super.onStart(intent,startId);
		
		mInstance = this;
		if (mHandler == null) {
			mHandler =  new SessionHandler();
		}
		
		// Only start a new session if we are offline
		if (mState == 2) {
			mState = 1;
			updateStatus(getString(R.string.Signing_on) + "...", null, false);
			
			mEventsLoop = new EventsLoop();
			mEventsLoop.start();
			
			// Repeatedly broadcast to StartSessionReceiver every 5 minutes
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent startSessionIntent = new Intent(this, StartSessionReceiver.class);
			// The same context, request code and intent as in stop, so that stop's cancel matches
			// this alarm.
			PendingIntent startSessionPendingIntent = PendingIntent.getBroadcast(this, 0, startSessionIntent, 0);
			// RTC_WAKEUP fires even while the device sleeps: first 300000 ms from now, then every
			// 300000 ms.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (5*60*1000), (5*60*1000), startSessionPendingIntent);
		}
		
		
	}
	
	/**
	 * The quit command is queued before the key and id are cleared, because it needs them.
	 * Afterwards every account row is marked offline and all buddies are dropped, and the list
	 * screen is told to redraw.
	 */
	private void setUsOffline() {
		// Clear the "sticky" notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.app_name);

		// Only tell the server about going offline if we have actually completed the start: call
		if (mSessionKey != null && mClientId != null) {
			NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE, "quit", mSessionKey, mClientId);
			mSessionKey = null;
			mClientId = null;
		}
		// Clear our own username
		mZenridexName = null;
		// Set to our offline state
		mState = 2;

		// Clear out any account/accounts and buddy/buddies
		ContentValues values = new ContentValues();
		values.put("status", "offline");
		getContentResolver().update(AccountProvider.CONTENT_URI, values, null, null);

		Data appData = (Data) getApplication();
		appData.mBuddyListData.clear();
		Buddy.clear();
		BuddyListActivity.giveMessage(BuddyListActivity.MESSAGE_UPDATE_BUDDYLIST);
	}
	
	/**
	 * Ends the session for good. The alarm is cancelled so nothing restarts it, and the worker's
	 * loops exit because mEventsLoop no longer refers to them. The service then stops itself.
	 */
	private void stop() {
		Log.e(getClass().getName(), "Service stop");
		
		// Cancel the repeating StartSessionReceiver alarm
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent startSessionIntent = new Intent(this, StartSessionReceiver.class);
		PendingIntent startSessionPendingIntent = PendingIntent.getBroadcast(this, 0, startSessionIntent, 0);
		alarmManager.cancel(startSessionPendingIntent);
				
		setUsOffline();
		
		// Reset the session-specific things to their default state
		mInstance = null;
		mEventsLoop = null;
		
		BuddyListActivity.giveMessage(BuddyListActivity.MESSAGE_SESSION_ENDED);

		stopSelf();
	}
	
	/**
	 * Builds the sticky notification from the unread state. With exactly one unread conversation,
	 * it shows that chat and opens its window. With more than one, it shows the total unread
	 * count. With none, it shows the sign-on state or the status and the number of connected
	 * accounts.
	 */
	private void updateStatus(String tickerText, Uri soundUri, boolean vibrate) {
		CharSequence contentTitle, contentText;
		Intent intent;
		int unreadConversationsCount = Conversation.getUnreadConversationsCount();
		int icon = (unreadConversationsCount > 0) ? R.drawable.icon_statusbar_orange : R.drawable.icon_statusbar_gray;
				
		if (unreadConversationsCount == 1) {
			// If there is only one conversation, display it in the popup pane
			Conversation conversation = Conversation.getLastConversation();
			// Display name of last person and last message
			contentTitle = getString(R.string.x_said, conversation.buddy.getDisplayName());
			contentText = conversation.lastMessage;
			// Pressing notification should take user directly to that chat window
			intent = new Intent(getInstance(), ChatWindow.class);
			intent.putExtra("USERNAME", conversation.buddy.account.username);
			intent.putExtra("MYALIAS", conversation.buddy.account.alias);
			intent.putExtra("PROTOCOL", conversation.buddy.account.protocol);
			intent.putExtra("BUDDYNAME", conversation.buddy.name);
			intent.putExtra("BUDDYALIAS", conversation.buddy.alias);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			contentTitle =  getText(R.string.app_name);
			if (unreadConversationsCount > 1) {
				contentText = getString(R.string.You_have_d_unread_messages, Conversation.getTotalUnreadMessageCount());
			} else {
				if (mState == 1) {
					contentText = getString(R.string.Signing_on);
				} else {
					// For example, 3 connected accounts with "setstatus_status" set to "away" use
					// s_with_d_accounts with Away and 3. Any status other than away or invisible
					// counts as Available.
					int numberConnected = AccountProvider.getNumberConnected();
					if (numberConnected == 0) {
						contentText = getString(R.string.Not_signed_on);
					} else {
						String status = getSharedPreferences("com.zenridex_preferences", MODE_PRIVATE).getString("setstatus_status", "");
						String statusString;
						if (status.equals("away")) {
							statusString = getString(R.string.Away);
						} else if (status.equals("invisible")) {
							statusString = getString(R.string.Invisible);
						} else {
							statusString = getString(R.string.Available);
						}
						if (numberConnected == 1) {
							contentText = getString(R.string.s_with_1_account, statusString);
						} else {
							contentText = getString(R.string.s_with_d_accounts, statusString, numberConnected);
						}
					}
				}
			}
			intent = new Intent(this, BuddyListActivity.class);
		}
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so a tap opens
		// the latest chat rather than an older one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		notification.number = Conversation.getTotalUnreadMessageCount();
		notification.sound = soundUri;
		
		SharedPreferences settings = getSharedPreferences("com.zenridex_preferences", MODE_PRIVATE);
		boolean blink = settings.getBoolean("notification_blink", true);
		
		// The LED blinks 500 ms on and 2000 ms off, only while there are unread chats and the
		// blink preference allows it.
		if (unreadConversationsCount > 0 && blink) {
			notification.ledOnMS = 500;
			notification.ledOffMS = 2000;
			notification.ledARGB = 0xFFFF00FF;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		
		if (vibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		// Ongoing and not clearable, so the user cannot swipe it away. Cancelling and then
		// notifying with the same id replaces the disconnect notice as well.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.app_name);
		notificationManager.notify(R.string.app_name, notification);
	}

	/**
	 * One instance runs the session loop. Each pass of run makes one session attempt through
	 * runSingleSession. If the session ended without stop, it remembers the accounts in use, goes
	 * offline, posts a disconnect notice and waits before the next attempt.
	 */
	private class EventsLoop extends Thread {

		/**
		 * These delays are in seconds and are multiplied by 1000 for Thread.sleep.
		 */
		private static final int RECONNECT_DELAY_MAX = 600; // 10 minutes
		private static final int RECONNECT_DELAY_INITIAL_MIN = 8; // 8 seconds
		private static final int RECONNECT_DELAY_INITIAL_MAX = 60; // 1 minute
		// After the first disconnect we use a randomized delay
		// between RECONNECT_DELAY_INITIAL_MIN and RECONNECT_DELAY_INITIAL_MAX.
		
		private long mReconnectDelay = 0; // The delay after a disconnect:
									//   mReconnectDelay == 0: No disconnect yet
									//   mReconnectDelay > 0: The delay to wait / the delay that was waited, whichever this function is currently doing
		// Ids of the accounts in use when a session dropped; the next start signs them on again
		private final HashSet<Integer> mAccountsInUse = new HashSet<Integer>();

		public void run() {
			// The partial wake lock is held for the thread's whole life, including reconnect
			// sleeps. It is released once the loop ends, also when it ends in an exception.
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zenridex event loop");
			wakeLock.acquire();
			Data appData = (Data) getApplication();
			try {
				while (mEventsLoop == this) {
					runSingleSession(appData);
				
					// mEventsLoop only changes when the session is stopped; otherwise delay and reconnect
					if (mEventsLoop == this) {
						// If we make it here, the session has terminated for some reason other than explicit stop()
						Cursor inUse = getContentResolver().query(AccountProvider.CONTENT_URI, new String[] { "_id" }, "state!=2", null, null);
						while (inUse.moveToNext()) mAccountsInUse.add(inUse.getInt(0));
						inUse.close();
						setUsOffline();
					
						// Show notification in status bar explaining as well
						PendingIntent contentIntent = PendingIntent.getActivity(Session.this, 0, new Intent(Session.this, AccountsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

						// Uses the same id as the sticky notification and replaces it. Auto-cancel
						// lets a tap dismiss it.
						Notification notification = new Notification(R.drawable.icon_statusbar_orange, getString(R.string.Disconnected), System.currentTimeMillis());
						notification.setLatestEventInfo(Session.this, getString(R.string.Disconnected), getString(R.string.lost_connection), contentIntent);
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						notificationManager.notify(R.string.app_name, notification);

						// Calculate the delay (if necessary) and sleep for that
						if (mReconnectDelay == 0) {
							// The first delay is 8 + 52 × random, rounded, so between 8 and 60
							// seconds. Each later drop doubles it up to 600. For example: 20, 40,
							// 80, 160, 320, 600, 600.
							mReconnectDelay = Math.round(RECONNECT_DELAY_INITIAL_MIN + (RECONNECT_DELAY_INITIAL_MAX - RECONNECT_DELAY_INITIAL_MIN) * Math.random());
						} else {
							mReconnectDelay = Math.min(mReconnectDelay*2, RECONNECT_DELAY_MAX);
						}

						// Wait to reconnect - when we return to the loop, that will create a new session
						try {
							// An interrupt only cuts the wait short; the loop then checks
							// mEventsLoop and retries or ends.
							Thread.sleep(mReconnectDelay * 1000);
						} catch (InterruptedException ex) {
						}
					}
				}
			} finally {
				wakeLock.release();
			}
			
			// If the session wasn't explicitly stopped, stop now
			if (mEventsLoop == this) {
				stop();
			}
		}
		
		/**
		 * Returns when the session cannot start or ends. A successful start resets the backoff and
		 * signs accounts on. It then fetches events until a test command gets no reply, a network
		 * failure occurs, the server reports error code 99 or stop replaces mEventsLoop.
		 */
		private void runSingleSession(Data appData) {
			// Starts at 0 and is replaced by the "rev" of each good events reply, which is sent
			// back in the next request.
			long rev = 0;
			long timeOfLastSuccessfulEventsFetch = System.currentTimeMillis();
			
			// Try to find an existing login cookie in private preferences
			SharedPreferences settings = getSharedPreferences("com.zenridex_preferences", 0);
			// Kept in the preferences, so the same cookie is sent on every start once it has been
			// generated.
			String bCookie = settings.getString("bcookie", null);
			// If didn't find one (first time client started up) generate a new one and store it
			if (bCookie == null) {
				try {
					MessageDigest stringHasher = MessageDigest.getInstance("MD5");
					byte[] newSeed = new byte[50];
					new SecureRandom().nextBytes(newSeed);
					byte[] digest = stringHasher.digest(newSeed);
					BigInteger bigInteger = new BigInteger(1, digest);
					// The 128-bit digest is written in hexadecimal and its first 20 characters are
					// kept.
					bCookie = bigInteger.toString(16).substring(0, 20);
				}
				catch(NoSuchAlgorithmException ex) {
					Log.e(getClass().getName(), "Could not get MD5 MessageDigest", ex);
					bCookie = Double.toHexString(Math.random());
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("bcookie", bCookie);
				editor.commit();
			}

			String response;
			try {
				// The start command carries no session key or client id, since none exists yet.
				response = NetworkMgr.sendCommand(NetworkMgr.CommandType.MODULE, "start?type=android&allowIPChange=true&bcookie=" + bCookie + "&newEvents=1", null, null, null);
				if (response == null) {
					// No response - give up on this session
					return;
				}
			} catch (NetworkFailureException ex) {
				// A service has no activity task, so the error dialog needs
				// FLAG_ACTIVITY_NEW_TASK. Returning lets run back off and retry.
				Intent errorIntent = new Intent(Session.this, ErrorDialog.class);
				errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				errorIntent.putExtra("title_text", getString(R.string.Disconnected));
				errorIntent.putExtra("error_text", getString(ex.getMessageId()));
				startActivity(errorIntent);
				return;
			}

			JSONObject responseObject = null;
			try {
				responseObject = new JSONObject(response);
				mSessionKey = responseObject.getString("sessionKey");
				mClientId = responseObject.getString("clientId");
				// The state becomes 0 only after both fields parse. A reply lacking either leaves
				// the state as it was and ends this attempt.
				mState = 0; // The session has been started
			} catch (JSONException ex) {
				Log.e(getClass().getName(), "Unexpected response from 'start': " + response);
				return;
			}
			// We were successful in creating the session, reset the reconnect delay and proceed
			mReconnectDelay = 0;
			
			ContentValues values = new ContentValues();
			values.put("change_state", "connect");
			// Rows whose state is not 2 are asked to connect, and so are the rows saved when the
			// last session dropped.
			getContentResolver().update(AccountProvider.CONTENT_URI, values, "state!=2", null);
			for (Integer id : mAccountsInUse) {
				getContentResolver().update(Uri.withAppendedPath(AccountProvider.CONTENT_URI, id.toString()), values, null, null);
			}
			// Cleared so that the saved accounts are reconnected only once.
			mAccountsInUse.clear();
			
			while (mEventsLoop == this) {
				// Every 5 minutes without a successful events fetch, send a test command to make sure we're still connected
				if (System.currentTimeMillis() - timeOfLastSuccessfulEventsFetch > 5*60*1000) {
					try {
						response = NetworkMgr.sendCommand(NetworkMgr.CommandType.MODULE, "test", mSessionKey, mClientId, null);
						if (response == null) {
							// No response - drop this session and create a new one
							break;
							
						}
					} catch (NetworkFailureException ex) {
						Intent errorIntent = new Intent(Session.this, ErrorDialog.class);
						errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						errorIntent.putExtra("title_text", getString(R.string.Disconnected));
						errorIntent.putExtra("error_text", getString(ex.getMessageId()));
						startActivity(errorIntent);
						break;
					}
				}
	
				// Send an event request to get available events
				HashMap<String,String> additionalParams = new HashMap<String,String>();
				additionalParams.put("focusTime", "0");
				additionalParams.put("rev", Long.toString(rev));
				try {
					response = NetworkMgr.sendCommand(NetworkMgr.CommandType.MODULE, "events?a=1&json=true", mSessionKey, mClientId, additionalParams);
				} catch (NetworkFailureException ex) {
					Intent errorIntent = new Intent(Session.this, ErrorDialog.class);
					errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					errorIntent.putExtra("title_text", getString(R.string.Disconnected));
					errorIntent.putExtra("error_text", getString(ex.getMessageId()));
					startActivity(errorIntent);
					break;
				}

				if (response == null) {
					// No response - wait 8 seconds and try again
					try {
						// A null events reply keeps the session and retries after 8 s. If that
						// goes on past five minutes, the test command decides whether to drop the
						// session.
						Thread.sleep(8000);
					} catch (InterruptedException ex) {
					}
					continue;
				}
				JSONObject eventsResponse = null;
				try {
					eventsResponse = new JSONObject(response);
					// A reply without "rev" throws before handleEvents runs, which sends it to the
					// catch below, where the server's error code is checked.
					rev = eventsResponse.getLong("rev");
					handleEvents(appData, eventsResponse);
					timeOfLastSuccessfulEventsFetch = System.currentTimeMillis();
				} catch (JSONException ex) {
					// Error code 99 clears the key and id, so setUsOffline sends no quit for the
					// dead session before run reconnects.
					if (eventsResponse != null && eventsResponse.optInt("errorcode") == 99) {
						Log.e(getClass().getName(), "Invalid session");
						// In this case, we should drop the current session and create a new one
						mSessionKey = null;
						mClientId = null;
						break;
					}
					Log.e(getClass().getName(), "Unexpected response from 'events': " + response);
					// Other unexpected replies are logged and the loop polls again at once, with
					// the same rev.
					continue;
				}
			}
		}
		
	}
}
