/*
 * Fills a spinner with one entry per known account, always skipping the zenridex network and
 * skipping facebook unless includeFacebook is set. Meebome entries show only the text before the
 * first '@' of the username, and each entry is keyed by the account's toString.
 */
package com.zenridex.accounts;

import android.content.Context;

import com.zenridex.GenericNameIconSpinnerAdapter;

/** Spinner adapter of accounts, similar to a Cursor based Adapter. */
public class AccountsSpinnerAdapter extends GenericNameIconSpinnerAdapter {

    public AccountsSpinnerAdapter(Context context,
                                  boolean includeFacebook) {
        super(context);

        for (Account a : AccountProvider.getAccounts(context)) {
            String username = a.username;
            String network = a.network.name;
            if (network.equals("zenridex")
             || (!includeFacebook && network.equals("facebook"))) continue;
            if (network.equals("meebome"))
                username = username.split("@")[0];
            add(a.toString(), username, a.getIconId(context));
        }
    }
}
