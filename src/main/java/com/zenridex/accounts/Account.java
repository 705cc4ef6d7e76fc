package com.zenridex.accounts;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenridex.service.NetworkMgr;
import com.zenridex.service.Session;

import java.util.HashMap;

/**
 * Accounts sort by state first, then case-insensitive username, then network. The fields are
 * public and mutable; AccountProvider keeps the state and counters in step.
 */
public class Account implements Comparable<Account> {
    /**
     * Represents the various states the account can be in.
     */
    public final static int STATE_CONNECTED = 0, STATE_CONNECTING = 1, STATE_DISCONNECTED = 2,
                            STATE_REQUESTING_PASSWORD = 3, STATE_WAITING_FOR_SESSION = 4;
    
    /**
     * Source of the unique, in-process ID given to every account.
     */
    private static int nextId = 0;
    /**
     * Taken from nextId in the constructor, so it is unique only within this process and is not
     * persisted. AccountProvider uses it as the item URI segment and as the notification id.
     */
    public final int id;
    
    /**
     * The username of this account on its protocol.
     */
    public final String username;
    
    /**
     * The protocol of this account, e.g. "jabber", "msn", "yahoo", "zenridex".
     */
    public final String protocol;
    
    /**
     * Contains more info about the network, such as the icons.
     */
    public final Network network;
    
    /**
     * The current state of the account (see the STATE_ constants)
     */
    public int state;
    
    /**
     * true if this account should be synced with the Android contacts on this login.
     */
    public boolean syncWithAndroidContacts;

    /**
     * The number of milliseconds since January 1, 1970 at which this account was last synced with the
     * Android contact list.
     */
    public long timeLastSynced;
    
    /**
     * Value of remember_password from {@link AccountsDatabase}.
     */
    public int rememberPassword;

    /**
     * The password of this account.
     */
    public String password;
    
    /**
     * The display name of this account.
     */
    public String alias;

    /**
     * true if this account belongs to the Zenridex account.
     */
    public boolean meebochild;
    
    /**
     * true if we were online the last time we exited.
     */
    public boolean wasOnline;
    
    Account(final String username, final String protocol, final Network network) {
        this.username = username;
        this.protocol = protocol;
        this.network = network;
        state = STATE_DISCONNECTED;
        id = nextId++;
    }

    /**
     * Builds the key that AccountProvider uses for its account map. The username is lower-cased
     * and its spaces are removed, but the protocol is kept as is. For example, ("John Doe", "msn")
     * gives "johndoe\nmsn", so "JohnDoe" on msn maps to the same account.
     */
    public static String toString(final String username, final String protocol) {
        return new StringBuilder(username.toLowerCase().replaceAll(" ", "")).append('\n').append(protocol).toString();
    }
    
    @Override
    public int compareTo(Account another) {
        // A higher state value sorts first, so STATE_WAITING_FOR_SESSION (4) comes before
        // STATE_CONNECTED (0).
        if (state > another.state) return -1;
        if (state < another.state) return 1;
        
        int ret = username.compareToIgnoreCase(another.username);
        
        return ret != 0 ? ret : network.compareTo(another.network);
    }
    
    public int getIconId(Context context) {
        // A disconnected account always shows the offline icon, whatever status is saved in the
        // preferences.
        if (state == STATE_DISCONNECTED) {
            return network.iconIdOffline;
        } else {
            SharedPreferences settings = context.getSharedPreferences("com.zenridex_preferences", Context.MODE_PRIVATE);
            // The away icon is used only when the saved status is "away", and never for the
            // facebook network.
            if (settings.getString("setstatus_status", "available").equals("away") && !network.name.equals("facebook")) {
                return network.iconIdAway;
            } else {
                return network.iconId;
            }
        }
    }
    
    /**
     * Sets the account to STATE_DISCONNECTED and logs out of the server.
     */
    void logout() {
        // Local state changes even without a session; the logout command is sent only when a
        // session exists.
        state = STATE_DISCONNECTED;
        wasOnline = false;
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("numLogouts", "1");
        parameters.put("1user", username);
        parameters.put("1protocol", protocol);
        Session session = Session.getInstance();
        if (session != null) {
            // no response callback is passed for the logout command
            NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE, "logout", session.getSessionKey(),
                    session.getClientId(), parameters);
        }
    }
    
    @Override
    public String toString() {
        // This key is the one used in AccountProvider's account map.
        return Account.toString(username, protocol);
    }
}
