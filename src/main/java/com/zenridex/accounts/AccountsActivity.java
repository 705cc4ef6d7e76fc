/*
 * Shows the user's accounts from the account content provider and drives signing them on and off,
 * editing or removing them, and opening the buddy list. On creation the activity also runs a
 * startup gate: it reads stored version and terms data, may block use behind a must-upgrade or
 * accept-terms dialog, and at most every six hours asks the network manager for version data.
 * Network replies come back as messages to AccountsActivityHandler, which stores the new values
 * and may show an upgrade, terms or changelog dialog, or ask for the changelog. The handler field
 * is nulled in onPause and rebuilt in onResume, so replies that arrive while paused are dropped.
 */
package com.zenridex.accounts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenridex.R;
import com.zenridex.Util;
import com.zenridex.buddylist.BuddyListActivity;
import com.zenridex.preferences.Preferences;
import com.zenridex.service.NetworkMgr;
import com.zenridex.service.NetworkMgr.CommandResponse;
import com.zenridex.service.Session;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsActivity extends ListActivity
{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 1;
	private static final int DIALOG_MUST_ACCEPT_TERMS = 2;
	private static final int DIALOG_MUST_UPGRADE = 3;
	private static final int DIALOG_SHOW_CHANGELOG = 4;
	private static final int DIALOG_UPGRADE_AVAILABLE = 5;

	/**
	 * Context menu item ids, offset from Menu.FIRST and matched in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_MODIFY = Menu.FIRST;
	private static final int CONTEXT_MENU_REMOVE = Menu.FIRST + 1;
	private static final int CONTEXT_MENU_SIGN_OFF = Menu.FIRST + 2;
	private static final int CONTEXT_MENU_SIGN_ON = Menu.FIRST + 3;

	/**
	 * Values of Message.what for network replies; each such message carries a CommandResponse as
	 * its obj.
	 */
	public static final int MESSAGE_RESPONSE_CHANGELOG = 1;
	public static final int MESSAGE_RESPONSE_VERSIONS = 2;

    /**
     * Set by the constructor to the most recently built instance, so the static giveMessage can
     * reach a live handler.
     */
    private static AccountsActivity mInstance;

	private Button mSignOnOffButton;
	private Cursor mCursor;
	private Handler mHandler;
	/**
	 * Changelog lines gathered by the handler; they must be set before the changelog dialog is
	 * first created, because that dialog's adapter is built from them.
	 */
	private String[] mChanges;
	private View mRemoveAccountHint;
	/**
	 * mMine is this build's version code, read in checkForUpdates; mLastUsed is the stored
	 * last-used version, -1 if none is stored.
	 */
	private int mLastUsed, mMine;
	
	/**
	 * Accepted-terms time loaded in checkForUpdates; the handler compares the server's
	 * terms-update time against it.
	 */
	private long mTimestampWhenTermsAccepted;
	
	/**
	 * Same as the two-argument form, with a null message object.
	 */
	public static void giveMessage(int id) {
		giveMessage(id, null);
	}

	/**
	 * Posts a message to the current instance's handler; it is silently dropped when there is no
	 * instance or the activity is paused and its handler is null.
	 */
	public static void giveMessage(int id, Object obj) {
		if (mInstance != null && mInstance.mHandler != null) {
			mInstance.mHandler.obtainMessage(id, obj).sendToTarget();
		}
	}
	
    /**
     * Registers this instance as the target for giveMessage.
     */
    public AccountsActivity()
    {
    	mInstance = this;
    }
    
    /**
     * Runs once from onCreate and again each time the list adapter reports a data change; it
     * relies on the button and hint views already being found.
     */
    private void accountsListChangedCallback()
    {
    	int numOnline = AccountProvider.getNumberConnected() + AccountProvider.getNumberConnecting();
    	int numAccounts = mCursor.getCount();
    	int id;
    	if (numOnline == 0)
    	{
    		// With nobody online, 3 accounts gives "Sign on all" and 1 account gives "Sign on";
    		// with 2 accounts online it gives "Sign off all".
    		id = (numAccounts - numOnline > 1 ? R.string.Sign_on_all : R.string.Sign_on);
    	}
    	else
    	{
    		id = (numOnline > 1 ? R.string.Sign_off_all : R.string.Sign_off);
    	}
    	mSignOnOffButton.setText(id);
    	// An empty list disables the button and hides the remove-account hint.
    	mSignOnOffButton.setEnabled(numAccounts > 0);
    	mRemoveAccountHint.setVisibility(numAccounts > 0 ? View.VISIBLE : View.GONE);
    }
    
    
    /**
     * Applies the startup gate in a fixed order: first the minimum working version, then the terms
     * check, then the version request. Each blocking dialog returns early, so only one of them
     * shows and no request is sent after it.
     */
    private void checkForUpdates()
	{
		SharedPreferences prefs = this.getSharedPreferences("com.zenridex_preferences", MODE_PRIVATE);
		
		try {
			// Without our own version code no check can be made, so the whole gate is skipped.
			mMine = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			Log.e(getClass().getName(), "Couldn't get my version from the package manager", e);
			return;
		}
		// This is our last "must do" version.
		long oldestWorking = prefs.getInt("version_oldest_working", 0);
		
		// The stored minimum is 0 until a version reply has been saved, so a first run is never
		// blocked here.
		if (mMine < oldestWorking)
		{
			showDialog(AccountsActivity.DIALOG_MUST_UPGRADE);
			return;
		}

		mTimestampWhenTermsAccepted = prefs.getLong("timestamp_when_terms_accepted", 0);
		long timestampWhenTermsLastUpdated = prefs.getLong("timestamp_when_terms_last_updated", 0);
		// The terms dialog shows when the terms were never accepted, or when the stored update
		// time is set and newer than the acceptance time. For example, accepted 100 with last
		// updated 150 shows it, while last updated 0 does not.
		if (0 == mTimestampWhenTermsAccepted || 
			(0 < timestampWhenTermsLastUpdated && timestampWhenTermsLastUpdated > mTimestampWhenTermsAccepted))
		{
			showDialog(AccountsActivity.DIALOG_MUST_ACCEPT_TERMS);
			return;
		}
		
		// -1 marks that no version was recorded, which the handler treats as a first run.
		mLastUsed = prefs.getInt("version_last_used", -1);
		// Check for updates at most every six hours, unless this version is new
		long last_check = prefs.getLong("version_lastcheckedtime", 0);
		// 21600000 ms is 6 × 60 × 60 × 1000, which is six hours. A version newer than the last
		// used one forces a check even within that window.
		boolean check = (mLastUsed < mMine || System.currentTimeMillis() >= last_check + 21600000L);
		
		if (check) {
			// The reply comes back to mHandler as MESSAGE_RESPONSE_VERSIONS with the
			// CommandResponse as its obj.
			NetworkMgr.queueGetRequest("android_versions.json", mHandler.obtainMessage(MESSAGE_RESPONSE_VERSIONS, new CommandResponse()));
		}
	}
	

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	AdapterContextMenuInfo adapterInfo = (AdapterContextMenuInfo) item.getMenuInfo();
    	// Puts the cursor on the long-pressed row; the column indexes below follow the projection
    	// order in onCreate.
    	mCursor.moveToPosition(adapterInfo.position);
    	if (item.getItemId() == CONTEXT_MENU_MODIFY)
    	{
    		Intent intent = new Intent(this, AddOrEditAccountActivity.class);
    		// Column 4 is _id, which the edit activity receives as "id".
    		intent.putExtra("id", mCursor.getInt(4));
    		startActivity(intent);
    		return true;
    	}
    	else if (item.getItemId() == CONTEXT_MENU_REMOVE)
    	{
    		// Get the account to remove
    		String username = mCursor.getString(0);
    		String protocol = mCursor.getString(1);
    		// The Account object is looked up by username (column 0) and protocol (column 1).
    		Account account = AccountProvider.getAccount(this, username, protocol);
    		
      	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
      	    builder.setTitle(getString(R.string.Remove_confirmation_title, account.username));
      	    builder.setIcon(account.getIconId(this));
      	    builder.setMessage(getString(R.string.remove_confirmation_prompt, account.username));
      	    // Removal happens only if the user confirms; Cancel does nothing.
      	    builder.setPositiveButton(R.string.Remove, new RemoveAccountOnClickListener(
      	    		this, account));
    	    builder.setNegativeButton(R.string.Cancel, null);
      	    builder.show();
    		return true;
    	}
    	else if (item.getItemId() == CONTEXT_MENU_SIGN_OFF)
    	{
        	ContentValues values = new ContentValues();
        	values.put("change_state", "disconnect");
        	// Appending the row _id to the content URI limits the disconnect request to this one
        	// account.
        	getContentResolver().update(Uri.withAppendedPath(AccountProvider.CONTENT_URI,
        			Integer.toString(mCursor.getInt(4))), values, null, null);
        	return true;
    	}
    	else if (item.getItemId() == CONTEXT_MENU_SIGN_ON)
    	{
    		signOnToSelectedAccount();
    		return true;
    	}
    	return false;
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        
        // Created before checkForUpdates runs, because that method builds its request message from
        // this handler.
        mHandler = new AccountsActivityHandler();

        // Setup the content-views
        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.accounts);

		Resources res = getResources();
		int[] colors = { res.getColor(R.color.darkblue), res.getColor(R.color.lightblue) };
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gd.setUseLevel(true);
		// setUseLevel makes the gradient follow the drawable level, here 7000 of the 0 to 10000
		// range.
		gd.setLevel(7000);
        View mainView = findViewById(R.id.main);
        mainView.setBackgroundDrawable(gd);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	View logolayout = findViewById(R.id.accounts_logolayout);
        	logolayout.setBackgroundResource(R.drawable.background_landscape);
        }

        // Add the accounts to the list dynamically
    	mCursor = managedQuery(AccountProvider.CONTENT_URI,
    	        new String[] {
        			"username",
        			"protocol",
        			"state",
        			"icon_id",
        			"_id"
    	    	}, "meebochild=false", null, null);
    	// Projection order fixes the column indexes used elsewhere: 0 username, 1 protocol, 2
    	// state, 3 icon_id, 4 _id. The activity manages the cursor's lifecycle.
    	AccountsListAdapter adapter = new AccountsListAdapter(this, mCursor);
    	// Keeps the button label and hint in step with the provider whenever the cursor data
    	// changes.
    	adapter.registerDataSetObserver(new DataSetObserver()
    	{
    		@Override
    		public void onChanged()
    		{
    			accountsListChangedCallback();
    		}
    	});
        setListAdapter(adapter);        
        registerForContextMenu(getListView());
        
        // Initialize the 'Add account' button
        Button addButton = (Button) findViewById(R.id.accounts_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(AccountsActivity.this, AddOrEditAccountActivity.class));
            }
        });
        
        // Initialize the 'Sign in/out' button        
        mSignOnOffButton = (Button) findViewById(R.id.accounts_signonoff_button);
        mSignOnOffButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// If nothing is connected or connecting, the button connects every account that
            	// matches the list's filter and opens the buddy list. Otherwise it sets every
            	// account's status to offline.
            	if (AccountProvider.getNumberConnected() == 0 && AccountProvider.getNumberConnecting() == 0)
            	{
                	ContentValues values = new ContentValues();
                	values.put("change_state", "connect");
                	// The selection matches the one used for the list query, so only the accounts
                	// shown in the list get a connect request.
                	getContentResolver().update(AccountProvider.CONTENT_URI, values, "meebochild=false", null);
                	startActivity(new Intent(AccountsActivity.this, BuddyListActivity.class));
            	}
            	else
            	{
                	ContentValues values = new ContentValues();
                	values.put("status", "offline");            		
                	// A null selection applies the update to all rows, not just the ones listed.
                	getContentResolver().update(AccountProvider.CONTENT_URI, values, null, null);
            	}
            }
        });
        
        mRemoveAccountHint = findViewById(R.id.accounts_remove_account_hint);
        
        // Sets the first label by hand; it must come after both views are found, or the callback
        // would dereference null fields.
        accountsListChangedCallback();

        // Without a running session, remove the sign-off notification.
        if (Session.getInstance() == null) {
        	((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.app_name);
        }
        
        // Comes last, so the views and the handler already exist when a dialog or request starts.
        checkForUpdates();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
    {
    	AdapterContextMenuInfo adapterInfo = (AdapterContextMenuInfo) menuInfo;
    	// Header text and icon come from the long-pressed row: username (column 0) and icon_id
    	// (column 3).
    	mCursor.moveToPosition(adapterInfo.position);
    	menu.setHeaderTitle(mCursor.getString(0));    	
    	menu.setHeaderIcon(mCursor.getInt(3));
    	// A disconnected account offers Sign on, and any other state offers Sign off; Modify and
    	// Remove are always added.
    	if (mCursor.getInt(2) == Account.STATE_DISCONNECTED)
    	{
    		menu.add(0, CONTEXT_MENU_SIGN_ON, 0, R.string.Sign_on);
    	}
    	else
    	{
        	menu.add(0, CONTEXT_MENU_SIGN_OFF, 0, R.string.Sign_off);    		
    	}
        menu.add(0, CONTEXT_MENU_MODIFY, 0, R.string.Modify_account);
        menu.add(0, CONTEXT_MENU_REMOVE, 0, R.string.Remove_account);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        String title, version;

    	// With managed dialogs the framework calls this only the first time each id is shown, then
    	// reuses the dialog; state read here, such as mChanges or the terms wording, is fixed at
    	// that point.
    	switch (id)
    	{
	    	case DIALOG_ABOUT:
	    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	    version = "?";
	    	    try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (NameNotFoundException e) {
					Log.e(getClass().getName(), "Couldn't get my version from the package manager", e);
				}
	    	    
	    	    title = getString(R.string.About) + ' ' + getString(R.string.Zenridex) + " v" + version;
	    	    builder.setTitle(title);
	    		View dialogView = getLayoutInflater().inflate(R.layout.findable_alert_dialog, null);
	    		TextView dialogTextView = (TextView) dialogView.findViewById(R.id.findable_alert_dialog_text);
	    		dialogTextView.setText(R.string.about_text);
	    		dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    		builder.setView(dialogView);
	    	    builder.setPositiveButton(R.string.OK, null);
	    	    return builder.create();

    		case DIALOG_MUST_UPGRADE:
	    	    AlertDialog.Builder mustUpgrade = new AlertDialog.Builder(this);
	    	    mustUpgrade.setTitle(R.string.must_upgrade_title);
	    	    mustUpgrade.setMessage(R.string.must_upgrade_text);
	    	    // Not cancelable, so the user must pick Exit or Upgrade; either choice finishes
	    	    // the activity.
	    	    mustUpgrade.setCancelable(false);
	    	    mustUpgrade.setNegativeButton(R.string.Exit, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
	    	    });
	    	    mustUpgrade.setPositiveButton(R.string.Upgrade, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String destination = "market://search?q=pname:com.zenridex";
						// Uses the store search when some app can handle it, else falls back to a
						// direct download address.
						if (!Util.isIntentAvailable(AccountsActivity.this, Intent.ACTION_VIEW,
								destination)) {
							destination = "https://downloads.example/client.apk";
						}
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(destination)));
						} catch (ActivityNotFoundException e) {
							Log.e("zenridex login", "Couldn't view " + destination);
						}
						finish();
					}
	    	    });
	    	    return mustUpgrade.create();

    	    case DIALOG_MUST_ACCEPT_TERMS:
    	    	// A stored acceptance time above 0 means the terms were accepted before, so the
    	    	// changed-terms wording is shown.
    	    	boolean updatedTerms = getSharedPreferences("com.zenridex_preferences", MODE_PRIVATE).getLong("timestamp_when_terms_accepted", 0) > 0;
    	    	
	    	    AlertDialog.Builder mustAcceptTerms = new AlertDialog.Builder(this);
	    	    mustAcceptTerms.setTitle(R.string.must_accept_terms_title);
	    		dialogView = getLayoutInflater().inflate(R.layout.findable_alert_dialog, null);
	    		dialogTextView = (TextView) dialogView.findViewById(R.id.findable_alert_dialog_text);
	    		dialogTextView.setText(updatedTerms ? R.string.must_accept_changed_terms_text : R.string.must_accept_terms_text);
	    		dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    	    mustAcceptTerms.setView(dialogView);
	    	    mustAcceptTerms.setCancelable(false);
	    	    mustAcceptTerms.setNegativeButton(R.string.Decline, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
	    	    });
	    	    mustAcceptTerms.setPositiveButton(R.string.Accept, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// store the terms update time (or now) as the accepted time
						SharedPreferences prefs = AccountsActivity.this.getSharedPreferences(
								"com.zenridex_preferences", MODE_PRIVATE);
						Editor editor = prefs.edit();
						// Stores the server's terms-update time as the acceptance time, or the
						// current time divided by 1000 when no update time is stored. Using the
						// update time makes the terms check in checkForUpdates pass on the next
						// start.
						editor.putLong("timestamp_when_terms_accepted",
								         prefs.getLong("timestamp_when_terms_last_updated", 
												Math.round(System.currentTimeMillis() / 1000)));
						editor.commit();
					}
	    	    });
	    	    return mustAcceptTerms.create();
	    	    
    	    case DIALOG_SHOW_CHANGELOG:
    	    	AlertDialog.Builder changelog = new AlertDialog.Builder(this);
    	    	changelog.setTitle(R.string.Whats_New);
    	    	// Each changelog string becomes one row of the dialog list.
    	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.generic_textview, mChanges);
    	    	changelog.setAdapter(adapter, null);
    	    	changelog.setPositiveButton(R.string.OK, null);
    	    	AlertDialog ret = changelog.create();
    	    	// Recording the current version on dismiss stops this build's changes from being
    	    	// shown again.
    	    	ret.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// remember the version whose changes were shown
						try {
							int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
							SharedPreferences prefs = AccountsActivity.this.getSharedPreferences(
									"com.zenridex_preferences", MODE_PRIVATE);
							Editor editor = prefs.edit();
							editor.putInt("version_last_used", version);
							editor.commit();
						} catch (NameNotFoundException e) {
							Log.e("zenridex login", "Couldn't get my version from the package manager", e);
						}
					}
    	    	});
    	    	return ret;

    	    case DIALOG_UPGRADE_AVAILABLE:
	    	    AlertDialog.Builder upgradeAvailable = new AlertDialog.Builder(this);
	    	    upgradeAvailable.setTitle(R.string.upgrade_available_title);
	    	    upgradeAvailable.setMessage(R.string.upgrade_available_text);
	    	    // Ignore only closes the dialog; Upgrade opens the download and then finishes the
	    	    // activity.
	    	    upgradeAvailable.setCancelable(false);
	    	    upgradeAvailable.setNegativeButton(R.string.Ignore, null); 
	    	    upgradeAvailable.setPositiveButton(R.string.Upgrade, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://downloads.example/client.apk")));
						} catch (ActivityNotFoundException e) {
							Log.e("zenridex login", "Couldn't view https://downloads.example/client.apk");
						}
						finish();
					}
	    	    });
	    	    return upgradeAvailable.create();

    	}
    	// Ids not handled above go to the framework default.
    	return super.onCreateDialog(id);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu items come from the accounts menu resource; onPrepareOptionsMenu sets the buddy
        // list item's visibility.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.accounts, menu);
        return true;
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A tap moves the cursor to that row, because signOnToSelectedAccount reads the current
		// row.
		mCursor.moveToPosition(position);
		signOnToSelectedAccount();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) 
    	{
        case R.id.accounts_menuitem_settings:
        	Intent prefsIntent = new Intent(this, Preferences.class);
            startActivity(prefsIntent);
            return true;
        case R.id.accounts_menuitem_buddylist:
            Intent buddyIntent = new Intent(this, BuddyListActivity.class);
            startActivity(buddyIntent);
            return true;
        case R.id.accounts_menuitem_about:
        	showDialog(AccountsActivity.DIALOG_ABOUT);
            return true;
    	}
        return false;
    }

	@Override
	protected void onPause() {
		super.onPause();
		// With the handler null, giveMessage drops messages and handleMessage ignores those
		// already queued until onResume makes a new one.
		mHandler = null;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem buddylistItem = menu.findItem(R.id.accounts_menuitem_buddylist);
		// The buddy list entry shows only while at least one account is connected or connecting.
		buddylistItem.setVisible(AccountProvider.getNumberConnected() > 0 ||
				AccountProvider.getNumberConnecting() > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Replaces the handler nulled in onPause; on the first resume after onCreate it already
        // exists and is kept.
        if (mHandler == null) {
        	mHandler = new AccountsActivityHandler();
        }
    }

	private void signOnToSelectedAccount()
	{
    	// Acts on whatever row mCursor currently points at. Only an offline account gets a connect
    	// request.
    	if (mCursor.getInt(2) == Account.STATE_DISCONNECTED)
    	{
        	ContentValues values = new ContentValues();
        	values.put("change_state", "connect");
        	getContentResolver().update(Uri.withAppendedPath(AccountProvider.CONTENT_URI,
        			Integer.toString(mCursor.getInt(4))), values, null, null);
    	}
    	// The buddy list opens for every row, whether or not a connect was sent.
    	startActivity(new Intent(this, BuddyListActivity.class));
	}
	
    /**
     * Handles replies to the version and changelog requests, writes the values to the shared
     * preferences and picks which dialog to show.
     */
    private class AccountsActivityHandler extends Handler
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		if (mInstance == null || mInstance.mHandler == null) {
    			// If we no longer have our handler running, we should no longer
    			// allow messages to be handled.
    			return;
    		}
    		
    		int build;
    		
    		final int msgId = msg.what;
    		// msg.obj must be a CommandResponse; a null body, such as from a failed request, is
    		// skipped with no change.
    		CommandResponse resp = (CommandResponse) msg.obj;
			if (resp.responseBody != null)
			{
				try {
					JSONObject json = new JSONObject(resp.responseBody);
					final SharedPreferences prefs = AccountsActivity.this.getSharedPreferences(
							"com.zenridex_preferences", MODE_PRIVATE);
					// Saves the server's terms time, minimum version and check time before
					// choosing a dialog, so later starts can gate without a new request.
					if (msgId == MESSAGE_RESPONSE_VERSIONS) {
						build = json.getInt("latest");
						int oldestWorking = json.getInt("oldestWorking");
						long timestampWhenTermsLastUpdated = json.getLong("termsLastUpdated");
						Editor editor = prefs.edit();
						editor.putLong("timestamp_when_terms_last_updated", timestampWhenTermsLastUpdated);
						editor.putLong("version_lastcheckedtime", System.currentTimeMillis());
						editor.putInt("version_oldest_working", oldestWorking);
						editor.commit();
						
						// Only the first matching case runs: forced upgrade, then terms, then
						// optional upgrade, then first-run bookkeeping, then a changelog fetch for
						// a newer build.
						if (mMine < oldestWorking)
						{
							showDialog(AccountsActivity.DIALOG_MUST_UPGRADE);
						}
						else if (timestampWhenTermsLastUpdated > mTimestampWhenTermsAccepted)
						{
							showDialog(AccountsActivity.DIALOG_MUST_ACCEPT_TERMS);
						}
						else if (mMine < build && !Util.isIntentAvailable(AccountsActivity.this, 
								Intent.ACTION_VIEW, "market://search?q=pname:com.zenridex"))
						{
							// if some app can deal with the "market:" uri, then
							// we supress the "upgrade" dialog.
							showDialog(AccountsActivity.DIALOG_UPGRADE_AVAILABLE);
						}
						else if (mLastUsed < 0)
						{
							// If this is the first time the app has ever been run, or if the
							// user has cleared his settings, just swallow the last-run-version 
							// silently.
							// (else we'd get the 'update' if we already have updated).
					    	editor = prefs.edit();
					    	editor.putInt("version_last_used", mMine);
					    	editor.commit();
						}
						else if (mLastUsed < mMine)
						{
					    	// The changelog is fetched only when the version moved past the last
					    	// used one; the reply comes back as MESSAGE_RESPONSE_CHANGELOG.
					    	NetworkMgr.queueGetRequest("android_changelog.json", mHandler.obtainMessage(
									AccountsActivity.MESSAGE_RESPONSE_CHANGELOG, new CommandResponse()));
						}
					} else if (msgId == MESSAGE_RESPONSE_CHANGELOG) {
						Vector<String> allChanges = new Vector<String>();
						// Gathers every version after the last used one up to ours; for example,
						// last used 5 and mine 7 reads the arrays under keys "6" and "7" in that
						// order, and skips any key that is missing.
						for (int i = mLastUsed+1; i <= mMine; ++i) {
							JSONArray changes = json.optJSONArray(Integer.toString(i));
							if (null != changes) {
								for (int j = 0, len = changes.length(); j < len; ++j) {
									allChanges.add(changes.getString(j));
								}
							}
						}
						// With no entries, the version is recorded at once, because no dialog
						// dismiss will record it.
						if (allChanges.size() > 0) {
							mChanges = allChanges.toArray(new String[0]);
							showDialog(AccountsActivity.DIALOG_SHOW_CHANGELOG);
						} else {
					    	Editor editor = prefs.edit();
					    	editor.putInt("version_last_used", mMine);
					    	editor.commit();
						}
					}
				} catch (JSONException e) {
					// On a parse error or a missing required key, nothing more is done beyond what
					// was already committed.
					Log.e(getClass().getName(), "Could not parse json: " + resp.responseBody);
				}
			}
    	}
    }
}
