/*
 * Keeps the app's chat accounts in memory and serves them to other components as a content
 * provider. insert normalizes the username and protocol, creates or reuses an Account, writes it
 * to AccountsDatabase and, when remember_password is 2, hands the password to
 * PasswordSafeActivity. update applies password and remember_password changes, connect or
 * disconnect requests, and status reports, which move accounts between states and adjust the
 * connected and connecting counts. connectToAccounts either parks accounts until a Session exists
 * or queues login and setstatus commands through NetworkMgr. delete and disconnect go through
 * logout, which queues the server logout and drops the account's buddies. onCreate reloads the
 * stored accounts without connecting them.
 */
package com.zenridex.accounts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.zenridex.Data;
import com.zenridex.R;
import com.zenridex.Util;
import com.zenridex.errordialog.ErrorDialog;
import com.zenridex.service.NetworkMgr;
import com.zenridex.service.Session;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Keeps every account in static maps shared by all callers, persists them through
 * AccountsDatabase, and serves them through content URIs. mNumberConnected and mNumberConnecting
 * are adjusted on each state change. When both reach zero, Session.MESSAGE_SIGN_OFF is sent.
 */
public class AccountProvider extends ContentProvider {
    /**
     * URITYPE_ALL is the bare authority and addresses the whole collection.
     * URITYPE_SPECIFIC_ACCOUNT is one numeric path segment holding Account.id, the in-process
     * counter value, not a database key.
     */
    private final static int
        URITYPE_ALL                = 1,
        URITYPE_SPECIFIC_ACCOUNT   = 2;

    /**
     * The authority is the lower-cased class name, "com.zenridex.accounts.accountprovider".
     */
    private static final String AUTHORITY = AccountProvider.class.getName().toLowerCase();
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");
    
    /**
     * Contains all the accounts.
     * Key is the result of Account.toString(), value is the corresponding Account object.
     */
    private static TreeMap<String, Account> mAccounts             = new TreeMap<String, Account>();
    
    /**
     * Same as mAccounts but maps IDs to accounts. 
     */
    private static HashMap<Integer, Account> mAccountsById        = new HashMap<Integer, Account>();
    
    /**
     * Holds the only account whose protocol is "zenridex". A second one is refused in
     * addAccountInternal, and the field is cleared when that account is deleted.
     */
    private static Account mZenridexAccount; 
    
    /**
     * The number of connected accounts.
     */
    private static int mNumberConnected         = 0;

    /**
     * The number of accounts that are connecting, requesting a password or waiting for a session.
     */
    private static int mNumberConnecting        = 0;
  
    /**
     * Unmatched URIs give NO_MATCH, and lookupAccounts, getType and insert turn that into
     * IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // A null path matches only the authority root, with nothing after it.
        sUriMatcher.addURI(AUTHORITY, null, URITYPE_ALL);
        // "#" accepts a single all-digit segment, so lookupAccounts can parse it with
        // Integer.valueOf.
        sUriMatcher.addURI(AUTHORITY, "#", URITYPE_SPECIFIC_ACCOUNT);
    }
    
    private static Account addAccount(final Context context, String username, String protocol, String network, 
                                      int rememberPassword, final String password, final boolean meebochild) {
        if (protocol == null || protocol.length() == 0) protocol = network;
        
        // Rewritten before the jabber branch below, so gtalk accounts also get the "/Zenridex"
        // resource suffix.
        if (protocol.equals("gtalk")) {
            protocol = "jabber";
        }        
        
        // Tests network rather than protocol, because protocol has already been turned from
        // "gtalk" into "jabber" above.
        if (network != null && network.equals("gtalk") && !username.contains("@")) {
            username += "@gmail.com";
        }
        
        // A username that already contains "/" keeps its own resource and gets no suffix.
        if (protocol.equals("jabber") || protocol.equals("meebome")) {
            if (!username.contains("/")) {
                username += "/Zenridex";
            }
        } else if (protocol.equals("msn")) {
            if (!username.contains("@")) {
                username += "@hotmail.com";
            }
        } else if (protocol.equals("yahoo") && username.contains("@yahoo.com")) {
            username = username.substring(0, username.indexOf('@'));
        }
        
        Account account;
        // Passes 0 as timeLastSynced, so even an existing account has its sync time reset. On the
        // next login the difference from now exceeds a week, and contacts are synced again.
        if ((account = addAccountInternal(context, username, protocol, network, rememberPassword, 
                password, meebochild, 0)) == null) return null;
        
        // Written to the database only after addAccountInternal succeeded. A refused account is
        // therefore never stored.
        AccountsDatabase.addOrUpdateAccount(context, account);
        
        // Only value 2 puts the password in the safe; for any other value nothing is sent to
        // PasswordSafeActivity here.
        if (account.rememberPassword == 2) {
            setPasswordInSafe(context, account);
        }
        
        return account;
    }
    
    /**
     * Reuses the existing account with the same key and overwrites its settings, keeping its id.
     * Otherwise it creates a new one. Returns null for a second Zenridex account or an unknown
     * network.
     */
    private static Account addAccountInternal(final Context context, final String username, final String protocol, 
                                      String network, int rememberPassword, 
                                      final String password, final boolean meebochild, final long timeLastSynced) {
        if (network == null || network.length() == 0) network = protocol;
        
        // The key lowercases the username and strips its spaces, so "User Name" and "username" on
        // one protocol find the same Account. The stored username stays as first added.
        Account account = getAccount(context, username, protocol);
        if (account == null) {
            // Only a new Zenridex account is refused. Re-adding the existing one falls through and
            // updates its settings.
            if (protocol.equals("zenridex") && mZenridexAccount != null) {
                Log.e(AccountProvider.class.getName(), "Tried to add zenridex user '" + username + 
                    "' but we already have a Zenridex account");
                return null;
            }
            
            // Network.getNetwork resolves the network name. When it yields null, nothing is added
            // to either map.
            final Network n = Network.getNetwork(network);
            if (n == null) {
                Log.e(AccountProvider.class.getName(), "Unknown network '" + network + "'");
                return null;
            }
            
            account = new Account(username, protocol, n);
            
            // Both maps must always hold the same accounts. delete removes from both, and
            // lookupAccounts reads the id map for single-account URIs.
            mAccounts.put(account.toString(), account);
            mAccountsById.put(account.id, account);
            if (protocol.equals("zenridex")) {
                mZenridexAccount = account;
            }
        } 
        
        // These four fields are overwritten on every call, including for an existing account. A
        // reload from onCreate thus resets meebochild to false, and insert resets timeLastSynced
        // to 0.
        account.rememberPassword = rememberPassword;
        account.password = password;
        account.meebochild = meebochild;
        account.timeLastSynced = timeLastSynced;
        
        return account;        
    }
    
    /**
     * Returns the account whose toString() representation is equal to the given value.
     */
    public static Account getAccount(final Context context, final String accountString) {
        // The argument must already be in the form produced by Account.toString(username,
        // protocol): lowercased, space-free username, a newline, then the protocol.
        return mAccounts.get(accountString);
    }

    /**
     * Returns the account represented by the given username and protocol.
     */
    public static Account getAccount(final Context context, final String username, final String protocol) {
        return getAccount(context, Account.toString(username, protocol));
    }
    
    public static Collection<Account> getAccounts(final Context context) {
        // Returns the TreeMap's live values view, ordered by key, so it reflects later adds and
        // removes. Callers that delete while iterating must copy it first, as delete does.
        return mAccounts.values();
    }
    
    public static int getNumberConnected() {
        return mNumberConnected;
    }
    
    public static int getNumberConnecting() {
        return mNumberConnecting;
    }
    
    static boolean hasZenridexAccount(Context context) {
        return mZenridexAccount != null;
    }
    
    /**
     * Only a jabber account whose network is named "meebome" is left out of mNumberConnected. Such
     * an account is still added to and removed from mNumberConnecting, so the two counts are kept
     * separately for it.
     */
    private static boolean countsAsConnected(Account account) {
        return !account.protocol.equals("jabber") || account.network == null ||
            !account.network.name.equals("meebome");
    }
    
    /**
     * Looks up the accounts that match the given uri and selection.
     */
    static Collection<Account> lookupAccounts(final Context context, Uri uri, String selection, String[] selectionArgs) {
        // Only the exact selection strings below are understood, with no parsing. Any other text,
        // or a selection on a single-account URI, throws IllegalArgumentException or is ignored.
        Collection<Account> accounts;
        
        switch (sUriMatcher.match(uri)) {
        case URITYPE_ALL:
            if (selection != null) {
                accounts = new Vector<Account>();
                // Looks up a single key, so the result holds at most one account. The arguments go
                // through Account.toString, which lowercases the username and removes its spaces.
                if (selection.equals("username=? AND protocol=?")) {
                    if (selectionArgs == null || selectionArgs.length != 2) {
                        throw new IllegalArgumentException("selectionArgs must be an array of length two containing " +
                            "the username and protocol");
                    }
                    Account acc = getAccount(context, selectionArgs[0], selectionArgs[1]);
                    if (acc != null) accounts.add(acc);
                } else if (selection.equals("network=?")) {
                    if (selectionArgs == null || selectionArgs.length != 1) {
                        throw new IllegalArgumentException("selectionArgs must be an array of length one containing " +
                            "the network");
                    }
                    for (Account i : mAccounts.values()) {
                        // Compares Network.name, not the account's protocol. A gtalk account is
                        // found with "gtalk" even though its protocol is "jabber".
                        if (i.network.name.equals(selectionArgs[0])) accounts.add(i);
                    }
                } else if (selection.equals("meebochild=false")) {
                    for (Account i : mAccounts.values()) {
                        if (!i.meebochild) accounts.add(i);
                    }
                } else if (selection.equals("state!=" + Account.STATE_DISCONNECTED)) {
                    for (final Account i : mAccounts.values()) {
                        if (i.state != Account.STATE_DISCONNECTED) accounts.add(i);
                    }
                } else if (selection.equals("was_online=true")) {
                    for (final Account i : mAccounts.values()) {
                        if (i.wasOnline) accounts.add(i);
                    }
                } else {
                    throw new IllegalArgumentException("Unknown selection \"" + selection + "\" with args=" + 
                        selectionArgs);
                }
            } else {
                // With no selection the live map view is returned, not a copy.
                accounts = mAccounts.values();
            }
            
            break;
        case URITYPE_SPECIFIC_ACCOUNT:
            // The "#" match guarantees one digit-only segment. An id with no account yields an
            // empty collection rather than an error.
            String accountIdString = uri.getPathSegments().get(0);
            
            Account account = mAccountsById.get(Integer.valueOf(accountIdString));
            accounts = new Vector<Account>();
            if (account != null) accounts.add(account); 
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        return accounts;
    }
    
    /**
     * Sends "set" with the password only when remember_password is 2 and a non-empty password is
     * present. Otherwise it sends "delete", which is how delete and update clear the safe after
     * lowering rememberPassword. The username and network name identify the entry in the safe.
     */
    private static void setPasswordInSafe(final Context context, final Account account) {
        Intent intent = new Intent(context, PasswordSafeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (account.rememberPassword == 2 && account.password != null &&
                account.password.length() != 0) {
            intent.putExtra("action", "set");
            intent.putExtra("password", account.password);
        } else {
            intent.putExtra("action", "delete");
        }
        intent.putExtra("username", account.username);
        intent.putExtra("network", account.network.name);
        context.startActivity(intent);
    }
    
    private void changeStatus(Collection<Account> accounts) {
        // Every account gets the same status and message from the shared preferences the user last
        // chose. The message is passed through Util.stringToHtmlString first.
        SharedPreferences settings = getContext().getSharedPreferences("com.zenridex_preferences", Context.MODE_PRIVATE);
        String status    = settings.getString("setstatus_status", "available");
        String message   = Util.stringToHtmlString(settings.getString("setstatus_message", ""));
        
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Indexes here start at 1 ("1user", "1protocol"), as in Account.logout. login uses 0-based
        // suffixes ("username0") instead, so the two formats must not be mixed.
        parameters.put("num", Integer.toString(accounts.size()));
        int i = 1;
        for (Account account : accounts) {
            parameters.put(Integer.toString(i) + "user",     account.username);
            parameters.put(Integer.toString(i) + "protocol", account.protocol);
            parameters.put(Integer.toString(i) + "state",    status);
            parameters.put(Integer.toString(i) + "message",  message);
            i++;
        }

        // Session.getInstance() is read without a null check. This relies on connectToAccounts
        // calling here only when a session exists in state 0.
        NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE, "setstatus", Session.getInstance().getSessionKey(),
                Session.getInstance().getClientId(), parameters);
    }
 
    /**
     * Connects the given accounts. Without a session, the session service is started and the accounts wait for it;
     * otherwise accounts that are connected or connecting get a status change and the rest are logged in.
     */
    private void connectToAccounts(final Context context, Collection<Account> accounts) {
        // Without a session, the service is started and the accounts are parked in
        // STATE_WAITING_FOR_SESSION. They also wait while the session's start has not answered
        // (state 1) or it backs off (state 2); its next start connects them.
        final Session session = Session.getInstance();
        if (session == null || session.getState() != 0) {
            if (session == null) context.startService(new Intent(context, Session.class));
            
            for (final Account a : accounts) {
                // Accounts already connecting, requesting a password or waiting are not counted a
                // second time; a connected one moves from the connected count.
                if (a.state == Account.STATE_CONNECTED && countsAsConnected(a)) {
                    mNumberConnected--;
                }
                if (a.state == Account.STATE_DISCONNECTED || a.state == Account.STATE_CONNECTED) {
                    mNumberConnecting++;
                }
                // Accounts stay in this state until a later connectToAccounts sees a ready
                // session. Saving them keeps the database in line with the state.
                a.state = Account.STATE_WAITING_FOR_SESSION;
                
                AccountsDatabase.addOrUpdateAccount(context, a);
            }
        } else {
        	// Reached only with a session in state 0. Accounts already connecting or connected
        	// just get their status refreshed. Disconnected, password-requesting and waiting
        	// accounts are sent to login.
        	Vector<Account> accountsToLogin = new Vector<Account>();
        	Vector<Account> accountsToChangeStatus = new Vector<Account>();
        	for (Account account : accounts) {
        	    if (account.state == Account.STATE_CONNECTING || account.state == Account.STATE_CONNECTED) {
        	        accountsToChangeStatus.add(account);
        	    } else {
        	        accountsToLogin.add(account);
        	    }
        	}
        	// login is called before changeStatus, so the login command is queued ahead of the
        	// setstatus command.
        	if (!accountsToLogin.isEmpty()) login(accountsToLogin);
            if (!accountsToChangeStatus.isEmpty()) changeStatus(accountsToChangeStatus);
        }
    }
    
    /**
     * Deleting the Zenridex account also deletes every meebochild account. Accounts are logged out
     * before they leave the maps, and the returned count includes those children.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Uses the maps before the changes below, so the URI and selection rules are those of
        // lookupAccounts.
        final Context context = getContext();
        // A copy, since the loop below removes from the maps whose live view lookupAccounts may
        // give; a set, so a child already among them is not added twice.
        final Collection<Account> accounts = new LinkedHashSet<Account>(lookupAccounts(context, uri, selection, selectionArgs));
        
        if (accounts == null || accounts.size() == 0) return 0;
        
        // is the Zenridex account among the deleted ones?
        boolean zenridexAccountDeleted = false;
        // Compared by identity. mZenridexAccount is the same object stored in the maps, so a match
        // means the Zenridex account itself is being deleted.
        for (Account account : accounts) {
            if (account == mZenridexAccount) {
                zenridexAccountDeleted = true;
                break;
            }
        }
        if (zenridexAccountDeleted) {
            // deleting the Zenridex account also deletes its child accounts
            for (final Account a : getAccounts(context)) {
                // Children already selected are not counted twice because the collection is a
                // LinkedHashSet. The loop reads the live view, which is safe here because nothing
                // is removed until after it.
                if (a.meebochild) accounts.add(a);
            }
            // Cleared before the loop below so that a new Zenridex account can be added later.
            mZenridexAccount = null;
        }

        // log out of server
        logout(accounts);

        // Each account's notification uses account.id as its notification id, matching the notify
        // call in update and the cancel in login.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(
            Context.NOTIFICATION_SERVICE);
            
        // clean up local data structures
        for (Account account : accounts) {
            // Removes any leftover disconnect or login-failure notification for this account.
            notificationManager.cancel(account.id);
            mAccounts.remove(account.toString());
            mAccountsById.remove(account.id);
            
            // remove from the accounts DB
            int oldRememberPassword = account.rememberPassword;
            account.rememberPassword = 0;
            AccountsDatabase.deleteAccount(context, account);
            
            if (oldRememberPassword == 2) {
                setPasswordInSafe(context, account);
            }
        }
        
        // logout has already taken the deleted accounts out of the counts. If nothing is left
        // connected or connecting, the session is told to sign off; obtainMessage may return null
        // when no session handler exists.
        if (getNumberConnected() == 0 && getNumberConnecting() == 0) {
            Message msg = Session.obtainMessage(Session.MESSAGE_SIGN_OFF);
            if (msg != null) {
                msg.sendToTarget();
            }
        }
        
        if (!accounts.isEmpty()) {
            context.getContentResolver().notifyChange(uri, null);
        }
        
        // Includes Zenridex child accounts and accounts that were already disconnected. For
        // example, deleting the Zenridex account with two children returns 3.
        return accounts.size();
    }

    @Override
    public String getType(Uri uri) {
        String result;
        
        switch (sUriMatcher.match(uri)) {
        case URITYPE_ALL:
            // The collection URI yields the "dir" MIME type and a single-account URI yields the
            // "item" type. Both share the vnd.zenridex.account subtype.
            result = "vnd.android.cursor.dir/vnd.zenridex.account";
            break;
        case URITYPE_SPECIFIC_ACCOUNT:
            result = "vnd.android.cursor.item/vnd.zenridex.account";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts go only to the collection URI. Posting to an account's id URI throws.
        if (sUriMatcher.match(uri) != URITYPE_ALL) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        if (values == null) {
            throw new IllegalArgumentException("'values' must be set");
        }
        if (!values.containsKey("meebochild")) {
            throw new IllegalArgumentException("values must contain 'meebochild'");
        }
        if (!values.containsKey("network")) {
            throw new IllegalArgumentException("'values' must contain 'network'");
        }
        if (!values.containsKey("remember_password")) {
            throw new IllegalArgumentException("values must contain 'remember_password'");
        }
        // getAsInteger is unboxed. Any value above 0 therefore requires a password key, although
        // only 2 sends it to the safe.
        if (values.getAsInteger("remember_password") > 0 && 
            !values.containsKey("password")) {
            throw new IllegalArgumentException("'values' must contain 'password'");
        }
        if (!values.containsKey("username")) {
            throw new IllegalArgumentException("'values' must contain 'username'");
        }
        
        // The username is trimmed, but protocol may be absent. addAccount then falls back to the
        // network name.
        final Account account = addAccount(getContext(),  
            values.getAsString("username").trim(),
            values.getAsString("protocol"),
            values.getAsString("network"), 
            values.getAsInteger("remember_password"),
            values.getAsString("password"), 
            values.getAsBoolean("meebochild"));
        
        final Uri result;
        if (account == null) {
            result = null;
        } else {
            // The returned URI carries the in-process account id, so it stays valid only while the
            // provider process lives.
            result = ContentUris.withAppendedId(uri, account.id);
            
            // Notifies both the new item URI and the collection URI, so observers of either see
            // the change.
            getContext().getContentResolver().notifyChange(result, null);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        
        return result;
    }

    /**
     * Logs in to Zenridex or IM.
     * @param accounts
     */
    private void login(Collection<Account> accounts) {
        final SharedPreferences settings = getContext().getSharedPreferences("com.zenridex_preferences", 
            Context.MODE_PRIVATE);        
        String status = settings.getString("setstatus_status", "available");
        String message = Util.stringToHtmlString(settings.getString("setstatus_message", ""));
        
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Counts only accounts actually put into the command. Accounts sent to
        // RequestPasswordDialog leave no gap in the 0-based suffixes.
        int i = 0;
        Context context = getContext();
        for (Account account : accounts) {
            // Only accounts not yet counted as connecting are added. Waiting and
            // password-requesting accounts were already counted when they entered those states.
            if (account.state == Account.STATE_DISCONNECTED || account.state == Account.STATE_CONNECTED) {
                mNumberConnecting++;
            }
            
            // Child accounts of the Zenridex account log in without a password. Other accounts
            // without one open RequestPasswordDialog with the account id and wait in
            // STATE_REQUESTING_PASSWORD.
            if (!account.meebochild && (account.password == null || account.password.length() == 0)){
                Intent intent = new Intent(context, RequestPasswordDialog.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", account.id);
                context.startActivity(intent);
                
                account.state = Account.STATE_REQUESTING_PASSWORD;
            } else {
                parameters.put("username" + i, account.username);
                parameters.put("protocol" + i, account.protocol);
                parameters.put("password" + i, account.password);
                // Written for every account under the same key, so it appears once in the command
                // however many accounts log in.
                parameters.put("ssl",          "true");
                parameters.put("state" + i,    status);
                parameters.put("message" + i,  message);
                
                // sync with the Android contacts at most once a week
                account.syncWithAndroidContacts = (System.currentTimeMillis() - account.timeLastSynced) > 
                    604800000L;
                if (account.syncWithAndroidContacts) {
                    account.timeLastSynced = System.currentTimeMillis();
                }

                account.state = Account.STATE_CONNECTING;
                
                i++;
            }
            
            // Saved for every account in the loop, including those now requesting a password, so
            // the database reflects the new state.
            AccountsDatabase.addOrUpdateAccount(context, account);
            
            NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
            // Clears an earlier disconnect or login-failure notification for this account before
            // trying again.
            notificationManager.cancel(account.id);
        }
        
        // No command is queued when every account is waiting for a password. The response is
        // delivered as Session.MESSAGE_RESPONSE_LOGIN.
        if (i > 0) {
            // For example, with three accounts of which one lacks a password, the command holds
            // username0, username1 and num "2".
            parameters.put("num", Integer.toString(i));
            
            // send the login command off to the module
            final Message resp = Session.obtainMessage(Session.MESSAGE_RESPONSE_LOGIN, new NetworkMgr.CommandResponse());
            
            NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE, "login", Session.getInstance().getSessionKey(),
                    Session.getInstance().getClientId(), parameters, resp);
        }
    }

    /**
     * Logs out of the server across all given accounts and sets account state to STATE_DISCONNECTED.
     * @param accounts
     */
    private Vector<Account> logout(Collection<Account> accounts) {
        // Collects only accounts that were not already disconnected. update relies on this list to
        // count the affected accounts of a disconnect.
        final Vector<Account> affectedAccounts = new Vector<Account>();
        
        for (Account account : accounts) {
            final int state = account.state;
            if (state == Account.STATE_DISCONNECTED) continue;
            
            // The count is lowered from the one matching the old state. A connected meebome jabber
            // account leaves mNumberConnected untouched because it was never added there.
            if (state == Account.STATE_CONNECTING || state == Account.STATE_REQUESTING_PASSWORD
                    || state == Account.STATE_WAITING_FOR_SESSION) {
                mNumberConnecting--;
            } else if (countsAsConnected(account)) {
                mNumberConnected--;
            }
            
            // The application object is cast to Data to reach the shared buddy list, and that
            // account's buddies are dropped before the server logout.
            Data data = (Data)getContext().getApplicationContext();
            data.mBuddyListData.removeBuddiesForAccount(account);
            // Account.logout sets STATE_DISCONNECTED and clears wasOnline. It queues the logout
            // command only when a Session exists.
            account.logout();      
            affectedAccounts.add(account);
        }
        
        // Sent even when no account changed state, so the session refreshes its notification after
        // every call.
        Message msg = Session.obtainMessage(Session.MESSAGE_UPDATE_NOTIFICATION);
        if (msg != null) {
            msg.sendToTarget();
        }
                
        return affectedAccounts;
    }
    
    @Override
    public boolean onCreate() {
        final Context context = getContext();
        
        final Vector<Account> accountsToLogin = new Vector<Account>();
        
        // The column order fixes the indexes read below, from 0 for username to 6 for
        // time_last_synced.
        final Cursor accountsFromDB = AccountsDatabase.getAllAccounts(getContext(), new String[] {
            "username", 
            "protocol", 
            "network",
            "remember_password",
            "password", 
            "online",
            "time_last_synced"});
        
        // move this information into memory.
        while (accountsFromDB.moveToNext()) {
            final String username         = accountsFromDB.getString(0);
            final String protocol         = accountsFromDB.getString(1);
            final String networkName      = accountsFromDB.getString(2);
            final int rememberPassword    = accountsFromDB.getInt(3);
            final String password         = accountsFromDB.getString(4);
            final boolean online          = accountsFromDB.getInt(5) == 1;
            final long timeLastSynced     = accountsFromDB.getLong(6);

            // Loaded accounts start disconnected with meebochild false. Stored usernames are not
            // normalized again because addAccountInternal is called directly.
            Account account = addAccountInternal(context, username, protocol, networkName, rememberPassword, password, 
                false, timeLastSynced);
            // Restores whether the account was online at the last exit. Callers find these
            // accounts with the "was_online=true" selection.
            account.wasOnline = online;
            
            if (rememberPassword == 2) {
                Intent intent = new Intent(context, PasswordSafeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Accounts whose password is kept in the safe ask PasswordSafeActivity for it with
                // action "get", one activity start per such account.
                intent.putExtra("action", "get");
                intent.putExtra("username", account.username);
                intent.putExtra("network", account.network.name);
                context.startActivity(intent);
            }
        }
        accountsFromDB.close();
        
        if (!accountsToLogin.isEmpty()) {
            connectToAccounts(context, accountsToLogin);
        }
        
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, 
                        String sortOrder) {
        // The cursor is built from the same URI and selection, so it follows lookupAccounts'
        // rules.
        final AccountsCursor cursor = new AccountsCursor(getContext(), uri, projection, selection, selectionArgs);
        // Registers the URI that insert, update and delete pass to notifyChange, so observers of
        // the cursor are told to requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final Context context = getContext();
        final Collection<Account> accounts = lookupAccounts(context, uri, selection, selectionArgs);
        
        if (accounts == null || accounts.size() == 0) return 0;
        
        // Sets keep each account once even when several keys in values touch it, so the return
        // value counts distinct accounts.
        final HashSet<Account> affectedAccounts = new HashSet<Account>();
        final HashSet<Account> accountsToConnect = new HashSet<Account>();
        if (values.containsKey("remember_password")) {
            // check if the password should be saved in the database or not
            final int remember_password = values.getAsInteger("remember_password");
            
            for (final Account account : accounts) {
                if (remember_password != account.rememberPassword) {
                    final int oldRememberPassword = account.rememberPassword;
                    account.rememberPassword = remember_password;
                    AccountsDatabase.addOrUpdateAccount(context, account);
                    
                    // The safe is touched only when 2 is involved. Going 0 to 2 stores the
                    // password; going 2 to 1 or 0 sends "delete".
                    if (account.rememberPassword == 2 ||
                        oldRememberPassword == 2) {
                        setPasswordInSafe(context, account);
                    }
                    affectedAccounts.add(account);
                }
            }
        }
        
        if (values.containsKey("password")) {
            final String password = values.getAsString("password");

            for (final Account account : accounts) {
                // A null password or one equal to the current password is skipped and does not
                // trigger a reconnect.
                if (password == null || password.equals(account.password)) continue;
                
                account.password = password;
                // A password that came from the safe stays in memory only. It is neither written
                // back to the database nor sent to the safe again.
                if (!values.containsKey("password_is_from_safe") || 
                        !values.getAsBoolean("password_is_from_safe")) {
                    AccountsDatabase.addOrUpdateAccount(context, account);
                    if (account.rememberPassword == 2) {
                        setPasswordInSafe(context, account);
                    }
                }
                
                // An account that is connecting, waiting or requesting a password is connected
                // again with the new password. For example, one in STATE_REQUESTING_PASSWORD goes
                // on to login.
                if (account.state != Account.STATE_DISCONNECTED) {
                    accountsToConnect.add(account);
                }
                affectedAccounts.add(account);
            }
        }
        
        // change the state of the accounts, if requested
        if (values.containsKey("change_state")) {
            final String action = values.getAsString("change_state");
            
            // Any other action changes nothing, but Session.MESSAGE_UPDATE_NOTIFICATION is still sent below.
            if (action.equals("connect")) {
                accountsToConnect.addAll(accounts);
                affectedAccounts.addAll(accounts);
            } else if (action.equals("disconnect")) {
                // Only accounts that were not already disconnected count as affected.
                affectedAccounts.addAll(logout(accounts));
            }
            
            Message msg = Session.obtainMessage(Session.MESSAGE_UPDATE_NOTIFICATION);
            if (msg != null) {
                msg.sendToTarget();
            }
        }
        
        if (!accountsToConnect.isEmpty()) {
            connectToAccounts(context, accountsToConnect);
        }

        // is our status changing?
        if (values.containsKey("status")) {
            final String status = values.getAsString("status");
            for (final Account account : accounts) {
                // the account has become available
                if (status.equals("available")) {
                    final int oldState = account.state;
                    // A repeated "available" for a connected account is ignored, so the counts are
                    // not raised twice.
                    if (oldState != Account.STATE_CONNECTED) {
                        if (oldState == Account.STATE_CONNECTING || oldState == Account.STATE_REQUESTING_PASSWORD) {
                            mNumberConnecting--;
                        }
                        
                        if (countsAsConnected(account)) {
                            mNumberConnected++;
                        }
                        account.state = Account.STATE_CONNECTED;
                        
                        AccountsDatabase.addOrUpdateAccount(context, account);
                        affectedAccounts.add(account);
                    }
                } else if (status.equals("offline") || 
                          status.equals("disconnected")) {
                    final int oldState = account.state;
                    // An account that is already disconnected is skipped, so its counts are not
                    // lowered twice.
                    if (oldState == Account.STATE_DISCONNECTED) continue;
                    
                    if (oldState == Account.STATE_CONNECTING || oldState == Account.STATE_WAITING_FOR_SESSION
                            || oldState == Account.STATE_REQUESTING_PASSWORD) {
                        mNumberConnecting--;
                    } else if (countsAsConnected(account)) {
                        mNumberConnected--;
                    }
                    
                    account.state = Account.STATE_DISCONNECTED;
                    account.wasOnline = false;
                    
                    AccountsDatabase.addOrUpdateAccount(context, account);
                    affectedAccounts.add(account);
                    
                    // show a notification that we disconnected (both on connection fail or once connected)
                    if (status.equals("disconnected")) {
                        // The reason comes straight from values and is shown as the notification
                        // text.
                        CharSequence reason         = values.getAsString("disconnect_reason");
                        
                        final int titleId, notificationTitleId;
                        
                        // The old state picks the wording. Losing a live connection reads
                        // "Disconnected from", while failing before ever connecting reads "Login
                        // failed for".
                        if (oldState == Account.STATE_CONNECTED) {
                            titleId = R.string.Disconnected_from_x;
                            notificationTitleId = R.string.Disconnected_from_x_y;
                        } else {
                            titleId = R.string.Login_failed_for_x;
                            notificationTitleId = R.string.Login_failed_for_x_y;
                        }
                        
                        final String title = context.getString(titleId, account.username);
                        
                        final String notificationTitle = context.getString(notificationTitleId, account.username,
                            account.network.name);
                        
                        final Intent intent = new Intent(context, ErrorDialog.class);
                        intent.putExtra("title_text", title);
                        // A MySpace account reporting "No username set" gets a localized
                        // explanation instead of the raw reason.
                        if (account.network.name.equals("myspace") && 
                            reason.equals("No username set")) {
                            reason = context.getText(R.string.MySpace_must_pick_url);
                        }
                        intent.putExtra("error_text", reason);
                        intent.putExtra("icon_id", account.getIconId(context));
                        // Request code 0 and the same target class are used for every account.
                        // With FLAG_UPDATE_CURRENT, the system keeps one PendingIntent and
                        // replaces its extras with the latest account's.
                        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        
                        final Notification notification = new Notification(R.drawable.icon_statusbar_orange, 
                                notificationTitle, 
                                System.currentTimeMillis());
                        
                        notification.setLatestEventInfo(context, notificationTitle, reason, 
                                pendingIntent);

                        // dismiss the notification once the user selects it
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        NotificationManager notificationManager = (NotificationManager)context.getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        // Uses account.id as the notification id, so each account keeps at most
                        // one such notification. login and delete cancel it by that id.
                        notificationManager.notify(account.id, notification);
                    }
                }
            }
        }
        
        // did the last account just disconnect?
        if (getNumberConnected() == 0 && getNumberConnecting() == 0) {
            Message msg = Session.obtainMessage(Session.MESSAGE_SIGN_OFF);
            if (msg != null) {
                msg.sendToTarget();
            }
        }
        
        // Observers are notified only when at least one account actually changed.
        if (!affectedAccounts.isEmpty()) {
            context.getContentResolver().notifyChange(uri, null);
        }
        
        return affectedAccounts.size();
    }
}
