/*
 * Adds a buddy to one of the user's accounts. The user picks an account, types a name, and picks a
 * listed group or types a new one. Add then queues an "add" module command and closes the screen.
 * The group list holds the known groups minus Offline and Current Conversations, plus an editable
 * last entry whose text is saved and restored across recreation. Intent extras can preselect the
 * account and prefill the name, and the Add button is enabled only while the name is non-empty.
 */
package com.zenridex.addbuddy;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenridex.Data;
import com.zenridex.GenericNameIconSpinnerAdapter;
import com.zenridex.R;
import com.zenridex.accounts.Account;
import com.zenridex.accounts.AccountProvider;
import com.zenridex.accounts.AccountsSpinnerAdapter;
import com.zenridex.service.NetworkMgr;
import com.zenridex.service.Session;

import java.util.HashMap;

public class AddBuddyActivity extends Activity
{
	private Spinner mAccountView;
	private EditText mBuddyNameView;
	private Spinner mGroupNameView;
	
	/**
	 * Assigned after the text watcher that uses it, which is only reached once the name changes;
	 * the prefilling setText below runs after this assignment.
	 */
	private Button mAddButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.Add_Buddy));
		setContentView (R.layout.addbuddy);
		
		//
		// For the account view we just use a spinner, show all, and select the first account.
		//
		mAccountView = (Spinner) findViewById(R.id.addbuddy_account);
		AccountsSpinnerAdapter adapter = new AccountsSpinnerAdapter(this, false);
		mAccountView.setAdapter(adapter);
		// With one account or none there is nothing to choose, so the spinner stays on its only
		// entry.
		if (adapter.getCount() <= 1)
		{
			mAccountView.setEnabled(false);
		}
		
		//
		// Set up the input line for the name and connect an event that disables the add
		// button when there is no input
		//
		mBuddyNameView = (EditText) findViewById(R.id.addbuddy_buddyname);
		mBuddyNameView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				mAddButton.setEnabled(mBuddyNameView.getText().length() > 0);
			}
		});
		
		//
		// Group uses an editable spinner adapter so a new group name can be entered.
		// The Current Conversations and Offline groups are left out of the list.
		//
        Data data = (Data) Session.getInstance().getApplication();
        String offlineGroupName = getString(R.string.Offline);
        String currentConversationsGroupName = getString(R.string.Current_Conversations);
        mGroupNameView = (Spinner) findViewById(R.id.addbuddy_groupname);
        GenericNameIconSpinnerAdapter groupAdapter = 
        	new GenericNameIconSpinnerAdapter(this, true, getString(R.string.Add_new_group));
        // Keeps the stored group order; matching is against the localized Offline and Current
        // Conversations names.
        for (String group : data.mBuddyListData.mGroupsOrder) {
            if (!group.equals(offlineGroupName) && !group.equals(currentConversationsGroupName))
            {
            	groupAdapter.add(group, group, 0);
            }
        }

        if (savedInstanceState != null)
        {
        	// Puts back the text typed into the editable group entry, saved by
        	// onSaveInstanceState, before the adapter is attached.
        	groupAdapter.setEditableValue(savedInstanceState.getString("editable_value"));
        }
        
		mGroupNameView.setAdapter(groupAdapter);
		mGroupNameView.setPrompt("Groups");
		mGroupNameView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// If they are selecting the last element make sure
				// the view has focus
				if (view != null
					&& ((parent.getSelectedItemId() == parent.getCount() - 1)))
				{
					view.requestFocus();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
        Button cancelButton = (Button) findViewById(R.id.addbuddy_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
		
        mAddButton = (Button) findViewById(R.id.addbuddy_add_button);
        mAddButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The spinner item is the account's string form; getAccount resolves it back to
            	// the Account.
            	String account = (String) mAccountView.getSelectedItem();
            	String buddyName = mBuddyNameView.getText().toString();
            	String groupName = (String) mGroupNameView.getSelectedItem();
            	Account accountObj = AccountProvider.getAccount(AddBuddyActivity.this, account);
            	
            	// 
            	// Zenridex me network requires email address
            	//
            	if (accountObj.network.name.equals("meebome"))
            	{
            		// A name without '@' gets the default domain appended; a name that already has
            		// one is sent unchanged.
            		int index = buddyName.indexOf('@');
            		if (index < 0)
            		{
            			buddyName = buddyName + "@zenridex.org";
            		}
            	}
            	
            	
            	HashMap<String, String> params = new HashMap<String, String>();
            	params.put("user", accountObj.username);
            	params.put("protocol", accountObj.protocol);
            	params.put("buddy", buddyName);
            	params.put("group", groupName);
            	
            	// The command is only queued, and the screen closes without waiting for any
            	// result.
            	NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE,
            			"add", 
            			Session.getInstance().getSessionKey(),
            			Session.getInstance().getClientId(), 
            			params);
            	
            	finish();
            }
        });
        
        // Prime input fields based on intent extras
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
        	// Builds the same string form the spinner shows; a negative result means no match,
        	// leaving the first account selected.
        	int selectionIndex = adapter.getItemId(Account.toString(bundle.getString("username"), 
        										   bundle.getString("protocol")));
        	if (selectionIndex >= 0)
        	{
        		mAccountView.setSelection(selectionIndex);
        	}
    		// This setText fires the watcher, so a non-empty prefilled name enables Add.
    		mBuddyNameView.setText(bundle.getString("buddyname"));
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// The last position is the editable entry, and its current text is what onCreate restores.
		outState.putString("editable_value", (String) mGroupNameView.getItemAtPosition(mGroupNameView.getCount() - 1));
	}
}
