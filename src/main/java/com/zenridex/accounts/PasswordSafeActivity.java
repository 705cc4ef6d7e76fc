package com.zenridex.accounts;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.zenridex.service.Session;

/**
 * This activity exists to support the Password Safe Android application.  We
 * keep passwords in the safe and sign in using them.  We also prompt users
 * to save a password to their safe if it doesn't already exist.  This activity
 * is only used to interact between zenridex and the safe application.
 */
public class PasswordSafeActivity extends Activity {
	public PasswordSafeActivity() {
	}
	
	/**
	 * The password safe returns here after a get or set. The activity finishes first either way;
	 * only a non-cancelled result with extras and a non-empty password updates the account.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// We're done with this activity
		finish();
		
		
		if (resultCode != RESULT_CANCELED && data != null && data.getExtras() != null) {
			Bundle resultBundle = data.getExtras();
			String uniqueName = resultBundle.getString(USERNAME);
			String password = resultBundle.getString(PASSWORD);
			if (uniqueName != null && password != null && password.length() != 0) {
				// The safe's username has the form "name (network)", built in onCreate. Splitting
				// on the last " (" keeps any " (" inside the name. For "bob (aim)", index is 3,
				// giving "bob" and "aim" with the closing parenthesis dropped.
				int index = uniqueName.lastIndexOf(" (");
				if (index == -1 || index == uniqueName.length())
				{
					return;
				}
				
				String username = uniqueName.substring(0, index);
				String network = uniqueName.substring(index + 2, uniqueName.length() - 1);
				
				ContentValues values = new ContentValues();
				values.put("password", password);
				values.put("password_is_from_safe", Boolean.valueOf(true));
				Session session = Session.getInstance();
				// A connect is requested only when a session exists and its state is 0.
				if (session != null && session.getState() == 0) {
					values.put("change_state", "connect");
				}

				// The provider keeps an account under its network's name as protocol, gtalk's under
				// jabber.
				Network networkObject = Network.getNetwork(network); 
				
				getContentResolver().update(AccountProvider.CONTENT_URI, values, 
						"username=? AND protocol=?", 
						new String[] {username, network.equals("gtalk") ? networkObject.protocol : network});
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setVisible(false);
		
		Intent myIntent = getIntent();
		
		String action = myIntent.getStringExtra("action"); 
		String username = myIntent.getStringExtra("username");
		String network = myIntent.getStringExtra("network");
		String password = myIntent.getStringExtra("password");
		
		// This format must match the split in onActivityResult.
		String uniqueName = username + " (" + network + ")";
		
		if (action.equals("delete"))
		{
			// Delete the password from the password safe
			Intent i = new Intent("org.openintents.action.SET_PASSWORD");
			i.setPackage(SAFE_PACKAGE);
			i.putExtra(UNIQUE_NAME, uniqueName);
			i.putExtra(USERNAME, "");
			i.putExtra(PASSWORD, "");
			startActivityForResult(i, 0);
		}
		else if (action.equals("get"))
		{
			// Query the password safe for the username and password
			Intent i = new Intent("org.openintents.action.GET_PASSWORD");
			i.setPackage(SAFE_PACKAGE);
			i.putExtra(UNIQUE_NAME, uniqueName);
			startActivityForResult(i, 1);
		}
		else if (action.equals("set"))
		{
			// Store the username and password to the password safe
			Intent i = new Intent("org.openintents.action.SET_PASSWORD");
			i.setPackage(SAFE_PACKAGE);
			i.putExtra(UNIQUE_NAME, uniqueName);
			// The combined name is stored as the username, so a later get returns it in the form
			// onActivityResult parses.
			i.putExtra(USERNAME, uniqueName);
			i.putExtra(PASSWORD, password);
			startActivityForResult(i, 0);
		}
	}
	
	// Only the safe itself may receive a password or answer with one.
	private final String SAFE_PACKAGE = "org.openintents.safe";
	private final String PASSWORD = "org.openintents.extra.PASSWORD";
	private final String UNIQUE_NAME = "org.openintents.extra.UNIQUE_NAME";
	private final String USERNAME = "org.openintents.extra.USERNAME";	
}
