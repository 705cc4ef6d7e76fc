/*
 * Shows the signed-in user's buddy list as an expandable list of groups and buddies, and drives
 * the menus and dialogs around it. Other threads reach the screen through the static giveMessage,
 * which posts to a BuddyListHandler that exists only between onResume and onPause, so messages
 * sent while paused are dropped. onResume makes up for this by pulling the shared BuddyListTree
 * from the Data application again and by showing any pending authorization request. Long-pressing
 * a buddy opens a context menu whose items start chats, open profiles, or add and remove buddies.
 * Authorization requests are read from the session's queue, answered through NetworkMgr, and
 * removed from the queue.
 */
package com.zenridex.buddylist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zenridex.Buddy;
import com.zenridex.BuddyListTree;
import com.zenridex.Data;
import com.zenridex.R;
import com.zenridex.Util;
import com.zenridex.accounts.Account;
import com.zenridex.accounts.AccountProvider;
import com.zenridex.accounts.AccountsActivity;
import com.zenridex.accounts.Network;
import com.zenridex.addbuddy.AddBuddyActivity;
import com.zenridex.chatwindow.ChatWindow;
import com.zenridex.preferences.Preferences;
import com.zenridex.service.NetworkMgr;
import com.zenridex.service.Session;
import com.zenridex.setstatus.SetStatusActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class BuddyListActivity extends ExpandableListActivity {

	/**
	 * Item ids for the buddy context menu; onCreateContextMenu adds them and onContextItemSelected
	 * switches on them.
	 */
	private static final int CONTEXT_MENU_ADD = 1;
	private static final int CONTEXT_MENU_CLOSE_CONVERSATION = 2;
	private static final int CONTEXT_MENU_REMOVE = 3;
	private static final int CONTEXT_MENU_SEND_IM = 4;
	private static final int CONTEXT_MENU_VIEW_PROFILE = 5;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 1;
	private static final int DIALOG_AUTHORIZATION_REQUEST = 2;	

	/**
	 * Set in onResume while no account is connected, and cleared by MESSAGE_ACCOUNT_ONLINE or
	 * onPause.
	 */
	private ProgressDialog mProgressDialog;
	private AlertDialog mProfileDialog;
	/**
	 * Created in onResume and nulled in onPause, so a null value means the screen is not in front.
	 */
	private Handler mHandler;

	/* Messages passed around among our threads */
	public static final int MESSAGE_ACCOUNT_ONLINE = 1;
	/**
	 * Values for Message.what, handled in BuddyListHandler.handleMessage.
	 */
	public static final int MESSAGE_AUTHORIZATION_REQUEST = 2;
	public static final int MESSAGE_SESSION_ENDED = 3;
	public static final int MESSAGE_UPDATE_BUDDYLIST = 4;

	private BuddyListAdapter mBuddyListAdapter;

	/**
	 * Posts a message with no payload through the two-argument overload.
	 */
	public static void giveMessage(int what){
		giveMessage(what, null);
	}

	/**
	 * The message is dropped without error when no instance exists or the instance is paused.
	 */
	public static void giveMessage(int what, Object obj){
		if (mInstance == null) return;
		// Read once, since onPause may clear it between a check and its use.
		Handler handler = mInstance.mHandler;
		if (handler != null)
			handler.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * Set by each constructor call, so it refers to the most recently built instance.
	 */
	private static BuddyListActivity mInstance;

	public BuddyListActivity(){
		mInstance = this;
	}


	/**
	 * Runs on the thread that created it in onResume, so the dialogs and list changes below happen
	 * on the UI thread.
	 */
	private class BuddyListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == MESSAGE_AUTHORIZATION_REQUEST) {
				showDialog(DIALOG_AUTHORIZATION_REQUEST);
			} else if (what == MESSAGE_UPDATE_BUDDYLIST) {
				// Pushes the shared tree into the adapter, then expands each group queued for
				// expansion.
				BuddyListTree data = ((Data) getApplication()).mBuddyListData;
				mBuddyListAdapter.getUpdatedData(data);
				if (!data.mGroupsToExpand.isEmpty()) {
					LinkedList<String> groupsToExpand = data.mGroupsToExpand;
					List<String> groupsOrder = data.mGroupsOrder;
					ExpandableListView expList = getExpandableListView();
					// Draining the queue means a group is expanded once per request. Each name is
					// turned into a list position through mGroupsOrder, which gives the order of
					// the adapter's groups.
					while (!groupsToExpand.isEmpty()) {
						int groupPos = groupsOrder.indexOf(
								groupsToExpand.remove());
						expList.expandGroup(groupPos);
					}
				}
			} else if (what == MESSAGE_ACCOUNT_ONLINE) {
				// Dismissing this also fires the onDismiss listener set in onResume. That listener
				// keeps the activity open as long as some account is connected by then.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			} else if (what == MESSAGE_SESSION_ENDED) {
				// Return to the AccountsActivity
				startActivity(new Intent(BuddyListActivity.this, AccountsActivity.class));
				finish();
			}
		}
	}

	/** Builds a section of an HTML profile.
	 * @param sb The StringBuilder to fill
	 * @param resId The resource ID for the row prompt
	 * @param value The value for the row
	 */
	private void appendRowToProfile(StringBuilder sb, int resId, String value) {
		sb.append("<b>");
		sb.append(getString(resId));
		sb.append(":</b> ");
		sb.append(TextUtils.htmlEncode(value));
		sb.append("<br/>");
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo expInfo =
				(ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

		// might be a long press on a buddy OR on a group
		int type = ExpandableListView.getPackedPositionType(expInfo.packedPosition);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			int groupPos = ExpandableListView.getPackedPositionGroup(expInfo.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(expInfo.packedPosition);

			final Buddy buddy  = (Buddy)mBuddyListAdapter.getChild(groupPos, childPos);
			String group = (String)mBuddyListAdapter.getGroup(groupPos);

			switch (item.getItemId()) { 
			case CONTEXT_MENU_CLOSE_CONVERSATION:
				buddy.clearConversation();
				return true;
			case CONTEXT_MENU_ADD:
				Intent addIntent = new Intent(this, AddBuddyActivity.class);
				addIntent.putExtra("username", buddy.account.username);
				addIntent.putExtra("protocol", buddy.account.protocol);
				addIntent.putExtra("buddyname", buddy.name);
				startActivity(addIntent);
				return true;
			case CONTEXT_MENU_REMOVE:
				// When the buddy appears under the Offline or Current Conversations heading, the
				// remove prompt gets null instead of that heading's name.
				if (group.equals(getString(R.string.Offline)) ||
						group.equals(getString(R.string.Current_Conversations)))
				{
					group = null;
				}
				Util.showRemoveBuddyPrompt(BuddyListActivity.this, buddy, group);
				return true;
			case CONTEXT_MENU_SEND_IM:
				Intent chatIntent = new Intent(this, ChatWindow.class);
				chatIntent.putExtra("USERNAME", buddy.account.username);
				chatIntent.putExtra("MYALIAS", buddy.account.alias);
				chatIntent.putExtra("PROTOCOL", buddy.account.protocol);
				chatIntent.putExtra("BUDDYNAME", buddy.name);
				chatIntent.putExtra("BUDDYALIAS", buddy.alias);
				startActivity(chatIntent);
				return true;
			case CONTEXT_MENU_VIEW_PROFILE:
				showProfileDialog(buddy);
				return true;
			}

		}
		return false;

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddylist);		
		Data app = (Data) getApplication();
		ExpandableListView expList = getExpandableListView();
		mBuddyListAdapter = new BuddyListAdapter(this, app.mBuddyListData);
		expList.setAdapter(mBuddyListAdapter);
		expList.setOnChildClickListener(new BuddyListBuddyClicked());
		// Long presses on rows then go through onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(expList);

		List<String> groupsOrder = app.mBuddyListData.mGroupsOrder;

		for (String group: app.mBuddyListData.mExpandedGroups) {
			expList.expandGroup(groupsOrder.indexOf(group));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Only buddy rows get a menu. A long press on a group header adds no items.
		ExpandableListView.ExpandableListContextMenuInfo expInfo =
				(ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

		int type = ExpandableListView.getPackedPositionType(expInfo.packedPosition);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			int groupPos = ExpandableListView.getPackedPositionGroup(expInfo.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(expInfo.packedPosition);

			Buddy buddy = (Buddy)mBuddyListAdapter.getChild(groupPos, childPos);

			// With alias A and name n the title reads "A (n)". Without an alias it is just n.
			menu.setHeaderTitle(buddy.alias == null ? 
					buddy.name : buddy.alias + " (" + buddy.name + ")");

			// A buddy's own icon is preferred, with its resource icon id as fallback;
			// showProfileDialog does the same.
			if (buddy.icon != null) {
				menu.setHeaderIcon(buddy.icon);
			} else {
				menu.setHeaderIcon(buddy.getIconId());
			}

			menu.add(0, CONTEXT_MENU_SEND_IM, 0, R.string.Send_IM);   
			String group = (String)mBuddyListAdapter.getGroup(groupPos);
			// Close conversation is offered only under the Current Conversations heading.
			if (group.equals(getString(R.string.Current_Conversations))) {
				menu.add(0, CONTEXT_MENU_CLOSE_CONVERSATION, 0, R.string.Close_conversation);
			}
			menu.add(0, CONTEXT_MENU_VIEW_PROFILE, 0, R.string.View_profile);
			// Networks that cannot add or remove buddies get neither item. Otherwise exactly one
			// of Remove or Add appears, depending on list membership.
			if (buddy.account.network.supportsBuddyAddRemove) {
				if (buddy.isOnBuddyList()) {
					menu.add(0, CONTEXT_MENU_REMOVE, 0, R.string.Remove_buddy);
				} else {
					// not yet on their buddy list
					menu.add(0, CONTEXT_MENU_ADD, 0, R.string.Add_buddy);
				}
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
		case DIALOG_ABOUT:
			String version;
			try {
				version = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(getClass().getName(),
						"Couldn't get my version from the package manager", e);
				// A failed lookup still yields a title, ending in " v?".
				version = "?";
			}

			builder.setTitle(getString(R.string.About) + " " + 
					getString(R.string.Zenridex) + " v" + version);
			View view = getLayoutInflater().inflate(
					R.layout.findable_alert_dialog, null);
			TextView text = (TextView) view.findViewById(R.id.findable_alert_dialog_text);
			text.setText(R.string.about_text);
			text.setMovementMethod(LinkMovementMethod.getInstance());
			builder.setView(view);
			builder.setPositiveButton(R.string.OK, null);

			dialog = builder.create();

			break;
		case DIALOG_AUTHORIZATION_REQUEST:
			final Session session = Session.getInstance();
			if (session == null) {
				// With no session there is no request queue to read, so creation goes to the
				// superclass.
				dialog = super.onCreateDialog(id);
				break;
			}
			
			// Pending requests are stored as (user, network, buddy) triples
			String buddy, buddyProtocol, me;			
			// Only the front triple is read here: the user at index 0, the protocol at 1 and the
			// buddy at 2. It stays in the queue until Accept or Decline removes it.
			synchronized(session.mAuthorizationRequests) {
				Vector<String> pendingAuthReqs = Session.getInstance().mAuthorizationRequests;
				me = pendingAuthReqs.elementAt(0);
				buddyProtocol = pendingAuthReqs.elementAt(1);
				buddy = pendingAuthReqs.elementAt(2);
			}

			Network network = Network.getNetwork(buddyProtocol);

			builder.setIcon(network.iconId);
			builder.setTitle(R.string.Add_Request);
			builder.setMessage(getString(R.string.auth_request, buddy, me));
			// Ignore just closes the dialog. The triple stays queued and the kept dialog is not
			// removed, so the same request shows again on the next onResume.
			builder.setNeutralButton(R.string.Ignore, null);
			builder.setNegativeButton(R.string.Decline, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Session session = Session.getInstance();
					if (session == null)
						return;
					String me, buddy, buddyProtocol;
					synchronized(session.mAuthorizationRequests) {
						Vector<String> pendingAuthReqs = Session.getInstance().mAuthorizationRequests;
						// Three remove(0) calls take off the front triple in the same order the
						// dialog read it.
						me = pendingAuthReqs.remove(0);
						buddyProtocol = pendingAuthReqs.remove(0);
						buddy = pendingAuthReqs.remove(0);
					}

					Network network = Network.getNetwork(buddyProtocol);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("user", me);
					params.put("protocol", network.protocol);
					params.put("buddy", buddy);
					// Decline and Accept send the same auth command and differ only in this flag.
					params.put("authorized", "false");
					NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE,
							"auth", Session.getInstance().getSessionKey(),
							Session.getInstance().getClientId(), params);								
					// The next request builds its own dialog, with its own name.
					removeDialog(DIALOG_AUTHORIZATION_REQUEST);

				}
			});
			builder.setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					Session session = Session.getInstance();
					if (session == null)
						return;
					String me, buddy, buddyProtocol;
					synchronized(session.mAuthorizationRequests) {
						Vector<String> pendingAuthReqs = Session.getInstance().mAuthorizationRequests;
						// Same removal as in Decline, inside the same lock, so the queue always
						// moves by whole triples.
						me = pendingAuthReqs.remove(0);
						buddyProtocol = pendingAuthReqs.remove(0);
						buddy = pendingAuthReqs.remove(0);
					}

					Network network = Network.getNetwork(buddyProtocol);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("user", me);
					params.put("protocol", network.protocol);
					params.put("buddy", buddy);
					// Marks the request as accepted; otherwise identical to the Decline path.
					params.put("authorized", "true");
					NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE,
							"auth", Session.getInstance().getSessionKey(),
							Session.getInstance().getClientId(), params);								
					// The next request builds its own dialog, with its own name.
					removeDialog(DIALOG_AUTHORIZATION_REQUEST);
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.buddylist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here leave rv false, so the framework keeps looking for a handler.
		boolean rv = false;
		switch (item.getItemId()) {
		case R.id.buddylist_menuitem_settings:
			Intent settingsIntent = new Intent(this, Preferences.class);
			startActivity(settingsIntent);
			rv = true;
			break;
		case R.id.buddylist_menuitem_setstatus:
			Intent statusIntent = new Intent(this, SetStatusActivity.class);
			startActivity(statusIntent);
			rv = true;
			break;
		case R.id.buddylist_menuitem_addbuddy:
			Intent addIntent = new Intent(this, AddBuddyActivity.class);
			startActivity(addIntent);
			rv = true;
			break;
		case R.id.buddylist_menuitem_accounts:
			startActivity(new Intent(this, AccountsActivity.class));
			// Leaving for the accounts screen also finishes this one, like MESSAGE_SESSION_ENDED
			// does.
			finish();
			return true;
		case R.id.buddylist_menuitem_signoff:
			// Sets status to offline on every account row, because the selection is null. This
			// runs whatever title onPrepareOptionsMenu gave the item.
			ContentValues cv = new ContentValues();
			cv.put("status", "offline");
			getContentResolver().update(AccountProvider.CONTENT_URI, cv,
					null, null);
			rv = true;
			break;
		case R.id.buddylist_menuitem_about:
			showDialog(DIALOG_ABOUT);
			rv = true;
			break;
		}
		return rv;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler = null;

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Nulling it lets the next onResume open a fresh progress dialog if still needed.
			mProgressDialog = null;
		}

		if (mProfileDialog != null) {
			// The dismiss listener from showProfileDialog nulls the field.
			mProfileDialog.dismiss();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean haveNonFacebookAccount = false;
		for (Account account: AccountProvider.getAccounts(this)) {
			if (!account.protocol.equals("facebook")) {
				haveNonFacebookAccount = true;
				break;
			}
		}
		MenuItem item = menu.findItem(R.id.buddylist_menuitem_addbuddy);
		item.setEnabled(haveNonFacebookAccount);
		item = menu.findItem(R.id.buddylist_menuitem_setstatus);
		item.setEnabled(haveNonFacebookAccount);
		
		Cursor cur = getContentResolver().query(
				AccountProvider.CONTENT_URI, new String[] { "_id" }, null, null, null);
		
		// Active accounts are those connected or connecting, counted against all rows in the
		// provider.
		int numActive = AccountProvider.getNumberConnected() +
			AccountProvider.getNumberConnecting();
		int numAccounts = cur.getCount();
		cur.close();
		
		int promptId;
		// Examples: 3 accounts and none active gives "Sign on all", 1 account and none active
		// gives "Sign on", 2 active gives "Sign off all", and 1 active gives "Sign off".
		if (numActive == 0)
			promptId = (numAccounts - numActive > 1 ?
						R.string.Sign_on_all : R.string.Sign_on);
		else
			promptId = (numActive > 1 ?
						R.string.Sign_off_all : R.string.Sign_off);
		menu.findItem(R.id.buddylist_menuitem_signoff).setTitle(promptId);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getInstance();
		if (session == null) {
			startActivity(new Intent(this, AccountsActivity.class));
			finish();
			return;
		}

		mHandler = new BuddyListHandler();

		BuddyListTree data = ((Data) getApplication()).mBuddyListData;
		mBuddyListAdapter.getUpdatedData(data);
		
		// The progress dialog can be cancelled. If it closes while no account is connected, the
		// activity finishes instead of showing an empty list.
		if(AccountProvider.getNumberConnected() == 0 && mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null, getText(R.string.Signing_on), true, true);
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
				public void onDismiss(DialogInterface di) {
					if (AccountProvider.getNumberConnected() == 0)
						finish();
				}					
			});
		}

		// Requests that came in while paused are shown now, since their messages were dropped.
		if (session != null && session.mAuthorizationRequests.size() > 0)
			showDialog(DIALOG_AUTHORIZATION_REQUEST);
	}

	/**
	 * Builds and shows a new profile dialog each time, closing any open one first. It is not
	 * managed through showDialog, so onPause dismisses it directly.
	 */
	private void showProfileDialog(Buddy buddy) {

		if (mProfileDialog != null)
			mProfileDialog.dismiss();

		String status;

		// The checks run in a fixed order: away wins over idle, idle over online, and anything
		// else counts as offline.
		if (buddy.away) {
			status = getString(R.string.Away);
		} else if (buddy.idle) {
			status = getString(R.string.Idle);
		} else if (buddy.isOnline()) {
			status = getString(R.string.Available);
		} else {
			status = getString(R.string.Offline);
		}

		String profileLink = null;
		String protocol = buddy.account.protocol;

		// The link depends only on the protocol string. Unknown protocols get no link, and their
		// dialog has no web-profile line.
		if (protocol.equals("aim") || protocol.equals("icq")) {
			// A name made only of digits gets the numeric-id profile link; any other name gets the
			// screen-name link.
			if (buddy.name.matches("^\\d*$")) {
				// Only digits - use ICQ
				profileLink = "http://people.icq.com/people/about_me.php?uin=" + buddy.name; 
			} else {
				profileLink = "http://profiles.aim.com/" + buddy.name; 
			}
		} else if (protocol.equals("facebook")) {
			profileLink = "http://www.facebook.com/profile.php?id=" + 
			buddy.name + "&v=info";
		} else if (protocol.equals("msn")) {
			profileLink = "http://spaces.live.com/profile.aspx?mem=" +
			buddy.name; 
		} else if (protocol.equals("yahoo")) {
			profileLink = "http://profiles.yahoo.com/" + buddy.name;
		}
		StringBuilder description = new StringBuilder();

		// The real-name row appears only when an alias exists, because otherwise the title already
		// shows the name, and never for "aim".
		if (buddy.alias != null && !protocol.equals("aim"))
			appendRowToProfile(description, R.string.Real_name, buddy.name);
		appendRowToProfile(description, R.string.Status, status); 
		if (buddy.message != null)
			appendRowToProfile(description, R.string.Message, buddy.message); 
		if (profileLink != null) {
			// The link target is HTML-escaped before it goes into the href, then Html.fromHtml
			// turns it back into a clickable span.
			description.append("<br/><a href=\"" + TextUtils.htmlEncode(profileLink) + "\">" + 
					getString(R.string.View_web_profile) + "</a>");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Profile_for_x,
				buddy.getDisplayName()));
		if (buddy.icon != null) {
			builder.setIcon(buddy.icon);
		} else {
			builder.setIcon(buddy.getIconId());
		}
		View view = getLayoutInflater().inflate(R.layout.findable_alert_dialog, null);
		TextView text = (TextView) view.findViewById(R.id.findable_alert_dialog_text);
		text.setText(Html.fromHtml(description.toString()));
		// Without LinkMovementMethod the anchor would show up as a link but taps would not open
		// it.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		builder.setView(view);
		builder.setPositiveButton(R.string.OK, null);

		// builder.show() creates and shows the dialog in one step. The dismiss listener nulls the
		// field so later calls and onPause skip a closed dialog.
		mProfileDialog = builder.show();
		mProfileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mProfileDialog = null;
			}
		});

	}

}
