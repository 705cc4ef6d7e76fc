package com.zenridex.accounts;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

/**
 * Container for the callback invoked when the user clicks the remove button
 * next to an account in the list of accounts.
 */
class RemoveAccountOnClickListener implements DialogInterface.OnClickListener
{

	private Context mContext;
	private Account mAccount;

	public RemoveAccountOnClickListener(Context context, Account account)
	{
		mContext = context;
		mAccount = account;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		// Any button wired to this listener deletes the account. The row is addressed by appending
		// the account id to the provider URI.
		mContext.getContentResolver().delete(
				Uri.withAppendedPath(AccountProvider.CONTENT_URI, 
						Integer.toString(mAccount.id)),
						null, null);
	}

}
