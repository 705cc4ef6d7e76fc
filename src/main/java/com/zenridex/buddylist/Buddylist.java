package com.zenridex.buddylist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.zenridex.Account;
import com.zenridex.BuddyListTree;
import com.zenridex.Data;
import com.zenridex.R;
import com.zenridex.loginwindow.LoginWindow;
import com.zenridex.preferences.Preferences;
import com.zenridex.service.Session;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*
 * The main window of the application, also called the "buddylist".
 */
public class Buddylist extends Activity {
	/*
	 * The following constants are for sending messages to the handlers in this
	 * class
	 */
	public static final int MESSAGE_ACCOUNT_OFFLINE = 1;
	public static final int MESSAGE_ACCOUNT_ONLINE = 2;
	public static final int MESSAGE_DISCONNECTED = 3;
	public static final int MESSAGE_UPDATE_BUDDYLIST = 4;

	/**
	 * Sends a message without an object reference to mInstance of this class
	 * 
	 * @param message
	 *            The message from one of the above MESSAGE_*
	 */
	public static void giveMessage(int message) {
		giveMessage(message, null);
	}

	/**
	 * Sends a message with an object reference to mInstance of this class
	 * 
	 * @param message
	 *            The message from one of the above MESSAGE_*
	 * @param object
	 *            An object. Currently only used with MESSAGE_ACCOUNT_OFFLINE
	 */
	public static void giveMessage(int message, Object object) {
		// Messages are dropped when no window exists or the handler is null, which is the case
		// before onResume and after onSaveInstanceState. Handling always runs on the thread that
		// created the handler in onResume.
		Handler handler = mInstance == null ? null : mInstance.mHandler;
		if (handler != null)
			handler.obtainMessage(message, object).sendToTarget();
	}

	/**
	 * Set by the constructor, so messages go to the most recently constructed window.
	 */
	private static Buddylist mInstance;

	private BuddyListAdapter mBuddyListAdapter;

	private ExpandableListView mBuddylistView;

	private ProgressDialog mProgressDialog;

	private static final int MENU_ABOUT = Menu.FIRST;

	private static final int MENU_SETTINGS = Menu.FIRST + 1;

	/**
	 * Menu items appear in the order they are added, not in the order of these ids. DIALOG_ABOUT
	 * may share a value with MENU_ABOUT because dialog ids and menu ids are separate.
	 */
	private static final int MENU_SIGN_ON = Menu.FIRST + 3;

	private static final int DIALOG_ABOUT = Menu.FIRST;

	private static final int MENU_SIGN_OFF = Menu.FIRST + 2;

	/**
	 * Non-null only from onResume until onSaveInstanceState; giveMessage depends on this to tell
	 * whether the window can take messages.
	 */
	private Handler mHandler = null;

	public Buddylist() {
		mInstance = this;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.buddylist);

		Data app = (Data) getApplication();

		mBuddylistView = (ExpandableListView) findViewById(android.R.id.list);
		mBuddyListAdapter = new BuddyListAdapter(this, app.mBuddyListData);
		mBuddylistView.setAdapter(mBuddyListAdapter);
		mBuddylistView.setOnChildClickListener(new BuddyListBuddyClicked());
		mBuddylistView.setOnItemLongClickListener(new BuddylistLongClicked());

		// Expand the groups that are already marked as expanded
		LinkedList<String> groups = app.mBuddyListData.mGroupsOrder;
		// Groups are expanded by their position in mGroupsOrder, so the adapter must already hold
		// the same group order.
		Iterator<String> expandedGroups = app.mBuddyListData.mExpandedGroups.iterator();
		while (expandedGroups.hasNext()) {
			String name = expandedGroups.next();
			mBuddylistView.expandGroup(groups.indexOf(name));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog dialog;

		switch (id) {
		case DIALOG_ABOUT:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.About);
			builder.setMessage(R.string.about_text);
			builder.setPositiveButton(R.string.OK, null);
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
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.About).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.Settings)
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_SIGN_ON, Menu.NONE, R.string.sign_on_more)
				.setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, MENU_SIGN_OFF, Menu.NONE, R.string.Sign_off)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent;
		boolean result;
		switch (item.getItemId()) {
		case MENU_ABOUT:
			showDialog(DIALOG_ABOUT);
			result = true;
			break;
		case MENU_SETTINGS:
			intent = new Intent(this, Preferences.class);
			startActivity(intent);
			result = true;
			break;
		case MENU_SIGN_OFF:
			/*
			 * Send session a message to sign off from all networks
			 */
			Session.obtainMessage(5).sendToTarget();
			// Closing the window right after the sign-off request keeps it from showing a list
			// that is being emptied.
			finish();
			result = true;
			break;
		case MENU_SIGN_ON:
			/* Sends us into the account picker */
			intent = new Intent(this, LoginWindow.class);
			intent.putExtra("LOGIN_ANOTHER_ACCOUNT", 0);
			startActivity(intent);
			result = true;
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	/*
	 * When the window is displayed to the user
	 */
	@Override
	public void onResume() {
		Log.e("zenridex buddylist", "onResume");
		super.onResume();
		// A fresh handler is created on every resume. Messages sent while it was null are lost, so
		// the adapter is refreshed on the next line.
		mHandler = new BuddylistHandler();
		mBuddyListAdapter.getUpdatedData(((Data) getApplication()).mBuddyListData);

		/*
		 * If we have no signed in accounts, we're either going to have to sign
		 * in, or be waiting for a sign in process to complete
		 */
		if (Account.getNumberConnected() == 0) {
			/*
			 * If no accounts are signing in, go to sign in screen
			 */
			if (Account.getNumberConnecting() == 0) {
				// Finishing after starting the login screen means Back does not return to an empty
				// buddylist.
				startActivity(new Intent(this, LoginWindow.class));
				finish();
			} else if (mProgressDialog == null)
				/*
				 * If there are accounts signing in, display an indefinite
				 * progress bar
				 * 
				 * It will be killed in the MESSAGE_ACCOUNT_ONLINE or
				 * MESSAGE_ACCOUNT_OFFLINE messages once all accounts sign in
				 */
				mProgressDialog = ProgressDialog.show(this, null, getText(R.string.Signing_on), true, true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e("zenridex buddylist", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// From here until the next onResume, giveMessage discards messages instead of showing
		// dialogs on a window whose state is already saved.
		mHandler = null;
	}

	/**
	 * Handles the MESSAGE_* codes. Any other code is ignored.
	 */
	private class BuddylistHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d("zenridex buddylist", "Handling message");
			int what = msg.what;

			if (what == Buddylist.MESSAGE_UPDATE_BUDDYLIST) {

				Data app = (Data) getApplication();
				BuddyListTree buddylistData = app.mBuddyListData;
				// The adapter takes a copy, so the positions below and the views agree with this
				// snapshot.
				mBuddyListAdapter.getUpdatedData(buddylistData);

				/* Expand stuff that was off-screen at the time */
				if (!buddylistData.mGroupsToExpand.isEmpty()) {
					LinkedList<String> newGroups = buddylistData.mGroupsToExpand;
					List<String> grouplist = buddylistData.mGroupsOrder;
					int i;
					// Removing each name drains the shared mGroupsToExpand queue, so a group is
					// expanded once per request.
					while (!newGroups.isEmpty()) {
						i = grouplist.indexOf(newGroups.remove());
						mBuddylistView.expandGroup(i);
					}
				}

			} else if (what == Buddylist.MESSAGE_ACCOUNT_ONLINE) {
				/*
				 * If there is an indefinite progress bar, remove it, because an
				 * account just came online
				 */
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			} else if (what == Buddylist.MESSAGE_ACCOUNT_OFFLINE) {
				/*
				 * If there is an indefinite progress bar, we are waiting for
				 * accounts to come online or fail. Once no account is
				 * connecting anymore, all sign in attempts have finished and
				 * we can dismiss the progress bar
				 */
				if (mProgressDialog != null && Account.getNumberConnecting() == 0) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				// For MESSAGE_ACCOUNT_OFFLINE the caller must pass a Bundle with USERNAME and
				// PROTOCOL. REASON may be absent, and the texts without a reason are then used.
				Bundle data = (Bundle) msg.obj;
				String username = data.getString("USERNAME");
				String protocol = data.getString("PROTOCOL");
				String errorText = data.getString("REASON");
				Account account = Account.getAccount(username, protocol);
				// The progress bar has already been handled above, so an unknown account only
				// skips the alert.
				if (account == null)
					return;
				// True means a disconnect from an account that was online. False means a sign-in
				// attempt that failed.
				boolean wasOnline = account.wasOnline();

				int title;
				if (wasOnline) {
					title = R.string.Disconnected;
					if (errorText != null) {
						errorText = String.format(getResources().getString(R.string.disconnected_text_with_reason),
								username, protocol, errorText);
					} else {
						errorText = String.format(getResources().getString(R.string.disconnected_text), username,
								protocol);
					}
				} else {
					title = R.string.Login_failed;
					if (errorText != null) {
						errorText = String.format(getResources().getString(R.string.login_failed_text_with_reason),
								username, protocol, errorText);
					} else {
						errorText = String.format(getResources().getString(R.string.login_failed_text), username,
								protocol);
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(Buddylist.this);
				builder.setTitle(title);
				builder.setMessage(errorText);
				builder.setIcon(Account.getIconId(protocol));
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/*
						 * If we are now not connected to anything or connecting
						 * to anything
						 */
						if (Account.getNumberConnected() == 0 && Account.getNumberConnecting() == 0) {
							Intent intent = new Intent(Buddylist.this, LoginWindow.class);
							intent.putExtra("LOGIN_ANOTHER_ACCOUNT", 0);
							startActivity(intent);
						}
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/*
					 * Cancelling the dialog is handled the same way as
					 * pressing OK
					 */
					public void onCancel(DialogInterface dialog) {
						/*
						 * If we are now not connected to anything or
						 * connecting to anything
						 */
						if (Account.getNumberConnected() == 0 && Account.getNumberConnecting() == 0) {
							Intent intent = new Intent(Buddylist.this, LoginWindow.class);
							intent.putExtra("LOGIN_ANOTHER_ACCOUNT", 0);
							startActivity(intent);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else if (what == Buddylist.MESSAGE_DISCONNECTED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Buddylist.this);
				builder.setTitle(R.string.Disconnected);
				builder.setMessage(R.string.lost_connection);
				builder.setIcon(R.drawable.icon);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Unlike the account-offline case, this always returns to the login
						// screen, with no check of the account counts.
						Intent intent = new Intent(Buddylist.this, LoginWindow.class);
						intent.putExtra("LOGIN_ANOTHER_ACCOUNT", 0);
						startActivity(intent);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}
	}
}
