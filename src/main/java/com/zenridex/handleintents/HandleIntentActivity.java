/*
 * Takes an ACTION_SENDTO intent that names a buddy, works out the chat network from the URI, finds
 * the user's account on that network and opens ChatWindow for that buddy. onCreate parses the URI
 * into mNetwork and mBuddyName. findAccount then queries accounts and, depending on the count,
 * shows an add, pick or go-online dialog or goes straight to useCurrentAccount. mCursor is shared
 * by findAccount, the dialogs and useCurrentAccount, and it must sit on one account row before
 * checkIfSignedOn or useCurrentAccount reads it.
 */
package com.zenridex.handleintents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zenridex.R;
import com.zenridex.accounts.Account;
import com.zenridex.accounts.AccountProvider;
import com.zenridex.accounts.AddOrEditAccountActivity;
import com.zenridex.accounts.Network;
import com.zenridex.chatwindow.ChatWindow;
import com.zenridex.service.Session;

public class HandleIntentActivity extends Activity {
  
  private String mBuddyName;
  private Cursor mCursor;
  private Network mNetwork;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (!intent.getAction().equals(Intent.ACTION_SENDTO)) {
      // This should never happen.
      Log.e(
          getClass().getName(), 
          "Expected intent action to be " + Intent.ACTION_SENDTO + " but action was " + intent.getAction() + ".  Ignoring intent.");
      finish();
    } else {
      Uri uri = intent.getData();
      if (uri.getHost() == null) {
        // No host, so an undetermined network
        if (!uri.getScheme().equals("im")) {
          Log.e(
              getClass().getName(), 
              "Expected scheme to be \"im:\" but was " + uri.getScheme() + ".  Ignoring intent.");
          finish();
          return;
        }
        mBuddyName = uri.getSchemeSpecificPart();
        
        mNetwork = null;
        if (intent.getCategories() != null) {
          for (String category : intent.getCategories()) {
            // Only the text after the last dot is tried, lowercased, as a network alias; for
            // example, a category ending in ".Foo" is looked up as "foo". Categories without a dot
            // are skipped, and the loop stops at the first one that maps to a network.
            int dot = category.lastIndexOf('.');
            if (dot != -1) {
              String alias = category.substring(dot + 1).toLowerCase();
              mNetwork = Network.getNetwork(alias);
              if (mNetwork != null) {
                break;
              }
            }
          }
        }
      } else {
        mNetwork = Network.getNetwork(uri.getHost());
        mBuddyName = uri.getPath();
        if (mBuddyName.startsWith("/")) {
          // Strip off the leading '/'
          mBuddyName = mBuddyName.substring(1);
        }
      }
    
      // Both URI forms arrive here. Without a network the account query cannot be made, so the
      // activity just ends.
      if (mNetwork == null) {
        Log.e(getClass().getName(), "Unknown network.  URI is " + uri + " and categories are " + intent.getCategories());
        finish();
      } else {
        Log.e(getClass().getName(), "Got intent for " + mBuddyName + " (" + mNetwork.name +  ")");
        findAccount();
      }
    }
  }

  /**
   * Ids passed to showDialog by findAccount and checkIfSignedOn and matched in onCreateDialog.
   */
  private static final int DIALOG_MUST_ADD_ACCOUNT = 1;
  private static final int DIALOG_MUST_BE_ONLINE = 2;
  private static final int DIALOG_MUST_PICK_AN_ACCOUNT = 3;

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    switch(id) {
      case DIALOG_MUST_ADD_ACCOUNT: {
        // mNetwork.alias goes through getText, so it is a string resource id.
        builder.setTitle(getString(R.string.must_add_account_title, getText(mNetwork.alias)));
        builder.setMessage(getString(R.string.must_add_account_text, getText(mNetwork.alias), mBuddyName));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog) {
            HandleIntentActivity.this.finish();
          }
          
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            HandleIntentActivity.this.finish();
          }
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // This activity is not finished here, so on return from adding the account onResume
            // calls findAccount again and picks up the new account.
            Intent intent = new Intent(HandleIntentActivity.this, AddOrEditAccountActivity.class);
            intent.putExtra("network", mNetwork.name);
            startActivity(intent);
          }
        });
        return builder.create();
      }
      case DIALOG_MUST_BE_ONLINE: {
        builder.setTitle(R.string.must_be_online_title);        
        builder.setMessage(getString(R.string.must_be_online_text, mBuddyName));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog) {
            HandleIntentActivity.this.finish();
          }
          
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            HandleIntentActivity.this.finish();
          }
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            ContentValues values = new ContentValues();
            values.put("change_state", "connect");
            // Column 3 is _id, so the URI addresses the current account's row. The update asks the
            // provider to connect that account, and the chat opens at once without waiting for the
            // connection.
            Uri uri = Uri.withAppendedPath(AccountProvider.CONTENT_URI, Integer.toString(mCursor.getInt(3)));
            getContentResolver().update(uri, values, null, null);
            useCurrentAccount();      
          }
        });
        return builder.create();
      }
      case DIALOG_MUST_PICK_AN_ACCOUNT: {
        builder.setTitle(R.string.pick_an_account_title);        
        // The list shows each row's username. The tapped position is the cursor row index, so
        // moveToPosition puts mCursor on that account before checkIfSignedOn reads it.
        builder.setCursor(mCursor, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            mCursor.moveToPosition(item);
            checkIfSignedOn();
          }
        }, "username");
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog) {
            HandleIntentActivity.this.finish();
          }
          
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            HandleIntentActivity.this.finish();
          }
        });
        return builder.create();
      }
    }
    return super.onCreateDialog(id);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Repeats the account lookup each time the activity comes to the front, which also follows
    // onCreate on first start.
    findAccount();
  }
  
  private void findAccount() {
    // The projection fixes the column indexes read elsewhere: 0 is username, 1 protocol, 2 state
    // and 3 _id. managedQuery ties the cursor to this activity's lifecycle.
    mCursor = managedQuery(AccountProvider.CONTENT_URI, new String[] {"username", "protocol", "state", "_id"}, "network=?", new String[] {mNetwork.name}, null);
    int count = mCursor.getCount();
    if (count == 0) {
      showDialog(DIALOG_MUST_ADD_ACCOUNT);
      // The add-account dialog does not read the cursor, so it can be closed at once, out of the
      // activity's care, which would otherwise requery it on the return from adding an account.
      stopManagingCursor(mCursor);
      mCursor.close();
    } else if (count > 1) {
      // With two or more accounts the cursor stays open and unpositioned; the pick dialog lists it
      // and moves it to the user's choice.
      showDialog(DIALOG_MUST_PICK_AN_ACCOUNT);
    } else {
      mCursor.moveToFirst();
      // Left open: the online prompt's OK still reads it, and useCurrentAccount closes it.
      checkIfSignedOn();
    }    
  }
  
  /**
   * Needs mCursor positioned on an account row. A disconnected account, or no Session instance,
   * asks the user to go online first. Any other case opens the chat.
   */
  private void checkIfSignedOn() {
    // Column 2 is the account state
    if (mCursor.getInt(2) != Account.STATE_DISCONNECTED && Session.getInstance() != null) {
      useCurrentAccount();
    } else {
      showDialog(DIALOG_MUST_BE_ONLINE);
    }    
  }

  /**
   * Reads username and protocol from the current row, closes the cursor, starts ChatWindow with
   * USERNAME, PROTOCOL and BUDDYNAME extras, then finishes so that Back from the chat does not
   * return here.
   */
  private void useCurrentAccount() {
    String username = mCursor.getString(0);
    String protocol = mCursor.getString(1);
    // Both strings are already read, so nothing after this touches the cursor.
    mCursor.close();
    
    Intent chatWindow = new Intent(this, ChatWindow.class);
    chatWindow.putExtra("USERNAME", username);
    chatWindow.putExtra("PROTOCOL", protocol);
    chatWindow.putExtra("BUDDYNAME", mBuddyName);
    startActivity(chatWindow);
    finish();    
  }

}
